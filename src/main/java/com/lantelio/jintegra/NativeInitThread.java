package com.lantelio.jintegra;

public class NativeInitThread implements Runnable {

    int comMode;
    boolean flagOne;
    boolean flagTwo;
    boolean flagThree;
    boolean flagFour;
    boolean flagFive;

    static Object lock = new Object();
    static volatile boolean initDone = false;
    static String comResult = null;

    // called by startInit
    private NativeInitThread(int n1, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5) {
        comMode = n1;
        flagOne = f1;
        flagTwo = f2;
        flagThree = f3;
        flagFour = f4;
        flagFive = f5;
    }

    public void run() {
        // Now, call initializeCOM. If it throws an exception
        // we will catch it here.
        try {
            comResult = NativeObjRef.initializeCOM(comMode, flagOne, flagTwo, flagThree, flagFour, flagFive);
        } catch(Throwable e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_CALLING_INITIALIZE_COM, e));
        }
        // We're done; signal that we are in
        initDone = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        // now, basically block until we're interrupted
        try{
            while (true) { Thread.sleep(100000); }
        } catch (InterruptedException ie) {
            // Interrupted; let the thread end
        }
    }

    // Called to block until COM has been initialized
    static String startInit(int n, boolean b) throws InterruptedException {
        return startInit(n, b, false, false, false, false);
    }   
    // Called to block until COM has been initialized
    static String startInit(int n, boolean b, boolean f, boolean f2, boolean f3, boolean f4) throws InterruptedException {

        boolean server = Dispatch.alwaysWait;

        // If the thread is already started, don't go round this twice
        if (initDone) return comResult;

        // Create the thread, and start it
        synchronized (lock) {
            if (!initDone){
                Thread thread = new Thread(new NativeInitThread(n, b, f, f2, f3, f4));
                thread.setDaemon (true);
                thread.setName(decrypt(""));
                thread.start();
                // block until the thread is ready
                while (server || !initDone) {
                    lock.wait();
                }
            }
            return comResult;
        }
    }

    private static String decrypt(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] = (char)(chars[i] ^ ((i%5 == 4)?31:(i%5 == 3)?16:(i%5 == 2)?65:(i%5 == 1)?51:37));
        return new String(chars);
    }
}
