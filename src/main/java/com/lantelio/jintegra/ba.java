package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

final class ba extends ObjectProxy
{
  // IPID -> InterfaceDesc
  private Hashtable s;
  // IPID -> bb (connection points)
  private Hashtable t;
  private long w;
  private static long u = System.currentTimeMillis();
  private static Object v = new Object();
  // IPIDs of the built-in interfaces
  private Uuid x;
  private Uuid y;
  private Uuid z_2;
  private Uuid A;
  private Uuid B;
  private Uuid C;
  // outstanding reference count
  long D = 0L;
  private long E;
  int F;
  static volatile int G = 0;
  Throwable H = null;

  synchronized void a(int count)
  {
    this.D += count;
    if (countZeroTime != -1L)
      countZeroTime = 0L;
  }

  synchronized void a(long count)
  {
    this.D -= count;

    if (this.D == 0L)
    {
      d();
      if (!Dispatch.H)
        return;
    }
    if ((countZeroTime != -1L) && (this.D == 1L) && (ObjectProxy.f != 0L))
      countZeroTime = (System.currentTimeMillis() + ObjectProxy.f);
  }

  synchronized long b(long now)
  {
    if (this.D == 0L)
      return 120000L;

    if (this.E < now - 360000L)
    {
      a(this.D);
      return 120000L;
    }

    return this.E + 360000L - now;
  }

  private void d()
  {
    boolean bool = Dispatch.H;
    if (this.x != null)
      z.a(this.x);
    if (this.y != null)
      z.a(this.y);
    if (this.z_2 != null)
      z.a(this.z_2);
    if (this.A != null)
      z.a(this.A);
    if (this.B != null)
      z.a(this.B);
    if (this.C != null)
    {
      z.a(this.C);
      if ((this.g instanceof j))
        ((j)this.g).a(this.C);
    }

    if (this.s != null)
    {
      Enumeration keys = this.s.keys();

      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          z.a((Uuid)keys.nextElement());
          step = 1;
        }
      }
    }

    if (this.t != null)
    {
      Enumeration keys = this.t.keys();

      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          Uuid key = (Uuid)keys.nextElement();
          this.t.remove(key);
          z.a(key);
          step = 1;
        }
      }
    }

    if (d != null)
    {
      Enumeration keys = d.keys();

      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (!keys.hasMoreElements())
            break;
          step = 0;
        }
        else
        {
          Uuid key = (Uuid)keys.nextElement();
          d.remove(key);
          z.a(key);
          step = 1;
        }
      }
    }

    z.a(this.w);
    z.a(this.g);
    ck.a(this.g);
    this.g = null;
    this.i = null;
  }

  long e()
  {
    return this.E;
  }

  void f()
  {
    this.E = System.currentTimeMillis();
  }

  ba(Object target, Object context)
  {
    super(target, context);

    this.s = new Hashtable();
    this.t = new Hashtable();
    this.x = new Uuid();
    this.y = new Uuid();
    this.z_2 = new Uuid();
    this.A = new Uuid();
    this.B = new Uuid();
    this.C = new Uuid();
    this.E = System.currentTimeMillis();

    this.F = (G++);

    a(1);

    synchronized (v)
    {
      this.w = (u++);
    }

    z.a(this.x, this);
    z.a(this.y, this);
    z.a(this.z_2, this);
    z.a(this.A, this);
    z.a(this.C, this);
    z.a(this.w, this);

    if (ObjectProxy.f != 0L)
    {
      a(1);
    }
  }

  ba(Object target, long id, Object context)
  {
    super(target, context);

    this.s = new Hashtable();
    this.t = new Hashtable();
    this.x = new Uuid();
    this.y = new Uuid();
    this.z_2 = new Uuid();
    this.A = new Uuid();
    this.B = new Uuid();
    this.C = new Uuid();
    this.E = System.currentTimeMillis();

    this.F = (G++);
    this.w = id;

    z.a(this.x, this);
    z.a(this.y, this);
    z.a(this.z_2, this);
    z.a(this.A, this);
    z.a(this.C, this);
    z.a(id, this);

    if (ObjectProxy.f != 0L)
    {
      a(1);
    }
  }

  StdObjRef g()
  {
    StdObjRef ref = new StdObjRef(this.w, z.c(), bc.a(), this.x);

    a(ref.getCPublicRefs());

    return ref;
  }

  StdObjRef c(Uuid ipid)
  {
    StdObjRef ref = new StdObjRef(this.w, z.c(), bc.a(), ipid);

    a(ref.getCPublicRefs());

    return ref;
  }

  AutomationException a(x in, y out, Uuid ipid, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    if (ipid.equals(this.y))
    {
      c(in, out, opnum);
      if (!bool)
        return null;
    }

    if (this.t.containsKey(ipid))
    {
      a(in, out, opnum, ipid);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.x))
    {
      d(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.z_2))
    {
      b(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.A))
    {
      a(in, out, opnum);
      if (!bool)
        return null;
    }

    if (ipid.equals(this.C))
    {
      b(in, out, opnum, ipid);
      if (!bool)
        return null;
    }

    return b(in, out, ipid, opnum);
  }

  private void a(x in, y out, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 3:
      out.a(1L, d(""), d(""));
      out.a(1L, d(""), d(""));
      out.a(1L, d(""), d(""));
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 5:
      out.a(1L, d(""), d(""));
      out.a(1L, d(""), d(""));
      out.a(0L, d(""), d(""));
      if (!bool)
        return;
    }
    Log.log(1, cj.translate(cj.ITYPE_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new a(1745L);
  }

  private void b(x in, y out, int opnum) throws IOException
  {
    switch (opnum)
    {
    case 3:
      in.a(d(""));
      in.a(d(""), d(""));
      in.c();

      out.a(d(""));
      out.a(0L, d(""), d(""));

      out.c();
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, cj.translate(cj.ISUPPORT_ERROR_INFO_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new a(1745L);
  }

  private void a(x in, y out, int opnum, Uuid ipid) throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 5:
      a(in, out, ipid);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 6:
      b(in, out, ipid);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 7:
      c(in, out, ipid);
      if (!bool)
        return;
    }
    Log.log(1, cj.translate(cj.ICONNECTION_POINT_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new a(1745L);
  }

  private void a(x in, y out, Uuid ipid)
    throws IOException
  {
    in.a(d(""));

    in.e(d(""), d(""));

    StdObjRef ref = new StdObjRef(false, in);
    in.c();
    try
    {
      long cookie = ((bb)this.t.get(ipid)).a(ref);

      out.a(d(""));

      out.a(cookie, d(""), d(""));

      out.a(0L, d(""), d(""));

      out.c();
    }
    catch (InvocationTargetException e)
    {
      Log.a(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));

      e.getTargetException().printStackTrace();
      throw new RuntimeException(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
    }
    catch (Exception e)
    {
      Log.a(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));

      e.printStackTrace();
      throw new RuntimeException(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
    }
  }

  private void b(x in, y out, Uuid ipid)
    throws IOException
  {
    in.a(d(""));

    long cookie = in.e(d(""), d(""));
    in.c();
    long hresult = 2147614729L;
    try
    {
      ((bb)this.t.get(ipid)).a(cookie);

      hresult = 0L;
    }
    catch (IllegalAccessException e)
    {
      Log.a(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
      throw new RuntimeException(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
    }
    catch (InvocationTargetException e)
    {
      Log.a(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e));
      throw new RuntimeException(cj.translate(cj.PROXY_NOT_FOUND_OR_NOT_CREATED, e.getTargetException()));
    }
    finally
    {
      out.a(d(""));

      out.a(hresult, d(""), d(""));

      out.c();
    }
  }

  private void c(x in, y out, Uuid ipid) throws IOException
  {
    in.a(d(""));

    in.c();

    out.a(d(""));

    out.a(out.f(), d(""), d(""));

    bb point = (bb)this.t.get(ipid);

    z.a(new j(point), k.IID_IENUM_CONNECTIONS, null).a(out, k.IID_IENUM_CONNECTIONS, false);

    out.a(0L, d(""), d(""));

    out.c();
  }

  private void b(x in, y out, int opnum, Uuid ipid)
    throws IOException
  {
    switch (opnum)
    {
    case 3:
      d(in, out, ipid);
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, cj.translate(cj.IENUM_CONNECTION_POINTS_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    throw new a(1745L);
  }

  private void d(x in, y out, Uuid ipid)
    throws IOException
  {
    boolean bool = Dispatch.H;

    in.a(d(""));
    long requested = in.e(d(""), d(""));
    j connections = (j)this.g;
    in.c();
    long[] cookies = new long[(int)requested];
    StdObjRef[] refs = new StdObjRef[(int)requested];

    int fetched = connections.a(ipid, cookies, refs);

    out.a(d(""));

    out.a(requested, d(""), d(""));

    out.a(0L, d(""), d(""));

    out.a((long)fetched, d(""), d(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < fetched)
        {
          step = 0;
          continue;
        }
        int m = 0;
        if (!bool)
        {
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (m < fetched)
              {
                step2 = 0;
                continue;
              }
              out.a((long)fetched, d(""), d(""));
              if (!bool)
              {
                out.a(fetched == requested ? 0L : 1L, d(""), d(""));

                out.c();
                return;
              }
            }
            else if (refs[m] != null)
            {
              refs[m].a(k.IID_IUNKNOWN, null).a(out, k.IID_IUNKNOWN, false);
            }
            m++;
            step2 = 1;
          }
        }
      }
      else
      {
        out.a(cookies[n], d(""), d(""));

        out.a(cookies[n], d(""), d(""));
      }
      n++;
      step = 1;
    }
  }

  private void c(x in, y out, int opnum) throws IOException
  {
    switch (opnum)
    {
    case 4:
      a(in, out);
      if (!Dispatch.H)
        return;
      break;
    }
    Log.log(1, cj.translate(cj.ICONNECTION_POINT_CONTAINER_METHOD_NOT_IMPLEMENTED, Integer.toString(opnum)));

    try
    {
      throw new Exception();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new a(1745L);
    }
  }

  private void a(x in, y out)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.a(d(""));

    Uuid iid = in.a(d(""), d(""));
    in.c();

    bb point = (bb)d.get(iid);

    if (point == null)
    {
      String name = ObjectProxy.b(iid);

      Class listenerClass = a(name);
      Method addMethod = a(name, c(listenerClass));
      Method removeMethod = a(addMethod);

      if ((addMethod != null) && (removeMethod != null))
      {
        Uuid pointIpid = new Uuid();
        z.a(pointIpid, this);
        try
        {
          if (listenerClass != null)
          {
            point = new bb(this.g, addMethod, removeMethod, listenerClass, pointIpid, iid);
          }
          if ((listenerClass == null) || bool)
          {
            Class[] parameterTypes = addMethod.getParameterTypes();

            point = new bb(this.g, addMethod, removeMethod, parameterTypes[0].getName(), pointIpid, iid);
          }
          this.t.put(pointIpid, point);
          d.put(iid, point);
        }
        catch (ClassNotFoundException e)
        {
        }
        catch (NoSuchMethodException e)
        {
        }
      }
    }

    if (point != null)
    {
      Uuid pointIpid = (Uuid)point.a();
      out.a(d(""));

      out.a(out.f(), d(""), d(""));

      c(pointIpid).a(out, k.IID_ICONNECTION_POINT, false);

      out.a(0L, d(""), d(""));

      out.c();
      if (!bool)
        return;
    }
    Log.a(cj.translate(cj.ICONNECTION_POINT_CONTAINER_FIND_CONNECTION_POINT_FAILED, this));

    out.a(d(""));

    out.a(0L, d(""), d(""));

    out.a(-2147220992L, d(""), d(""));

    out.c();
  }

  StdObjRef d(Uuid iid)
  {
    if ((iid.equals(k.IID_IENUM_CONNECTIONS)) && ((this.g instanceof j)))
      return c(this.C);
    if (iid.equals(k.IID_ICONNECTION_POINT_CONTAINER))
      return c(this.y);
    if (iid.equals(k.IID_IDISPATCH))
      return c(this.x);
    if (iid.equals(k.IID_IUNKNOWN))
      return c(this.x);
    if (iid.equals(k.IID_ISUPPORT_ERROR_INFO))
      return c(this.z_2);
    if (iid.equals(k.IID_VB_COLLECTION))
    {
      Collectionable collectionable = _CollectionProxy.a(this.g);
      if (collectionable != null)
      {
        Uuid ipid = new Uuid();
        z.a(ipid, this);
        this.s.put(ipid, _CollectionProxy.J);
        addIntermediary(iid, collectionable);
        return c(ipid);
      }

      return null;
    }

    if (iid.equals(k.IID_IENUM_VARIANT))
    {
      if ((this.g instanceof EnumerationWrapper))
      {
        Uuid ipid = new Uuid();
        z.a(ipid, this);
        this.s.put(ipid, InterfaceDesc.a(k.IID_IENUM_VARIANT));

        return c(ipid);
      }

      return null;
    }

    a(iid);

    InterfaceDesc desc = InterfaceDesc.a(iid);

    if (desc != null)
    {
      if (desc.d.isInstance(this.g))
      {
        Uuid ipid = new Uuid();
        z.a(ipid, this);

        this.s.put(ipid, desc);

        return c(ipid);
      }

      Log.a(cj.translate(cj.TARGET_NOT_INTERFACE_DESC_TARGET_CLASS, this.g, desc.d));
      if (!Dispatch.H)
        return null;
    }
    Log.a(cj.translate(cj.INTERFACE_IS_NULL, iid));
    return null;
  }

  void a(Uuid ipid, Uuid iid)
  {
    z.a(ipid, this);
    this.s.put(ipid, InterfaceDesc.a(iid));
  }

  private AutomationException b(x in, y out, Uuid ipid, int opnum)
    throws IOException
  {
    MemberDesc member = null;
    try
    {
      InterfaceDesc desc = (InterfaceDesc)this.s.get(ipid);

      if (desc == null)
      {
        Object[] details = { Integer.toString(opnum), ipid, this };

        Log.log(1, cj.translate(cj.CALL_METHOD_ON_NONEXISTANT_IPID, details));

        throw new a(1745L);
      }

      if ((desc.e == null) && (opnum <= 6) && ((desc.g == 7) || (desc.h == null)))
      {
        d(in, out, opnum);
        return null;
      }

      member = desc.a(opnum);

      Marshaller marshaller = new Marshaller(member);
      Object[] args = marshaller.a(in);

      Object result = null;
      AutomationException failure = null;
      try
      {
        result = a(desc, opnum, args);
      }
      catch (AutomationException e)
      {
        failure = e;
      }

      marshaller.a(out, result);

      if (failure == null)
      {
        out.a(0L, d(""), d(""));
        return null;
      }

      if ((failure instanceof AutomationException))
      {
        out.a(((AutomationException)failure).getCode(), d(""), d(""));
        return AutomationException.a(failure);
      }

      out.a(2147549445L, d(""), d(""));
      return AutomationException.a(failure);
    }
    catch (a e)
    {
      throw e;
    }
    catch (Throwable e)
    {
      Log.a(cj.translate(cj.UNEXPECTED_ERROR_INVOKING, e, member));

      Log.printStackTrace(e);
      e.printStackTrace();
      throw new a(2147614719L);
    }
  }

  private void d(x in, y out, int opnum)
    throws IOException
  {
    boolean bool = Dispatch.H;
    switch (opnum)
    {
    case 3:
      b(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 4:
      c(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 5:
      d(in, out);
      if (!bool)
        return;
      // falls through when Dispatch.H is set
    case 6:
      e(in, out);
      if (!bool)
        return;
    }
    Log.log(1, cj.translate(cj.ATTEMPT_TO_INVOKE_UNSUPPORTED_IDISPATCH_METHOD, Integer.toString(opnum), this));

    throw new a(1745L);
  }

  private void b(x in, y out)
    throws IOException
  {
    in.a(d(""));

    in.c();

    out.a(d(""));

    out.a(0L, d(""), d(""));

    out.a(2147500033L, d(""), d(""));

    out.c();
  }

  private void c(x in, y out)
    throws IOException
  {
    in.a(d(""));

    in.e(d(""), d(""));

    in.e(d(""), d(""));

    in.c();

    out.a(d(""));

    out.a(0L, d(""), d(""));

    out.a(2147614731L, d(""), d(""));

    out.c();
  }

  private void d(x in, y out)
    throws IOException
  {
    boolean bool = Dispatch.H;

    int i = -1;
    long hresult = 2147614726L;

    in.a(d(""));

    in.a(d(""), d(""));

    int id = 0;
    boolean singleName = in.e(d(""), d("")) == 1L;
    if (!singleName)
    {
      hresult = 2147614727L;
      Log.log(1, cj.translate(cj.IDISPATCH_GET_IDS_OF_NAMES_NAMED_PARAMETERS_NOT_SUPPORTED, this));
    }
    if (singleName || bool)
    {
      in.e(d(""), d(""));

      in.e(d(""), d(""));

      in.e(d(""), d(""));

      in.e(d(""), d(""));

      String name = in.f(d("")).toUpperCase();

      in.e(d(""), d(""));

      in.e(d(""), d(""));

      in.c();

      id = getIdOfName(name);

      if (id != -1)
      {
        hresult = 0L;
        if (bool)
        {
          Log.log(1, cj.translate(cj.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
        }
      }
      else
        Log.log(1, cj.translate(cj.IDISPATCH_GET_IDS_OF_NAMES_UNKNOWN_MEMBER, this, name));
    }
    out.a(d(""));

    out.a(1L, d(""), d(""));

    out.a((long)id, d(""), d(""));

    out.a(hresult, d(""), d(""));

    out.c();
  }

  private void e(x in, y out) throws IOException
  {
    boolean bool = Dispatch.H;
    Object target = this.g;
    Variant[] refArgs = null;
    try
    {
      in.a(d(""));

      int dispId = in.b(d(""), d(""));

      in.a(d(""), d(""));

      in.e(d(""), d(""));

      long flags = in.e(d(""), d(""));

      int[] namedCount = { 0 };

      Variant[] args = a(in, flags, namedCount);

      int argCount = args.length;

      int[] namedIds = a(in, namedCount[0]);

      int refCount = (int)in.e(d(""), d(""));

      int[] refIndexes = new int[refCount];

      refArgs = a(in, args, refIndexes);

      a(args, namedIds, flags);

      Variant result = performIDispatchInvoke(dispId, flags, args);

      int n = 0;
      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (n >= refCount)
          {
            a(out, null, result, refArgs);
            if (!bool)
              return;
            n++;
            continue;
          }
          step = 0;
          continue;
        }
        if (args[(args.length - refIndexes[n] - 1)] == null)
          refArgs[n] = null;
        n++;
        step = 1;
      }
    }
    catch (AutomationException e)
    {
      a(out, e, null, refArgs);
    }
    catch (Throwable e)
    {
      Log.a(cj.translate(cj.UNEXPECTED_ERROR_AT_STAGE, Integer.toString(-1), e));

      e.printStackTrace();
      throw new a(2147614719L);
    }
  }

  private Variant[] a(x in, long flags, int[] namedCount)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.a(d(""));

    in.e(d(""), d(""));

    in.e(d(""), d(""));

    int count = (int)in.e(d(""), d(""));

    Variant[] args = new Variant[count];

    namedCount[0] = ((int)in.e(d(""), d("")));

    in.e(d(""), d(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        int index = count - 1;
        if (!bool)
        {
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (index >= 0)
              {
                step2 = 0;
                continue;
              }
              if (!bool)
              {
                if (in.b(8) >= 4)
                {
                  in.d(4);

                  if (bool)
                    in.d(8);
                }
                else
                {
                  in.d(8);
                }
                in.c();
                return args;
              }
            }
            in.d(8);

            args[index] = new Variant(new StringBuffer().append(d("")).append(index).toString());

            args[index].a(in);
            index--;
            step2 = 1;
          }
        }
      }
      else
      {
        in.a(4, d(""));
      }
      n++;
      step = 1;
    }
  }

  int[] a(x in, int count) throws IOException
  {
    boolean bool = Dispatch.H;
    if (count == 0) {
      return null;
    }
    int[] ids = new int[count];
    in.e(d(""), d(""));

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        if (!bool)
          return ids;
      }
      ids[n] = ((int)in.e(d(""), d("")));
      n++;
      step = 1;
    }
  }

  void a(Variant[] args, int[] namedIds, long flags)
  {
    boolean bool = Dispatch.H;
    if (namedIds == null) {
      return;
    }
    Variant[] original = new Variant[args.length];

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n >= args.length)
        {
          if (((flags | 4L) != 0L) && (namedIds.length == 1))
          {
            namedIds[0] = 0;
          }

          int m = 0;
          int step2 = bool ? 0 : 1;
          while (true)
          {
            if (step2 != 0)
            {
              if (m >= namedIds.length)
                return;
              step2 = 0;
              continue;
            }
            args[namedIds[m]] = original[(args.length - m - 1)];
            m++;
            step2 = 1;
          }
        }
        step = 0;
        continue;
      }
      original[n] = args[n];
      args[n] = null;
      n++;
      step = 1;
    }
  }

  private Variant[] a(x in, Variant[] args, int[] refIndexes)
    throws IOException
  {
    boolean bool = Dispatch.H;
    in.e(d(""), d(""));

    int count = refIndexes.length;

    int n = 0;
    int step = bool ? 0 : 1;
    while (true)
    {
      if (step != 0)
      {
        if (n < count)
        {
          step = 0;
          continue;
        }
        in.e(d(""), d(""));
        if (!bool)
        {
          if (count > 0)
          {
            if (!in.a(4, d("")).equals(d("")))
            {
              in.a(4, d(""));
            }

            int m = 1;
            int step2 = bool ? 0 : 1;
            while (true)
            {
              if (step2 != 0)
              {
                if (m >= count)
                  break;
                step2 = 0;
              }
              else
              {
                in.a(4, d(""));
                m++;
                step2 = 1;
              }
            }
          }

          Variant[] refArgs = new Variant[count];

          int m = 0;
          int step2 = bool ? 0 : 1;
          while (true)
          {
            Variant[] source;
            if (step2 != 0)
            {
              if (m < count)
              {
                step2 = 0;
                continue;
              }
              source = refArgs;
              if (!bool)
                return source;
            }
            else
            {
              in.d(8);
              source = args;
            }

            int index = source.length - refIndexes[m] - 1;

            Variant variant = new Variant(new StringBuffer().append(d("")).append(index).toString());

            refArgs[m] = variant;

            args[index] = variant;

            variant.a(in);
            m++;
            step2 = 1;
          }
        }
      }
      else
      {
        refIndexes[n] = ((int)in.e(d(""), new StringBuffer().append(d("")).append(n).append("").toString()));
      }
      n++;
      step = 1;
    }
  }

  void a(y out, AutomationException failure, Variant result, Variant[] refArgs)
    throws IOException
  {
    boolean bool = Dispatch.H;
    out.a(d(""));

    out.a(d(""), d(""));

    out.a(1L, d(""), d(""));

    if (result == null)
    {
      Variant.a(out);
      if (bool)
        result.c(out);
    }
    else {
      result.c(out);
    }
    out.a(0L, d(""), d(""));

    out.a(d(""), d(""));

    long code = 0L;
    String source = null;
    String detail = null;
    String description = null;
    if (failure != null)
    {
      code = failure.getCode();
      description = failure.getDescription();
      source = failure.getSource();
      detail = d("");
    }

    out.a(d(""));

    out.b(0, d(""), d(""));

    out.b(0, d(""), d(""));

    out.a(0L, d(""), d(""));

    out.a(0L, d(""), d(""));

    out.a(code, d(""), d(""));

    out.c(source, d(""));
    out.c(description, d(""));
    out.c(detail, d(""));

    out.c();

    out.a(0L, d(""), d(""));

    if ((refArgs != null) && (refArgs.length > 0))
    {
      out.a((long)refArgs.length, d(""), d(""));

      int n = 0;
      int step = bool ? 0 : 1;
      while (true)
      {
        if (step != 0)
        {
          if (n < refArgs.length)
          {
            step = 0;
            continue;
          }
          out.d(8);
          int m = 0;
          if (!bool)
          {
            int step2 = bool ? 0 : 1;
            while (true)
            {
              if (step2 != 0)
              {
                if (m >= refArgs.length)
                  break;
                step2 = 0;
              }
              else
              {
                if ((refArgs[m] != null)
                    && ((refArgs[m].getVT() != 9) || (refArgs[m].getVARIANT() != null))
                    && ((refArgs[m].getVT() != 13) || (refArgs[m].getVARIANT() != null)))
                {
                  refArgs[m].c(out);
                }
                m++;
                step2 = 1;
              }
            }
            break;
          }
          out.a(0L, d(""), d(""));
        }
        else if ((refArgs[n] != null)
            && ((refArgs[n].getVT() != 9) || (refArgs[n].getVARIANT() != null))
            && ((refArgs[n].getVT() != 13) || (refArgs[n].getVARIANT() != null)))
        {
          out.a(d(""), d(""));
          if (bool)
            out.a(0L, d(""), d(""));
        }
        else
        {
          out.a(0L, d(""), d(""));
        }
        n++;
        step = 1;
      }
    }
    else {
      out.a(0L, d(""), d(""));
    }

    out.a(code, d(""), d(""));

    out.c();
  }

  void a()
  {
    a(1L);
  }

  private byte[] c(long value)
    throws IOException
  {
    y stream = new y(true, null);

    stream.c(value, null, null);

    return stream.e();
  }

  protected void finalize()
  {
    this.g = null;
  }

  // Decodes an obfuscated string literal (XOR with a repeating 5-value key).
  private static String d(String text)
  {
    char[] chars = text.toCharArray();
    int length = chars.length;
    for (int n = 0; n < length; n++)
    {
      int index = n;
      char c = chars[index];
      switch (n % 5)
      {
      case 0:
        c = (char)(c ^ 0x25);
        break;
      case 1:
        c = (char)(c ^ 0x22);
        break;
      case 2:
        c = (char)(c ^ 0x1F);
        break;
      case 3:
        c = (char)(c ^ 0x33);
        break;
      default:
        c = (char)(c ^ 0x67);
      }

      chars[index] = c;
    }

    return new String(chars);
  }
}
