/*
 * Exposes named settings read from a PropertySource that Manager supplies when the class
 * initializes. Each accessor passes a key from decode to one of four readers. readProperty returns
 * the raw string or null, and hasProperty turns presence into a boolean. readIntProperty and
 * readLongProperty parse the value and fall back to a caller-given default. Boolean flags depend
 * only on whether a property exists, so any present value, including "false", reads as true.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PropertySource;

class ConfigLookup {

    /**
     * Runs during class initialization. Each Class field is filled on first use and reused
     * afterwards. loadClass turns a missing class into NoClassDefFoundError, so ConfigLookup
     * itself then fails to initialize.
     */
    private static PropertySource properties = (PropertySource)Manager.get(ConfigLookup.propertySourceClass == null ? (ConfigLookup.propertySourceClass = loadClass(decode(""))) : ConfigLookup.propertySourceClass, ConfigLookup.managerClass == null ? (ConfigLookup.managerClass = loadClass(decode(""))) : ConfigLookup.managerClass);
    static Class propertySourceClass;
    static Class managerClass;

    static String getStringSetting() {
        return readProperty(decode(""));
    }

    static boolean isEnumerationReadAhead() {
        return hasProperty(decode(""));
    }

    static boolean isLegacyUuidFormat() {
        return hasProperty(decode(""));
    }

    static boolean isAsyncEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isTcpNoDelay() {
        return hasProperty(decode(""));
    }

    static int getRetryCount() {
        return readIntProperty(decode(""), -1);
    }

    static int getBackoffMillis() {
        return readIntProperty(decode(""), -1);
    }

    static long getLeaseDuration() {
        // The value is read through readIntProperty, so a number beyond int range, such as
        // 3000000000, fails parsing and yields 0 rather than a long.
        return readIntProperty(decode(""), 0);
    }

    static int getPoolSize() {
        return readIntProperty(decode(""), 0);
    }

    static long getTimeoutMillis() {
        return readIntProperty(decode(""), 300000);
    }

    static String getHostSetting() {
        return readProperty(decode(""));
    }

    static boolean isLoggingEnabled() {
        return hasProperty(decode(""));
    }

    static int getThreadLimit() {
        return readIntProperty(decode(""), 20);
    }

    static boolean isCachingEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isBatchingEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isRetainEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isStrictMode() {
        return hasProperty(decode(""));
    }

    static boolean isCollectEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isClipboardDisabled() {
        return hasProperty(decode(""));
    }

    // -1 picks a random port from 1025 upwards unless the property overrides it
    static int resolvePort(int port) {
        // Math.random() lies in [0, 1), so the product truncates to 0..2999 and the default falls
        // in 1025..4024; for example, 0.5 gives 1025 + 1500 = 2525. A parseable property value
        // replaces both the random default and an explicit port.
        int resolved = port == -1 ? 1025 + (int)(Math.random() * 3000D) : port;
        return readIntProperty(decode(""), resolved);
    }

    static boolean isDebugEnabled() {
        return hasProperty(decode(""));
    }

    static String getPathSetting() {
        return readProperty(decode(""));
    }

    static int getPriority() {
        return readIntProperty(decode(""), 0);
    }

    static boolean isTlsEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isFreeMemoryLogged() {
        return hasProperty(decode(""));
    }

    static boolean isLogFileTimestamped() {
        return hasProperty(decode(""));
    }

    static String getLogFileName() {
        return readProperty(decode(""));
    }

    static int getLogLevel() {
        return readIntProperty(decode(""), 0);
    }

    static boolean isHeartbeatEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isVerboseEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isKeepAliveEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isCompressionEnabled() {
        return hasProperty(decode(""));
    }

    static boolean isMainThreadGroupUsed() {
        return hasProperty(decode(""));
    }

    static int getFirstIntField(String s) {
        int first = 0;
        // The key is a fixed prefix with s appended, so each s names its own property. An absent
        // property gives 0. Unlike readIntProperty, a value that Integer.parseInt rejects throws
        // NumberFormatException to the caller.
        String value = readProperty((new StringBuffer()).append(decode("")).append(s).toString());
        if (value != null) {
            // Keeps the text before the position indexOf reports; getSecondIntField parses the
            // text after that same position.
            String f = value.substring(0, value.indexOf(""));
            first = Integer.parseInt(f);
        }
        return first;
    }

    static int getSecondIntField(String s) {
        int second = 0;
        String value = readProperty((new StringBuffer()).append(decode("")).append(s).toString());
        if (value != null) {
            String e = value.substring(value.indexOf("") + 1);
            second = Integer.parseInt(e);
        }
        return second;
    }

    static String getLocalHostName() {
        // The second property is consulted only when the first is absent, and null comes back when
        // neither exists.
        String primary = readProperty(decode(""));
        if (primary != null) {
            return primary;
        }
        String fallback = readProperty(decode(""));
        return fallback;
    }

    static int getSocketTimeout() {
        return readIntProperty(decode(""), 0);
    }

    static boolean isFirstExtraFlagSet() {
        return hasProperty(decode(""));
    }

    static long getLogReopenInterval() {
        // The only reader that parses a long, so values past the int range survive here; for
        // example, 3000000000 stays 3000000000.
        return readLongProperty(decode(""), 0L);
    }

    static boolean isSecondExtraFlagSet() {
        return hasProperty(decode(""));
    }

    static boolean isThirdExtraFlagSet() {
        return hasProperty(decode(""));
    }

    static boolean isFourthExtraFlagSet() {
        return hasProperty(decode(""));
    }

    static boolean isFifthExtraFlagSet() {
        return hasProperty(decode(""));
    }

    private static String readProperty(String name) {
        return properties.getStringProperty(name);
    }

    private static int readIntProperty(String name, int defaultValue) {
        int result;
        try {
            String value = readProperty(name);
            // Catching Throwable means any failure, whether a non-numeric value such as "abc" or
            // an error from the source, yields defaultValue. "42" gives 42.
            result = value != null ? Integer.parseInt(value) : defaultValue;
        } catch(Throwable t) {
            result = defaultValue;
        }
        return result;
    }

    private static long readLongProperty(String name, long defaultValue) {
        long result;
        try {
            String value = readProperty(name);
            result = value != null ? Long.parseLong(value) : defaultValue;
        } catch(Throwable t) {
            result = defaultValue;
        }
        return result;
    }

    private static boolean hasProperty(String name) {
        String value = readProperty(name);
        return value != null;
    }

    static Class loadClass(String className) {
        try {
            // ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error, which
            // static initializers such as the one above cannot be forced to handle.
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(String input) {
        // Each character is XORed with one of five key characters chosen by its index modulo 5, so
        // index 7 uses the case 2 key. The output keeps the input's length.
        char chars[] = input.toCharArray();
        int len = chars.length;
        for(int i = 0; i < len; i++) {
            char ch = chars[i];
            char key;
            switch(i % 5) {
            case 0:
                key = 'w';
                break;

            case 1:
                key = 'f';
                break;

            case 2:
                key = '\024';
                break;

            case 3:
                key = '\022';
                break;

            default:
                key = 'K';
                break;
            }
            chars[i] = (char)(ch ^ key);
        }

        return new String(chars);
    }
}
