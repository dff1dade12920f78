/*
 * Reads NDR-marshalled primitives, strings, decimals, dates and UUIDs from a wrapped InputStream,
 * keeping a running byte position. align uses that position to skip padding before 2-, 4- and
 * 8-byte values when alignEnabled is set, so readers add each byte they consume to it. Multi-byte
 * integers are assembled by hand in the order given by littleEndian. Dispatch.bigEndianOverride
 * makes a little-endian channel assemble its integers big-endian, though readChar does not consult
 * it. Composite readers such as readDecimal and readWideString call the primitive readers in a
 * fixed order between beginLog and endLog.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 *	Input side of an NDR stream: reads marshalled values from an InputStream
 *  and logs them as they are read.
 */
final class DataChannel extends NDRStream
{
	/**
	 * Returns the label given to the four-argument constructor, or null for channels built with
	 * the three-argument one, which includes every channel made by forBytes.
	 */
	String getLabel()
	{
		return label;
	}
	
	/** Returns a DataChannel for the specified bytes */
	DataChannel forBytes(byte[] data) {
		// The new channel reads the array with this channel's byte order, writes to the shared
		// NDRStream.logStream and shares this channel's context, but its label is not copied.
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		DataChannel result = new DataChannel(littleEndian, in, NDRStream.logStream);
		result.context = context;
		return result;
	}

	/**
	 * Source of the bytes for every reader except readModifiedUtf8, which reads from its argument
	 * instead.
	 */
	private InputStream input;
	String label;
		
	DataChannel(boolean swap, InputStream in, PrintStream printer)
	{
		super(swap, printer);
		// littleEndian is set from swap here, so the integer readers assemble bytes low-order
		// first when swap is true.
		input     = in;
		littleEndian	  = swap;
	}

	DataChannel(boolean swap, InputStream in, PrintStream printer, String label)
	{
		super(swap, printer);
		input     = in;
		littleEndian	  = swap;
		this.label = label;
	}
	
	/**
	 * Reports the wrapped stream's available count directly; position plays no part.
	 */
	final int available() throws IOException
	{
		return input.available();
	}
	
	/**
	 * Consumes padding until position is a multiple of n. For example, at position 6 with n of 4,
	 * m is 2, so two bytes are read and position ends at 8. At an already aligned position nothing
	 * is read.
	 */
	final void align(int n) throws IOException
	{
		int m = position % n;
		if (m != 0)
		{
			n -= m;
			if (n != 0)
			{
				// skip the padding bytes
				byte[] b = new byte[n];
				// Going through readBytes means the padding bytes also advance position.
				readBytes(b, decodeString(""));
			}
		}
	}

	/**
	 * Aligns to 4 when enabled, then the Uuid constructor pulls its bytes through this channel.
	 * The result is logged only when logging is on.
	 */
	Uuid readUuid(String name, String type) throws IOException
	{
		if (alignEnabled)
			align(4);

		Uuid uuid = new Uuid(this);

		if (logging)
			log(name, type, uuid.toString());

		return uuid;
	}
	
	/**
	 * Reads a short, two single bytes, an unsigned 32-bit value and an 8-byte aligned 64-bit value
	 * in that order. Only the two bytes and the two numbers are passed to NDRStream.toBigDecimal;
	 * the short is read so that position and the log stay in step.
	 */
	BigDecimal readDecimal(String name) throws IOException
	{
		// read DECIMAL:
		// reserved (word)
		// two single bytes
		// Hi32 (dword)
		// Lo64 (qword, 8-byte aligned)

		beginLog(decodeString("") + name);

		if (alignEnabled)
			align(8);

		// dummy names for the logged components
		String varType = decodeString("");
		String wReserved = decodeString("");
		String sign = decodeString("");
		String scale = decodeString("");
		String hi32 = decodeString("");
		String lo64 = decodeString("");
		
		readShort(varType, wReserved);
		int s = readByte(sign, scale);
		int p = readByte(hi32, lo64);
		long hi = readUnsignedInt(hi32, lo64);
		// readAlignedLong aligns to 8 even when alignEnabled is off, so the low part always starts
		// on an 8-byte boundary.
		long lo = readAlignedLong(hi32, lo64);

		endLog();

		// decode value from the components
		return NDRStream.toBigDecimal(s, p, hi, lo);
	}

	// reads a string stored as a fixed number of bytes
	String readFixedString(int count, String name) throws IOException
	{
		// read a string of that many characters
		byte[] b = new byte[count];
		// A null name stops readFully from logging the raw bytes; the decoded string is logged
		// once below instead.
		readBytes(b, null);
		
		String result = new String(b);
		
		if (logging)
			log(decodeString(""), name, result);
		
		return result;
	}
	
	final void readBytes(byte [] b, String name) throws IOException
	{
		readFully(b, 0, b.length, name);
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than requested, and a -1 before length
	 * bytes arrive raises EOFException. position advances only once all bytes are in. Raw bytes
	 * are copied out and logged only when logging is on and a name is given.
	 */
	final void readFully(byte[] b, int offset, int length, String name) throws IOException
	{
		int n = 0;
		while (n < length)
		{
			int count = input.read(b, offset + n, length - n);
			
			if (count < 0)
				throw new EOFException();
			
			n += count;
		}

		position += length;

		if (logging && name != null)
		{
			byte[] value = new byte[length];
			
			System.arraycopy(b, offset, value, 0, length);
			
			log(decodeString(""), name, value);
		}
	}
	
	/**
	 * Aligns to 2 when enabled but consumes a single byte; any nonzero byte is true.
	 */
	final boolean readBoolean() throws IOException
	{
		if (alignEnabled)
			align(2);
		
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();
		
		position += 1;

		return (ch != 0);
	}

	final int readInt(String name, String type) throws IOException
	{
		if (alignEnabled)
			align(4);

		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		int ch3 = in.read();
		int ch4 = in.read();
		
		// read returns 0 to 255, or -1 at end of stream, so the OR is negative only if some byte
		// hit the end.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		
		int result;

		// Little-endian bytes 01 02 03 04 give 0x04030201. Big-endian, or little-endian with
		// Dispatch.bigEndianOverride set, give 0x01020304.
		if (littleEndian)
		{
			result  = ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
			if (Dispatch.bigEndianOverride)
				result  = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
		}
		else
			result  = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));

		position += 4;

		log(name, type, result);

		return result;
	}

	final short readShort(String name, String type) throws IOException
	{
		if (alignEnabled)
			align(2);
		
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		
		short result;
		
		if (littleEndian)
		{
			result  = (short)((ch2 << 8) + (ch1 << 0));
			if (Dispatch.bigEndianOverride)
				result  = (short)((ch1 << 8) + (ch2 << 0));
		}
		else
			result  = (short)((ch1 << 8) + (ch2 << 0));

		position += 2;

		log(name, type, result);

		return result;
	}
	
	final float readFloat() throws IOException
	{
		// Reuses readInt, so the float's alignment and byte order match those of a 32-bit integer.
		return Float.intBitsToFloat(readInt(null, null));
	}

	/**
	 * Applies no alignment. It returns the byte sign-extended, so 0xFF gives -1, while the
	 * unsigned value is what gets logged.
	 */
	final int readByte(String name, String type) throws IOException
	{
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();

		position += 1;
		
		int result = (byte)ch;

		log(name, type, ch);

		return result;
	}

	/**
	 * Uses littleEndian alone to order the two bytes, with no alignment and no logging.
	 */
	final char readChar() throws IOException
	{
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		
		if ((ch1 | ch2) < 0)
			throw new EOFException();

		position += 2;
		
		if (littleEndian)
			return (char)((ch2 << 8) + (ch1 << 0));

		return (char)((ch1 << 8) + (ch2 << 0));
	}

	final long readUnsignedInt(String name, String type) throws IOException
	{
		if (alignEnabled)
			align(4);

		InputStream in = input;
		// Holding the bytes in longs keeps the value unsigned: FF FF FF FF gives 4294967295 rather
		// than -1.
		long ch1 = in.read();
		long ch2 = in.read();
		long ch3 = in.read();
		long ch4 = in.read();

		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();

		long result;

		if (littleEndian)
		{
			result  = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			if (Dispatch.bigEndianOverride)
				result  = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
		}
		else
			result  = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));

		position += 4;

		log(name, type, result);

		return result;
	}
	
	/**
	 * Matches readShort but returns 0 to 65535 in an int instead of a signed short.
	 */
	final int readUnsignedShort(String name, String type) throws IOException
	{
		if (alignEnabled)
			align(2);
		
		InputStream in = input;
		int ch1 = in.read();
		int ch2 = in.read();
		
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		
		int result;
		
		if (littleEndian)
		{
			result  = ((ch2 << 8) + (ch1 << 0));
			if (Dispatch.bigEndianOverride)
				result  = ((ch1 << 8) + (ch2 << 0));
		}
		else
			result  = ((ch1 << 8) + (ch2 << 0));
		
		position += 2;

		log(name, type, result);

		return result;
	}

	final int readUnsignedByte(String name, String type) throws IOException
	{
		int ch = input.read();
		if (ch < 0)
			throw new EOFException();
		
		position += 1;
		
		int result = ch;
		
		log(name, type, result);

		return result;
	}
	
	// decodes a length-prefixed modified UTF-8 string
	final String readModifiedUtf8(DataInput in) throws IOException
	{
		// Reads from the given DataInput rather than this channel's stream, so position does not
		// change. utflen counts encoded bytes, and each char takes at least one, so chararr can
		// never overflow.
		int utflen = in.readUnsignedShort();
		char[] chararr = new char[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		while (count < utflen)
		{
			c = in.readUnsignedByte();
			// Dispatches on the top four bits: 0 to 7 are one-byte chars, 12 and 13 start two-byte
			// chars, 14 starts three-byte chars, and anything else is rejected. For example, C3 A9
			// gives (0x03 << 6) | 0x29, which is 0xE9.
			switch (c >> 4)
			{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				count++;
				chararr[chararr_count++] = (char) c;
				break;
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				count += 2;
				// Rejects a sequence that would run past the declared byte length.
				if (count > utflen)
					throw new UTFDataFormatException();
				char2 = in.readUnsignedByte();
				if ((char2 & 0xC0) != 0x80)
					throw new UTFDataFormatException();
				chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
				break;

			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException();
				char2 = in.readUnsignedByte();
				char3 = in.readUnsignedByte();
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new UTFDataFormatException();
				chararr[chararr_count++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
				break;
			default:
				/* 10xx xxxx, 1111 xxxx */
				throw new UTFDataFormatException();
			}
		}

		return new String(chararr, 0, chararr_count);
	}

	final int skip(int length) throws IOException
	{
		InputStream in = input;
		
		int n = 0;
		while (true)
		{
			// When skip makes no progress, one byte is read instead, so end of stream surfaces as
			// EOFException. This method leaves position unchanged.
			int skipped = (int)in.skip(length - n);
			if (skipped <= 0)
			{
				if (in.read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			n += skipped;
			if (n < length)
				continue;

			return length;
		}
	}

	// skips bytes, advancing the position; stops at the end of the stream
	final void skip(int length, String name) throws IOException
	{
		// Reads into a throwaway array, so position advances and, when a name is given, the
		// skipped bytes are logged. A stream that ends early raises EOFException from readFully.
		readBytes(new byte[length], name);
	}

	// reads an unsigned 32-bit value from the array at the given offset
	static long readUInt32At(boolean swap, byte[] data, int offset)
	{
		// Static: decodes from the array without touching any stream or position, and offset must
		// leave four bytes. swap selects low-byte-first order, which Dispatch.bigEndianOverride
		// reverses as in readUnsignedInt.
		long ch1 = data[offset + 0] & 0xFF;
		long ch2 = data[offset + 1] & 0xFF;
		long ch3 = data[offset + 2] & 0xFF;
		long ch4 = data[offset + 3] & 0xFF;

		long result;

		if (swap)
		{
			result = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
			if (Dispatch.bigEndianOverride)
				result = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
		}
		else
			result = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));

		return result;
	}

	String readWideString(String name) throws IOException
	{
		// header of three 32-bit values; the first gives the character count

		beginLog(decodeString(""));

		StringBuffer sb = new StringBuffer();

		// dummy names for the logged header values
		String maxSize = decodeString("");
		String isCount = decodeString("");
		String count2 = decodeString("");

		// Only the first of the three header values is used, as the number of 16-bit characters
		// that follow. Each character goes through readUnsignedShort, so it is aligned and
		// byte-ordered there; a zero count reads nothing more.
		long count = readUnsignedInt(maxSize, isCount);
		readUnsignedInt(isCount, count2);
		readUnsignedInt(maxSize, count2);

		for (int i = 0; i < count; i++)
			sb.append((char) readUnsignedShort(null, null));

		log(maxSize, name, sb.toString());

		endLog();

		return sb.toString();
	}

	String readTerminatedString(String name) throws IOException
	{
		beginLog(decodeString(""));
			
		StringBuffer sb = new StringBuffer();
			
		// Each byte becomes one char with no charset decoding. End of stream before the zero byte
		// raises EOFException.
		int ch = input.read();

		while (ch != 0)
		{
			if (ch < 0)
				throw new EOFException();
			sb.append((char)ch);
			ch = input.read();
		}
		
		// Counts the terminator as well as the characters, so "ab" followed by a zero byte adds 3.
		position += sb.length() + 1;

		log(decodeString(""), name, sb.toString());
		
		endLog();
		
		return sb.toString();
	}

	String readWideTerminatedString(String name) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		// The zero terminator unit is consumed but not appended. Position is updated inside
		// readUnsignedShort.
		int ch = readUnsignedShort(null, null);
		
		while (ch != 0)
		{
			sb.append((char)ch);
			ch = readUnsignedShort(null, null);
		}

		log(decodeString(""), name, sb.toString());
		
		return sb.toString();
	}

	String readWideChars(String name, int count) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		// Reads exactly count units with no header or terminator; a count of zero or less gives an
		// empty string.
		for (int i = 0; i < count; i++)
			sb.append((char)readUnsignedShort(null, null));

		log(decodeString(""), name, sb.toString());

		return sb.toString();
	}

	long readLong(String name, String type) throws IOException
	{
		// Applies no alignment; callers needing 8-byte alignment use readAlignedLong. Byte order
		// follows the same rules as readInt.
		InputStream in = input;
		long ch1 = in.read();
		long ch2 = in.read();
		long ch3 = in.read();
		long ch4 = in.read();
		long ch5 = in.read();
		long ch6 = in.read();
		long ch7 = in.read();
		long ch8 = in.read();
		
		if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0)
			throw new EOFException();
		
		long result;

		if (littleEndian)
		{
			result = (ch8 << 56) |
					 (ch7 << 48) |
					 (ch6 << 40) |
					 (ch5 << 32) |
					 (ch4 << 24) | 
					 (ch3 << 16) | 
					 (ch2 <<  8) | 
					 (ch1 <<  0);
			if (Dispatch.bigEndianOverride)
				result = (ch1 << 56) |
						 (ch2 << 48) | 
						 (ch3 << 40) | 
						 (ch4 << 32) | 
						 (ch5 << 24) | 
						 (ch6 << 16) |
						 (ch7 <<  8) |
						 (ch8 <<  0);
		}
		else
			result =  (ch1 << 56) |
					  (ch2 << 48) |
					  (ch3 << 40) |
					  (ch4 << 32) |
					  (ch5 << 24) |
					  (ch6 << 16) |
					  (ch7 <<  8) |
					  (ch8 <<  0);

		position += 8;

		log(name, type, result);

		return result;
	}

	long readAlignedLong(String name, String type) throws IOException
	{
		// always aligned to 8 bytes
		align(8);
		return readLong(name, type);
	}
	
	final float readLoggedFloat(String name, String type) throws IOException
	{
		// Reads the same bits as readFloat, but the inner readInt gets null names and the float is
		// logged here as text.
		float result = Float.intBitsToFloat(readInt(null, null));
		log(name,  type, result + "");
		return result;
	}
	
	final double readLoggedDouble(String name, String type) throws IOException
	{
		double result = Double.longBitsToDouble(readAlignedLong(null, null));
		log(name, type, result + "");
		return result;
	}
	
	final Date readDate(String name) throws IOException
	{
		// COM DATE is stored as a double
		double dateValue = readLoggedDouble(null, null);
		Date result = NDRStream.comDateToJavaDate(dateValue);
		log(decodeString(""), name, result.toString());
		return result;
	}

	/**
	 * XOR-decodes an embedded string constant with a repeating five-value key.
	 */
	private static String decodeString(String s)
	{
		// Each char is XORed with a key chosen by its index modulo 5, so the key sequence repeats
		// every five characters, and decoding a result again returns the input.
		char c[] = s.toCharArray();
		int len = c.length;
		for(int i=0; i<len; i++)
		{
			int ch = c[i];
			int key = 0;
			switch(i % 5)
			{
				case 0:
					key = 0x0f;
					break;
				case 1:
					key = 0x24;
					break;
				case 2:
					key = 0x0c;
					break;
				case 3:
					key = 0x66;
					break;
				default:
					key = 0x22;
					break;
			}

			c[i] = (char) (ch ^ key);
		}

		return new String(c);
	}
}
