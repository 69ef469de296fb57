package com.ibm.security.util;

import java.io.ByteArrayOutputStream;

/**
 * The DerOutputStream class collects DER encoded values.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    /**
     * Write one DER value: the tag, the DER length and the contents.
     *
     * @param tag	the tag of the value.
     * @param contents	the contents of the value.
     */
    public void write(byte tag, byte[] contents)
    {
	write( tag );
	putLength( contents.length );
	write( contents, 0, contents.length );
    }

    /* DER length: short form below 128, else 0x80 | count, then the bytes */
    private void putLength(int len)
    {
	if( len < 128 ) {
	    write( len );
	    return;
	}
	int count = 0;
	// Counts the bytes the length needs. For example, 300 is 0x012C, so count is 2 and the output
	// is 0x82 0x01 0x2C.
	for( int rest = len; rest != 0; rest >>>= 8 ) {
	    count++;
	}
	write( 0x80 | count );
	for( int shift = (count - 1) * 8; shift >= 0; shift -= 8 ) {
	    // write(int) keeps only the low eight bits of each shift.
	    write( len >>> shift );
	}
    }
}
