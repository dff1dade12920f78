package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte message digest of the licence code, handed on to
 * java.security.MessageDigest.
 */
class Digest {
    private MessageDigest md;

    void init() {
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

    void update(byte[] data, int length) {
        md.update(data, 0, length);
    }

    byte[] digest() {
        return md.digest();
    }
}
