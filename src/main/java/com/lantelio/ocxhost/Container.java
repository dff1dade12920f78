/*
 * Wraps a remote automation object behind an IContainerProxy and forwards every property, method
 * and window call to it. Constructors build the proxy either from a decoded identifier plus an
 * optional machine name and auth info, or by wrapping an existing handle, as getActiveObject and
 * bindUsingMoniker do. Most forwarding methods catch the checked automation and field exceptions
 * and refill their stack traces before rethrowing, so traces start at this wrapper. release hands
 * the proxy to Cleaner.
 */
package com.lantelio.ocxhost;

public class Container
    implements com.lantelio.jintegra.RemoteObjRef,
               com.lantelio.ocxhost.IContainer
{
    /**
     * Passed through decrypt wherever an identifier is needed: the version getter, getActiveObject
     * and the constructors that build a new proxy.
     */
    private static final String encodedEmpty = "";
    /**
     * Every constructor assigns this, but equals still checks for null.
     */
    private com.lantelio.ocxhost.IContainerProxy proxy = null;
    protected String getJintegraVersion() {
        return decrypt(encodedEmpty);
    }

    /**
     * Returns the same proxy object as getJintegraDispatch, so both views share one connection.
     */
    public com.lantelio.ocxhost.IContainer getAsIContainer() {
        return proxy;
    }

    /**
     * Delegates to the proxy, so comparing two Container instances passes the other wrapper itself
     * to proxy.equals.
     */
    public boolean equals(Object obj) {
        return (proxy==null)?false:proxy.equals(obj);
    }

    /**
     * Looks up a running object by the decoded identifier and wraps the returned handle through
     * the Object constructor.
     */
    public static Container getActiveObject()
        throws com.lantelio.jintegra.AutomationException, java.io.IOException {
        return new Container(
            com.lantelio.jintegra.Dispatch.getActiveObject(decrypt(encodedEmpty)));
    }

    public static Container bindUsingMoniker(java.lang.String moniker)
        throws com.lantelio.jintegra.AutomationException, java.io.IOException {
        return new Container(com.lantelio.jintegra.Dispatch.bindUsingMoniker(moniker));
    }

    public com.lantelio.jintegra.Dispatch getJintegraDispatch() {
        return proxy;
    }

    /**
     * Local construction: the decoded identifier is used with no auth info.
     */
    public Container()
        throws java.io.IOException, java.net.UnknownHostException {
        this(Container.decrypt(encodedEmpty), null);
    }

    public Container(java.lang.String machineName)
        throws java.io.IOException, java.net.UnknownHostException {
        this(machineName, null);
    }

    public Container(com.lantelio.jintegra.AuthInfo authInfo)
        throws java.io.IOException, java.net.UnknownHostException {
        this(Container.decrypt(encodedEmpty), authInfo);
    }

    public Container(java.lang.String machineName,com.lantelio.jintegra.AuthInfo authInfo)
        throws java.io.IOException, java.net.UnknownHostException {
        proxy = new com.lantelio.ocxhost.IContainerProxy(Container.decrypt(encodedEmpty), machineName, authInfo);
    }

    /**
     * Wraps a handle already obtained elsewhere instead of creating a new remote object.
     */
    public Container(java.lang.Object prox)
        throws java.io.IOException {
        proxy = new com.lantelio.ocxhost.IContainerProxy(prox);
    }

    /**
     * The proxy field is not cleared here, so this wrapper still refers to the released proxy.
     */
    public void release() {
        com.lantelio.jintegra.Cleaner.release(proxy);
    }

    public java.lang.Object getPropertyByName(java.lang.String prop)
        throws java.lang.NoSuchFieldException, java.io.IOException,
               com.lantelio.jintegra.AutomationException {
        // fillInStackTrace records the stack at this point, replacing the trace from inside the
        // proxy; an IOException is not caught and keeps its original trace.
        try { return proxy.getPropertyByName(prop); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
        catch(java.lang.NoSuchFieldException e) { e.fillInStackTrace();
            throw e; }
    }

    public java.lang.Object getPropertyByName(java.lang.String prop, java.lang.Object index)
        throws java.lang.NoSuchFieldException, java.io.IOException,
               com.lantelio.jintegra.AutomationException {
        try { return proxy.getPropertyByName(prop, index); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
        catch(java.lang.NoSuchFieldException e) { e.fillInStackTrace();
            throw e; }
    }

    public java.lang.Object invokeMethodByName(java.lang.String method,java.lang.Object[] params)
        throws java.lang.NoSuchMethodException, java.io.IOException,
               com.lantelio.jintegra.AutomationException {
        // Unlike its neighbours, this passes exceptions through untouched, with their original
        // traces.
        return proxy.invokeMethodByName(method, params);
    }

    public java.lang.Object create(java.lang.String toCreate)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        try { return proxy.create(toCreate); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
    }

    public void setVisible(boolean visible)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        try { proxy.setVisible(visible); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
    }

    public void move(int left,int top,int width,int height)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        try { proxy.move(left, top, width, height); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
    }

    public com.lantelio.ocxhost.IContainer newContainer()
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        try { return proxy.newContainer(); }
        catch(com.lantelio.jintegra.AutomationException e) { e.fillInStackTrace();
            throw e; }
    }

    // XORs each character with a repeating five-value key
    private static java.lang.String decrypt(java.lang.String encrypted)
    {
        char[] encr = encrypted.toCharArray();
        int encr_len = encr.length;
        int key_len = 5;
        // XOR is its own inverse, so running the result through this loop again restores the
        // input.
        for (int i = 0; i < encr_len; i++)
        {
            int k = 0;
            // The key cycles every five characters; for example, position 7 gives 7 % 5 = 2 and
            // uses 35, so a character with value 35 there becomes 0.
            switch(i % key_len)
            {
                case 0: k = 24; break;
                case 1: k = 47; break;
                case 2: k = 35; break;
                case 3: k = 69; break;
                case 4: k = 65; break;
            }
            encr[i] = ((char)(encr[i] ^ k));
        }
        return new String(encr);
    }
}
