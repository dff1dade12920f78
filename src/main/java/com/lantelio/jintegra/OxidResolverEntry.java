/*
 * Keeps one entry per resolver binding in a shared static table and runs each one as a repeating
 * task, every 10 seconds, when scheduling is enabled. Each entry owns a table of ObjectExporter
 * ping sets keyed by set id. On each run, execute flushes the batched refs of every set, and at
 * most once every two minutes it sends pings for the ids those sets report. The first ping is
 * complex and returns a set id from the reply; later runs send only the changes, or a simple ping
 * when nothing changed. remoteActivate settles on the lower minor version when a server reports
 * one and records it for entries made later.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolverEntry implements Executable {

   private Object lock = new Object();
   /**
    * Maps a Long set id to its ObjectExporter; getPingSet, getOrCreatePingSet and removePingSet
    * change it only under this instance's lock.
    */
   private Hashtable setsById = new Hashtable();
   private StringBinding connection;
   int majorVersion = 5;
   int minorVersion = 4;
   /**
    * Shared across all entries: each new entry starts from this value, and remoteActivate lowers
    * it.
    */
   static int negotiatedMinor = 4;
   static boolean schedulingEnabled = Dispatch.isSchedulingEnabled();
   private static Hashtable entriesByOxid = new Hashtable();
   private static final int PING_PERIOD_MS = 10000;
   /**
    * Starts at 0, so the first execute run is already two minutes past it and sends pings at once.
    */
   long lastPingTime = 0;
   private static final long PING_INTERVAL_MS = 2*60*1000;
   /**
    * The ids the resolver has been told about in the current ping set; it is null until the first
    * complex ping succeeds.
    */
   private Vector activePings;
   /**
    * Zero means no ping set is in place; sendPings then starts over with a full complex ping.
    */
   private long pingSetId = 0;
   private int pingSequence;
   private static boolean shuttingDown = false;

   StringBinding getConnection() {
     return connection;
   }
   
   public String toString() {
      return ErrorMessages.translate(ErrorMessages.REM_OXID_RESOLVER_TO_STRING, connection);
   }

   private OxidResolverEntry(StringBinding connection) 
   {
      this.connection = connection;
      minorVersion = negotiatedMinor;
   }

   static void printStatus(java.io.PrintStream ps) {
   }

   /**
    * Static lock on the class, so two threads asking for the same binding get one entry and
    * schedule it only once.
    */
   static synchronized OxidResolverEntry 
                getOrCreate(StringBinding connection, AuthInfo ai) 
   throws java.io.IOException {
      OxidResolverEntry entry 
         = (OxidResolverEntry) entriesByOxid.get(connection);
      if (entry == null) {
         entry = new OxidResolverEntry(connection);
         if (schedulingEnabled) {
            Dispatch.getExecutor().executeRepeatedly(entry, PING_PERIOD_MS);
         }
         entriesByOxid.put(connection, entry);
      }
      return entry;
   }

   static synchronized OxidResolverEntry forHost(String localHost) 
   throws java.io.IOException
   {
      if (localHost.indexOf("")== -1) {
         // Any failure to resolve the name is ignored and the host name itself is kept.
         try {
            localHost = java.net.InetAddress.getByName(localHost).getHostAddress();
         } catch (Throwable e) {
            // Ignore, use hostname.
         }
         localHost = new StringBuffer()
                       .append(localHost)
                       .append(decode("")).toString();
      }
      StringBinding localCnn = new StringBinding();
      localCnn.addString(StringBinding.TYPE_HOST, localHost);
      OxidResolverEntry entry 
         = (OxidResolverEntry) entriesByOxid.get(localCnn);
      if (entry == null) {
         entry = new OxidResolverEntry(localCnn);
         if (schedulingEnabled) {
            Dispatch.getExecutor().executeRepeatedly(entry, PING_PERIOD_MS);
         }
         entriesByOxid.put(localCnn, entry);
      }
      return entry;
   }

   /**
    * Returns the set already stored for this id, or makes, stores and returns a new one.
    */
   synchronized ObjectExporter getPingSet(long setId) 
   throws java.io.IOException
   {
      ObjectExporter existing 
         = (ObjectExporter) setsById.get(new Long(setId));
      if (existing != null) {
         return existing;
      }

      ObjectExporter set = new ObjectExporter(setId, this);
      setsById.put(new Long(setId), set);
      return set;
   }

   synchronized void removePingSet(long setId) {
      setsById.remove(new Long(setId));
   }


   /**
    * Asks the resolver for the set's exporter id and stores the returned ipid and string binding
    * on the set.
    */
   void pingRef(ObjectExporter set, AuthInfo ai) 
   throws java.io.IOException {
      ResolveOxidRequest req = new ResolveOxidRequest(set.getExporterId());
      Connection oxidConnection 
         = Connection.get(connection, InterfaceIds.IID_IOXID_RESOLVER, ai);
      req.invoke(oxidConnection, null, 0,
                 InterfaceIds.IID_IOXID_RESOLVER);
      set.setBinding(
                req.getIpid(), 
                req.getStringBinding());
   }

   /**
    * Works like getPingSet but builds a new set from the local exporter and binding; an existing
    * set is returned unchanged and the arguments are ignored.
    */
   synchronized ObjectExporter 
                getOrCreatePingSet(long setId, 
                                   Uuid localExporter, 
                                   StringBinding binding) {
      ObjectExporter existing 
         = (ObjectExporter) setsById.get(new Long(setId));
      if (existing != null) {
         return existing;
      }

      ObjectExporter set 
         = new ObjectExporter(setId, localExporter, binding, this);
      setsById.put(new Long(setId), set);
      return set;
   }

   int getMajorVersion() {
      return majorVersion;
   }

   int getMinorVersion() {
      return minorVersion;
   }

   StdObjRef remoteActivate(Uuid localOxid, Uuid iid, AuthInfo ai)
   throws java.io.IOException,
          com.lantelio.jintegra.AutomationException {
      Connection cnn 
         = Connection.get(connection, InterfaceIds.IID_IOXID_RESOLVER, ai);
      ActivationRequest req = new ActivationRequest(localOxid, iid);
      // The request asks for minor version 1 whatever minorVersion holds; the server's answer only
      // ever lowers minorVersion below.
      req.setVersion(majorVersion, 1);
      req.invoke(cnn, null, 0, InterfaceIds.IID_IREMOTE_ACTIVATION);
      // For example, with minorVersion 4 and a server answer of 2, this entry and later new
      // entries use 2; an answer of 5 changes nothing.
      if (req.serverVersionMinor < minorVersion) {
         minorVersion = req.serverVersionMinor;
         negotiatedMinor = minorVersion;
      }

      StringBinding bnd 
         = req.getStdObjRef().getBindingTable();
      // The binding from the returned reference is adjusted against this entry's connection before
      // it is used as a table key.
      Connection.adjustBinding(bnd, connection);
      // The entry for the object's own resolver takes this entry's versions and gets the ping set
      // for the returned oxid, with its ipid and bindings filled in.
      OxidResolverEntry ore = getOrCreate(bnd, ai);
      ore.connection = bnd;
      ore.majorVersion = majorVersion;
      ore.minorVersion = minorVersion;
      ore.getPingSet(req.getOxid())
              .setBinding(req.getIpid(), req.getOxidBindings());
      return req.getStdObjRef();
   }

   /**
    * Calls releaseAll on every set of every known entry.
    */
   static void stopAllRefs() {
      shuttingDown = true;
      for (Enumeration e = entriesByOxid.elements();
           e.hasMoreElements();) {
         ((OxidResolverEntry) e.nextElement()).stopAllSets();
      }
   }

   private void stopAllSets() {
      shuttingDown = true;
      for (Enumeration e = setsById.elements();
           e.hasMoreElements();) {
         ((ObjectExporter) e.nextElement()).releaseAll();
      }
   }

   /**
    * Runs on every scheduled tick; flushing happens each time, but pings go out only after
    * PING_INTERVAL_MS.
    */
   public void execute() {
      for (Enumeration e = setsById.elements();
           e.hasMoreElements();) {
         ((ObjectExporter) e.nextElement()).flushBatchedRefs();
      }
      long now = System.currentTimeMillis();
      if ((now - lastPingTime) >= PING_INTERVAL_MS) {
         lastPingTime = now;
         sendPings();
      }
   }

   /**
    * Rebuilds the list of ids from all sets, then picks a first complex ping, a simple ping or a
    * changes-only complex ping.
    */
   private void sendPings() {
      Vector unref = new Vector(); 
      for (Enumeration e = setsById.elements();
           e.hasMoreElements();) {
         ObjectExporter set = (ObjectExporter) e.nextElement();
         set.collectUnreferencedIds(unref);
      }
      // With no set id yet, nothing is sent until at least one id exists.
      if (pingSetId == 0) {
         if (unref.size() == 0) {
            return;
         }

         // Perform the initial complex ping.
         ComplexPingRequest req 
            = new ComplexPingRequest(unref, new Vector(), 0, pingSequence++);
         try {
            Connection cnn 
               = Connection.get(connection, InterfaceIds.IID_IOXID_RESOLVER, null);
            req.invoke(cnn, null, 0, InterfaceIds.IID_IOXID_RESOLVER);
            // A nonzero status raises an exception before activePings and pingSetId are set, so
            // the next interval tries the first ping again.
            if (req.hresult != 0) {
               throw new com.lantelio.jintegra.AutomationException(req.hresult);
            }
            activePings = unref;
            pingSetId = req.getSetId();
         }
         catch (java.io.IOException ex) {
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_INITIAL_COMPLEX_PING, this, ex));
         }
         return;
      }

      // For example, activePings {1,2} and unref {2,3} give add {3} and rem {1}; both lists
      // compare Long values with equals.
      Vector add = new Vector();
      Vector rem = new Vector();
      for (Enumeration e = unref.elements(); e.hasMoreElements();) {
         Object id = e.nextElement();
         if (!activePings.contains(id)) {
            add.addElement(id);
         }
      }
      for (Enumeration e = activePings.elements(); e.hasMoreElements();) {
         Object id = e.nextElement();
         if (!unref.contains(id)) {
            rem.addElement(id);
         }
      }
      // With no change the set id is only kept alive, and nothing is sent once the set is empty.
      if (add.size() == 0 && rem.size() == 0) {
         if (activePings.size() == 0) {
            return;
         }
         Rpc req = new SimplePingRequest(pingSetId);
         try {
            Connection cnn 
               = Connection.get(connection, InterfaceIds.IID_IOXID_RESOLVER, null);
            req.invoke(cnn, null, 0, InterfaceIds.IID_IOXID_RESOLVER);
         }
         catch (java.io.IOException ex) {
            // Clearing the set id makes the next interval rebuild the set with a first complex
            // ping.
            pingSetId = 0;
            Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SIMPLE_PING, this, ex));
         }
         return;
      }
      ComplexPingRequest req 
          = new ComplexPingRequest(add, rem, pingSetId, pingSequence++);
      try {
         // activePings is updated before the call, so it already matches the request; on failure
         // the cleared set id makes the next interval start a new set.
         for (Enumeration e = add.elements(); e.hasMoreElements();) {
            activePings.addElement(e.nextElement());
         }
         for (Enumeration e = rem.elements(); e.hasMoreElements();) {
            activePings.removeElement(e.nextElement());
         }
         Connection cnn 
            = Connection.get(connection, InterfaceIds.IID_IOXID_RESOLVER, null);
         req.invoke(cnn, null, 0, InterfaceIds.IID_IOXID_RESOLVER);
         if (req.hresult != 0) {
            pingSetId = 0;
            throw new com.lantelio.jintegra.AutomationException(req.hresult);
         }
      }
      catch (java.io.IOException ex) {
         pingSetId = 0;
         Log.logError(ErrorMessages.translate(ErrorMessages.ERROR_PERFORMING_SUBSEQUENT_COMPLEX_PING,this,ex));
      }
   }

   /**
    * Same cycling five-char XOR as in the other classes, with its own mask.
    */
   private static String decode(String s) {
     char mask[] = new char[] { 'Y',' ','\r','_','\026' };
     char[] chars = s.toCharArray();
     for (int i = 0, len = chars.length; i < len; i++) {
       chars[i] = (char) (chars[i] ^ mask[i % 5]);
     }
     return new String(chars);
   }
}
