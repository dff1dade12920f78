/*
 * Reads an XML license stream with NanoXML and turns it into decrypted license state. load runs
 * parseLicense at most once per class, tracked by a static flag. parseLicense walks the top-level
 * elements: one element's content seeds the JintegraCrypto, and the nested record, serialized-data
 * and product elements are then decrypted with it. Product licenses are built by parseProducts and
 * its read helpers, and the results go to Container and JintegraHelpers. Every element and
 * attribute name, and every error message, is produced at runtime by xorString.
 */
package com.dorrotor.license;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.IXMLReader;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLParserFactory;

class JintegraLicParser implements Checkable {
    /**
     * Null until initCrypto runs, so every decrypting step depends on the version element being
     * handled before it.
     */
    private JintegraCrypto crypto = null;
    /**
     * Copied into each product license when that license is built, so it must be set before the
     * products element is reached.
     */
    private String productVersion = "";
    private String licenseKey = "";
    /**
     * Static, so once any instance has parsed successfully, later load calls on every instance
     * skip parsing.
     */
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
            IXMLParser nanoXMLReader = XMLParserFactory.createDefaultXMLParser();
            IXMLReader licenseReader = new StdXMLReader(stream);
            licenseReader.setSystemID(license);
            nanoXMLReader.setReader(licenseReader);
            // The parse result is cast here and then held as Object, so it is cast again on the
            // next line.
            Object tagDocument = (IXMLElement) (nanoXMLReader.parse());
            Enumeration enumeration = ((IXMLElement) tagDocument).enumerateChildren();
            while (enumeration.hasMoreElements())
            {
            	IXMLElement docElement = (IXMLElement) enumeration.nextElement();
            	// These checks are separate ifs rather than else-ifs, so one element runs every
            	// branch whose name it matches. Document order matters: an element that needs
            	// crypto and is seen before the version element hits a null crypto, and the
            	// resulting NullPointerException ends as a LicenseException.
            	if(docElement.getName().equals(xorString("")))
        		{
        			productVersion  = docElement.getContent();
        			initCrypto(productVersion);			
        		}
        		if(docElement.getName().equals(xorString("")))
        		{
        			licenseKey = docElement.getContent();
        			JintegraHelpers.store(licenseKey);
        		}
            	if(docElement.getName().equals(xorString("")))
            	{
            		
            		Enumeration children = docElement.enumerateChildren();
            		while(children.hasMoreElements())
            		{
            			IXMLElement child = (IXMLElement) children.nextElement();
            			if(child.getName().equals(xorString("")))
            			{
            				// The element content is the encrypted key and the attribute is the
            				// encrypted value; a missing attribute gives the empty default.
            				addRecord(child.getContent(), child.getAttribute(xorString(""),""));
            			}
            			
            			if(child.getName().equals(xorString("")))
                		{
                			String StoreSerializedData =  child.getContent();
            				// The content is decrypted, passed through two nested helper calls and
            				// stored in a static field on JintegraHelpers, replacing any earlier
            				// value.
            				JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a.a(com.dorrotor.license.Acme.Crypto.a.b(crypto.decrypt(StoreSerializedData)));		
                		}
            			if(child.getName().equals(xorString("")))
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
            // Nested methods already log and throw LicenseException, so such failures are logged
            // here again and wrapped in a new LicenseException.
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
	            // The flag is cleared only after parseLicense returns normally, so a failed parse
	            // leaves it set and a later call tries again.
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
    private void parseProducts(IXMLElement nderElement)
    {
    	try
        {
            // A new collection is built on each call, so a second products element produces a
            // fresh collection for the same Container key.
            SecureVector specificLicensesColllection = new SecureVector();
            Enumeration enumeration = nderElement.enumerateChildren();
            while (enumeration.hasMoreElements())
            {
            	IXMLElement product = (IXMLElement)enumeration.nextElement();
            	if(product.getName().equals(xorString("")))
        		{
                    JintegraProductSpecificLicenseImpl jisl = new JintegraProductSpecificLicenseImpl();
                    // The values are taken from the parser's fields at this moment, so products
                    // parsed before the version or key elements get their earlier values.
                    jisl.productVersion = productVersion;
                    jisl.licenseKey = licenseKey;
                    readProductFields(product, jisl);
                    readFeatures(product, jisl);
                    readSettings(product, jisl);                    
                    specificLicensesColllection.addElement(this, jisl);
        		}
            }
            
            // The collection is stored only after every child has been processed; an exception in
            // any product stores nothing.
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
    	// An empty value is kept as is rather than decrypted.
    	if(!encryptedValue.equals(""))
    	{
    		decryptedValue = crypto.decrypt(encryptedValue);
    	}   
    	else
    	{
    		decryptedValue = encryptedValue;	
    	}	
                    	
            CheckState record = new CheckState();
            // Position counter: token 1 becomes the provider, token 2 the key, and later tokens
            // are read and ignored.
            int keyParamEncryption = 1;
            StringTokenizer keyTokenizer = new StringTokenizer(decryptedKey, "");
            
            do
            {
                // The record is stored only when the tokens run out. If the key yields no tokens,
                // provider and key keep their CheckState defaults.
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
        // The seed is seven constant lookups, one literal and the license id joined in that order.
        // Any change to this order changes the key and breaks decryption of existing licenses.
        String jintegraSeed = sb.append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(jintegraConstants.lookup(xorString(""),this)).append(xorString("")).append(licenseId).toString();
        // Replaces any earlier instance, so a repeated version element re-keys all later
        // decryption.
        crypto = new JintegraCrypto(jintegraSeed);
    }  

    private void readProductFields(IXMLElement e, JintegraProductSpecificLicenseImpl jisl)
    {
        String productNameAttr = xorString("");
        String companyNameAttr = xorString("");
        // A missing attribute yields the empty default instead of null.
        String productName = e.getAttribute(productNameAttr, "");
        String companyName = e.getAttribute(companyNameAttr, "");
        jisl.productName = productName;
        jisl.customerName = companyName;
    }

    private void readFeatures(IXMLElement elm, JintegraProductSpecificLicenseImpl jspli)
    {
    	Enumeration children = elm.enumerateChildren();
        while (children.hasMoreElements())
		{
			IXMLElement sev = (IXMLElement)children.nextElement();
			if(sev.getName().equals(xorString("")))
			{
				String encryptedKey = sev.getContent();
				// Every matching child is decrypted and passed on, so a product may call
				// parseLicense several times.
				jspli.parseLicense(crypto.decrypt(encryptedKey));
			}
		}
    }

    private void readSettings(IXMLElement elm, JintegraProductSpecificLicenseImpl jisl)
    {
    	Enumeration children = elm.enumerateChildren();
        while (children.hasMoreElements())
		{
			IXMLElement elmnt = (IXMLElement)children.nextElement();
			if(elmnt.getName().equals(xorString("")))
			{
				String encryptedKey = elmnt.getContent();
            	// A later matching element overwrites the earlier value; the signature below
            	// behaves the same way.
            	jisl.vendorId = crypto.decrypt(encryptedKey);
			}
			if(elmnt.getName().equals(xorString("")))
			{
				String encryptedKey = elmnt.getContent();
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
			// Index modulo 5 picks the key value; for example, index 6 gives 6 % 5 = 1 and uses
			// 83. Because XOR undoes itself, running the method twice returns the input.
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

		// The output always has the same length as the input.
		return new String(chars);
	}

}
