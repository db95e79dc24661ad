/*
 * Reads and writes Android system properties by reflection on the android.os.SystemProperties
 * class, which is not part of the ordinary API. Each getter loads that class, looks up the static
 * method matching its parameter types, invokes it and casts the result. If reflection fails, the
 * getter falls back to the caller's default. getSystemProp adds an empty-to-default rule on top of
 * the one-argument get.
 */
package com.renlelia.app.controller._library.util;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertiesUtil {

	/**
	 * Resolved again on every call; neither the class nor the Method objects are cached.
	 */
	private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";

	public static String get(Context context, String key) throws IllegalArgumentException {
		// Starts as "" so that a failed lookup returns an empty string rather than null.
		String ret = "";
		try {
			ClassLoader cl = context.getClassLoader();
			Class SystemProperties = cl.loadClass(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class };
			// The lookup needs exact parameter types; a mismatch throws NoSuchMethodException,
			// which the generic catch absorbs.
			Method get = SystemProperties.getMethod("get", paramTypes);
			//Parameters
			Object[] params = { key };
			// The hidden method is static, so invoke ignores the receiver and the class object
			// only fills that slot.
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			// Only IllegalArgumentException reaches the caller; any other failure, such as a
			// missing class or method, is swallowed and ret keeps its initial value.
			throw iAE;
		} catch (Exception E) {
		}
		return ret;
	}

	public static String get(Context context, String key, String def) throws IllegalArgumentException {
		String ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			Class SystemProperties = cl.loadClass(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class, String.class };
			Method get = SystemProperties.getMethod("get", paramTypes);
			//Parameters
			Object[] params = { key, def };
			ret = (String) get.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception E) {
		}
		return ret;
	}

	public static Integer getInt(Context context, String key, int def) throws IllegalArgumentException {
		Integer ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			Class SystemProperties = cl.loadClass(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class, int.class };
			Method getInt = SystemProperties.getMethod("getInt", paramTypes);
			//Parameters
			Object[] params = { key, def };
			ret = (Integer) getInt.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception E) {
		}
		return ret;
	}

	public static Long getLong(Context context, String key, long def) throws IllegalArgumentException {
		Long ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			Class SystemProperties = cl.loadClass(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class, long.class };
			Method getLong = SystemProperties.getMethod("getLong", paramTypes);
			//Parameters
			Object[] params = { key, def };
			ret = (Long) getLong.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception E) {
		}
		return ret;
	}

	public static Boolean getBoolean(Context context, String key, boolean def) throws IllegalArgumentException {
		Boolean ret = def;
		try {
			ClassLoader cl = context.getClassLoader();
			Class SystemProperties = cl.loadClass(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class, boolean.class };
			Method getBoolean = SystemProperties.getMethod("getBoolean", paramTypes);
			//Parameters
			Object[] params = { key, def };
			ret = (Boolean) getBoolean.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception E) {
		}
		return ret;
	}

	public static void set(Context context, String key, String val) throws IllegalArgumentException {
		try {
			// Unlike the getters, this uses Class.forName with this class's own loader, so context
			// is not used.
			Class SystemProperties = Class.forName(SYSTEM_PROPERTIES);
			//Parameters Types
			Class[] paramTypes = { String.class, String.class };
			Method set = SystemProperties.getMethod("set", paramTypes);
			//Parameters
			Object[] params = { key, val };
			set.invoke(SystemProperties, params);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception E) {
		}
	}

	/**
	 * get returns "" for a property that is not set or on failure, so defValue is returned then.
	 */
	public static String getSystemProp(Context context, String key, String defValue) {
		String value = null;
		try {
			value = get(context, key);
		} catch (IllegalArgumentException e) {

		}
		// Example: an unset key makes get return "", so defValue is returned; a value of "1" is
		// returned as is.
		return value == null || value.isEmpty() ? defValue : value;
	}
}
