/*
 * Builds a text moniker for this JVM from a host name and port. A StringBinding holds the
 * host-and-port string and two security entries. StdObjRef.writeObjRef writes it into an
 * NdrOutputStream together with IID_IDISPATCH, Jvm.objectId and ACTIVATOR_IPID. The bytes are
 * Base64-encoded and wrapped in decoded text. main builds the same bytes as get, so any change to
 * one must be matched in the other.
 */
package com.lantelio.jintegra;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;

/**
* Builds a moniker that locates a JVM through a given host name and port
* number.
* <P>
* When run with a host name and a port number, the moniker and related text
* are written to standard out and, unless the clipboard is disabled, also
* placed on the system clipboard.
*/

public class GetJvmMoniker
{

	public static void main(String args[]) throws Exception
	{
    	// Anything other than exactly two arguments prints a message and returns without exiting
    	// through System.exit.
    	if (args.length != 2)
      	{
        	System.out.println(ErrorMessages.HOST_NAME_AND_PORT_NUMBER_MISSING);                
		return;
      	}
    	String hostName = args[0];
    	// A non-numeric port throws NumberFormatException; the range is not checked.
    	int portNumber = (new Integer(args[1])).intValue();
    	StringBinding bindingTable = new StringBinding();
    	bindingTable.addString(
      		7,hostName + 
      		"" + portNumber + "");
    	bindingTable.addSecurity(StringBinding.AUTHN_WINNT,0xffff,"");
    	bindingTable.addSecurity(0,0,"");
    	NdrOutputStream out = new NdrOutputStream(true,null);
      StdObjRef.writeObjRef(out, InterfaceIds.IID_IDISPATCH,0x1000,0,
        7021788454466775370L,Jvm.objectId,InterfaceIds.ACTIVATOR_IPID,bindingTable);
    	byte m[] = out.toByteArray();
    	// Base64 makes the binary object reference printable and safe to paste.
    	String moniker = decode("") + Base64Codec.encode(m) + "";
    	{
      		String text = decode("");
      		text = text + decode("") + hostName + decode("");
      		text = text + decode("") + portNumber + decode("");
      		text = text + decode("");
      		text = text + decode("") +  moniker + decode("");
      		text = text + decode("");

      		text = text + decode("");
     		// The printed text shows the host, the port and the moniker; the text built next is
     		// what goes to the clipboard.
     		System.out.println(text);        
      		text = decode("") + moniker + decode("");
      		text = text + decode("");
 
      		if (!ConfigLookup.isClipboardDisabled())
        	{
          		// In a headless JVM, getSystemClipboard throws, and main lets that exception
          		// escape.
          		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
        		new StringSelection(text),null);
				System.out.println(decode(""));
				// The extra line is printed only when Dispatch.controlFlag is set.
				if( Dispatch.controlFlag )System.out.println(
                	decode(""));
          	}
      		else
        	{
          		System.out.println(decode(""));
        	}
		}
    	// Ends the JVM with status 0 even if other non-daemon threads are still running.
    	System.exit(0);
	}

	/**
	 * Returns the same moniker as main but prints nothing and touches no clipboard; the arguments
	 * are not checked.
	 */
	public static String get(String hostName, int portNumber) throws IOException
	{

    	StringBinding bindingTable = new StringBinding();
    	bindingTable.addString(
      		7,hostName + 
      		"" + portNumber + "");
    	bindingTable.addSecurity(StringBinding.AUTHN_WINNT,0xffff,"");
    	bindingTable.addSecurity(0,0,"");
    	NdrOutputStream out = new NdrOutputStream(true,null);
      StdObjRef.writeObjRef(out, InterfaceIds.IID_IDISPATCH,0x1000,0,
        7021788454466775370L,Jvm.objectId,InterfaceIds.ACTIVATOR_IPID,bindingTable);
    	byte m[] = out.toByteArray();
    	String moniker = decode("") + Base64Codec.encode(m) + "";
		return moniker;
	}

    // XOR with a key that cycles over five values
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        final int length = chars.length;
        for (int index=0; index < length; index++) {
            int i = index;
            // The key values here are specific to this class, so its strings decode only through
            // this method.
            i = chars[i] ^ (i % 5 == 0 ? 0x08 : i % 5 == 1 ? 0x3f : i % 5 == 2 ? 0x59 : i % 5 == 3 ? 0x07 : 0x69);
            chars[index] = (char) i;
        }
        return new String(chars);
    }
}
