package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.TimeZone;

/**
 *	Common base of the NDR streams (DataChannel in, NdrOutputStream out):
 *  byte order, position, NDR alignment and the trace of the values passed.
 */
abstract class NDRStream
{
	/** the stream that the traces of all streams go to */
	static PrintStream logStream;

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	// days from the COM DATE epoch (30 Dec 1899) to the Java epoch
	private static final long COM_EPOCH_DAYS = 25569;

	boolean littleEndian;
	int position;
	boolean logging;
	// NDR alignment: alignEnabled on input, aligned on output; childAligned is handed on to child streams
	boolean alignEnabled, aligned, childAligned;
	Object context;
	private int depth;

	NDRStream(boolean littleEndian, PrintStream printer)
	{
		this.littleEndian = littleEndian;
		if (printer != null)
		{
			logStream = printer;
			logging = true;
		}
	}

	final boolean isLittleEndian()
	{
		return littleEndian;
	}

	final void setAlignmentEnabled(boolean on)
	{
		alignEnabled = on;
		aligned = on;
	}

	/** the position that the stream's first byte has in the PDU */
	final void setStartOffset(int offset)
	{
		position = offset;
	}

	/** the number of bytes that align the position to n */
	final int paddingFor(int n)
	{
		return (n - position % n) % n;
	}

	/** pushes a trace label */
	final void beginLog(String label)
	{
		if (logging)
			logStream.println(indent() + label);
		depth++;
	}

	/** pops the trace label */
	final void endLog()
	{
		if (depth > 0)
			depth--;
	}

	final void end()
	{
		endLog();
	}

	final void log(String name, String type, String value)
	{
		if (logging)
			logStream.println(indent() + position + " " + (name == null ? "" : name) + " " + (type == null ? "" : type) + " = " + value);
	}

	final void log(String name, String type, long value)
	{
		if (logging)
			log(name, type, value + " (0x" + Long.toHexString(value) + ")");
	}

	final void log(String name, String type, byte[] value)
	{
		if (logging)
			log(name, type, value == null ? null : hex(value, 0, value.length));
	}

	/** a hex dump of the bytes when logging is on */
	final void traceBytes(byte[] data)
	{
		if (!logging)
			return;
		for (int i = 0; i < data.length; i += 16)
			logStream.println(indent() + Integer.toHexString(0x10000 + i).substring(1) + ": " + hex(data, i, Math.min(16, data.length - i)));
	}

	private String indent()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		return sb.toString();
	}

	private static String hex(byte[] data, int offset, int count)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = offset; i < offset + count; i++)
			sb.append(Integer.toHexString(0x100 + (data[i] & 0xff)).substring(1)).append(' ');
		return sb.toString();
	}

	/** the value of a COM DECIMAL from its scale, sign byte and 96-bit magnitude */
	static BigDecimal toBigDecimal(int scale, int sign, long hi, long lo)
	{
		BigInteger magnitude = BigInteger.valueOf(hi & 0xffffffffL).shiftLeft(32)
				.or(BigInteger.valueOf(lo >>> 32)).shiftLeft(32)
				.or(BigInteger.valueOf(lo & 0xffffffffL));
		if (sign != 0)
			magnitude = magnitude.negate();
		return new BigDecimal(magnitude, scale);
	}

	/**
	 * A COM DATE counts days from 30 Dec 1899 in local time; its fraction is the
	 * time of day, counted forward also for the days before that epoch.
	 */
	static Date comDateToJavaDate(double comDate)
	{
		long days = (long) comDate;
		long local = (days - COM_EPOCH_DAYS) * DAY_MILLIS + Math.round(Math.abs(comDate - days) * DAY_MILLIS);
		TimeZone zone = TimeZone.getDefault();
		return new Date(local - zone.getOffset(local - zone.getRawOffset()));
	}

	static double javaDateToComDate(Date date)
	{
		long local = date.getTime() + TimeZone.getDefault().getOffset(date.getTime());
		long days = Math.floorDiv(local, DAY_MILLIS);
		double time = (double) (local - days * DAY_MILLIS) / DAY_MILLIS;
		days += COM_EPOCH_DAYS;
		return days >= 0 ? days + time : days - time;
	}
}
