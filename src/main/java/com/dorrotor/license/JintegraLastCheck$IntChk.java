/*
 * When run, sends an HTTP request to a decoded URL whose body is built from decoded fragments,
 * payload, and the local host's IP address and host name, then opens and closes the response
 * stream without reading it. payload starts empty and is package-visible, so it must be set before
 * run to carry anything. Every Throwable is swallowed, so lookup or network failures leave no
 * trace.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk implements Runnable {
	String payload;

	private final LicenseVerifier owner;

	JintegraLastCheck$IntChk(LicenseVerifier parent) {
		this.owner = parent;
		payload = "";
	}

	public void run() {
		try {
			URL url = new URL(xorDecode(""));
			URLConnection http = url.openConnection();
			HttpURLConnection htcon = (HttpURLConnection) http;

			// The host lookup runs before anything is written; if it throws, run ends without
			// sending a body.
			InetAddress addr = InetAddress.getLocalHost();
			String hostName = addr.getHostName();
			String ipAddress = addr.getHostAddress();

			htcon.setDoOutput(true);
			htcon.setDoInput(true);
			htcon.setRequestMethod(xorDecode(""));
			htcon.setRequestProperty(xorDecode(""), xorDecode(""));
			htcon.setRequestProperty(xorDecode(""), xorDecode(""));

			OutputStream os = http.getOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(os);
			out.write(xorDecode("")+payload+xorDecode("")+xorDecode("")+ipAddress+xorDecode("")+xorDecode("")+hostName+xorDecode("")+xorDecode("")+xorDecode("")+xorDecode(""));

			out.flush();
			out.close();

			// The response stream is closed unread, so the status and reply are ignored.
			InputStream is = htcon.getInputStream();
			is.close();
		}
		catch (Throwable t) {
		}
	}

	/*
	 * XOR decode a simple encoded string.
	 */
	private static String xorDecode(String encodedString) {
		// Same position-cycled XOR as the helper class, with its own five-value key.
		char[] chars = encodedString.toCharArray();
		int xorKey;
		for(int i = 0, l=chars.length; i < l; i++) {
			switch (i%5) {
				case 0: xorKey = 16; break;
				case 1: xorKey = 60; break;
				case 2: xorKey = 63; break;
				case 3: xorKey = 60; break;
				default: xorKey = 4;
			}

			chars[i] = (char)(chars[i]^xorKey);
		}
		return new String(chars);
	}
}
