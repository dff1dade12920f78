/*
 * Reads one Java class through reflection and writes generated text describing its public methods,
 * fields and constants to output streams and files. The constructor filters the class's methods
 * and fields through the name mappings and the ignored-type checks. It records what it keeps in
 * per-instance lists and queues every referenced type onto Main.classesToAnalyze. The write
 * methods print sections to a stream the caller supplies, while generateWrapper creates its own
 * files in the given directory. The name mappings must be set before any instance is built,
 * because the constructor reads them. The static id counters, the id cache and the wrapper cache
 * are shared by every instance, so later calls depend on earlier ones.
 */
package com.lantelio.java2com;

import com.lantelio.jintegra.Uuid;
import com.lantelio.jintegra.Version;

import java.awt.TextField;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ComWrapperGenerator {
	/**
	 * Method ids are METHOD_ID_BASE plus a running counter, so the first class method gets
	 * 0x60030001.
	 */
	static final int METHOD_ID_BASE = 0x60030000;
	/**
	 * Ids for methods declared by interfaces start at INTERFACE_ID_BASE + 1 (0x50030001) and
	 * restart whenever nextInterfaceId is reset to 1.
	 */
	static final int INTERFACE_ID_BASE = 0x50030000;
	/**
	 * Field ids are FIELD_ID_BASE plus a per-pass field number; field 3 prints through
	 * Integer.toHexString as "40030003".
	 */
	static final int FIELD_ID_BASE = 0x40030000;

	/**
	 * When set, each class, method and field is printed to standard output as it is examined.
	 */
	static boolean				debug					= false;
	/**
	 * Chooses which method body generateWrapper writes; when true, its first field loop writes
	 * nothing and a separate section lists every member's parameters.
	 */
	static boolean				eventsEnabled			= true;
	/**
	 * Set by the constructor when an interface has a method that shouldWrapMethod rejected and
	 * whose name is not in ignoredMethodNames; nothing here clears it again.
	 */
	static boolean				wrappersWillNotCompile	= false;

    /**
     * classUuid, iid and eventIid start fresh but are replaced from wrapperCache when the class
     * name is already cached, so a class keeps the same identifiers for as long as the same cache
     * is used.
     */
    private Uuid                classUuid                 = new Uuid();
    private Uuid                iid                       = new Uuid();
    private Uuid                eventIid                  = new Uuid();
    /**
     * structUuid is never stored in wrapperCache, so each instance gets a new one.
     */
    private Uuid                structUuid				= new Uuid();
    /**
     * Built by initNames: with '$' turned into '.', each dot is removed and the next letter
     * capitalized, and then the first letter is capitalized, so "java.util.Vector" becomes
     * "JavaUtilVector".
     */
    private String				simpleName;
    private String				qualifiedName;
    /**
     * True for interfaces, abstract classes and classes without a public no-argument constructor;
     * such types get no class section and idlClassName stays null.
     */
    private boolean				asInterface;
    /**
     * Lower-cased names of fields already written by writeField; two fields that differ only in
     * case are written once, and the first one wins.
     */
    private Hashtable 			fieldNameSet  	  		= new Hashtable();
    /**
     * Counts how often each mapped method name has been used, so repeats can get a numeric suffix;
     * saveNameMappings and writeMethod both read and change it.
     */
    private Hashtable 			methodNameCounts	  	= new Hashtable();
    /**
     * Methods accepted by shouldWrapMethod, in the order Class.getMethods returned them; every
     * entry has a non-null mapped name.
     */
    private Vector				methodList	  			= new Vector();
    /**
     * Fields left after classifyField's checks; int-range integral constants are left out, but
     * string constants are kept here as well as in stringConstants.
     */
    private Vector				fieldList  	  			= new Vector();
    private Vector				intConstants  			= new Vector();
	private Vector				stringConstants			= new Vector();
	/**
	 * Null when asInterface is true; writeIdlHeader and idlTypeName test for this.
	 */
	private String				idlClassName;
	private String				idlInterfaceName;
	/**
	 * Only interfaces assignable to eventObjectClass keep this true; initNames clears it for
	 * anything not treated as an interface.
	 */
	private boolean				hasEventInterface;
	private String				outputDirectory;

	/**
	 * Keys are member or Class toString() signatures or plain member names, and values are
	 * replacement names; an empty value excludes the member or type. getMemberName, initNames and
	 * isIgnoredType read it, and saveNameMappings adds entries.
	 */
	private static Hashtable	nameMappings;
	/**
	 * Maps a class name, with '$' turned into '.', to a three-element array holding the class,
	 * interface and event identifiers as text.
	 */
	private static Hashtable	wrapperCache = new Hashtable();
	/**
	 * Read from a system property in the static initializer; when it is not empty, generateWrapper
	 * writes it at the top of each file and puts it before baseName in the events section.
	 */
	static String				comPrefix    = "";
	boolean						modified	 = false;

	/**
	 * shouldWrapMethod inserts at index 0, so the type found last comes first; each entry must
	 * have a generator in Main.classesAnalyzed by the time writeInterfaceDefinition lists it.
	 */
	private Vector						eventInterfaces = new Vector();	// source interfaces for this class
	/**
	 * Methods whose names appear here are skipped when the event file is written.
	 */
	private static Vector				reservedNames;
	/**
	 * The four classes placed here at class load are never queued for analysis.
	 */
	private static Vector				knownTypes;
	/**
	 * Type names for the eight primitives and the four known classes, used by idlTypeName before
	 * it falls back to arrays and wrappers.
	 */
	private static Hashtable			javaToIdlTypes;
	/**
	 * Per-type id strings; paramDeclaration embeds them, writeIdlStruct skips fields without one,
	 * and the event file parses them with Integer.parseInt.
	 */
	private static Hashtable			javaToIdlIds;
	/**
	 * Null when loadEventObjectClass could not load the class.
	 */
	private static final Class			eventObjectClass;
	private static Hashtable			returnTypeMarkers;
	private static Hashtable			paramTypeNames;
	private static Hashtable			paramTypeDecls;
	private static Hashtable			primitiveTypeNames;
	/**
	 * Interface methods with these names do not set wrappersWillNotCompile when they are rejected.
	 */
	private static Vector				ignoredMethodNames;

	Class					wrappedClass;

	/**
	 * Static, so class-method ids stay unique across all generators during a run; methodIds keeps
	 * each id stable for the same Method.
	 */
	static int					nextMethodId	= 1;	// for class methods
	/**
	 * Interface ids are not cached; each getDispId call for an interface method takes the next
	 * value, so every writing pass resets this to 1 first.
	 */
	static int					nextInterfaceId = 1;	// for interface methods
	static Hashtable			methodIds		= new Hashtable();

	/**
	 * These class references are filled lazily by the pattern "x == null ? (x =
	 * loadClassByName(...)) : x", so each is loaded once and reused afterwards.
	 */
	static Class				objectClass;
	static Class				stringClass;
	static Class				variantClass;
	static Class				comBaseClass;
	static Class				comRootClass;
	static Class				arrayClass;

	static {
		// Any exception from reading the property, for example a SecurityException, is swallowed,
		// and comPrefix keeps its initial value.
		try {
			String prefix = "";	// user specifies in system properties
			prefix = System.getProperty(xorString(""));
			if (prefix != null)
				comPrefix = prefix;
		}
		catch (Exception e) {
			// don't do anything
		}

		// The tables are filled once per class load; lookups elsewhere use Class objects as keys,
		// so array types are not found in them unless the array class itself is a key.
		reservedNames = new Vector();
		knownTypes = new Vector();
		javaToIdlTypes = new Hashtable();
		javaToIdlIds   = new Hashtable();
		// A static final field must be assigned exactly once in the initializer; the helper turns
		// a failed load into null instead of an exception.
		eventObjectClass = loadEventObjectClass();

		returnTypeMarkers = new Hashtable();
		paramTypeNames    = new Hashtable();
		paramTypeDecls    = new Hashtable();
		primitiveTypeNames = new Hashtable();
		ignoredMethodNames = new Vector();
		// Seven names are registered, one per addElement call.
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));
		ignoredMethodNames.addElement(xorString(""));

		// The first use of each lazily loaded class happens here, and every later ternary reuses
		// the loaded value.
		knownTypes.addElement(objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass);
		knownTypes.addElement(stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass);
		knownTypes.addElement(arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass);
		knownTypes.addElement(variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass);

		// Covers the eight primitives and the four known classes but not void.
		javaToIdlTypes.put(boolean.class, xorString(""));
		javaToIdlTypes.put(byte.class, xorString(""));
		javaToIdlTypes.put(short.class, xorString(""));
		javaToIdlTypes.put(char.class, xorString(""));
		javaToIdlTypes.put(int.class, xorString(""));
		javaToIdlTypes.put(long.class, xorString(""));
		javaToIdlTypes.put(float.class, xorString(""));
		javaToIdlTypes.put(double.class, xorString(""));
		javaToIdlTypes.put(objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass, xorString(""));
		javaToIdlTypes.put(arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass, xorString(""));
		javaToIdlTypes.put(stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass, xorString(""));
		javaToIdlTypes.put(variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass, xorString(""));

		paramTypeNames.put(boolean.class, xorString(""));
		paramTypeNames.put(byte.class, xorString(""));
		paramTypeNames.put(short.class, xorString(""));
		paramTypeNames.put(char.class, xorString(""));
		paramTypeNames.put(int.class, xorString(""));
		paramTypeNames.put(long.class, xorString(""));
		paramTypeNames.put(float.class, xorString(""));
		paramTypeNames.put(double.class, xorString(""));
		paramTypeNames.put(objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass, xorString(""));
		paramTypeNames.put(arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass, xorString(""));
		paramTypeNames.put(stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass, xorString(""));
		paramTypeNames.put(variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass, xorString(""));

		// Unlike the other type tables, this one also has an entry for void, which writeIdlStruct
		// and paramDeclaration can reach.
		javaToIdlIds.put(void.class, xorString(""));
		javaToIdlIds.put(boolean.class, xorString(""));
		javaToIdlIds.put(byte.class, xorString(""));
		javaToIdlIds.put(short.class, "");
		javaToIdlIds.put(char.class, "");
		javaToIdlIds.put(int.class, "");
		javaToIdlIds.put(long.class, "");
		javaToIdlIds.put(float.class, "");
		javaToIdlIds.put(double.class, "");
		javaToIdlIds.put(objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass, "");
		javaToIdlIds.put(arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass, xorString(""));
		javaToIdlIds.put(stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass, "");
		javaToIdlIds.put(variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass, xorString(""));

		// Only primitives are listed; writeMethodWrapper and idlTypeNameFor use these entries only
		// for primitive types.
		primitiveTypeNames.put(boolean.class, xorString(""));
		primitiveTypeNames.put(byte.class, xorString(""));
		primitiveTypeNames.put(short.class, xorString(""));
		primitiveTypeNames.put(char.class, xorString(""));
		primitiveTypeNames.put(int.class, xorString(""));
		primitiveTypeNames.put(long.class, xorString(""));
		primitiveTypeNames.put(float.class, xorString(""));
		primitiveTypeNames.put(double.class, xorString(""));

		paramTypeDecls.put(boolean.class, xorString(""));
		paramTypeDecls.put(byte.class, xorString(""));
		paramTypeDecls.put(short.class, xorString(""));
		paramTypeDecls.put(char.class, xorString(""));
		paramTypeDecls.put(int.class, xorString(""));
		paramTypeDecls.put(long.class, xorString(""));
		paramTypeDecls.put(float.class, xorString(""));
		paramTypeDecls.put(double.class, xorString(""));
		paramTypeDecls.put(objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass, xorString(""));
		paramTypeDecls.put(arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass, xorString(""));
		paramTypeDecls.put(stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass, xorString(""));
		paramTypeDecls.put(variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass, xorString(""));

		// Primitives and void only; returnTypeMarker gives a default for any other type.
		returnTypeMarkers.put(boolean.class, xorString(""));
		returnTypeMarkers.put(byte.class, "");
		returnTypeMarkers.put(short.class, "");
		returnTypeMarkers.put(char.class, "");
		returnTypeMarkers.put(int.class, "");
		returnTypeMarkers.put(long.class, "");
		returnTypeMarkers.put(float.class, xorString(""));
		returnTypeMarkers.put(double.class, xorString(""));
		returnTypeMarkers.put(void.class, "");

		// The counters and the id cache start empty again each time the class is loaded.
		nextMethodId = 1;
		nextInterfaceId = 1;
		methodIds = new Hashtable();
	}

	/**
	 * Must be called before any instance is built or getMemberName is used, because both call
	 * nameMappings.get directly.
	 */
	static void setNameMappings(Hashtable mappings) {
		nameMappings = mappings;
	}

	/**
	 * Lets a caller supply a table saved from an earlier run, so classes keep their identifiers.
	 */
	static void setWrapperCache(Hashtable cache) {
		wrapperCache = cache;
	}

	static Hashtable getWrapperCache() {
		return wrapperCache;
	}

	public boolean isInterface() {
		return asInterface;
	}

	public Uuid getIid() {
		return iid;
	}

	public String getIdlClassName() {
		return idlClassName;
	}

	public String getIdlInterfaceName() {
		return idlInterfaceName;
	}

	/**
	 * Returns the internal Vector itself, so changes made through it affect later writes.
	 */
	public Vector getMethods() {
		return methodList;
	}

	public Vector getFields() {
		return fieldList;
	}

	/**
	 * For each accepted method that has no signature mapping yet, stores a unique name under its
	 * toString() signature. The first method with a given name keeps it and records a count of 1.
	 * A later one tries name+N, with N one above the stored count, and raises N while any method
	 * in methodList already has that mapped name. Example: with foo(int) and foo(String) and no
	 * mappings, the first stays "foo" and the second becomes "foo2". A method that already has a
	 * signature mapping resets its name's count to 1.
	 */
	public void saveNameMappings() {
		boolean found;
		for (Enumeration e=methodList.elements(); e.hasMoreElements();) {
			Method meth = (Method) e.nextElement();
			String name = getMemberName(meth);

			// The key matches the one getMemberName tries first (member + ""), so the name stored
			// here is what later lookups return.
			if (nameMappings.get(meth.toString()) == null) {
				// ensure no conflicts with another name already used
				Integer methodCount = (Integer) methodNameCounts.get(name);
				if (methodCount == null) {
                    methodNameCounts.put(name, new Integer(1));
                    // fall through
                }
				else {
					Integer newCount = new Integer(methodCount.intValue() + 1);
					String newName;
					do {
						found = false;
						newName = name + newCount;
						// Checks the candidate against the mapped names of all methods, so a
						// generated "foo2" cannot clash with a method that is really named foo2.
						for (Enumeration e2=methodList.elements(); e2.hasMoreElements(); ) {
							if (getMemberName((Method) e2.nextElement()).equals(newName)) {
								newCount = new Integer(newCount.intValue() + 1);
								found = true;
								break;
							}
						}
					} while (found);

					// The count is stored as the last suffix used, so the next repeat of the same
					// name starts one higher.
					methodNameCounts.remove(name);
					methodNameCounts.put(name, newCount);
					name += newCount;
				}
				nameMappings.put(meth.toString(), name);
			}
			else
				methodNameCounts.put(name, new Integer(1));
		}
	}

	/**
	 * Prints the interface line always, the event-interface line only when hasEventInterface is
	 * set, and the class line only when idlClassName is not null.
	 */
	void writeIdlHeader(PrintStream idlStream) {
        idlStream.println(xorString("") + idlInterfaceName + "");
        if (hasEventInterface)
            idlStream.println(xorString("") + idlInterfaceName + "");
        if (idlClassName != null)
            idlStream.println(xorString("") + idlClassName + "");
	}

	static String getMemberName(Member member) {
		// look up the full signature first, then the plain name; an empty mapping means "skip"
		String name = (String) nameMappings.get(member + "");
		if (name == null) {
			// With no signature mapping, the plain name (after '$' becomes '.') is tried, so a
			// mapping such as "foo" renames every overload of foo; an empty value returns null,
			// which callers treat as "exclude".
			name = (String) nameMappings.get(member.getName().replace('$', '.'));
            if (name == null)
                return member.getName().replace('$', '.');
            else
                return name.length() == 0 ? null : name.replace('$', '.');
        }
		else
			return name.length() == 0 ? null : name.replace('$', '.');
	}

	/**
	 * Each section is written only when its list is not empty, with integers first and strings
	 * second.
	 */
	void writeConstantsAndFields(PrintStream idlStream) {
		writeIntConstants(idlStream);
		writeStringConstants(idlStream);
	}

	/**
	 * Writes one entry per int constant, named by its mapped name and valued by longValue().
	 * Fields mapped to null are skipped, and a repeated name keeps only its first value. A failure
	 * on one field prints a message and moves on to the next.
	 */
	void writeIntConstants(PrintStream idlStream) {
		if (intConstants.size() == 0)
			return;
		idlStream.println(xorString("") + idlInterfaceName + xorString(""));
		Vector intConstantNames = new Vector();
		for (Enumeration e=intConstants.elements(); e.hasMoreElements(); ) {
			try {
				Field iField = (Field) e.nextElement();
				String name = getMemberName(iField);
				if (name == null)
					continue;
				if (intConstantNames.indexOf(name) != -1)
					continue;	// have already written a name
				// get(null) works here because classifyField adds only static final fields to
				// intConstants.
				Number value = (Number) iField.get(null);
				idlStream.println(xorString("") + idlInterfaceName + "" + name + xorString("") + value.longValue() + "");
				intConstantNames.addElement(name);
			}
			catch (Exception e2) {
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e2));
			}
		}
		idlStream.println(xorString("") + idlInterfaceName + xorString(""));
		idlStream.println("");
	}

	/**
	 * Same as writeIntConstants, but for String values. Each entry is qualified with simpleName,
	 * and its value has control characters and backslashes replaced.
	 */
	void writeStringConstants(PrintStream idlStream) {
		if (stringConstants.size() == 0)
			return;
		idlStream.println(xorString("") + idlInterfaceName + xorString(""));
		Vector stringConstantNames = new Vector();
		for (Enumeration e=stringConstants.elements(); e.hasMoreElements(); ) {
			try {
				Field iField = (Field) e.nextElement();
				String name = getMemberName(iField);
				if (name == null)
					continue;
				if (stringConstantNames.indexOf(name) != -1)
					continue;	// have already written a name
				// A null String value fails at toCharArray below; the catch reports it and skips
				// that constant.
				String value = (String) iField.get(null);

				//-----------------------------------------------
				// handle escaping and nonprinting characters
				String newValue = "";
				char chars[] = value.toCharArray();
				for (int i=0; i < chars.length; i++) {
					switch (chars[i]) {
						case '\r':
							newValue += xorString("");
							break;
						case '\n':
							newValue += xorString("");
							break;
						case '\f':
							newValue += xorString("");
							break;
						case '\\':
							newValue += xorString("");
							break;
						case '\t':
							newValue += xorString("");
							break;
						default:
							newValue += chars[i];
							break;
					}
				}
				//----------------------------------------------

				idlStream.println(xorString("") + simpleName + "" + name + xorString("") + newValue + xorString(""));
				stringConstantNames.addElement(name);
			}
			catch (Exception e2) {
				System.out.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e2));
			}
		}
		idlStream.println(xorString(""));
		idlStream.println("");
	}

	/**
	 * Writes a struct description to two streams: classListStream gets the struct and library
	 * identifiers, the class name and one line per field with its type id, and idlStream gets the
	 * declaration. Both skip the same fields: array types, types without an entry in javaToIdlIds,
	 * and types whose id equals one marker value. The declaration uses the mapped field name,
	 * while the class list uses the raw Java name.
	 */
	void writeIdlStruct(PrintStream classListStream, PrintStream idlStream, String libraryUuid) {
        classListStream.println(xorString(""));
        classListStream.println(xorString("") + structUuid + xorString(""));
        classListStream.println(xorString("") + libraryUuid + xorString(""));
        classListStream.println(xorString(""));
		classListStream.println(xorString(""));
        classListStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
        classListStream.println(xorString(""));

		idlStream.println(xorString(""));
		idlStream.println("");
		idlStream.println(xorString("") + structUuid + "");
		idlStream.println("");
		idlStream.println(xorString(""));
		idlStream.println("");

		Hashtable dataStructuresWritten = new Hashtable();

		// write out IDL for each public field that has a simple, known type
		for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
			Field field = (Field) e.nextElement();
			String typeId = (String) javaToIdlIds.get(field.getType());

			if (field.getType().isArray() || typeId == null || typeId.equals(xorString("")))
				continue;

			String name = getMemberName(field);
			idlStream.println(xorString("") + idlTypeName(field.getType()) + " " + name + "");
			classListStream.println(xorString("") + field.getName().replace('$', '.') + xorString("") + typeId + xorString(""));
		}

		classListStream.println(xorString(""));
		idlStream.println(xorString("") + idlClassName + xorString(""));
	}

	/**
	 * Writes up to three sections: the interface with all methods and fields, a second pass over
	 * the methods for the event interface when hasEventInterface is set, and, unless asInterface,
	 * a class section listing the interface and every event interface. Method ids come from
	 * getDispId, and field ids count up from 1 in fieldList order.
	 */
	void writeInterfaceDefinition(PrintStream idlStream) {
		// write out universal interface
		idlStream.println("");
		idlStream.println(xorString(""));
        idlStream.println(xorString("") + iid + xorString(""));
        idlStream.println(xorString("") + qualifiedName + xorString(""));
        idlStream.println(xorString(""));
        idlStream.println(xorString(""));
		idlStream.println("");

		idlStream.println(xorString("") + idlInterfaceName + xorString(""));

		// Seeding two names with a count of 1 means a method mapped to either of them is written
		// with the suffix "2" even on first use.
		methodNameCounts.put(xorString(""), new Integer(1));
		methodNameCounts.put(xorString(""), new Integer(1));

		int fieldDispId=1;
		// Resetting here makes interface-declared methods get 0x50030001, 0x50030002 and so on in
		// methodList order.
		nextInterfaceId = 1;
		Hashtable dataStructuresWritten = new Hashtable();
		// Class-declared methods take their ids from the methodIds cache, so this pass and later
		// passes give them the same values.
		for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
			Method meth = (Method) e.nextElement();
			writeMethod(idlStream, meth, getDispId(meth));
		}

		// write out IDL for each public field
		fieldNameSet = new Hashtable();
		for (Enumeration e = fieldList.elements(); e.hasMoreElements(); ) {
			Field field = (Field) e.nextElement();
			writeField(idlStream, field, fieldDispId++);
		}
		idlStream.println(xorString(""));

		// write out events interface
		if (hasEventInterface) {
			idlStream.println("");
	        idlStream.println(xorString("") + eventIid + xorString(""));
	        idlStream.println(xorString("") + qualifiedName + xorString(""));
			idlStream.println("");
			idlStream.println(xorString("") + idlInterfaceName + xorString(""));
			idlStream.println(xorString(""));
			idlStream.println(xorString(""));

			// A fresh table restarts the name suffixes and resetting nextInterfaceId repeats the
			// first pass's ids, so both interfaces number their methods the same way as long as
			// methodList is unchanged.
			methodNameCounts = new Hashtable();
			methodNameCounts.put(xorString(""), new Integer(1));
			methodNameCounts.put(xorString(""), new Integer(1));

			nextInterfaceId = 1;
			for (Enumeration e = methodList.elements(); e.hasMoreElements(); ) {
				Method meth = (Method) e.nextElement();
				writeMethod(idlStream, meth, getDispId(meth));
			}
			idlStream.println(xorString(""));
		}

		// No class section is written for interfaces, abstract classes or classes without a public
		// no-argument constructor.
		if (asInterface) {
			idlStream.println("");
			return;
		}

		// write out the class
		idlStream.println("");
        idlStream.println(xorString("") + classUuid + xorString(""));
        idlStream.println(xorString("") + qualifiedName + xorString(""));
        idlStream.println("");
		idlStream.println(xorString("") + idlClassName + xorString(""));

		idlStream.println(xorString("") + idlInterfaceName + "");

		// write out all event interfaces implemented
		for (Enumeration e = eventInterfaces.elements(); e.hasMoreElements(); ) {
			// The lookup must find a generator for every recorded event interface; a missing one
			// throws in the middle of the section, after earlier lines have already gone to the
			// stream.
			Class clazz = (Class) e.nextElement();
			ComWrapperGenerator stub = (ComWrapperGenerator) Main.classesAnalyzed.get(clazz);
			if (stub == null) {
				throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE, clazz));
			}
			idlStream.println(xorString("") + stub.idlInterfaceName + "");
		}

		idlStream.println(xorString(""));
		idlStream.println("");
	}

	/**
	 * Writes accessor entries for one field under the id FIELD_ID_BASE + fieldDispId. A getter is
	 * always written, a setter only when the field is not final, and a third entry only when the
	 * field is non-final and its type is wrappable. All of them share the same id. A field whose
	 * name matches an earlier field's, ignoring case, writes nothing.
	 */
	void writeField(PrintStream idlStream, Field field, int fieldDispId) {
		String fieldStr = field.toString();
		// Long signatures are cut to 200 characters and a fixed suffix is added, so the
		// description line stays bounded.
		if (fieldStr.length() > 200)
			fieldStr = fieldStr.substring(0,200) + xorString("");

		String fieldName = getMemberName(field);
        // The name is never null here, because classifyField drops fields whose mapped name is
        // null.
        String compareName = fieldName.toLowerCase();
        if (fieldNameSet.get(compareName) == null) {
            fieldNameSet.put(compareName, new Integer(1));

            idlStream.println(xorString("")
                              + Integer.toHexString(FIELD_ID_BASE + fieldDispId)
                              + xorString("") + fieldStr + xorString(""));
            idlStream.println(xorString("") + fieldName + xorString("") + idlTypeName(field.getType()) + xorString(""));
            idlStream.println("");

            if (!Modifier.isFinal(field.getModifiers())) {
                idlStream.println(xorString("")
                                  + Integer.toHexString(FIELD_ID_BASE + fieldDispId)
                                  + xorString("") + fieldStr + xorString(""));
                idlStream.println(xorString("") + fieldName + xorString("")
                                  + idlTypeName(field.getType())
                                  + xorString(""));
                idlStream.println("");

                if (isWrappableType(field.getType())) {
                    idlStream.println(xorString("")
                                      + Integer.toHexString(FIELD_ID_BASE + fieldDispId)
                                      + xorString("") + fieldStr + xorString(""));
                    idlStream.println(xorString("") + fieldName + xorString("") + idlTypeName(field.getType())
                                      + xorString(""));
                    idlStream.println("");
                }
            }
        }
    }


	// writes out a description and IDL for a single method
	void writeMethod(PrintStream idlStream, Method meth, int dispid) {
		// Same 200-character limit as writeField.
		String methStr = meth.toString();
		if (methStr.length() > 200)
			methStr = methStr.substring(0,200) + xorString("");
		idlStream.println(xorString("") + Integer.toHexString(dispid) + xorString("") + methStr + xorString(""));

		//---------------------------------------------------
		// write out IDL for the method's declaration
		String memberName = getMemberName(meth);

		// Unless Main.mapAll is set, repeat names are numbered in order of writing, so three
		// methods mapped to "foo" become "foo", "foo2" and "foo3"; with mapAll the mapped name is
		// used unchanged.
		if (!Main.mapAll) {
            Integer methodCount = (Integer) methodNameCounts.get(memberName);
            if (methodCount == null) {
                methodNameCounts.put(memberName, new Integer(1));
                // fall through
            } else {
                Integer newCount = new Integer(methodCount.intValue() + 1);
                methodNameCounts.remove(memberName);
                methodNameCounts.put(memberName, newCount);
                memberName = memberName + newCount;
            }
        }

		// write method name, arguments
		String methodDecl = xorString("") + memberName + "";
		idlStream.print(methodDecl);
		// blanks has one space per character of the declaration prefix, so each wrapped parameter
		// lines up under the first one; a 12-character prefix gives 12 spaces.
		String blanks = "";
		for (int i = 0; i < methodDecl.length(); i++)
			blanks += " ";

		Class paramTypes[] = meth.getParameterTypes();
		for (int i = 0; i < paramTypes.length; i++) {
			if (i != 0) {
				idlStream.println("");
				idlStream.print(blanks);	// wrap: indent to the end of the declaration
			}
			// Parameters are numbered from 1, not 0.
			idlStream.print(xorString("") + idlTypeName(paramTypes[i]) + xorString("") + (i+1));
		}

		// write method's return type, if any
		Class rtnType = meth.getReturnType();
		// A non-void return type is written as a final entry after the parameters, on its own
		// continuation line when there are parameters.
		if (rtnType != Void.TYPE) {
			if (paramTypes.length != 0) {
				idlStream.println("");
				idlStream.print(blanks);
			}
			idlStream.print(xorString("") + idlTypeName(rtnType) + xorString(""));
		}

		idlStream.println(xorString(""));
		idlStream.println("");
	}

	/**
	 * True only for non-primitive, non-array types other than the object, string and variant
	 * classes, that is, types expected to have their own generator; writeField and generateWrapper
	 * use it to decide on the third field accessor.
	 */
	private boolean isWrappableType(Class cl) {
		if (cl.isPrimitive() || cl.isArray() ||
				cl == (objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass) ||
				cl == (stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass) ||
				cl == (variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass)) {
			return false;
		}
		else
			return true;
	}

	/**
	 * Resolves a type name in three steps: the fixed table, then one shared name for every array
	 * type, then the name from the type's generator in Main.classesAnalyzed (its class name, or
	 * its interface name when it has none). A type that was never analyzed throws a
	 * RuntimeException.
	 */
	private String idlTypeName(Class type) {
		String typeName = (String) javaToIdlTypes.get(type);
		if (typeName != null)
			return typeName;

		if (type.isArray())
			return xorString("");

        //---------------------------------------------------
        // not a primitive type or known builtin type, so we need the
        // universal interface definition type name from its wrapper
        ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed.get(type);
		if (wrapper == null)
            throw new RuntimeException(Messages.translate(Messages.CANNOT_FIND_WRAPPER_FOR, type));

		return (wrapper.idlClassName != null ? wrapper.idlClassName : wrapper.idlInterfaceName) + "";
	}

	/**
	 * Puts a fixed prefix before the identifier text and overwrites the characters at indexes 11,
	 * 16, 21 and 26 with '_'; shorter text throws StringIndexOutOfBoundsException. generateWrapper
	 * uses the result as a file base name.
	 */
	static String formatGuid(Uuid uuid) {
		StringBuffer buffer = new StringBuffer(xorString("") + uuid);
		buffer.setCharAt(11, '_');
		buffer.setCharAt(16, '_');
		buffer.setCharAt(21, '_');
		buffer.setCharAt(26, '_');
		return buffer.toString();
	}


	//--------------------------------------------------------------
	// writes out a list of parameter declarations for the given method
	void writeMethodParams(Method meth, int methodIndex, PrintStream localStream) {
		localStream.println(xorString(""));
		Class paramTypes[] = meth.getParameterTypes();
		for (int i = 0; i < paramTypes.length; i++) {
			localStream.print(xorString(""));
			localStream.print(paramDeclaration(paramTypes[i], xorString("") + i, false));
			localStream.println(xorString(""));
		}

		// return type is written last
		localStream.print(xorString(""));
		localStream.print(paramDeclaration(meth.getReturnType(), xorString(""), true));
		localStream.println("");

		localStream.println(xorString(""));
	}

	//--------------------------------------------------------------
	// writes out the wrapper body that forwards a call to the given method
	void writeMethodWrapper(Method meth, int methodIndex, PrintStream localStream) {
		Class paramTypes[] = meth.getParameterTypes();
		Class rtnType = meth.getReturnType();

        if (rtnType != Void.TYPE) {
            localStream.println(xorString("") + getTypeName(rtnType) + xorString("")
                                                + returnTypeMarker(rtnType) + xorString(""));
        } else
            localStream.println(xorString(""));

		//------------------------------------------------------------
		// write out parameter assignments
		localStream.print(xorString(""));
		// Primitive parameters are written with their primitiveTypeNames entry around the index,
		// and other parameters as the bare index.
		for (int i = 0; i < paramTypes.length; i++) {
			if (paramTypes[i].isPrimitive())
				localStream.print(xorString("") + primitiveTypeNames.get(paramTypes[i]) + xorString("") + i + xorString(""));
			else
				localStream.print(i + xorString(""));
		}
        localStream.println(xorString(""));
        localStream.println(xorString(""));

		localStream.println(xorString(""));
		localStream.println(xorString("")
                                    + meth.getName().replace('$', '.') + xorString("") + methodIndex + xorString(""));

		localStream.println(xorString(""));
		localStream.println(xorString("")
                                    + Messages.UNEXPECTED_EXCEPTION_TEXT + xorString(""));

		//------------------------------------------------------------
		// construct return value
		localStream.println(xorString(""));
		if (rtnType != Void.TYPE)
			localStream.println(xorString("") + getTypeName(meth.getReturnType()) + xorString(""));
    }



	/**
	 * Treats an interface as this kind of class when it has a public field of one fixed name whose
	 * type is objectClass; any failure during that check, including a missing field, gives false.
	 * A class qualifies when its direct superclass is comBaseClass or when comRootClass is
	 * assignable from it. Some class names containing a marker also cause diagnostic lines to be
	 * printed.
	 */
	static boolean isComClass(Class clazz) {
		if (clazz.toString().indexOf(xorString("")) != -1)
			System.out.println(Messages.translate(Messages.WAS_GENERATED_BY_COM2JAVA, clazz));

		if (clazz.isInterface()) {
			try {
				if (clazz.toString().indexOf(xorString("")) != -1)
					System.out.println("" + (clazz.getField(xorString("")).getType() == (objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass)));
				return clazz.getField(xorString("")).getType() == (objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass);
			}
			catch (Throwable e) {
				return false;
			}
		}
		else if (clazz.getSuperclass() == (comBaseClass == null ? (comBaseClass = loadClassByName(xorString(""))) : comBaseClass))
			return true;
		else if ((comRootClass == null ? (comRootClass = loadClassByName(xorString(""))) : comRootClass).isAssignableFrom(clazz)) {
			if (clazz.toString().indexOf(xorString("")) != -1)
				System.out.println(Messages.YES);
			return true;
		}
		else
			return false;
	}

	/**
	 * Writes the main file, named from formatGuid(iid), into outputDirectory. It writes a header,
	 * then per-method blocks, then field blocks when events are disabled, and then an events
	 * section when they are enabled. When hasEventInterface is set it writes a second file named
	 * from eventIid. Classes for which isComClass is true produce nothing. Progress goes to
	 * messageField when one is given and to standard output otherwise.
	 */
	void generateWrapper(TextField messageField, String outputDirectory) throws IOException {
		if (isComClass(wrappedClass))
			return;	// do not wrapper a COM class

		if (messageField != null)
			messageField.setText(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
		else
			System.out.println(Messages.translate(Messages.CREATING_WRAPPER_FOR, wrappedClass));
		boolean wrapsInterface = wrappedClass.isInterface();
		String baseName = formatGuid(iid) + xorString("");
		String fileName = baseName + xorString("");


		File outputFile = new File(outputDirectory, fileName);
		// The stream is closed only after all sections have been written, at the end of this
		// block.
		PrintStream idlStream = new PrintStream(new FileOutputStream(outputFile));

		// for comPrefix
		if (comPrefix.length() != 0)
			idlStream.println(xorString("") + comPrefix + "");

		idlStream.println(xorString(""));
		idlStream.print(xorString("") + baseName + xorString("") );
		if (wrapsInterface)
			idlStream.print(xorString("") + wrappedClass.getName().replace('$', '.'));
		idlStream.println(xorString(""));
		idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
		idlStream.println("");
		idlStream.println(xorString("") + Version.getVersion() +xorString(""));	// version
		idlStream.println("");

		if (wrapsInterface) {
			idlStream.println(xorString("") + baseName + xorString(""));
			idlStream.println(xorString("") + iid + xorString(""));
			idlStream.println(xorString(""));
			idlStream.println("");
		}

		Vector methodsWritten = new Vector();

		// Every method raises methodOffset exactly once, including duplicates and methods of
		// non-interfaces, so method k (counting from 0) always has number 7+k. Fields continue
		// after the methods: with 3 methods, the first field's getter is 10 and its setter 11.
		int methodOffset = 0;
		for (Enumeration e=methodList.elements(); e.hasMoreElements(); ) {
			Method meth = (Method) e.nextElement();
			Class paramTypes[] = meth.getParameterTypes();
			Class returnType   = meth.getReturnType();

			if (!eventsEnabled) {
				idlStream.print(xorString("") + (7+methodOffset) + xorString(""));
				idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));

				for (int i=0; i < paramTypes.length; i++) {
					idlStream.print(xorString("") + getTypeName(paramTypes[i]) + xorString("") + i + xorString(""));
					idlStream.println(typeDeclaration(paramTypes[i], "" + i) + "");
				}

				idlStream.println(xorString(""));
				if (returnType != Void.TYPE) {
					idlStream.println(xorString("") + getTypeName(returnType) + xorString("") + returnTypeMarker(returnType) + "");
				}
				idlStream.println(xorString(""));

				if (returnType != Void.TYPE)
					idlStream.print(xorString(""));
				else
					idlStream.print(xorString(""));

				idlStream.print(xorString("") + meth.getName().replace('$', '.') + "");
				for (int i = 0; i < paramTypes.length; i++) {
					if (i != 0)
						idlStream.print(xorString("")); // add comma
					idlStream.print(i + "");
				}
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));

				// if is not void, fake a retval
				if (returnType != Void.TYPE)
					idlStream.println(xorString("") + arrayParamDeclaration(returnType, xorString("")) + "");
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
			}

			//------------------------------------------------------------
			// write out the method declaration, for interfaces only
			if (!wrapsInterface) {
				methodOffset++;
				continue;
			}

			String sig = meth.toString();
			// For "public abstract int a.B.foo(int,java.lang.String) throws java.io.IOException",
			// the two cuts leave "foo(int,java.lang.String)", which is the key used to detect
			// repeats.
			sig = sig.substring(sig.indexOf(meth.getName().replace('$', '.')));	// chop class name and all that goes before it
			sig = sig.substring(0, sig.indexOf(')')+1);	// chop throws clause
			// The same signature can appear twice when Class.getMethods returns it from two
			// superinterfaces; only the first is written.
			if (methodsWritten.contains(sig)) {		// don't write the same signature twice
				methodOffset++;
				continue;
			}
			methodsWritten.addElement(sig);

			sig = meth.toString();
			// Keeps everything from ')' on, for example ") throws java.io.IOException", so the
			// throws clause follows the parameter list written below.
			sig = sig.substring(sig.indexOf(')'));	// keep from the closing parenthesis on
			idlStream.print(xorString("") + getTypeName(returnType) + " " + meth.getName().replace('$', '.') + "");
			for (int i=0; i < paramTypes.length; i++) {
				if (i != 0)
					idlStream.print(xorString(""));
				idlStream.print(getTypeName(paramTypes[i]) + xorString("") + i);
			}
			idlStream.println(sig + xorString(""));

			// 7+methodOffset matches the memberIndex+7 numbering of the events section below,
			// because both count methods in methodList order.
			if (eventsEnabled)
				writeMethodWrapper(meth, methodOffset+7, idlStream);
			else {
				idlStream.println(xorString(""));
				idlStream.println(xorString("") + meth.getName().replace('$', '.') + xorString(""));

				for (int i=0; i < paramTypes.length; i++)
					idlStream.println(xorString("") + arrayParamDeclaration(paramTypes[i], "" + i) + "");

				idlStream.println(xorString("") + meth.getName().replace('$', '.') + xorString("") + (7+methodOffset) + xorString(""));

				if (returnType != Void.TYPE) {
					idlStream.print(xorString("") + getTypeName(returnType) + xorString(""));
					idlStream.println(typeDeclaration(returnType, xorString("")) + "");
				}
				idlStream.println(xorString(""));
				if (returnType != Void.TYPE)
					idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
			}
			idlStream.println(xorString(""));
			methodOffset++;
		}

		//------------- fields are only written when events are disabled ------------------
		for (Enumeration e=fieldList.elements(); e.hasMoreElements(); ) {
			Field field = (Field) e.nextElement();

			if (eventsEnabled)
				break;
			// Each field takes one number for its getter, one more when it is not final, and one
			// more when it is also wrappable, which matches writeField's accessor rules.
			idlStream.print(xorString("") + (7+methodOffset) + xorString(""));
			idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
			idlStream.println(xorString("") + arrayParamDeclaration(field.getType(), xorString("") + field.getName().replace('$', '.')) + "");
			idlStream.println(xorString(""));
			idlStream.println(xorString(""));
			methodOffset++;

			if (!Modifier.isFinal(field.getModifiers())) {
				idlStream.print(xorString("") + (7+methodOffset) + xorString(""));
				idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
				idlStream.println(xorString("") + field.getName().replace('$', '.') + xorString("") + typeDeclaration(field.getType(), field.getName().replace('$', '.')) + "");
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				methodOffset++;

				if (isWrappableType(field.getType())) {
					idlStream.print(xorString("") + (7+methodOffset) + xorString(""));
					idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
					idlStream.println(xorString("") + field.getName().replace('$', '.') + xorString("") + typeDeclaration(field.getType(), field.getName().replace('$', '.')) + "");
					idlStream.println(xorString(""));
					idlStream.println(xorString(""));
					methodOffset++;
				}
			}
		}

		// Lists every method and field with its name, hexadecimal id and parameter descriptions.
		// nextInterfaceId is reset so that interface method ids match those from
		// writeInterfaceDefinition.
		if (eventsEnabled) {
			idlStream.println(xorString(""));
			String prefix = comPrefix.length() == 0 ? "" : comPrefix + "";
			idlStream.println(xorString("") + iid + xorString("") + prefix + baseName + xorString(""));

			int memberIndex = 0;
			nextInterfaceId = 1;
			for (Enumeration e=methodList.elements(); e.hasMoreElements(); ) {
				Method meth = (Method) e.nextElement();
				idlStream.println(xorString("") + meth.getName().replace('$', '.') + xorString(""));
				idlStream.println(xorString("") + Integer.toHexString(getDispId(meth)) + "");
				idlStream.print(xorString(""));
				Class paramTypes[] = meth.getParameterTypes();
				for (int i = 0; i < paramTypes.length; i++)
					idlStream.print(idlTypeNameFor(paramTypes[i]) + xorString(""));
				idlStream.println(xorString(""));
				// memberIndex counts from 0, so the number passed equals the 7+k used in the
				// method loop above.
				writeMethodParams(meth, memberIndex + 7, idlStream);
				memberIndex++;
			}

			int fieldDispId = 1;	// as in writeInterfaceDefinition: one id per field, shared by its accessors
			for (Enumeration e=fieldList.elements(); e.hasMoreElements(); ) {
				Field field = (Field) e.nextElement();
				idlStream.println(xorString("") + field.getName().replace('$', '.') + xorString(""));
				idlStream.println(xorString("") + Integer.toHexString(FIELD_ID_BASE + fieldDispId) + "");
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.print(xorString(""));
				idlStream.print(paramDeclaration(field.getType(), xorString(""), true));
				idlStream.println(xorString(""));

				// The setter entries describe the field type as an input and a void result, so
				// only non-final fields get them.
				if (!Modifier.isFinal(field.getModifiers())) {
					idlStream.println(xorString("") + field.getName().replace('$', '.') + xorString(""));
					idlStream.println(xorString("") + Integer.toHexString(FIELD_ID_BASE + fieldDispId) + "");
					idlStream.println(xorString("") + idlTypeNameFor(field.getType()) + xorString(""));
					idlStream.println(xorString(""));
					idlStream.print(xorString(""));
					idlStream.print(paramDeclaration(field.getType(), xorString(""), false));
					idlStream.println(xorString(""));
					idlStream.print(xorString(""));
					idlStream.print(paramDeclaration(Void.TYPE, xorString(""), true));
					idlStream.println(xorString(""));

					if (isWrappableType(field.getType())) {
						idlStream.println(xorString("") + field.getName().replace('$', '.') + xorString(""));
						idlStream.println(xorString("") + Integer.toHexString(FIELD_ID_BASE + fieldDispId) + "");
						idlStream.println(xorString("") + idlTypeNameFor(field.getType()) + xorString(""));
						idlStream.println(xorString(""));
						idlStream.print(xorString(""));
						idlStream.print(paramDeclaration(field.getType(), xorString(""), false));
						idlStream.println(xorString(""));
						idlStream.println(xorString(""));
						idlStream.print(paramDeclaration(Void.TYPE, xorString(""), true));
						idlStream.println(xorString(""));
					}
				}
				fieldDispId++;
			}
			idlStream.println(xorString(""));
			idlStream.println(xorString(""));
		}

		idlStream.println("");
		idlStream.close();

		//---------------------------------------------------------
		// if the class has an event interface, write out its own file
        if (hasEventInterface) {
			baseName = formatGuid(eventIid) + xorString("");
			fileName = baseName + xorString("");

			outputFile = new File(outputDirectory, fileName);
			idlStream = new PrintStream(new FileOutputStream(outputFile));

			if (comPrefix.length() != 0)
				idlStream.println(xorString("") + comPrefix + "");

			idlStream.println(xorString(""));
			idlStream.println(xorString("") + baseName + xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
			idlStream.println(xorString("") + wrappedClass.getName().replace('$', '.') + xorString(""));
			idlStream.println("");
			idlStream.println("");
			idlStream.println(xorString("") + Version.getVersion() + xorString(""));	// version
			idlStream.println("");

			idlStream.println(xorString("") + baseName + xorString(""));
            idlStream.println(xorString("") + eventIid + xorString(""));
            idlStream.println(xorString(""));
			idlStream.println("");

			// nextInterfaceId is reset before the loop, so interface ids here count only the
			// methods that reach the getDispId call below.
			Method methodArray[] = wrappedClass.getMethods();

			nextInterfaceId = 1;

			for (int i=0; i < methodArray.length; i++) {
				String javaName = methodArray[i].getName().replace('$', '.');
                if (reservedNames.contains(javaName))
					continue;

                //------------------------------------------------------------
                // write out the method declaration
                String sig = methodArray[i].toString();
                String suffix = sig.substring(sig.indexOf(')'));	// keep from the closing parenthesis on
                Class paramTypes[] = methodArray[i].getParameterTypes();
                // A non-void method prints a warning to standard error and a stub that declares it
                // as not meeting the standard, and it takes no id.
                if (methodArray[i].getReturnType() != Void.TYPE) {	// only void event methods are written
                    System.err.println(Messages.translate(Messages.METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD, sig));
                    idlStream.print(xorString("") + getTypeName(methodArray[i].getReturnType()) + " " +
                    				methodArray[i].getName().replace('$', '.') + "");
					for (int parmIndex=0; parmIndex < paramTypes.length; parmIndex++) {
						if (parmIndex != 0)
							idlStream.print(xorString(""));
						idlStream.print(getTypeName(paramTypes[parmIndex]) + xorString("") + parmIndex);
					}
					idlStream.println(suffix + xorString(""));
					idlStream.println(xorString("") + Messages.METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC + xorString(""));
					idlStream.println(xorString(""));
					continue;
                }

				idlStream.print(xorString("") + javaName + "");
				for (int parmIndex=0; parmIndex < paramTypes.length; parmIndex++) {
					idlStream.print(getJavaTypeName(paramTypes[parmIndex]) + xorString("") + (parmIndex+1));
					if (parmIndex != paramTypes.length - 1)
						idlStream.print("");
				}
				idlStream.println(suffix + xorString(""));

				// write out parameter assignments
				idlStream.println(xorString("") );
				idlStream.print(xorString(""));

				for (int j=0; j < paramTypes.length; j++) {
					Class currentParmType;

					// The type code is looked up for the element type, so int[] and int get the
					// same base code.
					if (paramTypes[j].isArray())
						currentParmType = paramTypes[j].getComponentType();
					else
						currentParmType = paramTypes[j];

					String paramType = (String) javaToIdlIds.get(currentParmType);
                    // Types missing from javaToIdlIds use 9; an array adds 8192 to the code, so an
                    // unknown Foo[] ends up as 8201.
                    int type = (paramType == null) ? 9 : Integer.parseInt(paramType);

					if (paramTypes[j].isArray()) {
                        type += 8192;
						idlStream.print(xorString("") + (j+1) + xorString("") + type + xorString("") + getJavaTypeName(paramTypes[j]) + xorString("") + (j+1) + xorString(""));
					}
					else
						idlStream.print(xorString("") + (j+1) + xorString("") + type + xorString("") + (j+1) + xorString(""));
				}
				idlStream.println(xorString(""));
				// Each call here takes the next interface id for interface methods, while class
				// methods get their cached id.
				idlStream.println(xorString("") + javaName + xorString("") + getDispId(methodArray[i]) + xorString(""));
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.println(xorString(""));
				idlStream.println("");
			}

			idlStream.println("");
			idlStream.close();
		}
	}

	//------------------------------------------------
	String getJavaTypeName(Class type) {
		if (type.isArray()) {
			String baseName = type.getComponentType().getName().replace('$', '.');
			return baseName + xorString("");
		}
		else
			return type.getName().replace('$', '.');
	}

	/**
	 * Returns null instead of throwing so the static initializer can finish; initNames
	 * dereferences the result when the wrapped class is an interface.
	 */
	private static Class loadEventObjectClass() {
		try {
			return Class.forName(xorString(""));
		}
		catch (Exception e) {
			return null;
		}
	}

	//-------------------------------------------------------------------
	static String idlTypeNameFor(Class type) {
		if (!type.isPrimitive())
			return getTypeName(type) + xorString("");
		else
			return primitiveTypeNames.get(type) + xorString("");
	}

	//-------------------------------------------------------------------
	static String paramDeclaration(Class clazz, String name, boolean isRtnType) {
		int type;

		if (isRtnType)
            if (clazz.equals(Void.TYPE))
                type = 8;
            else
                type = 20;
		else
			type = 2;

		if (clazz.isArray())
			clazz = arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass;

		String typeName = (String) javaToIdlIds.get(clazz);

		if (typeName != null)
			return "" + name + xorString("") + typeName + xorString("") + type + xorString("");
		else  {
			// not a known type, so refer to the wrapper's interface if there is one
			ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed.get(clazz);

			if (wrapper == null) {
				return "" + name + xorString("") + type + xorString("");
			}

			return "" + name + xorString("") + type + xorString("") + wrapper.iid + xorString("") + formatGuid(wrapper.iid) + xorString("") + xorString("");
		}
	}

	//-------------------------------------------------------------------
	static String typeDeclaration(Class clazz, String name) {
		String typeName = (String ) paramTypeNames.get(clazz);

		if (typeName != null)
			return typeName + "" + name + xorString("");
		else {
			if (!clazz.isArray()) {
				// not a known type, so refer to the wrapper's interface if there is one
				ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed.get(clazz);

				if (wrapper == null) {
					return "" + clazz.getName().replace('$', '.') + xorString("") + name + xorString("");
				}

				return "" + clazz.getName().replace('$', '.') + xorString("") + name + xorString("") +
								formatGuid(wrapper.iid) + xorString("") + xorString("");
			}

			// arrays of primitive and known types use the simplest form
			Class baseType = clazz.getComponentType();
			if (!baseType.isPrimitive() && baseType != (objectClass == null ? (objectClass = loadClassByName(xorString(""))) : objectClass) &&
						baseType != (stringClass == null ? (stringClass = loadClassByName(xorString(""))) : stringClass) &&
						baseType != (variantClass == null ? (variantClass = loadClassByName(xorString(""))) : variantClass)) {
				if (baseType.isArray()) {
					Class innerType = baseType.getComponentType();
					return "" + innerType.getName().replace('$', '.') + xorString("") + name + xorString("");
				}
				return "" + baseType.getName().replace('$', '.') + xorString("") + xorString("") + name + xorString("") +
								baseType.getName().replace('$', '.') + xorString("");
			}
			return "" + baseType.getName().replace('$', '.') + xorString("") + name + xorString("");
		}
	}


	//-------------------------------------------------------------------
	static String arrayParamDeclaration(Class clazz, String name) {
		String delimitedTypeName = (String) paramTypeDecls.get(clazz);

		if (delimitedTypeName != null)
			return delimitedTypeName + name + xorString("") + name + xorString("");
		else {
			if (!clazz.isArray()) {
				ComWrapperGenerator wrapper = (ComWrapperGenerator) Main.classesAnalyzed.get(clazz);

				if (wrapper == null) {
					return xorString("") + name + xorString("") + name + xorString("");
				}

				return xorString("") + name + xorString("") + name + xorString("") + wrapper.iid + xorString("");
			}


            return xorString("") + name + xorString("") + name + xorString("");
		}
	}

	//-------------------------------------------------------------------
	static String returnTypeMarker(Class clazz) {
		String marker = (String) returnTypeMarkers.get(clazz);
		if (marker != null)
			return marker;
		else
			return xorString("");
	}


	/**
	 * Works in a fixed order. It takes cached or fresh identifiers, decides asInterface, and then
	 * calls initNames, which needs that decision. It then filters methods and classifies fields,
	 * which both queue referenced types onto Main.classesToAnalyze. nameMappings must already be
	 * set.
	 */
	ComWrapperGenerator(Class clazz, String destDir) {
		if (debug) System.out.println(clazz);

        wrappedClass = clazz;
        outputDirectory = destDir;

        // The key has '$' turned into '.', so "a.Outer$Inner" and "a.Outer.Inner" share one entry.
        String cachedStrings[] = (String[]) wrapperCache.get(clazz.getName().replace('$', '.'));
        if (cachedStrings == null) {
            cachedStrings = new String[] {
                classUuid + "",
                iid + "",
                eventIid + ""
            };
            wrapperCache.put(clazz.getName().replace('$', '.') + "", cachedStrings);
		}
		else {
			classUuid = new Uuid(cachedStrings[0]);
			iid = new Uuid(cachedStrings[1]);
			eventIid = new Uuid(cachedStrings[2]);
        }

        asInterface = clazz.isInterface();

		// abstract classes are treated as interfaces
		if (!asInterface)
			asInterface = (clazz.getModifiers() & Modifier.ABSTRACT) != 0;

		// so are classes without a public no-argument constructor
		if (!asInterface) {
			try {
				// An empty parameter array asks for the public no-argument constructor; only its
				// absence switches to interface mode.
				clazz.getConstructor(new Class[] {});
			}
			catch (NoSuchMethodException e) {
				asInterface = true;
			}
		}

        initNames();

		Method methArr[] = clazz.getMethods();

		boolean methodReported = false;
		for (int i = 0; i < methArr.length; i++) {
			// shouldWrapMethod filters and also records the method, so it must run for every
			// method; its result is only used here for the warning, which is printed at most once
			// per class.
			boolean methodWrapped = shouldWrapMethod(methArr[i]);

			if (!methodReported && clazz.isInterface() && !methodWrapped &&
					!ignoredMethodNames.contains(methArr[i].getName().replace('$', '.'))) {
				System.err.println(Messages.translate(Messages.GENERATED_WRAPPERS_WILL_NOT_COMPILE, methArr[i]));
				methodReported = true;
				wrappersWillNotCompile = true;
			}

		}

		Field fieldArr[] = clazz.getFields();
		for (int i = 0; i < fieldArr.length; i++)
			classifyField(fieldArr[i]);
	}

    /**
     * Builds simpleName and the quoted qualified name, decides hasEventInterface, and sets the
     * output names. The replacement name is looked up by the Class's toString(), for example
     * "class a.B" or "interface a.B", and simpleName is the default. For interface-mode types only
     * the interface name is set.
     */
    private void initNames() {
		// drop the dots and capitalize each following part
        simpleName = wrappedClass.getName().replace('$', '.');
        int dotIndex = simpleName.indexOf('.');
        while (dotIndex != -1) {
            String prefix = simpleName.substring(0, dotIndex);
            String suffix = simpleName.substring(dotIndex + 1);
            String newSuffix = suffix.substring(0, 1).toUpperCase() +
                                    suffix.substring(1);
            simpleName = prefix + newSuffix;

            dotIndex = simpleName.indexOf('.');
        }

        simpleName = simpleName.substring(0, 1).toUpperCase() + simpleName.substring(1);	 // for classes named with lowercase first letters
        qualifiedName = xorString("") + wrappedClass.getName().replace('$', '.') + xorString("");

        hasEventInterface = wrappedClass.isInterface() && eventObjectClass.isAssignableFrom(wrappedClass);
        String altNames = (String) nameMappings.get(wrappedClass + "");
        if (altNames == null) {
            altNames = simpleName;
        }
        if (asInterface) {
			idlInterfaceName = altNames;
			idlInterfaceName = idlInterfaceName.replace('$', '.');
            idlClassName = null;	// don't write out class
        } else {
            idlInterfaceName = "" + altNames;
            idlInterfaceName = idlInterfaceName.replace('$', '.');
			idlClassName     = altNames;
			idlClassName = idlClassName.replace('$', '.');

            hasEventInterface = false;
        }
	}

	// members mapped to an empty name are skipped
    private boolean shouldWrapMethod(Method meth) {
		// Rejects methods mapped to null, then methods whose names match the first prefix and
		// suffix when the wrapped type is not an interface. A one-parameter method matching the
		// second pattern has its parameter type queued; on a non-interface that type is also
		// recorded as an event interface and the method rejected. Methods using ignored types are
		// rejected too. Everything else is added to methodList with its types queued.
		if (debug)
			System.out.println(xorString("") + meth);

		if (getMemberName(meth) == null)		// skip it
			return false;

        String name = meth.getName().replace('$', '.');
		Class paramTypes[] = meth.getParameterTypes();

        if (name.startsWith(xorString("")) && name.endsWith(xorString("")) &&
				!wrappedClass.isInterface()) {
            return false;
        } else if (name.startsWith(xorString("")) && name.endsWith(xorString(""))
                    && paramTypes.length == 1) {
            queueForAnalysis(paramTypes[0]);
            if (!wrappedClass.isInterface()) {
				// the parameter type becomes an event interface of the class
                eventInterfaces.insertElementAt(paramTypes[0], 0);
                return false;
            }
        }

		// skip methods that use ignored types
        if (isIgnoredType(meth.getReturnType()))
			return false;

		for (int i = 0; i < paramTypes.length; i++) {
			if (isIgnoredType(paramTypes[i]))
				return false;
		}

        methodList.addElement(meth);

		// queue the types needed
		queueForAnalysis(meth.getReturnType());
        for (int i=0; i < paramTypes.length; i++)
            queueForAnalysis(paramTypes[i]);

		return true;
	}


	/**
	 * A static final field whose value is an Integer, Long, Short or Byte within int range becomes
	 * an int constant only; 1L<<40 falls through to fieldList. String values go to stringConstants
	 * and also to fieldList, while other values and fields that fail to read go to fieldList
	 * alone. Fields mapped to null or of ignored types are dropped.
	 */
	private void classifyField(Field field) {
		if (debug)
			System.out.println(xorString("") + field);

		if (getMemberName(field) == null)	// skip it
			return;

		if (isIgnoredType(field.getType()))
			return;

		// static final integral values in int range become integer constants
		if (Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())) {
			try {
				Object value = field.get(null);
				if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
					long longValue = ((Number) value).longValue();
					if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
						intConstants.addElement(field);
						queueForAnalysis(field.getType());
						return;
					}
				}
				else if (value instanceof String) {
					stringConstants.addElement(field);
				}
			}
			catch (Exception e) {
				System.err.println(Messages.translate(Messages.UNEXPECTED_EXCEPTION, e));
			}
		}

		fieldList.addElement(field);
        queueForAnalysis(field.getType());
	}

	/**
	 * Strips up to two array levels and adds a fixed suffix, so String[][] yields
	 * "java.lang.String" plus the suffix; non-arrays give their name with '$' turned into '.'.
	 */
	static String getTypeName(Class clazz) {
		if (clazz.isArray()) {
			Class componentType = clazz.getComponentType();
			if (componentType.isArray()) {
				componentType = componentType.getComponentType();
				return componentType.getName().replace('$', '.') + xorString("");
			}
			else
				return componentType.getName().replace('$', '.') + xorString("");
		}
		else
			return clazz.getName().replace('$', '.');
	}


	//---------------------------------------------------------------
	static boolean isIgnoredType(Class clazz) {
		if (isComClass(clazz))
			return true;

		// Strips every array level, so int[][] becomes int and Foo[] becomes Foo.
		for (; clazz.isArray(); clazz = clazz.getComponentType()) ;

        // classes mapped to an empty name are ignored
		String newName = (String) nameMappings.get(clazz +"");
		if (newName != null && newName.length() == 0)
			return true;

		return false;
	}

    // queues a class for analysis unless it is ignored, primitive or already known
    static void queueForAnalysis(Class clazz) {
        // Arrays are reduced to their element type, so Foo[] queues Foo; the contains checks keep
        // each class queued at most once.
        for (; clazz.isArray(); clazz = clazz.getComponentType()) ;

		if (isIgnoredType(clazz))
			return;

        if (!clazz.isPrimitive() &&
                !Main.classesToAnalyze.contains(clazz) &&
                !Main.classesAnalyzed.containsKey(clazz) &&
                !knownTypes.contains(clazz)) {
            if (debug)
                System.out.println(xorString("") +
									Messages.translate(Messages.ADDING_TYPE, clazz));
            Main.classesToAnalyze.addElement(clazz);
        }

    }

	// returns a DISPID for a method; class methods share the id of the topmost superclass declaring them
	static int getDispId(Method meth) {
        // An interface method gets a new id on every call, so callers reset nextInterfaceId before
        // each pass. For a class method, the loop follows superclasses while getMethod still finds
        // the same signature and stops before arrayClass. The last Method found becomes the cache
        // key. Example: if B extends A and both have a public foo(), B.foo resolves to A's Method
        // and shares its id.
        String name = meth.getName().replace('$', '.');
        Class paramTypes[] = meth.getParameterTypes();

		Class clazz = meth.getDeclaringClass();

        if (clazz.isInterface())
		    return INTERFACE_ID_BASE + (nextInterfaceId++);

		//---------------------------------------------------------
		// look up the ancestor chain for the method
		try {
			clazz = clazz.getSuperclass();
			while (clazz != null && clazz != (arrayClass == null ? (arrayClass = loadClassByName(xorString(""))) : arrayClass)) {
				meth = clazz.getMethod(name, paramTypes);
				clazz = clazz.getSuperclass();
			}
		}
		catch (NoSuchMethodException e) {
			// not found in superclass
		}

		// create a new id if necessary
		Integer methodId = (Integer) methodIds.get(meth);
		if (methodId == null) {
			methodId = new Integer(METHOD_ID_BASE + (nextMethodId++));
			methodIds.put(meth, methodId);
		}

		return methodId.intValue();
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * static initializer and the lazy ternaries need no try blocks.
	 */
	static Class loadClassByName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * XORs each character with one of five key characters chosen by index mod 5; the length does
	 * not change, and applying it twice gives back the input, because XOR undoes itself.
	 */
	private static String xorString(String name) {
		char[] cryptArray = name.toCharArray();
		int len = cryptArray.length;

		for (int k=0; k < len; k++ ) {
			switch (k%5) {
				case 0: cryptArray[k] = (char)(cryptArray[k]^'x'); break;
				case 1: cryptArray[k] = (char)(cryptArray[k]^'4'); break;
				case 2: cryptArray[k] = (char)(cryptArray[k]^'\35'); break;
				case 3: cryptArray[k] = (char)(cryptArray[k]^'k'); break;
				case 4: cryptArray[k] = (char)(cryptArray[k]^'t'); break;
			}
		}
		return new String(cryptArray);
	}

}
