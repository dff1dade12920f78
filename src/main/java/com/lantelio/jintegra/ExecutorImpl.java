/*
 * Runs Executable tasks on WorkerThreads that it keeps in three groups. Calls with no owner key
 * reuse an unbounded pool of worker threads. Keyed calls either get one dedicated thread per key,
 * when caching is enabled, or share a daemon pool capped at maxThreads. detachThread and markIdle
 * move threads between the active and idle lists or drop them. Every change to those four lists
 * happens while holding this executor's monitor, and takeDaemonThread waits on that monitor until
 * markIdle frees a slot.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.Hashtable;
import java.util.Vector;

public class ExecutorImpl implements Executor
  {
    /**
     * Read once when the executor is built. It picks between the per-key tables and the shared
     * daemon lists, both in executeOnce and in detachThread.
     */
    private boolean threadKeyed = ConfigLookup.isCachingEnabled();
    /**
     * This map and keysByThread are inverse maps in keyed mode. keysByThread also holds the
     * per-thread context written by setCurrentThreadContext, so both uses share one table.
     */
    private Hashtable threadsByKey = new Hashtable();
    private Hashtable keysByThread = new Hashtable();
    private Vector activeDaemons = new Vector();
    private Vector idleDaemons = new Vector();
    private Vector activeWorkers = new Vector();
    private Vector idleWorkers = new Vector();
    private int keyedThreadCount;
    /**
     * Passed to each WorkerThread constructor, so a later setIdleThreadTimeout affects only
     * threads created after it.
     */
    private long idleThreadTimeout;
    /**
     * Caps the active daemons in pool mode and the number of distinct keys in keyed mode; the
     * worker pool has no cap.
     */
    private int maxThreads = ConfigLookup.getThreadLimit();
    private long threadNameSeq = 0;
    
    public ExecutorImpl()
      {
      }

    /**
     * The caller may be in the active or the idle list, so both are tried. In keyed mode, a thread
     * with no reverse entry returns early and leaves threadsByKey untouched.
     */
    synchronized void detachThread(WorkerThread thread)
      {
        if (thread.daemon)
          {
            if (threadKeyed)
              {
                Object key = keysByThread.remove(thread);
                if (key == null) return;
                threadsByKey.remove(key);
              }
            else
              {
                activeDaemons.removeElement(thread);
                idleDaemons.removeElement(thread);
              }
          }
        else
          {
            activeWorkers.removeElement(thread);
            idleWorkers.removeElement(thread);
          }
      }    

    void markIdle(WorkerThread thread)
      {
        if (thread.daemon)
          {
            boolean wasRemoved = false;
            synchronized (this)
              {
                // Only a thread that was active moves to idle, so a repeated call cannot list a
                // thread twice.
                wasRemoved = activeDaemons.removeElement(thread);
                if (wasRemoved)
                  {
                    idleDaemons.addElement(thread);
                    // Wakes one caller blocked in takeDaemonThread, because a daemon slot has just
                    // come free.
                    notify();
                  }
              }
          }
        else
          {
            synchronized (this)
              {
                boolean wasRemoved = activeWorkers.removeElement(thread);
                if (wasRemoved)
                  {
                    // No notify here, since nothing waits on the worker lists.
                    idleWorkers.addElement(thread);
                  }
              }
          }
      }

    private synchronized WorkerThread takeDaemonThread()
      {
        // Block until a daemon slot becomes free
        while (activeDaemons.size() == maxThreads)
          {
            try
              {
                wait();
              }
            catch (InterruptedException e)
              {
                // Restores the interrupt flag and returns null, which executeOnce reports as
                // false.
                Thread.currentThread().interrupt();
                return null;
              }
          }
        
        WorkerThread result = null;
        if (idleDaemons.size() != 0)
          {
            // Reuses the oldest idle thread first. A new thread is not started here; executeOnce
            // starts it if it is not alive.
            result = (WorkerThread)idleDaemons.firstElement();
            idleDaemons.removeElementAt(0);
          }
        else
          {
            result = new WorkerThread(idleThreadTimeout, this, true);
            result.setDaemon(true);
            result.setName(decode("") + (threadNameSeq++));
          }
        activeDaemons.addElement(result);
        return result;
      }

    private synchronized WorkerThread takeWorkerThread()
      {
        WorkerThread result = null;
        if (idleWorkers.size() != 0)
          {
            result = (WorkerThread)idleWorkers.firstElement();
            idleWorkers.removeElementAt(0);
          }
        else
          {
            result = new WorkerThread(idleThreadTimeout, this, false);
            // setDaemon sets Java daemon status, which differs from the daemon field that
            // detachThread and markIdle branch on.
            result.setDaemon(true);
            result.setName(decode(""));
          }
        activeWorkers.addElement(result);
        return result;
      }

    public boolean executeOnce(Executable executable, Object ownerKey,
      CallerCredentials callerCredentials)
      {
        if (ownerKey == null)
          {
            WorkerThread t = takeWorkerThread();
            t.enqueue(executable, callerCredentials);
            if (!t.isAlive()) t.start();
            return true;
          }
        else if (threadKeyed)
          {
            WorkerThread t = null;
            
            synchronized (this)
              {
                t = (WorkerThread)threadsByKey.get(ownerKey);
                if (t == null)
                  {
					// A new key is refused once maxThreads keys already hold threads. The thread
					// is started and then recorded in both maps under the lock, so two callers
					// with the same key share one thread.
					if (threadsByKey.size() >= maxThreads){return false;}
                    t = new WorkerThread(idleThreadTimeout,this, true);
                    t.setDaemon(true);
                    t.setName(decode("") + keyedThreadCount++);
                    t.start();
                    threadsByKey.put(ownerKey,t);
                    keysByThread.put(t,ownerKey);
                  }
              }
            // Runs outside the lock, so a slow add does not block other keys.
            t.add(executable,callerCredentials);
            return true;
          }
        else
          {
            WorkerThread t = takeDaemonThread();       
			if (t == null){return false;}
            t.add(executable,callerCredentials);
            if (!t.isAlive()) t.start();
            return true;
          }
      }

    public Object getCurrentThreadContext()
      {
        return keysByThread.get(Thread.currentThread());
      }

    public void setCurrentThreadContext(Object ownerKey)
      {
        // Uses the same map as the keyed threads, so clearing the context on a keyed thread
        // removes the entry that detachThread looks up.
        keysByThread.put(Thread.currentThread(),ownerKey);
      }

    public void clearCurrentThreadContext()
      {
        keysByThread.remove(Thread.currentThread());
      }

    public void executeRepeatedly(Executable executable, long msFrequency)
      {
        // This thread is not put in any list or map, so the executor never reuses or detaches it.
        WorkerThread w = new WorkerThread(idleThreadTimeout, this, false);
        w.setDaemon(true);
        w.setName(decode("") + executable);
        w.enqueueRepeating(executable,msFrequency, null);
        w.start();
      }

    public void releaseThreadContext(Object ownerKey)
      {
        // Only asks the thread to shut down; the map entries are not removed here.
        WorkerThread thread = (WorkerThread)threadsByKey.get(ownerKey);
        if (thread == null) return;
        thread.shutdown();
      }

    public boolean isThreadingAvailable()
      {
        try
          {
            // A Thread with no Runnable ends as soon as it starts. Any Throwable from creating or
            // starting it means false.
            Thread t = new Thread(decode(""));
            t.setDaemon(true);
            t.start();
            return true;
          }
        catch (Throwable th)
          {
            return false;
          }
      }

    public void setIdleThreadTimeout(long maxIdle)
      {
        this.idleThreadTimeout = maxIdle;
      }

    // XOR with a key that cycles over five values
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        final int length = chars.length;
        for (int index=0; index < length; index++) {
            int i = index;
            // Each char is XORed with the key value picked by its index modulo 5, so applying
            // decode twice returns the input.
            i = chars[i] ^ (i % 5 == 0 ? 0x77 : i % 5 == 1 ? 0x67 : i % 5 == 2 ? 0x72 : i % 5 == 3 ? 0x62 : 0x57);
            chars[index] = (char) i;
        }
        return new String(chars);
    }

  }
