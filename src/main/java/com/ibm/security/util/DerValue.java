package com.ibm.security.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The DerValue class holds one DER value read from a stream: its tag
 * and its contents.
 */
public class DerValue {

    private byte tag;
    private byte[] contents;

    /**
     * Build a tag byte from its class, form and number.
     */
    public static byte createTag(byte tagClass, boolean constructed, byte number)
    {
	// The parts are only ORed, so tagClass must already sit in the top two bits and number in the
	// low five.
	return (byte)( tagClass | (constructed ? 0x20 : 0) | number );
    }

    /**
     * Read one DER value from a stream: tag, length in short or long form,
     * contents.
     *
     * @param in	the stream to read from.
     * @exception	IOException if the value is not complete or its length
     *			can not be read.
     */
    public DerValue(InputStream in) throws IOException
    {
	tag = (byte)readByte( in );
	int len = readByte( in );
	// Long form: the low seven bits give how many length bytes follow. 0x80 and more than four
	// bytes are rejected.
	if( (len & 0x80) != 0 ) {
	    int count = len & 0x7f;
	    if( count == 0 || count > 4 ) {
		throw new IOException( "unsupported DER length form" );
	    }
	    len = 0;
	    while( count-- > 0 ) {
		len = (len << 8) | readByte( in );
	    }
	}
	// readNBytes returns fewer bytes at end of stream instead of throwing, hence the check.
	contents = in.readNBytes( len );
	if( contents.length != len ) {
	    throw new IOException( "DER value shorter than its length" );
	}
    }

    /**
     * Return the whole encoding of this value, tag and length included.
     */
    public byte[] toByteArray()
    {
	DerOutputStream out = new DerOutputStream();
	// Always re-encoded in the shortest length form. A value read as 0x81 0x05 comes back as 0x05.
	out.write( tag, contents );
	return out.toByteArray();
    }

    private static int readByte(InputStream in) throws IOException
    {
	int b = in.read();
	if( b < 0 ) {
	    throw new IOException( "end of DER data" );
	}
	return b;
    }
}
