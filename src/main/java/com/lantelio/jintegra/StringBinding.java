/*
 * Holds a list of typed string bindings and a list of security bindings, each capped below 255
 * entries in fixed arrays. The lists are filled either by parsing them from a DataChannel or
 * through addString and addSecurity, and writeTo serializes them with lengths counted in 16-bit
 * units. The principal, taken from a host-type string plus an optional port, drives equals,
 * hashCode, getHostName and getPort. nextBinding and rewind share the cursor current for stepping
 * through host entries.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

final class StringBinding implements Serializable 
{
    static final int 
        TYPE_HOST = 0x07, TYPE_UDP = 0x08, TYPE_IPX = 0x0e, TYPE_SPX = 0xc, TYPE_NETBIOS = 0x12, TYPE_NB_IPX = 0xd,
        AUTHN_WINNT = 0xa, MAX_PORT = 0xffff, HEADER_SIZE = 0x4, MASK_5BIT = 0x1f;
    private static final int MAX_ENTRIES = 0xff;
    
	private int[] stringTypes, authnServices, authzServices;
	private int current, stringCount, securityCount, port;
    private String cached, principal;
    private String[] stringValues, securityPrincipals;
    
    StringBinding() {
        cached = null;
        current = -1;
        port = -1;
        stringCount = 0;
        stringTypes = new int[MAX_ENTRIES];
        stringValues = new String[MAX_ENTRIES];
        securityCount = 0;
        authnServices = new int[MAX_ENTRIES];
        authzServices = new int[MAX_ENTRIES];
        securityPrincipals = new String[MAX_ENTRIES];
    }
    
	StringBinding(final DataChannel in) throws IOException {
		cached = null;
		current = -1;
		port = -1;
		stringCount = 0;
		stringTypes = new int[MAX_ENTRIES];
		stringValues = new String[MAX_ENTRIES];
		securityCount = 0;
		authnServices = new int[MAX_ENTRIES];
		authzServices = new int[MAX_ENTRIES];
		securityPrincipals = new String[MAX_ENTRIES];
		in.beginLog(unscramble(""));
		// Both header values count 16-bit units, which is why each is doubled to get a byte offset
		// from the current position.
		final int numEntries = in.readUnsignedShort(unscramble(""), unscramble(""));
		final int securityOffset = in.readUnsignedShort(unscramble(""), unscramble(""));
		// end positions of the string binding and security binding sections
		final int stringsEnd = in.position + securityOffset * 2 - 3;
		final int bindingsEnd = in.position + numEntries * 2 - 2;
		while (in.position < stringsEnd - 2) {
			in.beginLog(unscramble(""));
			stringTypes[stringCount] = in.readUnsignedShort(unscramble(""), unscramble(""));
			stringValues[stringCount] = in.readWideTerminatedString(unscramble(""));
			// Only the first host-type entry becomes the principal. port is still -1 at this
			// point, so the host string is kept as it stands.
			if (stringTypes[stringCount] == TYPE_HOST && principal == null) {
				// Pointing current at this entry means the first nextBinding after parsing returns
				// the next host entry, not this one.
				current = stringCount;
				principal = stringValues[stringCount];
				if (principal.indexOf("") == -1 && port != -1) {
					principal = new StringBuffer().append(principal).append("").append(port).append("").toString();
				}
			}
			// The arrays hold 255 slots, so reaching that count is rejected before a later entry
			// could overrun them.
			if (++stringCount == MAX_ENTRIES) {
				throw new RuntimeException(ErrorMessages.TOO_MANY_STRING_BINDINGS);
			}
			in.end();
		}
		// Consumes the zero short that ends the string section.
		in.readUnsignedShort(unscramble(""), unscramble(""));
		while (in.position < bindingsEnd - 2) {
			in.beginLog(unscramble(""));
			authnServices[securityCount] = in.readUnsignedShort(unscramble(""), unscramble(""));
			authzServices[securityCount] = in.readUnsignedShort(unscramble(""), unscramble(""));
			securityPrincipals[securityCount] = in.readWideTerminatedString(unscramble(""));
			if (++securityCount == MAX_ENTRIES) {
				throw new RuntimeException(ErrorMessages.TOO_MANY_SECURITY_BINDINGS);
			}
			in.end();
		}
		// Consumes the zero short that ends the security section.
		in.readUnsignedShort(unscramble(""), unscramble(""));
		in.end();
	}
    
	/**
	 * Counts 16-bit units: each string entry adds one for its type, its chars and one terminator,
	 * and each security entry adds two for its service codes. For example, one string "ab" and no
	 * security entries give 4 + 4 = 8.
	 */
	int encodedLength() {
		int n = HEADER_SIZE;
		for (int i = 0; i < stringCount; ++i) {
			n += 1 + stringValues[i].length() + 1;
		}
		for (int j = 0; j < securityCount; ++j) {
			n += 2 + securityPrincipals[j].length() + 1;
		}
		return n;
	}
   
    /**
     * The extra one covers the zero short that ends the string section; one string "ab" gives 4 +
     * 1 = 5.
     */
    private int stringLength() {
        int n = 0;
        for (int i = 0; i < stringCount; ++i) {
            n += 1 + stringValues[i].length() + 1;
        }
        return n + 1;
    }

	/**
	 * There is no bounds check, so callers must keep the total below 255 entries.
	 */
	void addSecurity(final int authnService, final int authzService, final String s) {
		authnServices[securityCount] = authnService;
		authzServices[securityCount] = authzService;
		securityPrincipals[securityCount++] = s;
	}

	void addString(final int type, final String s) {
		// Unlike parsing, every host entry added here replaces the principal, so the last one
		// wins, and current is left unchanged.
		if (type == TYPE_HOST) {
			principal = s;
			if (principal.indexOf("") == -1 && port != -1) {
				principal = new StringBuffer().append(principal).append("")
						.append(port).append("").toString();
			}
		}
		stringTypes[stringCount] = type;
		stringValues[stringCount++] = s;
	}
    
    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof StringBinding)) {
            return false;
        }
        final StringBinding stringBinding = (StringBinding)o;
        // Equality depends on the principal alone, and hashCode below matches it.
        return principal == null ? stringBinding.principal == null : principal.equals(stringBinding.principal);
    }
    
    int getPort() {
        final int index;
        // Without a port in the principal, the port field is used, and a field still at -1 makes
        // the call fail.
        if ((index = principal.indexOf("")) == -1) {
            if (port == -1) {
                throw new RuntimeException(new StringBuffer().append(unscramble("")).append(this).toString());
            }
            return port;
        }
        else {
            return Integer.parseInt(principal.substring(index + 1, principal.indexOf("")));
        }
    }
    
    String getHostName() {
        if (principal == null) {
            return null;
        }
        final int index;
        if ((index = principal.indexOf("")) == -1) {
            return principal;
        }
        return principal.substring(0, index);
    }
    
    String getPrincipal() {
        return principal;
    }
    
    @Override
    public int hashCode() {
        return principal == null ? 0 : principal.hashCode();
    }
    
    // advances to the next host string binding and returns its host part
    String nextBinding() {
        // The loop runs over the whole array rather than stringCount; unused slots hold type 0,
        // which is never TYPE_HOST, so they are skipped until null is returned at the end.
        if (++current < stringValues.length) {
            if (stringTypes[current] != TYPE_HOST) {
                // The recursion can go as deep as the number of slots, at most 255 calls.
                return nextBinding();
            }
            final String substring;
            final int index;
            if ((index = (substring = stringValues[current]).indexOf("")) == -1) {
                return substring;
            }
            return substring.substring(0, index);
        }
        return null;
    }
    
    void rewind() {
        // Resetting to -1 makes the next nextBinding start from the first slot.
        current = -1;
    }
    
	void setPort(final int port) {
		this.port = port;
		// The port is still stored, so a later addString with a host entry can add it to the
		// principal.
		if (principal == null) {
			return;
		}
		if (principal.indexOf("") == -1 && this.port != -1) {
			principal = new StringBuffer().append(principal).append("")
					.append(this.port).append("").toString();
		}
	}
	
    @Override
    public String toString() {
		// The text is built on the first call and reused by every later call.
		if (cached != null) {
			return cached;
		}
		cached = unscramble("");
		for (int i = 0; i < stringCount; ++i) {
			if (i != 0) {
				cached = new StringBuffer().append(cached)
						.append(unscramble("")).toString();
			}
			cached = new StringBuffer()
					.append(cached)
					.append(unscramble(""))
					.append(Integer.toHexString(stringTypes[i]))
					.append(unscramble(""))
					.append(stringValues[i])
					.append("")
					.toString();
		}
		cached = new StringBuffer().append(cached)
				.append(unscramble("")).toString();
		for (int j = 0; j < securityCount; ++j) {
			if (j != 0) {
				cached = new StringBuffer().append(cached)
						.append(unscramble("")).toString();
			}
			cached = new StringBuffer().append(cached)
					.append(unscramble(""))
					.append(Integer.toHexString(authnServices[j]))
					.append(unscramble(""))
					.append(Integer.toHexString(authzServices[j]))
					.append(unscramble(""))
					.append(securityPrincipals[j])
					.append("")
					.toString();
		}
		cached = new StringBuffer().append(cached).append("").toString();
		return cached;
	}
    
    void writeTo(final NdrOutputStream ndrOutStream) throws IOException {
        ndrOutStream.beginLog(unscramble(""));
        // An empty binding is written as a single 32-bit zero with no sections.
        if (stringCount == 0) {
            ndrOutStream.writeUInt32(0L, unscramble(""), unscramble(""));
            ndrOutStream.end();
            return;
        }
        // The first header short leaves out two units of encodedLength, and the second holds the
        // string section length that the parser doubles to find where that section ends.
        ndrOutStream.writeShort(this.encodedLength() - 2, unscramble(""), unscramble(""));
        ndrOutStream.writeShort(this.stringLength(), unscramble(""), unscramble(""));
        for (int i = 0; i < stringCount; ++i) {
            ndrOutStream.beginLog(unscramble(""));
            ndrOutStream.writeShort(stringTypes[i], unscramble(""), unscramble(""));
            ndrOutStream.writeWideChars(new StringBuffer().append(stringValues[i]).append("").toString(), unscramble(""));
            ndrOutStream.end();
        }
        // This zero short ends the string section, which the parser reads past before the security
        // entries.
        ndrOutStream.writeShort(0, unscramble(""), unscramble(""));
        for (int j = 0; j < securityCount; ++j) {
            ndrOutStream.beginLog(unscramble(""));
            ndrOutStream.writeShort(authnServices[j], unscramble(""), unscramble(""));
            ndrOutStream.writeShort(authzServices[j], unscramble(""), unscramble(""));
            ndrOutStream.writeWideChars(new StringBuffer().append(securityPrincipals[j]).append("").toString(), unscramble(""));
            ndrOutStream.end();
        }
        // This zero short ends the security section.
        ndrOutStream.writeShort(0, unscramble(""), unscramble(""));
        ndrOutStream.end();
    }
    
	private static String unscramble(String s) {
		char[] c = s.toCharArray();
		int i = 0;
		int l = c.length;
		// Each char is XORed with one of five keys chosen by its position modulo 5, so a second
		// pass restores the input.
		while (l > i) {
			switch (i % 5) {
			case 0: {
				c[i] = (char) (c[i] ^ 74);
				break;
			}
			case 1: {
				c[i] = (char) (c[i] ^ 122);
				break;
			}
			case 2: {
				c[i] = (char) (c[i] ^ 38);
				break;
			}
			case 3: {
				c[i] = (char) (c[i] ^ 40);
				break;
			}
			default: {
				c[i] = (char) (c[i] ^ 93);
				break;
			}
			}
			i++;
		}
		s = new String(c);
		return s;
	}
}
