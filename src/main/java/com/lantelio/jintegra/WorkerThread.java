/*
 * Pool worker that runs queued Executable tasks one at a time with the caller's credentials
 * installed. Producers call enqueue, enqueueRepeating or add, which append a task and a matching
 * credentials entry and notify the thread. run loops over dequeue, which tells the executor it is
 * idle and waits up to waitTimeout when the queue is empty. The thread ends when stopped, when a
 * wait returns with nothing queued, or when interrupted, and on each of these exits it detaches
 * itself from the executor.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;

import java.util.Vector;

class WorkerThread extends Thread {
  /**
   * Evaluated once at class load; a null group lets Thread pick one, normally the creating
   * thread's group.
   */
  private static ThreadGroup mainGroup = ConfigLookup.isMainThreadGroupUsed() ? getMainThreadGroup() : null;

  private Vector executables = new Vector();
  private Vector credentials = new Vector();

  /**
   * The time in ms to wait for the next executable to dequeue.
   * If none arrives, the thread ends.
   */
  private long waitTimeout;

  /**
   * When not -1, each executed task is queued again and the thread sleeps this many ms.
   */
  long repeatInterval = -1;

  ExecutorImpl executor;

  boolean daemon = false;

  private boolean stopped = false;

  WorkerThread(long waitTimeout, ExecutorImpl executor, boolean daemon) {
    super(mainGroup, "");
    this.waitTimeout = waitTimeout;
    this.executor = executor;
    this.daemon = daemon;
  }

  /**
   * notify wakes the thread if it waits in dequeue, so it sees stopped without waiting out the
   * timeout.
   */
  synchronized void shutdown() {
    stopped = true;
    this.notify();
  }

  /**
   * Queues an executable for this thread.
   */
  synchronized void enqueue(Executable runnable, CallerCredentials cc)
  {
    add(runnable, cc);
  }



  /**
   * repeatInterval belongs to the thread, not the task, so every task run afterwards is requeued
   * too.
   */
  synchronized void enqueueRepeating(Executable runnable, long repeatInterval, CallerCredentials cc) {
    add(runnable, cc);
    this.repeatInterval = repeatInterval;
  }

  synchronized void add(Executable runnable, CallerCredentials cc) {
    executables.addElement(runnable);
    // A null cc is stored as a placeholder Object so both vectors keep the same indexes; dequeue
    // turns anything that is not CallerCredentials back into null.
    credentials.addElement(cc == null ? new Object() : cc);
    this.notify();
  }

  private synchronized void dequeue(Executable[] runnable, CallerCredentials[] cc) throws InterruptedException
  {

    // Waits only once per call; whether woken by add, shutdown or the timeout, the queue and flag
    // are checked again below.
    if ((executables.size() == 0) && !stopped)
      {
        executor.markIdle(this);
        this.wait(waitTimeout);
      }
    if (stopped)
      return;

    if ((executables.size() == 0) )
    {
      // Spurious wake-up or timeout: nothing is returned and the thread ends.
      return;
    }
    else
    {
      runnable[0] = (Executable) executables.firstElement();
      Object obj = credentials.firstElement();
      cc[0] = obj instanceof CallerCredentials ? (CallerCredentials) obj : null;
      executables.removeElementAt(0);
      credentials.removeElementAt(0);
	}
 }

   /**
    * Looks up a hook class by name and invokes its static no-argument method before the loop; any
    * failure, including a missing class, is ignored.
    */
   public void run() {
        try {
		    Class hookClass;
			hookClass = Class.forName(decodeString(""));
			hookClass.getMethod(decodeString("")).invoke(null);
		} catch (Throwable ignore) {
		}

        try {
          while (!stopped)
          {
            // One-element arrays serve as out parameters for dequeue.
            Executable[] runnable = {null};
            CallerCredentials[] cc = {null};
            dequeue(runnable, cc);
            if (stopped || runnable[0]==null)
              return;

            try
            {
              // Credentials are set only for this task and cleared in finally even if execute
              // throws, so the next task does not start with them.
              AuthInfo.setCredentials(cc[0]);
              runnable[0].execute();
            }
            catch (Throwable ex)
            {
                // A throwing task is logged with its stack trace and the loop continues.
                Log.logError(ErrorMessages.translate(ErrorMessages.EXECUTOR_UNEXPECTED_ERROR, ex, runnable[0]));
				Log.printStackTrace(ex);
            }
            finally
            {
              AuthInfo.setCredentials((CallerCredentials) null);
            }


            if (stopped)
              return;

            // A repeating task goes back to the end of the queue before the sleep; an interrupt
            // during the sleep ends the thread through the catch below.
            if (repeatInterval != -1) {
              add(runnable[0], cc[0]);
              Thread.sleep(repeatInterval);
            }
          }
        }
        catch (InterruptedException ex)
        {
          // Ignore and terminate thread!
        }
        finally
        {
          // Runs on every exit path, so the executor drops this thread.
          executor.detachThread(this);
        }
      }

  /**
   * If the current group's name differs from the given name, climbs parent groups and returns the
   * topmost, the first one without a parent. A visited group whose name matches is returned at
   * once when Dispatch.flowSwitch is false.
   */
  public static ThreadGroup getMainThreadGroup()
  {
    Thread c = Thread.currentThread();
    ThreadGroup cgp = c.getThreadGroup();

    if (!cgp.getName().equals(decodeString("")))
    {
      while ((cgp.getParent() != null))
      {
        cgp = cgp.getParent();
        ThreadGroup cgp2 = cgp;
        while (cgp2.getName().equals(decodeString("")))
        {
          cgp2 = cgp;
          if (!Dispatch.flowSwitch) return cgp2;
        }
      }
    }

    return cgp;
  }
   // XOR-decodes an obfuscated string literal
   private static String decodeString(String x) {
      char[] charArray = x.toCharArray();
      for (int i = 0, n = charArray.length; i < n; i++) {
        charArray[i] = (char) (charArray[i] ^ key1(i));
      }
      return new String(charArray);
    }

    private static int key1(int i) {
      int result;
      switch (i % 5) {
      case 0: result = 6;
              break;
      case 1: result = 53;
              break;
      case 2: result = 2;
              break;
      case 3: result = 87;
              break;
      default: result = 127;
              break;
      }
      return result;
    }

}
