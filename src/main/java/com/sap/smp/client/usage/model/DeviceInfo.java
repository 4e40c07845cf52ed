/*
 * Describes the application and device, either filled from a running Android context by fill or
 * set field by field, as ModelCreator.createDeviceInfo does from a database row. The platform is a
 * constant and is left out of equals and hashCode. Equality and hashing use the same four fields,
 * so equal objects hash alike.
 */
package com.sap.smp.client.usage.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

/**
 * The application and device a report was made on. Two DeviceInfo are equal when application,
 * application version, model and system version are.
 */
public class DeviceInfo {

	private static final String PLATFORM = "Android";

	private String application;
	private String applicationVersion;
	private String model;
	private String version;

	/** Takes the application's label and version name, the device model and the Android version. */
	public void fill(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// loadLabel returns a CharSequence, so String.valueOf turns it into a String.
		application = String.valueOf(context.getApplicationInfo().loadLabel(packageManager));
		try {
			// Flags 0 ask for no extra package details; only versionName is needed.
			applicationVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves only the version null; model and system version are still
			// filled, and Objects.equals handles the null.
			applicationVersion = null;
		}
		model = Build.MODEL;
		version = Build.VERSION.RELEASE;
	}

	/**
	 * Constant rather than a field, so it takes no part in equals or hashCode.
	 */
	public String getPlatform() {
		return PLATFORM;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceInfo other = (DeviceInfo) obj;
		return Objects.equals(application, other.application) && Objects.equals(applicationVersion, other.applicationVersion)
				&& Objects.equals(model, other.model) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields equals compares, so two equal objects give the same hash.
		return Objects.hash(application, applicationVersion, model, version);
	}
}
