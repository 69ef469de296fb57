package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * The I18NException class throws GSSExceptions whose messages are read
 * from the exception messages of PropertyResource.
 */
public class I18NException {

    /**
     * Throw a GSSException with the message for a key.
     */
    public static void throwGSSException(int major, int minor, String key)
	throws GSSException
    {
	// Always throws. A key missing from the messages becomes the message itself.
	throw new GSSException( major, minor,
	    PropertyResource.getExceptionInstance().getString( key ) );
    }

    /**
     * Throw a GSSException with the message for a key, its arguments
     * filled in.
     */
    public static void throwGSSException(int major, int minor, String key,
	Object[] args) throws GSSException
    {
	// A missing key is used as the pattern, so "read {0} of {1}" with 2 and 7 gives "read 2 of 7".
	throw new GSSException( major, minor,
	    PropertyResource.getExceptionInstance().getFormattedString( key, args ) );
    }
}
