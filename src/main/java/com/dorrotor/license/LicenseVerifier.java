package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class LicenseVerifier  implements Checkable{

	protected LicenseVerifier() {

	}

	protected void verifyObject(Object thisObj) {
		try {

			// serialize and transform the object; the result is not kept
			ByteArrayOutputStream ba_OUT = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(ba_OUT);
			out.writeObject((Object)thisObj);
			JintegraHelpers.transformString(com.dorrotor.license.Acme.Crypto.a.c(ba_OUT.toByteArray()));
			Object obj = null;
			CheckState cs = (CheckState)Container.getValue(decrypt(""));


			JintegraHelpers.loadLicenseObject(this);

			String license_error = JintegraHelpers.lookup(decrypt(""));
			if (license_error!=null)
			if (!license_error.equals(""))
			{
				// run the final check in the background, or inline if no thread can be started
				JintegraLastCheck$IntChk l = new JintegraLastCheck$IntChk(this);
				l.payload = license_error;
				try{
					Thread t = new Thread(l);
					t.setDaemon(true);
					t.start();
				}
				catch(Throwable tx) {
					l.run();
				}


			}

		}
		catch (Exception ex) {
			JintegraHelpers.logError(ex);
		}
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x2B2772487CL);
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
