/*
 * Resolves License providers and caches them, keyed by the requesting class's name up to the last
 * occurrence of a separator. findLicense holds the cache lock for the whole lookup, so one key
 * never gets two providers. For either of two recognized keys it builds a manager, loads its data,
 * creates a provider and caches it. Any other key returns null and is not cached, and getLicense
 * turns every failure into a LicenseException.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory {

	protected static Hashtable licenseCache = new Hashtable();

    protected static final String keyPrefix = "";
    protected static final String keySuffix = "";

	public LicenseFactory() {

	}

	public static License getLicense(Class cls) {
		try {
			return findLicense(cls);
		}
		catch (Throwable t) {
			JintegraHelpers.logError(t);
			// A LicenseException keeps its message; any other Throwable is replaced by a generic
			// LicenseException.
			if (t instanceof LicenseException){
				throw new LicenseException(t.getMessage());
			}
			throw new LicenseException(decrypt(""));
		}
	}

	private static License findLicense(Class cls) {
		synchronized(licenseCache) {
			// synchronize so that we don't create two of a shared license
			String qualName = cls.getName();
			int k = qualName.lastIndexOf("");
			String licenseKey = qualName.substring(0, k);
			ReflectiveLicense ll = (ReflectiveLicense) licenseCache.get(licenseKey);
			// get from cache if possible
			if (null == ll) {
				// not there, create it
				try {

					if(licenseKey.equals(decrypt("")) || licenseKey.equals(decrypt("")))
					{					
						LicenseManager wfc = LicenseManagerFactory.createManager(decrypt(""));
						// The provider is created only after loadLicenseData returns. If loading
						// throws, nothing is cached and the caller gets a LicenseException.
						wfc.loadLicenseData();
						ReflectiveLicense pl = wfc.createLicenseProvider();
						licenseCache.put(licenseKey, pl);
						return pl;
					}
					else
					{
						return null;
					}
				}
				catch (Throwable t) {
					JintegraHelpers.logError(t);
					// Same rule as in getLicense: only a LicenseException keeps its own message.
					if (t instanceof LicenseException){
						throw new LicenseException(t.getMessage());
					}
					throw new LicenseException(decrypt(""));
				}
			}
			else
				return ll;
		}
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x697D486505L);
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
