package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * A COM interface: its IID, the Java interface that implements it, the proxy
 * class that calls it, the number of vtable slots it inherits (3 from
 * IUnknown, 7 from IDispatch) and its own methods in vtable order.
 */
class InterfaceDesc {

	// IID -> InterfaceDesc
	static Hashtable descByIid = new Hashtable();

	// IEnumVARIANT, as EnumerationWrapper implements it and VariantEnumeration calls it
	static {
		Param elements = new Param("rgVar", 0x400C, Param.OUT, 8, null, Object.class);
		elements.arraySizeParamIndex = 0;
		InterfaceDesc desc = new InterfaceDesc(InterfaceIds.IID_IENUM_VARIANT, EnumerationWrapper.class, null, 3,
				new MemberDesc[] {
						new MemberDesc("Next", new Class[] { Integer.TYPE, Object[].class, int[].class }, new Param[] {
								new Param("celt", 19, Param.IN, 8, null, null), elements,
								new Param("pCeltFetched", 0x4013, Param.OUT, 8, null, null),
								new Param("", 24, 0, 8, null, null) }),
						new MemberDesc("Skip", new Class[] { Integer.TYPE }, new Param[] {
								new Param("celt", 19, Param.IN, 8, null, null), new Param("", 24, 0, 8, null, null) }),
						new MemberDesc("Reset", new Class[] {}, new Param[] { new Param("", 24, 0, 8, null, null) }),
						new MemberDesc("Clone", new Class[] { Object[].class }, new Param[] {
								new Param("ppEnum", 0x400D, Param.OUT, 8, null, null),
								new Param("", 24, 0, 8, null, null) }) });
		descByIid.put(desc.iid, desc);
		registerIid(desc.iid);
	}

	Uuid iid;
	// the Java interface (or class) of the objects that implement it
	Class interfaceClass;
	// the proxy class of a remote object, or null
	Class proxyClass;
	// inherited vtable slots
	int inheritedSlots;
	MemberDesc[] members;

	InterfaceDesc(Uuid iid, Class interfaceClass, Class proxyClass, int inheritedSlots, MemberDesc[] members) {
		this.iid = iid;
		this.interfaceClass = interfaceClass;
		this.proxyClass = proxyClass;
		this.inheritedSlots = inheritedSlots;
		this.members = members;
		for (int i = 0; members != null && interfaceClass != null && i < members.length; i++) {
			try {
				members[i].method = interfaceClass.getMethod(members[i].name, members[i].paramTypes);
			} catch (NoSuchMethodException ex) {
			}
		}
	}

	static void registerIid(Uuid iid) {
		InterfaceIds.iidsWeDontSupport.removeElement(iid);
	}

	static InterfaceDesc forIid(Uuid iid) {
		return (InterfaceDesc) descByIid.get(iid);
	}

	// the member in vtable slot opnum
	MemberDesc memberAt(int opnum) throws AutomationException {
		int index = opnum - inheritedSlots;
		if (members == null || index < 0 || index >= members.length)
			throw new AutomationException(0x80020003L);
		return members[index];
	}

	static MemberDesc lookup(Uuid iid, int opnum) throws AutomationException {
		InterfaceDesc desc = forIid(iid);
		if (desc == null)
			throw new AutomationException(0x80004002L);
		return desc.memberAt(opnum);
	}

	// a Java proxy for a remote interface pointer
	static Object createProxy(StdObjRef objRef, Uuid iid) throws IOException {
		InterfaceDesc desc = iid == null ? null : forIid(iid);
		if (desc == null || desc.proxyClass == null)
			return new Dispatch(objRef, (iid == null ? InterfaceIds.IID_IDISPATCH : iid).toString());
		try {
			return desc.proxyClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { objRef });
		} catch (InvocationTargetException ex) {
			if (ex.getTargetException() instanceof IOException)
				throw (IOException) ex.getTargetException();
			throw new RuntimeException(ex.getTargetException().toString());
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public String toString() {
		return InterfaceIds.nameOf(iid);
	}
}
