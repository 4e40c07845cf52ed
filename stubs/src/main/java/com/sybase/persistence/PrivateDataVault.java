/*
 * Stand-in for the data vault library (com.sybase.persistence), a secure store on the device that
 * can't be had here. Only what the library calls: the app's vaults, one file each under the app's
 * files folder, found by id.
 */
package com.sybase.persistence;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PrivateDataVault extends DataVault {

	private static File folder;
	private static final Map<String, PrivateDataVault> opened = new HashMap<String, PrivateDataVault>();

	private PrivateDataVault(File file) {
		super(file);
	}

	private PrivateDataVault(File file, char[] password) {
		super(file, password);
	}

	/** Opens the app's vaults, each locked until unlocked or created again. */
	public static synchronized void init(Context context) {
		opened.clear();
		folder = new File(context.getFilesDir(), "datavaults");
		folder.mkdirs();
	}

	public static synchronized boolean vaultExists(String id) {
		return file(id).exists();
	}

	public static synchronized void deleteVault(String id) {
		opened.remove(id);
		file(id).delete();
	}

	/** Creates the vault, unlocked with the password. */
	public static synchronized PrivateDataVault createVault(String id, char[] password) throws DataVaultException {
		if (vaultExists(id)) {
			throw new DataVaultException("Vault exists: " + id);
		}
		PrivateDataVault vault = new PrivateDataVault(file(id), password);
		opened.put(id, vault);
		return vault;
	}

	/** The vault with the id; locked when it was not opened in this process. */
	public static synchronized PrivateDataVault getVault(String id) {
		PrivateDataVault vault = opened.get(id);
		if (vault == null) {
			vault = new PrivateDataVault(file(id));
			opened.put(id, vault);
		}
		return vault;
	}

	private static File file(String id) {
		if (folder == null) {
			throw new DataVaultException("PrivateDataVault.init was not called");
		}
		return new File(folder, id + ".vault");
	}
}
