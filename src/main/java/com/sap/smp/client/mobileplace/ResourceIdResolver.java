package com.sap.smp.client.mobileplace;

import android.content.Context;

import com.sap.smp.client.supportability.Supportability;

/**
 * This class is capable of loading the resources located in a different package. 
 * <p> By default the string resources are looked up in the R class of the context's package. 
 */
public class ResourceIdResolver {
	
	public static enum ResourceGroupEnum {
		id,
		layout,
		string,
		drawable,
		raw,
		menu,
		styleable,
		anim
	}
	
	/**
	 * This is static, so it is shared by every caller. It applies to all later lookups until it is
	 * set back to null.
	 */
	private static String pName = null;
	
	/**
	 * This method gives the resource Id for string
	 * @param context
	 * @param resourceName name of the string resource which you want to access.
	 * @return integer which signifies the resource id of the string, or -1 if not found
	 */
	public static int getResourceId(Context context, String resourceName) {		
		// Stays -1 when the R class, its string class or the field is missing; a resource id above
		// 0 means the resource was found.
		int result = -1;
		try {
			Class<?> resourceClass = null;
			// without a package name set, use the R class of the context's package
			if (pName == null) {
				resourceClass = Class.forName(context.getPackageName()+".R");
			} else {
				resourceClass = Class.forName(pName+".R");
			}			
			Class<?>[] classes = resourceClass.getDeclaredClasses();
			String groupName =ResourceGroupEnum.string.toString();
			Class<?> selectedClass = null;
			for (Class<?> inner : classes) {
				// The first nested class whose name ends with "string" is chosen, e.g.
				// "com.example.R.string".
				if(inner.getCanonicalName().endsWith(groupName)) {
					selectedClass = inner;
					break;
				}
			}
			if (selectedClass != null) {
				// R fields are static, so no instance is needed.
				result = selectedClass.getField(resourceName).getInt(null);
			}
			
		} catch (Exception ex) {
			// Any failure is logged, and -1 is returned instead of throwing.
			Supportability.getInstance().getClientLogger(context,
					ConfigurationController.LOGGER_ID).logError(
					"exception got in getResourceId() = "
							+ ex.getMessage(), ex);
		}
		return result;
	}
	
	
	/**
	 * This method sets the pName.
	 * @param pName pName is the package name from where you want to access resource.
	 */
	public static void setPackageName(String pName) {
		ResourceIdResolver.pName = pName;
	}

}
