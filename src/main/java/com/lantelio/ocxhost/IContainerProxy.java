/*
 * Implements IContainer by calling each member by name through the inherited invokeMethodByName,
 * with the arguments packed into an Object array. The private invoke helper is the single path for
 * all four methods. It turns a NoSuchMethodException into an AutomationException carrying
 * UNKNOWN_NAME, so callers see only IOException or AutomationException. newContainer wraps a
 * returned object in a new proxy of this class, so the next container is driven the same
 * late-bound way.
 */
package com.lantelio.ocxhost;

/**
 * Proxy of the IContainer interface: each member is a late-bound call
 * (IDispatch::Invoke by name) through Dispatch.
 */
public class IContainerProxy extends com.lantelio.jintegra.Dispatch
    implements com.lantelio.ocxhost.IContainer
{
    // DISP_E_UNKNOWNNAME
    private static final long UNKNOWN_NAME = 0x80020006L;

    public IContainerProxy(java.lang.String clsid, java.lang.String host,
                           com.lantelio.jintegra.AuthInfo authInfo)
        throws java.io.IOException, java.net.UnknownHostException {
        super(clsid, host, authInfo);
    }

    /**
     * Wraps an object already obtained from another call, such as the result of newContainer, over
     * the interface that iidIDispatch() names.
     */
    public IContainerProxy(java.lang.Object obj)
        throws java.io.IOException {
        super(obj, iidIDispatch());
    }

    private java.lang.Object invoke(java.lang.String name, java.lang.Object[] params)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        try { return invokeMethodByName(name, params); }
        catch(java.lang.NoSuchMethodException e) {
            throw new com.lantelio.jintegra.AutomationException(UNKNOWN_NAME); }
    }

    public java.lang.Object create(java.lang.String toCreate)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        return invoke("create", new java.lang.Object[] { toCreate });
    }

    public void setVisible(boolean visible)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        // The argument array holds Objects, so primitives are boxed first: setVisible(true) sends
        // a Boolean, and move sends four Integers in the order left, top, width, height.
        invoke("setVisible", new java.lang.Object[] { new java.lang.Boolean(visible) });
    }

    public void move(int left,int top,int width,int height)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        invoke("move", new java.lang.Object[] { new java.lang.Integer(left),
            new java.lang.Integer(top), new java.lang.Integer(width),
            new java.lang.Integer(height) });
    }

    public com.lantelio.ocxhost.IContainer newContainer()
        throws java.io.IOException, com.lantelio.jintegra.AutomationException {
        java.lang.Object res = invoke("newContainer", new java.lang.Object[0]);
        // A null result is returned as null; any other result becomes the object behind a fresh
        // IContainerProxy.
        return res == null ? null : new com.lantelio.ocxhost.IContainerProxy(res);
    }
}
