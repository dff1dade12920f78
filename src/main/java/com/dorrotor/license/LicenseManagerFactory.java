/*
 * Maps a manager name to a LicenseManager. One recognized name yields a new JintegraLicenseManager
 * and any other name yields null. A failure, such as a null name making equals throw, is rethrown
 * as a LicenseException with the original message.
 */
package com.dorrotor.license;

public class LicenseManagerFactory {

	/**
	 * Private, so only the static factory method is used.
	 */
	private LicenseManagerFactory(){

	}

	public static LicenseManager createManager(String qualName){

		try {

			if(qualName.equals(decrypt(""))) {
				return new JintegraLicenseManager();
			}
			else {
				return null;
			}
		}
		catch(Exception e) {
			throw new LicenseException(e.getMessage());
		}
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x2A0D304101L);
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
