/*
 * Base for license checks that inspect the current call stack. captureStack records the calling
 * thread's stack trace as text lines in entries, split on a delimiter chosen in the constructor.
 * containsEntry then searches those lines for a substring, so captureStack must run first.
 * isExpired and daysSince measure the time elapsed since a date given as epoch-millisecond text.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

abstract class LicenseChecker  {

	protected Vector entries = new Vector();
	protected String delimiter = "";
	
	protected LicenseChecker() {
		try {
			delimiter = System.getProperty(decrypt(""));
		}
		catch(Exception e) {
			// fall back to splitting on line breaks
			delimiter = "\n";	
		}
	}
	
	public abstract boolean doCheck(StringBuffer sb1, StringBuffer sb2);

	protected void captureStack() {
		// Cleared first so lines from an earlier capture never mix with this one.
		entries.removeAllElements();
		Exception e = new Exception();		
		ByteArrayOutputStream ris = new ByteArrayOutputStream();
		final PrintWriter pw = new PrintWriter(ris);
		e.fillInStackTrace();
		e.printStackTrace(pw);
		// The PrintWriter holds output until flushed, so the buffer would be incomplete without
		// this step.
		pw.flush();
		splitIntoLines(ris.toString());
	}

	private void splitIntoLines(String buff)
	{
		StringTokenizer st = new StringTokenizer(buff,delimiter);		
		while(st.hasMoreTokens()){
			String aline = st.nextToken();
			entries.addElement(aline);
		}		
	}
	protected boolean containsEntry(String what) {		
		for(int i=0;i < entries.size();i++) {
			String s = (String)entries.elementAt(i);
			if(s.equals(what)) return true;
			int sourceLen = what.length();
			if(sourceLen > s.length()) continue;
			// Slides a window of the target's length over the line. For example, the entry "at
			// a.b.C.m(C.java:5)" matches "a.b.C.m" at offset 3.
			for(int j=0;j <= s.length() - sourceLen;j++) {
				String after = s.substring(j,what.length() + j);
				if(after.equals(what)) return true;
			}			
		}		
		return false;
	}
	
	protected boolean isExpired(String value,int travelDays)
	{		
		try {
			java.util.Date expDate = new java.util.Date(Long.parseLong(value));
			java.util.Date now = new java.util.Date();
			long msFromCreate = now.getTime() -expDate.getTime();
			long secsFromCreate = msFromCreate /1000;
			long secsIntravelTime = travelDays * 24*60*60;
			// For example, a value ten days in the past with travelDays 7 gives 864000 seconds
			// against 604800, so it counts as expired. Unparseable text also counts as expired.
			if (secsFromCreate > secsIntravelTime) {
				return true;
			}
			return false;
		}
		catch (Exception nfe) {
			JintegraHelpers.logError(nfe);
			return true;
		}
	}
	protected int daysSince(String value)
	{		
		
		try {
			java.util.Date expDate = new java.util.Date(Long.parseLong(value));
			java.util.Date now = new java.util.Date();
			long msFromCreate = now.getTime() -expDate.getTime();
			long secsFromCreate = msFromCreate /1000;
			// Whole days, truncated: 36 hours gives 1, and a future date gives a negative count.
			// Non-numeric text returns 0.
			return (int)(secsFromCreate /60 /60 /24);		
		}
		catch (NumberFormatException nfe) {
			JintegraHelpers.logError(nfe);
		}
		return 0;
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x6668540871L);
	}

	// XORs each character with one byte of the five-byte key, repeating
	private static String decrypt(String str, long key)
	{
	   char[] data = str.toCharArray();
	   int len = data.length, idx = 0;
	   while (idx != len)
	   {
		  switch (idx % 5)
		  {
			 // Same repeating five-byte XOR as the other classes, lowest key byte first.
			 case 0:  data[idx] ^= (key & 0xff);  break;
				case 1:  data[idx] ^= (key >> 8 & 0xff);  break;
			   case 2:  data[idx] ^= (key >> 16 & 0xff);  break;
			  case 3:  data[idx] ^= (key >> 24 & 0xff);  break;
			 default:  data[idx] ^= (key >> 32 & 0xff);  break;
		  }
		  idx++;
	   }
	   return new String(data);
	}
}
