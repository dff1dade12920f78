/*
 * Holds every user-facing message as a public static String and, when a translator is available,
 * overwrites those strings with translated text while the class initializes. Each field first gets
 * the output of `decode`. Then `translator` is fetched through `Manager.get` with two lazily
 * loaded `Class` objects. If it is non-null, the static block reflects over the String fields of
 * the loaded translator class, passing each field's name and current value to `textOf` and writing
 * the result back. The `translate` overloads fill `{n}` placeholders in one of these patterns
 * through `MessageFormat`.
 */
package com.lantelio.java2com;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;

class Messages {
	/**
	 * Non-final, so the static block can replace the value by reflection after this default is
	 * set.
	 */
	public static java.lang.String PRODUCT_VERSION = decode("");
	public static java.lang.String ABOUT = decode("");
	public static java.lang.String ABOUT_COPYRIGHT_1 = decode("");
	public static java.lang.String ABOUT_COPYRIGHT_2 = decode("");
	public static java.lang.String ABOUT_DIALOG_TITLE = decode("");
	public static java.lang.String ABOUT_PRODUCT_NAME = decode("");
	public static java.lang.String ABOUT_TOOL_NAME = decode("");
	public static java.lang.String ADD = decode("");
	public static java.lang.String ADD_CLASS_NAME_MAP = decode("");
	public static java.lang.String ADD_MEMBER_NAME_MAP = decode("");
	public static java.lang.String ADDING_TYPE = decode("");
	public static java.lang.String ANALYZING_CLASS = decode("");
	public static java.lang.String AUTO_SAVE_SETTINGS_ON_EXIT = decode("");
	public static java.lang.String CANCEL = decode("");
	public static java.lang.String CANNOT_FIND_WRAPPER_FOR = decode("");
	public static java.lang.String CANNOT_FIND_WRAPPER_FOR_SOURCE_INTERFACE = decode("");
	public static java.lang.String CHAR_EXPECTED = decode("");
	public static java.lang.String CLASS_DIALOG_TITLE = decode("");
	public static java.lang.String CLOSE = decode("");
	public static java.lang.String CLOSE_TAG_NAME_NOT_MATCHED = decode("");
	public static java.lang.String COM_NAME = decode("");
	public static java.lang.String COMPANY = decode("");
	public static java.lang.String CONTACT_EMAIL = decode("");
	public static java.lang.String CREATING_TYPE_LIB = decode("");
	public static java.lang.String CREATING_WRAPPER_FOR = decode("");
	public static java.lang.String DUMP_ANALYSIS = decode("");
	public static java.lang.String EXISTING_CLASSES_INTERFACES = decode("");
	public static java.lang.String EXISTING_NAME_CHANGES = decode("");
	public static java.lang.String GENERATE = decode("");
	public static java.lang.String GENERATED_WRAPPERS_WILL_NOT_COMPILE = decode("");
	public static java.lang.String INTERNAL_ERROR_TRANSLATING = decode("");
	public static java.lang.String JAVA_CLASS_INTERFACE = decode("");
	public static java.lang.String JAVA_CLASSES_AND_INTERFACES = decode("");
	public static java.lang.String LICENSE_CODE = decode("");
	public static java.lang.String LICENSE_INFORMATION = decode("");
	public static java.lang.String LOAD = decode("");
	public static java.lang.String LOAD_LICENSE_DIALOG_TITLE = decode("");
	public static java.lang.String LOAD_SETTINGS = decode("");
	public static java.lang.String LOAD_SETTINGS_DIALOG_TITLE = decode("");
	public static java.lang.String MAIN_DIALOG_TITLE = decode("");
	public static java.lang.String MAIN_HELP_MESSAGE = decode("");
	public static java.lang.String MEMBER = decode("");
	public static java.lang.String METHOD_DECL_NOT_CONFIRMED_TO_EVENT_STANDARD = decode("");
	public static java.lang.String METHOD_NOT_CONFORMED_TO_STANDARD_EVENT_SPEC = decode("");
	public static java.lang.String NAME_EXPECTED = decode("");
	public static java.lang.String NAME_OF_GENERATED_IDL_FILE = decode("");
	public static java.lang.String NAMES = decode("");
	public static java.lang.String NAMES_DIALOG_TITLE = decode("");
	public static java.lang.String NEW_NAME = decode("");
	public static java.lang.String OK = decode("");
	public static java.lang.String OUTPUT_DIRECTORY = decode("");
	public static java.lang.String OUTPUT_DIRECTORY_DIALOG_TITLE = decode("");
	public static java.lang.String REMOVE = decode("");
	public static java.lang.String REMOVE_SELECTED = decode("");
	public static java.lang.String SAVE = decode("");
	public static java.lang.String SAVE_LICENSE_DIALOG_TITLE = decode("");
	public static java.lang.String SAVE_SETTINGS = decode("");
	public static java.lang.String SAVE_SETTINGS_DIALOG_TITLE = decode("");
	public static java.lang.String SETTINGS_FILE_NOT_EXIST = decode("");
	public static java.lang.String SETTINGS_FILE_NOT_EXIST_OR_CORRUPTED = decode("");
	public static java.lang.String SETTINGS_LOADED_FROM = decode("");
	public static java.lang.String SETTINGS_SAVED_TO = decode("");
	public static java.lang.String THERE_WERE_WARNINGS = decode("");
	public static java.lang.String TYPE_LIBRARY_NAME_NOT_SPECIFIED = decode("");
	public static java.lang.String TYPE_LIBRARY_NAME_NO_WHITESPACE = decode("");
	public static java.lang.String UNEXPECTED_EXCEPTION = decode("");
	public static java.lang.String UNEXPECTED_EXCEPTION_TEXT = decode("");
	public static java.lang.String UNKNOWN_TH = decode("");
	public static java.lang.String WAS_GENERATED_BY_COM2JAVA = decode("");
	public static java.lang.String YES = decode("");
	/**
	 * Stores the loaded classes in `translatorClass` and `managerClass`. Those fields are declared
	 * below but have no initializers of their own, so the values assigned here are kept. A null
	 * result leaves every message at its decoded default.
	 */
	private static Translate translator = (Translate) Manager.get(Messages.translatorClass == null ? (Messages.translatorClass = loadClass(decode(""))) : Messages.translatorClass, Messages.managerClass == null ? (Messages.managerClass = loadClass(decode(""))) : Messages.managerClass);
	static Class translatorClass;
	static Class managerClass;

	static {
		// replace every message field with its translated text
		if (translator != null) {
			try {
				// Reuses the class cached during `translator`'s initializer. `getDeclaredFields`
				// lists only fields declared by that class itself, not inherited ones.
				Class c = translatorClass == null ? (translatorClass = loadClass(decode(""))) : translatorClass;
				java.lang.reflect.Field[] fields = c.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					String key = fields[i].getName();
					// `get(null)` reads a static value. Fields that do not hold a String, such as
					// the cached `Class` fields, fail the `instanceof` test and are left
					// untouched.
					Object o = fields[i].get(null);
					if (o instanceof String) {
						String value = (String) o;
						// The field name is the lookup key and the current text is passed
						// alongside it.
						fields[i].set(null, translator.textOf(key, value));
					}
				}
			} catch (Exception e) {
				// Any reflection or translation failure aborts class initialization. Java reports
				// it as `ExceptionInInitializerError`, and later uses of the class fail.
				throw new RuntimeException(
					INTERNAL_ERROR_TRANSLATING + e);
			}
		}
	}

	public static String translate(String pattern, Object arg0) {
		// The single argument becomes `{0}`. For example, pattern "Loading {0}" with "a.xml"
		// yields "Loading a.xml".
		return java.text.MessageFormat.format(pattern, arg0);
	}

	public static String translate(String pattern, boolean arg0) {
		// Boxes the primitive so `MessageFormat` receives an `Object`.
		return java.text.MessageFormat.format(pattern, new Boolean(arg0));
	}

	public static String translate(String pattern, int arg0) {
		// Numbers are formatted with the default locale, so 1234 becomes "1,234" under an English
		// locale.
		return java.text.MessageFormat.format(pattern, new Integer(arg0));
	}

	public static String translate(String pattern, int arg0, int arg1) {
		// With pattern "{0} of {1}" and arguments 3 and 5, the result is "3 of 5".
		return java.text.MessageFormat.format(
			pattern,
			new Integer(arg0),
			new Integer(arg1));
	}

	public static String translate(
		String pattern,
		Object arg0,
		Object arg1) {
		return java.text.MessageFormat.format(pattern, arg0, arg1);
	}

	public static String translate(String pattern, Object[] args) {
		// The array is passed through as the argument list, so element k fills `{k}`.
		return java.text.MessageFormat.format(pattern, args);
	}

	/**
	 * Wraps the checked `ClassNotFoundException` in an unchecked error carrying the same message,
	 * so the call can sit inside field initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Same per-index XOR scheme as the other files, with its own keys; index 3 uses 0x3d. The
	 * output has the input's length.
	 */
	private static String decode(java.lang.String s) {
		char[] chars = s.toCharArray();
		int len = chars.length;
		for (int i = 0; i < len; i++) {
			int magic;
			switch (i % 5) {
				default : magic = 0x1a;
					break;
				case 0 : magic = 0x50;
					break;
				case 1 : magic = 0x38;
					break;
				case 2 : magic = 0x6e;
					break;
				case 3 : magic = 0x3d;
					break;
			}
			chars[i] = (char) (chars[i] ^ magic);
		}
		return new java.lang.String(chars);
	}

}
