package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Native authentication class.
 */
public final class NativeAuth extends NtlmAuthInfo {
    public long context = 0L;
    private static boolean libraryLoadAttempted = false;
    private static boolean libraryLoaded = false;
    private byte[] serverChallenge = null;

    // Native call
    native byte[] getNegociateMessage();

    // Native call
    native byte[] getAuthenticateMessage(byte[] serverChallenge);

    // Native call
    native void release();

    // Override
    public String toString() {
        return decrypt("");
    }

    // Override for NativeAuth
    public int hashCode() {
        return decrypt("").hashCode();
    }

    // Override for NativeAuth
    public boolean equals(Object other) {
        return other instanceof NativeAuth;
    }

    /**
     * Loads the native shared library. Only the first call attempts the load.
     * 
     * @return if the library was loaded successfully
     */
    static synchronized boolean loadNativeLibrary() {
        if (!libraryLoadAttempted) {
            libraryLoadAttempted = true;
            try {
                System.loadLibrary(decrypt(""));
                libraryLoaded = true;
            } catch (Throwable e) {
                Log
                        .log(
                                1,
                                ErrorMessages
                                        .translate(
                                                ErrorMessages.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY,
                                                e));
            }
        }
        return libraryLoaded;
    }

    /**
     * Sends the negotiate message
     * 
     * @exception IOException
     *                if an I/O error occurs while sending
     */
    void sendNegotiate(NdrOutputStream pout) throws IOException {
        pout.writeString(decrypt(""), null);
        byte[] msg = getNegociateMessage();

        // If this is not supported, then we get null. Complain if
        // this is the case.
        if (msg == null) {
            throw new RuntimeException(
                    ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
        }

        // Otherwise we send the Negociate message
        pout.writeBytes(msg, 0, msg.length, decrypt(""));
        pout.end();
    }

    /**
     * Reads in the challenge
     * 
     * @exception IOException
     *                if an I/O error occurs while reading
     */
    void readChallenge(DataChannel pin) throws IOException {
        serverChallenge = new byte[pin.available()];
        pin.readBytes(serverChallenge, decrypt(""));
    }

    /**
     * Authenticates using a previously read challenge
     * 
     * @exception IOException
     *                if an I/O error occurs while sending
     */
    void sendAuthenticate(NdrOutputStream pout) throws IOException {
        pout.writeString(decrypt(""), null);

        byte[] msg = getAuthenticateMessage(serverChallenge);

        // If this is not supported, then we get null. Complain if
        // this is the case
        if (msg == null) {
            throw new RuntimeException(
                    ErrorMessages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
        }

        // Otherwise we send the authenticate message
        pout.writeBytes(msg, 0, msg.length, decrypt(""));
        pout.end();
    }

    private static String decrypt(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] = (char) (chars[i] ^ ((i % 5 == 4) ? 68
                    : (i % 5 == 3) ? 63 : (i % 5 == 2) ? 7 : (i % 5 == 1) ? 32
                            : 93));
        return new String(chars);
    }

}
