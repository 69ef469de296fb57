package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The TokenHeader class is used to construct and parse GSS-API token
 * headers.  Its fields consist of an Oid and a byte array representing a 
 * mechanism-specific token.
 *
 */
public class TokenHeader {

    private final static byte ZERO_BYTE = (byte)0x00;
    private final static byte GSS_TOKEN_TAG = (byte)0x60;

    private Oid mechanism = null;	// mechanism Oid
    private byte mechToken[] = null;	// mech-specific token
    private int mechTokenLen = 0;	// length of mechToken
    private int  encodedLength = 0;	// Length of Token
    private Debug debug = new Debug();	// debug output

    /* Message strings, stored XOR-encoded and decoded at class load */
    private static final String[] strings;

    static {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", "", "", ""
	};
	int[] key = { 75, 125, 105, 57, 109 };
	strings = new String[encoded.length];
	for( int index = 0; index < encoded.length; index++ ) {
	    char[] chars = encoded[index].toCharArray();
	    for( int pos = 0; pos < chars.length; pos++ ) {
		chars[pos] = (char)(chars[pos] ^ key[pos % 5]);
	    }
	    strings[index] = new String(chars).intern();
	}
    }

    /**
     * The constructor takes a byte array and returns one realisation of this
     * class.
     *
     * @param data	encoded token bytes.
     * @exception	GSSException thrown.
     */
    public TokenHeader(byte[] data) throws GSSException {

	if( data == null ) {
	    I18NException.throwGSSException( GSSException.FAILURE, 0, strings[6] );
	}
	parse( new ByteArrayInputStream(data), false );
    }    

    /**
     * The constructor takes a byte array and returns one realisation of this
     * class.
     *
     * @param data	encoded token bytes.
     * @param readToken	boolean flag indicating whether or not we parse the 
     *			mech specific token.
     * @exception	GSSException thrown.
     */
    public TokenHeader(byte[] data, boolean readToken) throws GSSException {

	if( data == null ) {
	    I18NException.throwGSSException( GSSException.FAILURE, 0, strings[21] );
	}
	parse( new ByteArrayInputStream(data), readToken );
    }    


    /**
     * The constructor takes an InputStream and returns one realisation of this
     * class.
     *
     * @param d		InputStream handle.
     * @exception	GSSException thrown.
     */
    public TokenHeader(InputStream d) throws GSSException
    {
    	parse(d, false);
    }    

    /**
     * The constructor takes an InputStream and returns one realisation of this
     * class.
     *
     * @param d		InputStream handle.
     * @param readToken	boolean flag indicating whether or not we parse the 
     *			mech specific token.
     * @exception	GSSException thrown.
     */
    public TokenHeader(InputStream d, boolean readToken) throws GSSException
    {
    	parse(d, readToken);
    }  

    private void parse(InputStream inputStream, boolean readToken) throws GSSException
    {
		try {
	
		    parseHeader( inputStream );
	
		    /* Read contents of mechToken */
		    if( readToken ) {
			readMechToken( inputStream );
		    }
		}
		catch( GSSException e ) {
		    throw e;
		}
    }
    /**
     * This is the constructor to use for constructing tokens to be sent.
     *
     * @param type	the mechanism type for this token (Kerberos OID,
     *			etc.)
     * @param arr	the mechanism-specific token byte array
     */
    public TokenHeader(Oid type, byte[] arr) throws GSSException
    {
	mechanism = type;
	mechToken = arr;
	return;
    }

    /**
     * Method used to encode a Token prepended with a GSS-API mech header.
     *
     * @param d		OutputStream to encode to.
     * @exception	GSSException thrown if something goes wrong.
     */
    public void asn1Encode(OutputStream d) throws GSSException
    {

	try { // TRY-1
	    if( d == null ) {
		I18NException.throwGSSException( GSSException.FAILURE, 0, strings[0] );
	    }
	} // END-TRY-1
	catch( Exception e ) {
	    throw e;
	}

	byte[] encoded = asn1Encode();
	if( encoded != null ) {

	    // DER out to OutputStream
	    try {
		encodedLength = encoded.length;
		d.write( encoded );
		d.flush();
	    } 
	    catch( Exception e ) {
		I18NException.throwGSSException( GSSException.FAILURE, 0, strings[1],
		    new String[] { e.toString() }  );
	    }
	}
	return;
    }

    /**
     * Method used to encode a Token prepended with a GSS-API mech header.
     *
     * @return		the DER encoded token.
     * @exception	GSSException thrown if something goes wrong.
     */
    public byte[] asn1Encode() throws GSSException
    {

	try { // TRY-1
	    if( mechanism == null ) {
		throw new GSSException( GSSException.FAILURE, 0, strings[17] );
	    }
	} // END-TRY-1
	catch( Exception e ) {
	    throw e;
	}
	try { // TRY-2
	    if( mechToken == null ) {
		throw new GSSException( GSSException.FAILURE, 0, strings[18] );
	    }
	} // END-TRY-2
	catch( Exception e ) {
	    throw e;
	}

	// Get the DER encoding for the mechanism
	try { // TRY-3
	    byte[] mech = mechanism.getDER();
	    debug.out( Debug.OPTS_CAT_MARSHAL, strings[16]);
	    debug.out( Debug.OPTS_CAT_MARSHAL, mech );
	    debug.out( Debug.OPTS_CAT_MARSHAL, strings[15]);
	    debug.out( Debug.OPTS_CAT_MARSHAL, mechToken);

	    // Concatenate with mechToken
	    byte[] concatToken = new byte[ mech.length + mechToken.length];
	    System.arraycopy( mech, 0, concatToken, 0, mech.length );
	    System.arraycopy( mechToken, 0, concatToken, mech.length,
		mechToken.length );

	    // DER the whole thing out as an application-tagged constructed value
	    DerOutputStream out = new DerOutputStream();
	    out.write( DerValue.createTag( (byte)0x40, true,
		ZERO_BYTE ), concatToken );
	    byte[] returnVal = out.toByteArray();
	    debug.out( Debug.OPTS_CAT_MARSHAL, strings[19]);
	    debug.out( Debug.OPTS_CAT_MARSHAL, returnVal );
	    encodedLength = returnVal.length;
	    return returnVal;
	} // END-TRY-3
	catch( Exception e ) {
	    I18NException.throwGSSException( GSSException.FAILURE, 0,
		strings[20], new String[] { e.toString() }  );
	    return null; //dummy return to satisfy compiler
	}

    }

    /** 
     * Return the mechanism field.
     */
    public Oid getMechanism()
    {
	return mechanism;
    }


    /** 
     * Return the mech-specific token byte array.
     */
    public byte[] getMechToken()
    {
	return mechToken;
    }


    /** 
     * Return the mechTokenLen field.
     */
    public int getMechTokenLen()
    {
	return mechTokenLen;
    }

    /** 
     * Return the length of the encoded token.
     */
    public int getEncodedLength()
    {
	return encodedLength;
    }

    /*
     * Computes the full encoded size of a token whose mechanism is the given
     * Oid and whose mech-specific token has the given length.
     */
    static int getEncodedSize(Oid mech, int mechTokenSize) throws GSSException
    {
	int contentLen = mech.getDER().length + mechTokenSize;
	return contentLen + getDerLengthSize( contentLen ) + 1;
    }

    /* Number of bytes needed to DER encode the given length */
    private static int getDerLengthSize(int length)
    {
	if( length < 128 ) {
	    return 1;
	}
	if( length < 256 ) {
	    return 2;
	}
	if( length < 65536 ) {
	    return 3;
	}
	if( length < 16777216 ) {
	    return 4;
	}
	return 5;
    }


    private void parseHeader(InputStream inputStream) throws GSSException {

	// TRY 1 (Validation)
	try {
	    if( inputStream == null ) {
		I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[12] );
	    }
	}
	catch( GSSException e ) {
	    throw e;
	}

	// TRY2 (Decoding Errors)
	try {

	    byte head = (byte)inputStream.read();

	    // The next byte must be the beginning of our tag
	    try { // TRY A
		if( head != GSS_TOKEN_TAG ) {
		    I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[10],
			new String[] { Byte.toString(head) } );
		}
	    } // END TRY A
	    catch( GSSException e ) {
		throw e;
	    }

	    // Decode token length
	    int tokenLen = readTokenLength( inputStream );
	    debug.out( Debug.OPTS_CAT_UNMARSHAL, strings[11] + tokenLen );

	    // Decoding of Mechanism OID  
	    DerValue oidVal = new DerValue( inputStream );
	    byte[] d = oidVal.toByteArray();
	    mechanism = new Oid( d );
	    debug.out( Debug.OPTS_CAT_UNMARSHAL, strings[9] + mechanism );
	    mechTokenLen = tokenLen - d.length;
	    debug.out( Debug.OPTS_CAT_UNMARSHAL, strings[7] + mechTokenLen );
	} // END TRY 2
	catch( GSSException e ) {
	    throw e;
	}
	catch( Exception e ) {
		I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[8],
		    new String[] { e.toString() }  );
	}
    }

    /* Read contents of mechToken */
    private void readMechToken(InputStream inputStream) throws GSSException {

	if( mechTokenLen < 0 ) {
	    I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[2],
		new Integer[] { new Integer(mechTokenLen), new Integer(0) } );
	}

	int bytesRead = 0;
	int chunkSize = Math.min( mechTokenLen, 8192 );
	ByteArrayOutputStream collected = new ByteArrayOutputStream( chunkSize );
	byte[] chunk = new byte[chunkSize];
	try {
	    while( bytesRead < mechTokenLen ) {
		int count = inputStream.read( chunk, 0,
		    Math.min( chunk.length, mechTokenLen - bytesRead ) );
		if( count < 0 ) {
		    if( bytesRead == 0 ) {
			bytesRead = -1;
		    }
		    break;
		}
		collected.write( chunk, 0, count );
		bytesRead += count;
	    }
	    mechToken = collected.toByteArray();
	}
	catch( Exception e ) {
	    I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[3],
		new String[] { e.toString() }  );
	}

	try {
	    if( bytesRead != mechTokenLen ) {
		I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[2],
		    new Integer[] { new Integer(mechTokenLen), new Integer(bytesRead) } );
	    }
	}
	catch( Exception e ) {
	    throw e;
	}
	debug.out( Debug.OPTS_CAT_MARSHAL, strings[4] );
	debug.out( Debug.OPTS_CAT_MARSHAL, mechToken );

    }



    private int readTokenLength( InputStream inputStream ) throws GSSException 
    {
	try {
	    return readDerLength( inputStream.read(), inputStream );
	}
	catch( GSSException e ) {
	    throw e;
	}
	catch( Exception e ) {
	    I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, strings[5],
		new String[] { e.toString() }  );
	}

	// DUMMY return to satisfy compiler.
	return -1;

    }

    private int readDerLength( int firstByte, InputStream inputStream )
	throws GSSException 
    {
	int retVal = -1;
	int lengthBytes = -1;

	// MSB not set
	if( (firstByte & 0x80) == 0 ) {
	    return firstByte;
	}

	lengthBytes = firstByte & 0x7f;
	try { // TRY A
	    if( lengthBytes == 0 ) {
		return -1; // Indefinite. Can't read these in a stream
	    }
	} // ENDTRY A
	catch( Exception e ) {
	    throw e;	
	}

	try { // TRY B
	    if( lengthBytes < 0 || lengthBytes > 4 ) {
		I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0,
		    strings[14], new Integer[] { new Integer(lengthBytes) } );
	    }
	} // END TRY B
	catch( Exception e ) {
	    throw e;	
	}
		
	try { // TRY C
	    retVal = 0;
	    while( lengthBytes > 0 ) {
		retVal = (retVal << 8) + (inputStream.read() & 0xff);
		lengthBytes--;
	    }
	} // END TRY C
	catch( Exception e ) {
	    I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0,
		strings[13], new String[] { e.toString() }  );
	}

	return retVal;
    }
	
}
