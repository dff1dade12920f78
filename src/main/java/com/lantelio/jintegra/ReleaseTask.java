/*
 * Carries one deferred release for an ObjectExporter and applies it when an executor runs execute.
 * The task lowers the exporter's local counts and moves the refs into its batched table, so the
 * remote release goes out with the next flushBatchedRefs. setShutdown, called by releaseAll, makes
 * later tasks return without doing either step.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {

    ReleaseTask(ObjectExporter exporter, Uuid uuid, long exporterId, int numRefs) {
        oid = uuid;
        objExporter = exporter;
        m_exporterId = exporterId;
        refs = numRefs;
    }

    static void setShutdown(boolean b) {
        shutdown = b;
    }

    public void execute() {
        try {
            // Every task locks the same lazily loaded Class object, so the release-and-queue steps
            // of different tasks never interleave. The shutdown test sits inside the lock.
            synchronized(m_myClass == null ? (m_myClass = loadClass(decode(""))) : m_myClass) {
                if(shutdown)
                    return;
                objExporter.releaseRef(oid, m_exporterId, refs);
                objExporter.addBatchedRef(oid, m_exporterId, refs);
            }
        } catch(Exception e) {
            Log.logError(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, oid));
        }
    }

    private ObjectExporter objExporter;
    private Uuid oid;
    private long m_exporterId;
    private int refs;
    static boolean shutdown = false;
    static Class m_myClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static String decode(String input) {
        char chars[] = input.toCharArray();
        int len = chars.length;
        for(int i = 0; i < len; i++) {
            char ch = chars[i];
            char key;
            switch(i % 5) {
            case 0:
                key = '*';
                break;

            case 1:
                key = '^';
                break;

            case 2:
                key = ')';
                break;

            case 3:
                key = '-';
                break;

            default:
                key = ',';
                break;
            }
            chars[i] = (char)(ch ^ key);
        }

        return new String(chars);
    }
}
