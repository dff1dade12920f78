package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

class JintegraLicParser implements Checkable {
    private JintegraCrypto crypto = null;
    private String productVersion = "";
    private String licenseKey = "";
    private static boolean notLoaded = true;
    
    protected JintegraLicParser() {}
    /**
     * Parses the license document: sets up the decryption key, stores the license key
     * and reads the records, serialized data and product licenses.
     * @param license
     * @param stream
     */
    private void parseLicense(String license, InputStream stream)
    {
    	try
        {
            net.n3.nanoxml.g nanoXMLReader = q.a();
            nanoXMLReader.a(m.a(license, stream));
            Object tagDocument = (net.n3.nanoxml.e) (nanoXMLReader.e());
            Enumeration enumeration = ((net.n3.nanoxml.e) tagDocument).e();
            while (enumeration.hasMoreElements())
            {
            	net.n3.nanoxml.e docElement = (net.n3.nanoxml.e) enumeration.nextElement();
            	if(docElement.c().equals(xorString("")))
        		{
        			productVersion  = docElement.o();
        			initCrypto(productVersion);			
        		}
        		if(docElement.c().equals(xorString("")))
        		{
        			licenseKey = docElement.o();
        			JintegraHelpers.store(licenseKey);
        		}
            	if(docElement.c().equals(xorString("")))
            	{
            		
            		Enumeration children = docElement.e();
            		while(children.hasMoreElements())
            		{
            			net.n3.nanoxml.e child = (net.n3.nanoxml.e) children.nextElement();
            			if(child.c().equals(xorString("")))
            			{
            				addRecord(child.o(), child.e(xorString(""),""));
            			}
            			
            			if(child.c().equals(xorString("")))
                		{
                			String StoreSerializedData =  child.o();
            				JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(StoreSerializedData)));		
                		}
            			if(child.c().equals(xorString("")))
                		{
                    		parseProducts(child);					
                		}	
            		}
            	}
            }		
        }
    	catch (Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorString(""));
        }
    }
    /**
     * Parses the license only on the first call.
     * @param license
     * @param stream
     */
    protected void load(String license, InputStream stream)
    {
	        try
	        {    	    	
	            if (notLoaded)
	            {   
	                parseLicense(license, stream);
	                notLoaded = false;
	            }
	        }
	        catch (Exception ex)
	        {
	            JintegraHelpers.logError(ex);
	            throw new LicenseException(xorString(""));
	        }
    }
    /**
     * Collects the product specific licenses below the given element and puts them into the container.
     * @param nderElement
     */
    private void parseProducts(net.n3.nanoxml.e nderElement)
    {
    	try
        {
            SecureVector specificLicensesColllection = new SecureVector();
            Enumeration enumeration = nderElement.e();
            while (enumeration.hasMoreElements())
            {
            	net.n3.nanoxml.e product = (net.n3.nanoxml.e)enumeration.nextElement();
            	if(product.c().equals(xorString("")))
        		{
                    JintegraProductSpecificLicenseImpl jisl = new JintegraProductSpecificLicenseImpl();
                    jisl.productVersion = productVersion;
                    jisl.licenseKey = licenseKey;
                    readProductFields(product, jisl);
                    readFeatures(product, jisl);
                    readSettings(product, jisl);                    
                    specificLicensesColllection.addElement(this, jisl);
        		}
            }
            
            Container.put(xorString(""), specificLicensesColllection);
        }
        catch (Exception ex)
        {
            JintegraHelpers.logError(ex);
            throw new LicenseException(xorString(""));
        }
  }

    /**
     * Decrypts a record; the first token of the key is the provider, the second the key name.
     * @param encryptedKey
     * @param encryptedValue
     */
    private void addRecord(String encryptedKey, String encryptedValue)
    {
    	String decryptedKey = crypto.decrypt(encryptedKey);
	        
    	String decryptedValue;   
    	if(!encryptedValue.equals(""))
    	{
    		decryptedValue = crypto.decrypt(encryptedValue);
    	}   
    	else
    	{
    		decryptedValue = encryptedValue;	
    	}	
                    	
            CheckState record = new CheckState();
            int keyParamEncryption = 1;
            StringTokenizer keyTokenizer = new StringTokenizer(decryptedKey, "");
            
            do
            {
                if (!keyTokenizer.hasMoreTokens())
                {
                	record.value = decryptedValue;
                    Container.put(xorString(""), record);
                    break;
                }
                String token = keyTokenizer.nextToken();
                if (keyParamEncryption == 1)
                {
                	record.provider = token;
                }
                if (keyParamEncryption == 2)
                {
                	record.key = token;
                }
                keyParamEncryption++;
            } while (true);
        
    }

    /**
     * Builds the decryption seed from the constants and the given id.
     * @param licenseId
     */
    private void initCrypto(String licenseId)
    {
        JintegraConstants jintegraConstants = new JintegraConstants();
        StringBuffer sb = new StringBuffer();
        String jintegraSeed = sb.append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(xorString("")).append(licenseId).toString();
        crypto = new JintegraCrypto(jintegraSeed);
    }  

    private void readProductFields(net.n3.nanoxml.e e, JintegraProductSpecificLicenseImpl jisl)
    {
        String productNameAttr = xorString("");
        String companyNameAttr = xorString("");
        String productName = e.e(productNameAttr, "");
        String companyName = e.e(companyNameAttr, "");
        jisl.productName = productName;
        jisl.customerName = companyName;
    }

    private void readFeatures(net.n3.nanoxml.e elm, JintegraProductSpecificLicenseImpl jspli)
    {
    	Enumeration children = elm.e();
        while (children.hasMoreElements())
		{
			net.n3.nanoxml.e sev = (net.n3.nanoxml.e)children.nextElement();
			if(sev.c().equals(xorString("")))
			{
				String encryptedKey = sev.o();
				jspli.parseLicense(crypto.decrypt(encryptedKey));
			}
		}
    }

    private void readSettings(net.n3.nanoxml.e elm, JintegraProductSpecificLicenseImpl jisl)
    {
    	Enumeration children = elm.e();
        while (children.hasMoreElements())
		{
			net.n3.nanoxml.e elmnt = (net.n3.nanoxml.e)children.nextElement();
			if(elmnt.c().equals(xorString("")))
			{
				String encryptedKey = elmnt.o();
            	jisl.vendorId = crypto.decrypt(encryptedKey);
			}
			if(elmnt.c().equals(xorString("")))
			{
				String encryptedKey = elmnt.o();
            	jisl.signature = crypto.decrypt(encryptedKey);		
			}
		}		
    }  

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     * @param encryptedString
     * @return the decoded string
     */
	private static String xorString(String encryptedString)
	{
		int i = 0;
		char[] chars = encryptedString.toCharArray();

		for (i = 0; i < chars.length; i++)
		{
			/* get one char at a time from the string */

			char at = chars[i];
			if (i % 5 == 0)
			{
				/* xor with 107 */
				at = (char) (at ^ 107);
			} else if (i % 5 == 1)
			{
				/* xor with 83 */
				at = (char) (at ^ 83);
			} else if (i % 5 == 2)
			{
				/* xor with 31 */
				at = (char) (at ^ 31);
			} else if (i % 5 == 3)
			{
				/* xor with 2 */
				at = (char) (at ^ 2);
			} else
			{
				/* xor with 99 */
				at = (char) (at ^ 99);
			}

			/* replace one char at a time back into the array */

			chars[i] = at;
		}

		return new String(chars);
	}

}
