package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A license key is a printable string that encodes an encrypted 13 byte
 * block holding a packed user name, a random nonce, a date and a checksum.
 * Each character of the string carries 5 bits of the encrypted block.
 */
public class LicenseKey
{

  //-------- static members -----------------------------------------------
  private static final String EMPTY = "";

  //-------- instance members ----------------------------------------------
  /** license key and cipher key */
  private String key = null;
  private String cipherKey = null;

  /** extracted serial number, date and nonce from key */
  private String serial = null;
  private Date date = null;
  private int nonce = -1;

  //-------- constructors --------------------------------------------------

  /**
   * Constructs a LicenseKey from the given key string and cipher key.
   * The contents are only extracted if the key is valid.
   * <p>
   * You can call {@link #isValid} to determine if the un-encrypted contents
   * are valid or not.
   * After an invalid LicenseKey is created, its contents are not available:
   * all calls to {@link #getSerial}, {@link #getDate}, {@link #getNonce} will
   * return <code>null</code> or -1 for the numbers.
   * </p>
   *
   * @param   key   license key
   * @param   cipherKey  cipher key
   * @throws  IllegalArgumentException if the key is not syntactically correct
   */
  public LicenseKey( String key, String cipherKey )
   throws Exception
  {
    this.key = key;
    this.cipherKey = cipherKey;
    if( isValid() )
      parse();
  }

  /**
   * Empty constructor
   */
  public LicenseKey()
  {
  }

//----------------------------------------------------------------------------
// Method: generate
//----------------------------------------------------------------------------
  /**
   * Generates a license from the given name and cipher key.
   * The nonce is generated automatically and the current time is used
   * as the date.
   *
   * @param   name user name
   * @param   cipherKey license cipher key
   * @return  the newly generated license key
   */
  public static LicenseKey generate( String name, String cipherKey )
   throws Exception
  {
    return generateAt( name, new Date(), cipherKey );
  }


  /**
   * Generates a license from the given date, name and cipher key.
   * The nonce is automatically generated appropriately.
   *
   * @param   name user name
   * @param   exp date to encode in the license
   * @param   cipherKey license cipher key
   * @return  the newly generated license key
   */
  public static LicenseKey generateAt( String name, Date exp, String cipherKey )
   throws Exception
  {
    byte[] payload = new byte[13];
    int pos = 0;

    // convert uppercase name to byte array; anything but A-Z and space becomes '_'
    name = name.toUpperCase();
    byte[] bname = name.getBytes();
    for( int i = 0; i < name.length(); i++ )
      if( ( bname[i] < 'A' && bname[i] != ' ' ) || bname[i] > 'Z' )
        bname[i] = '_';

    // first five bytes: bit-pack the name string
    name = new String( bname );
    if( name.length() < 7 )
    {
      String tmpName = name;
      for( int i = 0; i < 7 - name.length(); i++ )
        tmpName += " ";
      name = tmpName;
    }
    byte[] tmp = new byte[5];
    packBits( name, tmp, 7 );
    for( int i = 0; i < tmp.length; i++ )
      payload[pos++] = tmp[i];

    // next 13 bits: nonce
    int nonce = ( ( (int)( Math.random() * 100000 ) ) % 8192 );
    payload[pos-1] = (byte)( payload[pos-1] | ( nonce >> 8 ) );
    payload[pos++] = (byte) nonce;

    // use time in minutes since year 2000, stored in 3 bytes
    long millis = exp.getTime();
    Date base = new GregorianCalendar( 2000, 0, 0, 0, 0, 0 ).getTime();
    long time = base.getTime();
    int time_in_min = (int)( ( millis - time ) / 1000 / 60 );
    for( int i = 0; i < 3; i++ )
      payload[pos++] = (byte) ( time_in_min >> ( ( 2 - i ) * 8 ) );

    // checksum: hash of name, nonce and time
    i mdi = new i();
    mdi.d( payload, 0, 9 );
    for( int i = 0; i < 4; i++ ) // takes only first four bytes
      payload[pos++] = mdi.d()[i];

    // encrypt the 13 byte array
    byte[] cipherText = new byte[13];
    new f( cipherKey ).c( payload, 0, cipherText, 0, 13 );

    // encode the cipher text as a license string
    String code = encode( cipherText );

    // now generate the LicenseKey object
    return new LicenseKey( code, cipherKey );
  }

//----------------------------------------------------------------------------
// Method: parse
//----------------------------------------------------------------------------
  /**
   * Parses a license key into an encoded object. Each object/instance of a
   * license key has the serial number, date and nonce encoded in it.
   *
   * @throws  IllegalArgumentException if license is not valid.
   */
  private void parse() throws Exception
  {
    if( ! isValid() )
      throw new IllegalArgumentException( decrypt( EMPTY ) + key + decrypt( EMPTY ) );

    // decode the license string and decrypt it
    byte cipherText[] = decode( key );
    byte[] plainText = new byte[13];
    new f( cipherKey ).d( cipherText, 0, plainText, 0, 13 );
    int pos = 0;

    // extract serial number
    byte[] serialBytes = new byte[5];
    for( int i = 0; i < 5; i++ )
      serialBytes[i] = plainText[pos++];
    serialBytes[4] &= 0xE0;
    serial = unpackBits( serialBytes, 7 );

    // next 13 bits: nonce
    nonce = ( ( plainText[4] << 8 ) & 0x1FFF ) | ( 0xFF & plainText[5] );

    // 3 bytes: time since year 2000
    int time_in_min = 0;
    for( int i = 0; i < 3; i++ )
    {
      time_in_min |= ( 0xFF & plainText[6 + i] )
          << ( ( 2 - i ) * 8 );
    }
    Date base = new GregorianCalendar( 2000, 0, 0, 0, 0, 0 ).getTime();
    long millis = base.getTime() + time_in_min * 60L * 1000L;
    date = new Date( millis );

    return;
  }

//----------------------------------------------------------------------------
// Method: isValid
//----------------------------------------------------------------------------
  /**
   * Checks whether the checksum in the decrypted license key matches the
   * hash of its contents.
   *
   * @return  <code>true</code> if hash value test succeeded;
   *          <code>false</code> otherwise.
   */
  public boolean isValid() throws Exception
  {
    // decode the license string and decrypt it
    byte[] plainText = new byte[13];
    byte[] cipher = decode( key );
    new f( cipherKey ).d( cipher,
       0, plainText, 0, 13 );

    // get the last 4 bytes and rehash the rest
    int ch = 0;
    for( int i = 0; i < 4; i++ )
      ch |= ( 0xFF & plainText[i+9] )
          << ( ( 3-i ) * 8 );

    i mdi = new i();
    mdi.d( plainText, 0, 9 );
    int dig = 0;
    for( int i = 0; i < 4; i++ )
      dig |= ( 0xFF & mdi.d()[i] )
          << ( ( 3 - i ) * 8 );
    return ( dig == ch );
  }

  //-------- utility methods -----------------------------------------------

  /**
   * Packs the first numChars characters of name as 5-bit values
   * (A-Z as 0-25, space as 26) into outText.
   * Returns the bit offset reached within the last byte.
   */
  private static int packBits( String name, byte[] outText, int numChars )
  {
    int pos = 0;
    byte[] inText = name.getBytes();
    for( int i = 0; i < numChars; i++ )
    {
      byte ch = (byte)( ( inText[i] == ' ' ) ? ( 'Z' - 'A' + 1 ) :
                        ( inText[i] - 'A' ) );
      if( ( pos % 8 ) <= (8-5) )
      {
        outText[pos / 8] |= ch << ( (8-5) - ( pos % 8 ) );
      }
      else
      {
        outText[pos / 8] |= ch >> ( ( pos % 8 ) - (8-5) );
        outText[( pos / 8 ) + 1] = (byte)( ch << ( (16-5) - ( pos % 8 ) ) );
      }
      pos += 5;
    }
    return pos % 8;
  }

  /**
   * For unpacking a nonbyte aligned set of 5-bit characters
   */
  private static String unpackBits( byte[] buffer, int numChars )
  {
    byte[] outBuffer = new byte[numChars];
    int pos = 0;
    for( int i = 0; i < outBuffer.length; i++ )
    {
      int ch;
      if( ( pos % 8 ) <= (8-5) )
      {
        // character lies within one byte
        ch = 0x1F & buffer[pos/8] >>> (8-5) - ( pos % 8 );
      }
      else
      {
        // character spans two bytes
        int ch2 = ( pos / 8 + 1 ) >= buffer.length ? 0 : ( 0xFF & buffer[( pos / 8 ) + 1] );
        ch = ( buffer[pos/8] & ( 255 >>> ( pos % 8 ) ) ) << ( pos % 8 ) - (8-5);
        ch |= ( ch2 ) >>> ( (16-5) - ( pos % 8 ) );
      }
      outBuffer[i] = (byte)( ch + 'A' );

      if( outBuffer[i] == ( 'Z' + 1 ) )
        outBuffer[i] = ' ';

      pos += 5;
    }
    return new String( outBuffer );
  }


  //-------- utility methods ------------------------------------------------

    /**
     * Returns a string representation of the key.
     */
    public String toString()
    {
	return key;
    }

    /**
     * Retrieves the serial contained in the license key.
     */
    public String getSerial()
    {
	return serial;
    }

    /**
     * Retrieves the nonce contained in the license key.
     */
    public int getNonce()
    {
	return nonce;
    }

  /**
   * Retrieves the date/time contained in the license key.
   */
  public Date getDate()
  {
    return date;
  }

  //-------- private utility methods ---------------------------------------------

    /**
     * Encode a binary buffer to a printable string
     */
    private static String encode( byte[] buf )
    {
	// to store all characters
	StringBuffer enc =
	    new StringBuffer( ( buf.length * 8 + 4 ) / 5 );

	// pending bits of the current character
	int pos = 0;

	// byte currently being split
	int val = 0;

	// index to byte array
	int i = 0;

	// repeat until the whole buffer is processed
	while( true )
	{
	    // end of buffer, exit loop
	    if( i >= buf.length )
		break;

	    // first byte (8) -> 5 + 3 bits
	    pos = buf[i++] & 0xFF;
	    enc.append(
		decrypt( EMPTY ).charAt(
		    pos >> 3 ) );

	    // pending 3 bits
	    pos = ( ( pos & 0x07 ) << 2 );
	    if( i >= buf.length )
	    {
		// write last letter
		enc.append(
		    decrypt( EMPTY ).charAt(
			pos ) );
		break;
	    }

	    // second byte (8) -> 2 + 5 + 1 bits
	    val = buf[i++] & 0xFF;
	    enc.append(
		decrypt( EMPTY ).charAt(
		    pos | val >> 6 ) );
	    enc.append(
		decrypt( EMPTY ).charAt(
		    ( val >> 1 ) & 0x1F ) );

	    // handle last bit
	    pos = ( val & 0x01 ) << 4;
	    if( i >= buf.length )
	    {
		// write last letter
		enc.append(
		    decrypt( EMPTY ).charAt(
			pos ) );
		break;
	    }

	    // third byte (8) -> 4 + 4 bits
	    val = buf[i++] & 0xFF;
	    enc.append(
		decrypt( EMPTY ).charAt(
		    pos | val >> 4 ) );

	    // handle last 4 bits
	    pos = ( val & 0x0F ) << 1;
	    if( i >= buf.length )
	    {
		// write last letter
		enc.append(
		    decrypt( EMPTY ).charAt(
			pos ) );
		break;
	    }

	    // fourth byte (8) -> 1 + 5 + 2 bits
	    val = buf[i++] & 0xFF;
	    enc.append(
		decrypt( EMPTY ).charAt(
		    pos | val >> 7 ) );
	    enc.append(
		decrypt( EMPTY ).charAt(
		    ( val >> 2 ) & 0x1F ) );

	    // handle last 2 bits
	    pos = ( ( val & 0x03 ) << 3 );
	    if( i >= buf.length )
	    {
		// write last letter
		enc.append(
		    decrypt( EMPTY ).charAt(
			pos ) );
		break;
	    }

	    // fifth byte (8) -> 3 + 5 bits
	    val = buf[i++] & 0xFF;
	    enc.append(
		decrypt( EMPTY ).charAt(
		    pos | val >> 5 ) );
	    enc.append(
		decrypt( EMPTY ).charAt(
		    val & 0x1F ) );
	}

	return enc.toString();
    }

    /**
     * Decodes a printable string back to a binary buffer
     */
    private static byte[] decode( String data )
	throws IllegalArgumentException
    {
	int len = data.length() % 8;
	switch( len )
	{
	case 1:
	case 3:
	case 6:
	    // invalid length
	    throw new IllegalArgumentException( decrypt( EMPTY ) );

	default:
	    len = ( data.length() * 5 ) / 8;
	    break;
	}
	byte out[] = new byte[len];

	// index to output buffer
	int outPos = 0;
	// pending bits of the current output byte
	int pos = 0;
	int b = 0;
	for( int i = 0;; )
	{
	    // end of string
	    if( i >= data.length() )
		break;

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // first 5 bits
	    pos = ( b << 3 );

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 3 bits complete the first byte, 2 bits pending
	    out[outPos++] = (byte)( pos | b >> 2 );
	    pos = ( ( b & 0x03 ) << 6 );

	    // end of string
	    if( i >= data.length() )
	    {
		// pending bits must be zero
		if( pos != 0 )
		    throw new IllegalArgumentException( decrypt( EMPTY ) );
		break;
	    }

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 5 more pending bits
	    pos |= ( b << 1 );

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 1 bit completes the second byte, 4 bits pending
	    out[outPos++] = (byte)( pos | b >> 4 );
	    pos = ( ( b & 0x0F ) << 4 );

	    // end of string
	    if( i >= data.length() )
	    {
		// pending bits must be zero
		if( pos != 0 )
		    throw new IllegalArgumentException( decrypt( EMPTY ) );
		break;
	    }

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 4 bits complete the third byte, 1 bit pending
	    out[outPos++] = (byte)( pos | b >> 1 );
	    pos = ( ( b & 0x01 ) << 7 );

	    // end of string
	    if( i >= data.length() )
	    {
		// pending bits must be zero
		if( pos != 0 )
		    throw new IllegalArgumentException( decrypt( EMPTY ) );
		break;
	    }

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 5 more pending bits
	    pos |= ( b << 2 );

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 2 bits complete the fourth byte, 3 bits pending
	    out[outPos++] = (byte)( pos | b >> 3 );
	    pos = ( ( b & 0x07 ) << 5 );

	    // end of string
	    if( i >= data.length() )
	    {
		// pending bits must be zero
		if( pos != 0 )
		    throw new IllegalArgumentException( decrypt( EMPTY ) );
		break;
	    }

	    // index to lookup table
	    b = data.charAt( i++ ) - '2';

	    // character not found
	    if( b < 0 || b >= decodeTable.length
		|| ( b = decodeTable[b] ) == -1 )
		throw new IllegalArgumentException( decrypt( EMPTY ) );

	    // 5 bits complete the fifth byte
	    out[outPos++] = (byte)( pos | b );
	}

	return out;
    }

    /**
     * Maps characters starting at '2' to their 5-bit values;
     * -1 marks characters that are not allowed
     */
    private static final byte[] decodeTable =
    {
	26, 27, 28, 29, 30, 31, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13, 14,
	15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, -1, -1, -1, -1,
	-1, -1,  0,  1,  2,  3, 4,  5,  6,  7,  8,  9, 10, 11, 12,
	13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25
    };
    
  /**
   * Decodes an obfuscated string literal.
   */
  private static String decrypt( String x )
  {
    char r1 = 0xb;
    int r2 = 0x5e;
    int r3 = 0x4;
    int r4 = 0x16;
    int r5 = 0x13;    
    
    return modify( x, r1, r2, r3, r4, r5 ); 
  }
  
  /**
   * XORs each character with one of five keys chosen by its position.
   *
   * @param text String
   * @param r1 char
   * @param r2 int
   * @param r3 int
   * @param r4 int
   * @param r5 int
   * @return String
   */
  private static String modify( String text, char r1, int r2, int r3, int r4, int r5 )
  {
    char[] sig = text.toCharArray();
    for( int i=0; i < sig.length; i++  )
      switch( i % 5 )
      {
        case 0: sig[i] = (char)(r1 ^ sig[i]);
          break;
        case 1: sig[i] = (char)(r2 ^ sig[i]);
          break;
        case 2: sig[i] = (char)(r3 ^ sig[i]);
          break;
        case 3: sig[i] = (char)(r4 ^ sig[i]);
          break;
        default: sig[i] = (char)(r5 ^ sig[i]);
      }

     return new String( sig );
  }  
  
}
