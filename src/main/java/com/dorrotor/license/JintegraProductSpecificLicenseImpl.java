/*
 * Parses a positional license string for one product and renders the parsed terms as text.
 * parseLicense must run after productName and productVersion are set, because its first token is
 * checked against a transform of those two values. The later tokens fill the shared license
 * struct, seatCount and daysLeft, and some results are also put into Container. toString reads the
 * struct back and expects expiryDate to hold epoch milliseconds, which parseLicense produces when
 * the date token is numeric or a US long-format date.
 */
package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

class JintegraProductSpecificLicenseImpl  {


	protected String productName = "";
	protected String productVersion = "";
	protected String licenseKey = "";
	protected String customerName = "";
	protected JintegraLicenseStruct license = new JintegraLicenseStruct();
	protected String vendorId = "";
	protected String signature = "";
	protected String licenseText = "";
	/**
	 * Zero means no seat count was parsed; toString prints seats only when this is positive.
	 */
	protected int seatCount = 0;
	protected int daysLeft = 0;

	protected JintegraProductSpecificLicenseImpl() {
	}

	// token order: product check, license type, date, term, usage limit
	protected void parseLicense(String licenseText) {
		this.licenseText = licenseText;

		StringTokenizer st = new StringTokenizer(this.licenseText,"");

		// Position of the current token, starting at 1. Tokens past the fifth match no case and
		// are ignored, and missing tokens leave earlier values in place.
		int count = 1;
		while (st.hasMoreTokens()) {
			String t = st.nextToken();

			switch (count) {
				case 1: {
					if (!t.equals(JintegraHelpers.transformString(this.productName + "" + this.productVersion))){
						throw new LicenseException(decrypt(""));
					}
				}
				break;

				case 2: {
					// A type token starting with character code 84 carries sub-tokens. The first
					// replaces the type and the second is the seat count; a non-numeric seat count
					// keeps the previous value.
					if (t.charAt(0) == ((char)(84))) {
						StringTokenizer stcust = new StringTokenizer(t,"");
						int countcust = 1;
						while (stcust.hasMoreTokens()){
							String tcust = stcust.nextToken();
							if (countcust == 1) {
								t = tcust;
							}
							if (countcust == 2) {
								try {
									this.seatCount = new Integer(tcust).intValue();
								}
								catch (Exception e) {
								}

							}
							countcust++;
						}
					}
					this.license.licenseType = t;
				}
				if (t.equalsIgnoreCase(decrypt(""))) {
					Container.put(decrypt(""), new Object());
				}
				break;

				case 3: {
					this.license.expiryDate = t;

					try {
						// Numeric text is kept as epoch milliseconds. Other text is read as a US
						// long-format date and converted; if that also fails, the raw text stays
						// and toString later throws NumberFormatException.
						Long.parseLong(t);
					}
					catch (NumberFormatException nex) {
						try{
							DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);
							java.util.Date c = formatter.parse(t);
							this.license.expiryDate = String.valueOf(c.getTime());
						}
						catch  (Exception e){}
					}
				}
				break;

				case 4: {
					this.license.validity = t;
					daysLeft = JintegraHelpers.parseLeadingInt(this.license.validity);
				}
				break;

				case 5: {
					try{
						// These two license types get an unlimited usage limit whatever the fifth
						// token holds.
						if(this.license.licenseType.equalsIgnoreCase(decrypt(""))
							|| this.license.licenseType.equalsIgnoreCase(decrypt(""))) {
							Container.put(decrypt(""), new Object());
							Container.put(decrypt(""), new Integer(Integer.MAX_VALUE));
							Container.put(decrypt(""), new Object());
							this.license.usageLimit = Integer.MAX_VALUE;
						}
						else {
							if(t.equalsIgnoreCase(""))
							{
								Container.put(decrypt(""), new Object());
								Container.put(decrypt(""), new Integer(Integer.MAX_VALUE));
							}
							else
							{
								// Limits below 1000 are raised to 1000, so "250" becomes 1000
								// while "5000" stays 5000. Non-numeric text throws, is caught
								// below, and leaves usageLimit unchanged.
								int count_ = new Integer(t).intValue();
								if (count_  < 1000)
									count_  = 1000;
								this.license.usageLimit = count_;
								Container.put(decrypt(""), new Integer(count_ ));
							}
						}
					}
					catch(Exception e) {
						// a malformed limit is ignored
					}
				}
				break;
			}

			++count;
		}
	}

	public String toString()
	{
		java.util.Date expDate = new java.util.Date(Long.parseLong(this.license.expiryDate));
		String str = "";
		str += decrypt("");
		str += productName;
		str += decrypt("");
		str += productVersion;

		str += decrypt("");
		// Formatted in the default locale, while parsing used Locale.US, so the printed date can
		// differ from the license text.
		str += DateFormat.getDateInstance(DateFormat.LONG).format(expDate);
		str += decrypt("");
		str += this.license.licenseType;

		if (this.seatCount>0) {
			str += decrypt("");
			str += this.seatCount;
		}


		str += decrypt("");
		str += this.license.validity;
		if (this.license.licenseType.equals(decrypt("")))
		{
			str += decrypt("");
			str += this.license.usageLimit;
			str += decrypt("");
		}
		return str;
	}
	private static String decrypt(String str)
	{
	   return decrypt(str,0x1B183F705AL);
	}

	// XORs each character with one byte of the five-byte key, repeating
	private static String decrypt(String str, long key)
	{
	   char[] data = str.toCharArray();
	   int len = data.length, idx = 0;
	   while (idx != len)
	   {
		  // Byte idx % 5 of the key is used, lowest byte first, so indexes 0 and 5 share the low
		  // byte. XOR is its own inverse, so applying this twice restores the input, and the
		  // length never changes.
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
