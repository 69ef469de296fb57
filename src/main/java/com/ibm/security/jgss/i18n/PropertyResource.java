package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The PropertyResource class gives the messages of one properties file
 * shipped beside it.  A key that the file lacks comes back as the key itself.
 */
public class PropertyResource {

    private static PropertyResource general = null;
    private static PropertyResource exception = null;

    private ResourceBundle bundle;

    private PropertyResource(String name) {
	// Loaded for the default locale. A missing bundle throws MissingResourceException here, not in
	// getString.
	bundle = ResourceBundle.getBundle(name);
    }

    /**
     * Return the general messages.
     */
    public static synchronized PropertyResource getGeneralInstance() {
	// Created once, on first use. Both getters lock the class, so two threads cannot build two
	// instances.
	if( general == null ) {
	    general = new PropertyResource("com.ibm.security.jgss.i18n.general");
	}
	return general;
    }

    /**
     * Return the exception messages.
     */
    public static synchronized PropertyResource getExceptionInstance() {
	if( exception == null ) {
	    exception = new PropertyResource("com.ibm.security.jgss.i18n.exception");
	}
	return exception;
    }

    /**
     * Return the message for a key, or the key itself if there is none.
     */
    public String getString(String key) {
	try {
	    return bundle.getString(key);
	}
	catch( MissingResourceException e ) {
	    return key;
	}
    }

    /**
     * Return the message for a key with its arguments filled in.
     */
    public String getFormattedString(String key, Object[] args) {
	// MessageFormat parses braces and single quotes, including in a key that comes back as itself.
	return MessageFormat.format(getString(key), args);
    }
}
