package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

final class NdrOutputStream extends NDRStream
{
	// The actual data (byte) buffer
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	static long sequenceNumber = 1; // 1-65535
	static Object sequenceLock = new Object();

	byte[] toByteArray()
	{
		return buffer.toByteArray();
	}

	/** Replaces the stream's contents with the bytes given */
	void setBuffer(byte[] data)
	{
		buffer.reset();
		buffer.write(data, 0, data.length);
		position = data.length;
	}

	/**
	 * Java has no unsigned short, so we have to return a long with only the
	 * least significant 16 bits used. Returns a value in [1..65535]
	 */
	long nextSequence()
	{
		synchronized (sequenceLock)
		{
			// Sequence number wraps at 65535
			if (sequenceNumber == 65535)
				sequenceNumber = 1;
			return sequenceNumber++;
		}
	}

	NdrOutputStream newChildStream()
	{
		NdrOutputStream child = new NdrOutputStream(littleEndian, logStream);
		child.aligned = this.aligned;
		return child;
	}

	NdrOutputStream newStream(boolean copyAligned)
	{
		if (!copyAligned)
			return newChildStream();

		NdrOutputStream child = newChildStream();
		child.childAligned = this.childAligned;
		return child;
	}

	NdrOutputStream(boolean littleEndian, PrintStream logStream)
	{
		super(littleEndian, logStream);
	}

	final void beginTag(int size) throws IOException
	{
		// Only align if this is an aligned stream.
		if (!aligned)
			return;

		int pad = paddingFor(size);
		if (pad > 0)
			writeBytes(new byte[pad], 0, pad, transformText("") + size + transformText(""));
	}

	final void flushBuffer() throws IOException
	{
		buffer.flush();
	}

	/**
	 * Write a short into the supplied byte array
	 */
	static void putShort(byte[] buff, int arrIdx, int value, boolean littleEnd)
	{
		if (littleEnd)
		{
			buff[arrIdx + 0] = (byte) ((value >>> 0) & 0xff);
			buff[arrIdx + 1] = (byte) ((value >>> 8) & 0xff);
			if (!Dispatch.flowFlag)
				return;
		}
		buff[arrIdx + 0] = (byte) ((value >>> 8) & 0xff);
		buff[arrIdx + 1] = (byte) ((value >>> 0) & 0xff);
		return;
	}

	// ---------------------------------------------------------------------
	// Write atom elements
	// ---------------------------------------------------------------------
	final void writeBytes(final byte[] data, final int offset, final int count, final String logNote)
			throws IOException
	{
		buffer.write(data, offset, count);
		position += count;
		if (logging && logNote != null)
		{
			byte[] rawData = new byte[count];
			System.arraycopy(data, offset, rawData, 0, count);
			log(transformText(""), logNote, rawData);
		}
	}

	/**
	 * @param data
	 *            String to write
	 * @param size
	 *            Note to place in log file
	 */
	final void writeString(String data, String size) throws IOException
	{
		byte[] rawData = data.getBytes();
		buffer.write(rawData, 0, rawData.length);
		position += rawData.length;
		if (logging)
			log(transformText(""), size + "" + rawData.length + "", data);
	}

	// ---------------------------------------------------------------------
	// Write atom elements (comound)
	// ---------------------------------------------------------------------
	final void writeBoolean(boolean data) throws IOException
	{
		buffer.write(data ? 1 : 0);
		position += 1; // size of boolean data type.
	}

	/**
	 * Writes eight bytes in the stream's byte order without alignment.
	 */
	final void writeLong(long data) throws IOException
	{
		OutputStream bo = buffer;
		if (littleEndian)
		{
			bo.write((int) (data >>> 0) & 0xff);
			bo.write((int) (data >>> 8) & 0xff);
			bo.write((int) (data >>> 16) & 0xff);
			bo.write((int) (data >>> 24) & 0xff);
			bo.write((int) (data >>> 32) & 0xff);
			bo.write((int) (data >>> 40) & 0xff);
			bo.write((int) (data >>> 48) & 0xff);
			bo.write((int) (data >>> 56) & 0xff);
			if (!Dispatch.flowFlag)
			{
				position += 8;
				return;
			}
		}
		bo.write((int) (data >>> 56) & 0xff);
		bo.write((int) (data >>> 48) & 0xff);
		bo.write((int) (data >>> 40) & 0xff);
		bo.write((int) (data >>> 32) & 0xff);
		bo.write((int) (data >>> 24) & 0xff);
		bo.write((int) (data >>> 16) & 0xff);
		bo.write((int) (data >>> 8) & 0xff);
		bo.write((int) (data >>> 0) & 0xff);
		position += 8;
	}

	
	/**
	 * @param value
	 *            The value to write, aligned to eight bytes
	 */
	final void writeLongTagged(long value) throws IOException
	{
		beginTag(8);
		writeLong(value);
	}

	final void writeDecimal(BigDecimal value, String types) throws IOException
	{
		// Write data type identifier
		beginLog(transformText("") + types);

		// Just for when we write this a fixed size.
		if (aligned)
			beginTag(8);

		writeShortTagged(14, transformText(""), transformText("")); // VT_DECIMAL
		writeByte(value.scale(), transformText(""), transformText(""));
		if (value.signum() < 0)
		{
			writeByte(0x80, transformText(""), transformText(""));
			if (Dispatch.flowFlag)
				writeByte(0x00, transformText(""), transformText(""));
		} else
			writeByte(0x00, transformText(""), transformText(""));

		// Unscaled magnitude of the value
		BigInteger bi = value.toBigInteger();
		bi = value.movePointRight(value.scale()).toBigInteger();
		bi = bi.abs();
		byte[] rawBitsRaw = bi.toByteArray();

		// The magnitude must fit into 96 bits (a leading sign byte is allowed).
		if ((rawBitsRaw.length > 12) && ((rawBitsRaw.length != 13) || (rawBitsRaw[0] != 0x00)))
			throw new NumberFormatException(ErrorMessages.translate(ErrorMessages.SIZE_EXCEEDED_COM_DECIMALS_MAX_SIZE, value, Integer.toString(rawBitsRaw.length)));

		// Right-align the magnitude in a 12 byte buffer, skipping a leading
		// zero sign byte.
		byte[] rawBits = new byte[12];
		int ppl, skip, offset;
		skip = (rawBitsRaw[0] == '\u0000') ? 1 : 0;
		ppl = rawBitsRaw.length - skip;
		offset = 12 - ppl;
		if (ppl != 0)
			System.arraycopy(rawBitsRaw, skip, rawBits, offset, ppl);
		long val1 = DataChannel.readUInt32At(false, rawBits, 0);
		long val2 = (DataChannel.readUInt32At(false, rawBits, 4) << 32) | DataChannel.readUInt32At(false, rawBits, 8);

		// write the high 32 bits, then the low 64 bits.
		writeUInt32(val1, transformText(""), transformText(""));
		writeHyper(val2, transformText(""), transformText(""));
		end();
	}

	final void writeInt(int data, final String log, final String size) throws IOException
	{
		OutputStream bo = buffer;
		beginTag(4);
		order:
		{
			if (littleEndian)
			{
				bo.write((data >>> 0) & 0xff);
				bo.write((data >>> 8) & 0xff);
				bo.write((data >>> 16) & 0xff);
				bo.write((data >>> 24) & 0xff);
				if (!Dispatch.flowFlag)
					break order;
			}
			bo.write((data >>> 24) & 0xff);
			bo.write((data >>> 16) & 0xff);
			bo.write((data >>> 8) & 0xff);
			bo.write((data >>> 0) & 0xff);
		}
		position += 4;
		if (logging)
			log(log, size, data);
	}

	final void writeShortTagged(int data, final String log, final String size) throws IOException
	{
		OutputStream bo = buffer;
		beginTag(2);
		if (littleEndian)
		{
			bo.write((data >>> 0) & 0xff);
			bo.write((data >>> 8) & 0xff);
			if (Dispatch.flowFlag)
			{
				bo.write((data >>> 8) & 0xff);
				bo.write((data >>> 0) & 0xff);
			}
		} else
		{
			bo.write((data >>> 8) & 0xff);
			bo.write((data >>> 0) & 0xff);
		}
		position += 2;
		if (logging)
			log(log, size, data);
	}

	final void writeByte(int data, final String log, final String size) throws IOException
	{
		buffer.write(data);
		position += 1;
		if (logging)
			log(log, size, data);
	}

	final void writeUInt32(long data, final String log, final String size) throws IOException
	{
		OutputStream bo = buffer;
		beginTag(4);
		order:
		{
			if (littleEndian)
			{
				bo.write((int) ((data >>> 0) & 0xffL));
				bo.write((int) ((data >>> 8) & 0xffL));
				bo.write((int) ((data >>> 16) & 0xffL));
				bo.write((int) ((data >>> 24) & 0xffL));
				if (!Dispatch.flowFlag)
					break order;
			}
			bo.write((int) ((data >>> 24) & 0xffL));
			bo.write((int) ((data >>> 16) & 0xffL));
			bo.write((int) ((data >>> 8) & 0xffL));
			bo.write((int) ((data >>> 0) & 0xffL));
		}
		position += 4;
		if (logging)
			log(log, size, data);
	}

	final void writeInt64(long data, final String log, final String size) throws IOException
	{
		OutputStream bo = buffer;
		order:
		{
			if (littleEndian)
			{
				bo.write((int) ((data >>> 0) & 0xffL));
				bo.write((int) ((data >>> 8) & 0xffL));
				bo.write((int) ((data >>> 16) & 0xffL));
				bo.write((int) ((data >>> 24) & 0xffL));
				bo.write((int) ((data >>> 32) & 0xffL));
				bo.write((int) ((data >>> 40) & 0xffL));
				bo.write((int) ((data >>> 48) & 0xffL));
				bo.write((int) ((data >>> 56) & 0xffL));
				if (!Dispatch.flowFlag)
					break order;
			}
			bo.write((int) ((data >>> 56) & 0xffL));
			bo.write((int) ((data >>> 48) & 0xffL));
			bo.write((int) ((data >>> 40) & 0xffL));
			bo.write((int) ((data >>> 32) & 0xffL));
			bo.write((int) ((data >>> 24) & 0xffL));
			bo.write((int) ((data >>> 16) & 0xffL));
			bo.write((int) ((data >>> 8) & 0xffL));
			bo.write((int) ((data >>> 0) & 0xffL));
		}
		position += 8;
		if (logging)
			log(log, size, data);
	}

	final void writeHyper(long data, final String log, final String size) throws IOException
	{
		beginTag(8);
		writeInt64(data, log, size);
	}

	final void writeShort(int data, final String log, final String size) throws IOException
	{
		writeShortTagged(data, log, size);
	}

	final void writeByteTagged(int data, final String log, final String size) throws IOException
	{
		writeByte(data, log, size);
	}

	final void writeFloat(float data, final String log, final String size) throws IOException
	{
		writeInt(Float.floatToIntBits(data), log, size);
	}

	final void writeDouble(double data, final String log, final String size) throws IOException
	{
		writeHyper(Double.doubleToLongBits(data), log, size);
	}

	final void writeShortRaw(int data) throws IOException
	{
		OutputStream bo = buffer;
		beginTag(2);
		if (littleEndian)
		{
			bo.write((data >>> 0) & 0xff);
			bo.write((data >>> 8) & 0xff);
			if (Dispatch.flowFlag)
			{
				bo.write((data >>> 8) & 0xff);
				bo.write((data >>> 0) & 0xff);
			}
		} else
		{
			bo.write((data >>> 8) & 0xff);
			bo.write((data >>> 0) & 0xff);
		}
		position += 2;
	}

	/**
	 * @param data
	 *            String to write
	 * @param log
	 *            Note to place in log file
	 */
	final void writeWideChars(String data, String log) throws IOException
	{
		int i, l;
		i = 0;
		l = data.length();

		for (; i < l; i++)
		{
			writeShortRaw(data.charAt(i));
		}
		if (logging)
			log(transformText(""), log, data);
	}
	
	/**
	 * Writes a string in modified UTF-8, preceded by its encoded length as a
	 * big-endian 16 bit value.
	 */
	final void writeUtf8(String data) throws IOException
	{
		// Count the encoded length
		int c, count = 0;
		int l = data.length();
		for (int i = 0; i < l; i++)
		{
			c = data.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				count++;
			}

			// encoded as 3 bytes
			else if (c > 0x07FF)
			{
				count += 3;
			} else
			{
				count += 2;
			}
		}

		/*
		 * The actual data:
		 */

		OutputStream bo = buffer;

		// Can only write 64kb of string data
		if (count > 65535)
			throw new UTFDataFormatException();
		bo.write((count >>> 8) & 0xFF);
		bo.write((count >>> 0) & 0xFF);

		// Write the data
		for (int i = 0; i < l; i++)
		{
			c = data.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F))
			{
				bo.write(c);
			}

			else if (c > 0x07FF)
			{
				bo.write(0xE0 | ((c >> 12) & 0x0F));
				bo.write(0x80 | ((c >> 6) & 0x3F));
				bo.write(0x80 | ((c >> 0) & 0x3F));
				position += 2;
			} else
			{
				bo.write(0xC0 | ((c >> 6) & 0x1F));
				bo.write(0x80 | ((c >> 0) & 0x3F));
				position++;
			}
		}
		position += l + 2;
	}

	void writeUuid(Uuid uuid, String log) throws IOException
	{
		uuid.writeTo(this);
		if (logging)
			log(transformText(""), log, uuid.toString());
	}

	/**
	 * Writes an ActiveX "string" i.e. a BSTR
	 */
	final void writeBstr(String bstr, String log) throws IOException
	{
		beginLog(transformText("") + log);
		if (bstr != null)
		{
			writeUInt32(bstr.length(), transformText(""), transformText(""));
			writeUInt32(bstr.length() * 2, transformText(""), transformText(""));
			writeUInt32(bstr.length(), transformText(""), transformText(""));
			writeWideChars(bstr, transformText(""));
			if (!Dispatch.flowFlag)
			{
				end();
				return;
			}
		}
		writeUInt32(0L, transformText(""), transformText(""));
		writeUInt32((long) 0xffffffff, transformText(""), transformText(""));
		writeUInt32(0L, transformText(""), transformText(""));
		writeWideChars("", transformText(""));
		end();
	}

	final void writeDate(java.util.Date value, String size) throws IOException
	{
		writeDouble(javaDateToComDate(value), null, null);
		log(transformText(""), size, "" + value + "");
	}

	/**
	 * Decodes text stored with a rotating five character XOR key.
	 */
	private static String transformText(String encoded)
	{
		char[] encodedChars = encoded.toCharArray();
		char dewValue;
		int dewType;
		for (int i = 0, length = encodedChars.length; i < length
				 ; i++)
		{
			dewValue = encodedChars[i];
			dewType = i % 5;

			switch (dewType)
			{
				case 0:
					dewValue ^= 0x75;
					break;
				case 1:
					dewValue ^= 0x52;
					break;
				case 2:
					dewValue ^= 0x6c;
					break;
				case 3:
					dewValue ^= 0x12;
					break;
				default:
					dewValue ^= 0x51;
					break;
			}
			encodedChars[i] = dewValue;
		}
		return new String(encodedChars);
	}
}
