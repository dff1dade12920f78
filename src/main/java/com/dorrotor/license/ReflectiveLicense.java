/*
 * Runs a license check through a method picked at runtime: bind stores a target object and a
 * method name, then check finds that public method by name with two parameters of one buffer type
 * and invokes it with the caller's buffers. Any failure is logged and rethrown as
 * LicenseException, keeping the message when the thrown exception, or the one the invoked method
 * threw, is a LicenseException. If bind has not run, target is null and check fails.
 */
package com.dorrotor.license;

import com.lantelio.spi.License;

import java.lang.reflect.Method;

public class ReflectiveLicense implements License {

	protected Object target = null;
	protected Object methodName = null;

	protected void bind(Object target,Object methodName){
		this.target = target;
		this.methodName = methodName;
	}

	public boolean check(boolean hadFileLicense,StringBuffer doesItExpire,StringBuffer licenseText){
		// Without a file license, check fails before any reflection.
		if(!hadFileLicense){
			throw new LicenseException(decodeString(""));
		}
		try{
			java.lang.Class targetClass = target.getClass();
			Object[] callArgs = new Object[]{doesItExpire,licenseText};
			java.lang.Class[] methodArgTypes = new java.lang.Class[]{bufferClass,bufferClass};
			// The parameter type is static and resolved once, then reused by later calls.
			if(methodArgTypes[0] == null){
				methodArgTypes[0] = bufferClass = classForName(decodeString(""));
				methodArgTypes[1] = bufferClass = classForName(decodeString(""));
			}
			// methodName must hold a String; otherwise the cast fails and is reported as a
			// LicenseException.
			Method method = targetClass.getMethod((String)methodName,methodArgTypes);
			method.invoke(target,callArgs);
		}
		catch(Throwable throwable){
			JintegraHelpers.logError(throwable);
			if(throwable instanceof LicenseException){
				throw new LicenseException(throwable.getMessage());
			}
			else{
				if(throwable instanceof java.lang.reflect.InvocationTargetException){
					JintegraHelpers.logError(((java.lang.reflect.InvocationTargetException)throwable).getTargetException());
					if(((java.lang.reflect.InvocationTargetException)throwable).getTargetException() instanceof LicenseException){
						throw new LicenseException(((java.lang.reflect.InvocationTargetException)throwable).getTargetException().getMessage());
					}
				}
			}
			throw new LicenseException(decodeString(""));
		}

		// The invoked method's return value is ignored.
		return true;
	}

	// Lazily resolved parameter type of the reflectively invoked check method
	static java.lang.Class bufferClass = null;


	static java.lang.Class classForName(String name){
		try{
			return java.lang.Class.forName(name);
		}catch(java.lang.ClassNotFoundException cnfe){
			// Rethrown as an Error, which check's catch block still turns into a LicenseException.
			throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
		}
	}

	// XOR-decodes an obfuscated string literal with a repeating 5-value key
	private static String decodeString(String s){
		char[] ch = s.toCharArray();
		for(int i = 0,iSize = ch.length;i < iSize;i++){
			ch[i] = (char)(ch[i] ^ ((i % 5 == 0)?13:(i % 5 == 1)?116:(i % 5 == 2)?123:(i % 5 == 3)?45:15));
		}
		return new String(ch);
	}
}
