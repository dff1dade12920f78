/*
 * Declares what a caller can ask of a container: create something named by a string, show or hide,
 * move and size it, or get another container; each call may throw IOException or
 * AutomationException.
 */
package com.lantelio.ocxhost;

/** The interface of the COM class that hosts ActiveX controls. */
public interface IContainer {
    public java.lang.Object create(java.lang.String toCreate)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException;

    public void setVisible(boolean visible)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException;

    public void move(int left,int top,int width,int height)
        throws java.io.IOException, com.lantelio.jintegra.AutomationException;

    public com.lantelio.ocxhost.IContainer newContainer()
        throws java.io.IOException, com.lantelio.jintegra.AutomationException;
}
