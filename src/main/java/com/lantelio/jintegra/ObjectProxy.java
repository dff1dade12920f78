package com.lantelio.jintegra;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server side of a Java object exported to COM clients: it holds the
 * object, the thread context its calls run in, and calls the object's
 * members by IDispatch member id or by vtable slot.
 */
class ObjectProxy
{
  // the exported object
  Object target;
  // the thread context that calls on the object run in
  Object context;
  // when the lingering last reference expires: 0 none, -1 expired
  long countZeroTime = 0L;
  // how long an object lingers after its clients released it (ms)
  static long leaseDuration = ConfigLookup.getLeaseDuration();
  // event IID -> DispatchFactory (connection points)
  Hashtable pointsByIid = new Hashtable();
  // IID -> the object that stands in for the target on that interface
  private Hashtable intermediaries = new Hashtable();
  // the Java listener whose events this object passes to a COM sink
  private Object managedObject;
  // member names by IDispatch member id - 1
  private Vector names = new Vector();

  ObjectProxy(Object target, Object context)
  {
    this.target = target;
    this.context = context;
  }

  Object getWrappedObject()
  {
    return this.target;
  }

  Object getThreadContext()
  {
    return this.context;
  }

  void expire()
  {
  }

  /** Registers this proxy as the one of a Java listener (null: forgets it). */
  void setManagedObject(Object o)
  {
    if (this.managedObject != null)
      ObjectRegistry.exportedObjects.remove(this.managedObject);
    this.managedObject = o;
    if (o != null)
      ObjectRegistry.exportedObjects.put(o, this);
  }

  void addIntermediary(Uuid iid, Collectionable collectionable)
  {
    this.intermediaries.put(iid, collectionable);
  }

  /** The name of the class that passes the events of an outgoing IID to a COM sink. */
  static String classNameOf(Uuid iid)
  {
    return InterfaceIds.nameOf(iid);
  }

  /** The class of that name, or null. */
  Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /** The listener interfaces that such a class implements. */
  Class[] listenerInterfaces(Class sinkClass)
  {
    return sinkClass == null ? null : sinkClass.getInterfaces();
  }

  /** The target's method that adds one of those listeners (none known: the listener named name). */
  Method findAddMethod(String name, Class[] listeners)
  {
    Method[] methods = this.target.getClass().getMethods();
    for (int n = 0; n < methods.length; n++)
    {
      Class[] types = methods[n].getParameterTypes();
      if (!methods[n].getName().startsWith("add") || types.length != 1)
        continue;
      if (listeners == null ? name != null && methods[n].getName().equals("add" + name.substring(name.lastIndexOf('.') + 1))
                            : java.util.Arrays.asList(listeners).contains(types[0]))
        return methods[n];
    }
    return null;
  }

  /** The target's method that removes what an add method added. */
  Method findRemoveMethod(Method addMethod)
  {
    if (addMethod == null)
      return null;
    try
    {
      return this.target.getClass().getMethod("remove" + addMethod.getName().substring(3), addMethod.getParameterTypes());
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }

  /** Loads the class that stands for an IID, so that it registers its InterfaceDesc. */
  void loadInterfaceDesc(Uuid iid)
  {
    if (InterfaceDesc.forIid(iid) == null)
      loadClass(classNameOf(iid));
  }

  /** The IDispatch member id of a method or property of the target (upper case name), or -1. */
  synchronized int getIdOfName(String name)
  {
    int id = this.names.indexOf(name);
    if (id != -1)
      return id + 1;
    Method[] methods = this.target.getClass().getMethods();
    for (int n = 0; n < methods.length; n++)
    {
      String method = methods[n].getName().toUpperCase();
      if (method.equals(name) || method.equals("GET" + name) || method.equals("SET" + name) || method.equals("IS" + name))
      {
        this.names.addElement(name);
        return this.names.size();
      }
    }
    return -1;
  }

  /** Calls the member with that id as IDispatch::Invoke asks (flags), args in their natural order. */
  Variant performIDispatchInvoke(int dispId, long flags, Variant[] args) throws AutomationException
  {
    if (dispId < 1 || dispId > this.names.size())
      throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_NO_MEMBER_WITH_ID, Integer.toString(dispId), this.target));
    String name = (String)this.names.elementAt(dispId - 1);
    Object[] values = new Object[args.length];
    for (int n = 0; n < args.length; n++)
      values[n] = args[n] == null ? null : args[n].getVARIANT();

    Method method = null;
    if ((flags & 3L) != 0L)
      method = findMethod(name, values);
    if (method == null && (flags & 2L) != 0L)
    {
      method = findMethod("GET" + name, values);
      if (method == null)
        method = findMethod("IS" + name, values);
    }
    if (method == null && (flags & 12L) != 0L)
      method = findMethod("SET" + name, values);
    if (method == null)
      throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_MEMBER_NOT_FOUND, name, this.target));

    Class[] types = method.getParameterTypes();
    // numbers and arrays of another type than the method takes
    for (int n = 0; n < values.length; n++)
      if (values[n] != null && (types[n].isPrimitive() || types[n].isArray()))
        values[n] = Array.get(Variant.coerceArray(new Object[] { values[n] }, types[n]), 0);
    Object result = invoke(method, this.target, values);
    // VT_VARIANT: the type of the value
    return new Variant(name, method.getReturnType() == Void.TYPE ? 0 : 12, result);
  }

  /** Calls the member in a vtable slot of an interface, on the target or its stand-in. */
  Object invokeSlot(InterfaceDesc desc, int opnum, Object[] args) throws AutomationException
  {
    MemberDesc member = desc.memberAt(opnum);
    Object target = this.intermediaries.get(desc.iid);
    if (target == null)
      target = this.target;
    Method method = member.method;
    try
    {
      if (method == null)
        method = target.getClass().getMethod(member.name, member.paramTypes);
    }
    catch (NoSuchMethodException e)
    {
      throw new AutomationException(0x80020003L, ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_MEMBER_NOT_FOUND, member.name, target));
    }
    return invoke(method, target, args);
  }

  private Method findMethod(String name, Object[] values)
  {
    Method[] methods = this.target.getClass().getMethods();
    for (int n = 0; n < methods.length; n++)
    {
      if (methods[n].getName().toUpperCase().equals(name) && methods[n].getParameterTypes().length == values.length)
        return methods[n];
    }
    return null;
  }

  private static Object invoke(Method method, Object target, Object[] args) throws AutomationException
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw AutomationException.wrap(e.getTargetException());
    }
    catch (Exception e)
    {
      throw AutomationException.wrap(e);
    }
  }
}
