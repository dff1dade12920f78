package com.lantelio.jintegra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class NativeInitInproc implements Runnable {
    
    private Method entryMethod;   // the entry method to call
    String[] arguments;           // arguments to the method

    static Class stringArrayClass, objectClass;

    private static boolean initialized = false;
    
    // Init has been called by the app
    static boolean initStarted = false;

    // The entry method has thrown before the JVM was registered
    private static boolean entryFailed = false;
    
    private static native String initializeCOM(boolean tlsEnabled,
            boolean loggingEnabled, boolean cachingEnabled);

    // called by init
    private NativeInitInproc(Method entryMethod, String[] arguments) {
        this.entryMethod = entryMethod;
        this.arguments = arguments;
    }
    
    // Run the entry method in a separate thread
    public void run() {
        try {
            entryMethod.invoke(null, new Object[]{arguments});
        } catch (Throwable e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.INITIALIZE_FAILED, e));
            Log.flush();
            entryFailed = true;
            notifyWaiters();
        }
    }
    
    static synchronized void waitForJvm(String server) {
        while (Jvm.lookup(server) == null && !entryFailed) {
            try {
                (objectClass == null ? objectClass = loadClass(decrypt("")):objectClass).wait();
            } catch (InterruptedException e) {
            }
        }
    }

    static synchronized void notifyWaiters() {
        (objectClass == null ? objectClass = loadClass(decrypt("")):objectClass).notifyAll();
    }

    public static synchronized long getThunkForJvm(String args, String server){
        try
        {
            init(args, server);
            
            if (Jvm.lookup(server) == null)
            {
                if ((args == null) || (args.length() == 0))
                {
                    Jvm.register(server);
                    if (Dispatch.alwaysWait)
                    {
                        NativeInitInproc.waitForJvm(server);
                    }
                }
                else
                {
                    NativeInitInproc.waitForJvm(server);
                }
                Jvm.lookup(server);
            }

            long thunk = NativeObjectProxy.thunkFor(Jvm.current(), decrypt(""));
            Log.flush();
            return thunk;
        }
        catch (Throwable e)
        {
            return 0L;
        }
    }
    
    /**
     * Loads the native library, initializes COM and, if a class name is
     * given, runs its entry method in a separate thread
     * @param args Class name of the entry point followed by its arguments
     * @param server Name the JVM is registered under
     * @return The initialization result, or null on failure
     */
    public static synchronized String init(String args, String server){
        return init(args, server, null);
    }

    /**
     * Loads the native library, initializes COM and, if a class name is
     * given, runs its entry method in a separate thread
     * @param args Class name of the entry point followed by its arguments
     * @param server Name the JVM is registered under
     * @param logpath Full path of the logging file
     * @return The initialization result, or null on failure
     */
    public static synchronized String init(String args, String server, String logpath){
        try{
            if (logpath != null && logpath.trim().length() != 0){
                // redirect the system.out and system.err to a file
                PrintStream ps = new PrintStream(new FileOutputStream(logpath));
                System.setOut(ps);
                System.setErr(ps);
            }
        } catch(IOException e) {
            /* nothing can be done*/
        }
        initStarted = true;
        if (initialized) {
            return decrypt("");
        }
        initialized = true;
        
        String result;
        
        try
        {
            // Load Jintegra configuration parameters
            boolean tlsEnabled = ConfigLookup.isTlsEnabled();
            boolean loggingEnabled = ConfigLookup.isLoggingEnabled();
            boolean cachingEnabled = ConfigLookup.isCachingEnabled();

            try
            {
                // Optional configuration hook; failures are ignored
                Class driverClass = Class.forName(decrypt(""));
                Method configureMethod = driverClass.getMethod(decrypt(""), new Class[]{});
                configureMethod.invoke((Object) null, new Object[]{});
            }
            catch (Throwable e)
            {
            }
            
            System.loadLibrary(decrypt(""));
            
            result = initializeCOM(tlsEnabled, loggingEnabled, cachingEnabled);
            
            if (result == null) {
                Log.logError(ErrorMessages.FAILED_TO_INITIALIZE_NATIVE_CODE_LIBRARY);
                Log.flush();
                initialized = false;
                return null;
            }

            if ((args == null) || (args.length() == 0))
            {
                Jvm.register(server);
            }
            else
            {
                Vector v = new Vector();
                // parse parameter list
                StringTokenizer st = new StringTokenizer(args);
                String className = st.nextToken();    // first the class name
                while (st.hasMoreTokens())
                {
                    v.addElement(st.nextElement());
                }
                
                // convert to array of Strings
                String[] arguments = new String[v.size()];
                int j = 0;
                for (Enumeration e = v.elements() ; e.hasMoreElements() ;) {
                    Object E = e.nextElement();
                    arguments[j++]= E + "";
                }
                // Run the Java entry point in a separate thread
                Method method = Class.forName(className).
                    getMethod(decrypt(""), new Class[] {
                    (stringArrayClass == null ? stringArrayClass = loadClass(decrypt("")) : stringArrayClass)});

                NativeInitInproc nativeInit = new NativeInitInproc(method, arguments);
                Thread runner = new Thread(nativeInit, decrypt(""));
                runner.setDaemon (true);
                entryFailed = false;
                runner.start();
                
                // Wait until the JVM has been registered
                NativeInitInproc.waitForJvm(server);
                if (Jvm.lookup(server) == null) {
                    initialized = false;
                    return null;
                }
            }
            Log.flush();
            result = decrypt("") + result;
            return result;
        }
        catch (Throwable e)
        {
            Log.logError(ErrorMessages.translate(ErrorMessages.INITIALIZE_FAILED, e));
            Log.flush();
            initialized = false;
            return null;
        }
    }
    /**
     * @param name Name of the class to load
     * @return Corresponding class
     * @throws NoClassDefFoundError In case something fails
     */
    static Class loadClass(String name){
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
    
    private static String decrypt(String encryptedString) {
        char[] chars = encryptedString.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++)
            chars[i] = (char)(chars[i] ^ ((i%5 == 4)?80:(i%5 == 3)?84:(i%5 == 2)?93:(i%5 == 1)?61:39));
        return new String(chars);
    }
}
