/*
 * Stand-in for the device-management client's API (com.sybase.afaria), which talks to the
 * device-management app on the device and can't be had here. Only what the library calls: the
 * user's credentials for that app.
 */
package com.sybase.afaria;

public class SeedDataCredentials {

	private final String user;
	private final String password;

	public SeedDataCredentials(String user, String password) {
		this.user = user;
		this.password = password;
	}

	String getUser() {
		return user;
	}

	String getPassword() {
		return password;
	}
}
