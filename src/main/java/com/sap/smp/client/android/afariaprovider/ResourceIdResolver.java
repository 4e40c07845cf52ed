/*
 * Finds Android resource ids at run time by reflecting over a generated R class, so resources can
 * be referred to by name. getResourceId and getStyleableIds share the same steps. They load the R
 * class of pName when setPackageName has set it, otherwise the R class of the context's package.
 * They then take the first nested class whose canonical name ends with the group name and read the
 * named static field from it. Reflection failures are logged and give -1 or null instead of an
 * exception.
 */
package com.sap.smp.client.android.afariaprovider;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Array;

/**
 * Resolves resource ids by reflection on the R class of the configured package, or of the context's package
 * when none is configured.
 */
public class ResourceIdResolver {

	private static final String LOG_TAG = "ResourceIdResolver";
	/**
	 * This is static, so one value serves every caller and every later lookup.
	 */
	private static String pName = null;
	
	public static enum ResourceGroupEnum {
		/**
		 * The constant names are matched as text against the nested classes of R, so each one must
		 * be spelled like R's inner class.
		 */
		id, layout, string, drawable, raw, menu, styleable, anim, attr
	}
	
	/**
	 * @return The resource id, or -1 if it cannot be resolved
	 */
	public static int getResourceId(Context context, ResourceGroupEnum rgEnum, String resourceName) {
		int result = -1;
		try {
			Class resourceClass = null;
			if (pName != null) {
				resourceClass = Class.forName(pName + ".R");
			} else {
				resourceClass = Class.forName(context.getPackageName()+".R");
			}
			// fetching the declared classes of resource class
			Class[] declaredClasses = resourceClass.getDeclaredClasses();
			Class groupClass = null;
			// fetching the particular declared class of the resourceClassGroup
			for (Class declaredClass : declaredClasses) {
				// For example, with package com.example and group layout, com.example.R.layout
				// ends with "layout" and is chosen. The loop stops at the first class that
				// matches.
				if (declaredClass.getCanonicalName().endsWith(rgEnum.toString())) {
					groupClass = declaredClass;
					break;
				}
			}
			if (groupClass != null) {
				// Resource ids are static int fields, so no instance is passed. A missing name
				// throws NoSuchFieldException, which is caught, and the method returns -1.
				result = groupClass.getField(resourceName).getInt(null);
			}
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "exception got in getResourceId() = " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "exception got in getResourceId() = " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "exception got in getResourceId() = " + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "exception got in getResourceId() = " + e.getMessage(), e);
		} catch (NoSuchFieldException e) {
			Log.e(LOG_TAG, "exception got in getResourceId() = " + e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * @return The ids of the styleable array, or null if it cannot be resolved
	 */
	public static int[] getStyleableIds(Context context, String resourceName) {
		int[] ret = null;
		try {
			Class resourceClass = null;
			if (pName != null) {
				resourceClass = Class.forName(pName + ".R");
			} else {
				resourceClass = Class.forName(context.getPackageName()+".R");
			}

			Class[] declaredClasses = resourceClass.getDeclaredClasses();
			Class groupClass = null;

			for (Class declaredClass : declaredClasses) {
				if (declaredClass.getCanonicalName().endsWith(
						ResourceGroupEnum.styleable.toString())) {
					groupClass = declaredClass;
					break;
				}
			}
			if (groupClass != null) {
				// Styleable entries are int array fields. They are read through
				// java.lang.reflect.Array, each boxed element is unboxed, and the values are
				// copied into a new int array.
				Object array = groupClass.getField(resourceName).get(null);
				int length = Array.getLength(array);
				ret = new int[length];

				for (int i = 0; i < length; i++) {
					Integer element = (Integer) Array.get(array, i);
					ret[i] = element;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		} catch (SecurityException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		} catch (NoSuchFieldException e) {
			Log.e(LOG_TAG, "exception got in getStyleableIds() = " + e.getMessage(), e);
		}
		return ret;
	}
	
	/**
	 * This affects later lookups in both methods. Passing null brings back the fallback to the
	 * context's package.
	 */
	public static void setPackageName(String pName) {
		ResourceIdResolver.pName = pName;
	}
	
}
