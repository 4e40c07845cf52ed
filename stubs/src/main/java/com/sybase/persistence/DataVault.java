/*
 * Stand-in for the data vault library (com.sybase.persistence), a secure store on the device that
 * can't be had here. Only what the library calls: a vault keeps named byte values in a file,
 * each encrypted (AES-GCM) with a key made from the vault's password; it reads and writes only
 * while unlocked, and unlocking with a wrong password is refused.
 */
package com.sybase.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DataVault {

	/** The rules a vault's password must follow. */
	public static class DVPasswordPolicy {
		private int expirationDays;
		private boolean hasDigits;
		private boolean hasLower;
		private boolean hasSpecial;
		private boolean hasUpper;
		private boolean isDefaultPasswordAllowed;
		private int lockTimeout;
		private int minLength;
		private int minUniqueChars;
		private int retryLimit;

		public int getExpirationDays() { return expirationDays; }
		public void setExpirationDays(int expirationDays) { this.expirationDays = expirationDays; }
		public boolean getHasDigits() { return hasDigits; }
		public void setHasDigits(boolean hasDigits) { this.hasDigits = hasDigits; }
		public boolean getHasLower() { return hasLower; }
		public void setHasLower(boolean hasLower) { this.hasLower = hasLower; }
		public boolean getHasSpecial() { return hasSpecial; }
		public void setHasSpecial(boolean hasSpecial) { this.hasSpecial = hasSpecial; }
		public boolean getHasUpper() { return hasUpper; }
		public void setHasUpper(boolean hasUpper) { this.hasUpper = hasUpper; }
		public boolean getIsDefaultPasswordAllowed() { return isDefaultPasswordAllowed; }
		public void setIsDefaultPasswordAllowed(boolean allowed) { this.isDefaultPasswordAllowed = allowed; }
		public int getLockTimeout() { return lockTimeout; }
		public void setLockTimeout(int lockTimeout) { this.lockTimeout = lockTimeout; }
		public int getMinLength() { return minLength; }
		public void setMinLength(int minLength) { this.minLength = minLength; }
		public int getMinUniqueChars() { return minUniqueChars; }
		public void setMinUniqueChars(int minUniqueChars) { this.minUniqueChars = minUniqueChars; }
		public int getRetryLimit() { return retryLimit; }
		public void setRetryLimit(int retryLimit) { this.retryLimit = retryLimit; }
	}

	private static final String SALT = "salt";
	private static final String CHECK = "check";
	private static final String VALUE = "value.";

	private final File file;
	private final Properties entries = new Properties();
	private SecretKey key;
	private DVPasswordPolicy policy;

	/** A vault kept in the given file, locked. */
	DataVault(File file) {
		this.file = file;
		try (InputStream in = new FileInputStream(file)) {
			entries.load(in);
		} catch (IOException e) {
			throw new DataVaultException("Vault can't be read: " + file, e);
		}
	}

	/** A new vault in the given file, unlocked with its password. */
	DataVault(File file, char[] password) {
		this.file = file;
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		entries.setProperty(SALT, Base64.getEncoder().encodeToString(salt));
		key = deriveKey(password, salt);
		entries.setProperty(CHECK, encrypt(file.getName().getBytes(StandardCharsets.UTF_8)));
		save();
	}

	public boolean isLocked() {
		return key == null;
	}

	/** Unlocks the vault; a wrong password is refused. */
	public void unlock(char[] password) {
		SecretKey candidate = deriveKey(password, Base64.getDecoder().decode(entries.getProperty(SALT)));
		try {
			decrypt(candidate, entries.getProperty(CHECK));
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("Wrong vault password", e);
		}
		key = candidate;
	}

	/**
	 * This stub only keeps the policy. It never checks a password against it, and no lock timeout
	 * or retry limit ever locks or deletes the vault. The library's data vault enforces the policy
	 * set on it.
	 */
	public void setPasswordPolicy(DVPasswordPolicy policy) {
		checkUnlocked();
		this.policy = policy;
	}

	/** The value stored under the name, or null. */
	public byte[] getValue(String name) {
		checkUnlocked();
		String stored = entries.getProperty(VALUE + name);
		if (stored == null) {
			return null;
		}
		try {
			return decrypt(key, stored);
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("Value can't be read: " + name, e);
		}
	}

	/** Stores the value under the name (null removes it). */
	public void setValue(String name, byte[] value) {
		checkUnlocked();
		if (value == null) {
			entries.remove(VALUE + name);
		} else {
			entries.setProperty(VALUE + name, encrypt(value));
		}
		save();
	}

	private void checkUnlocked() {
		if (isLocked()) {
			throw new DataVaultException("Vault is locked");
		}
	}

	private void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			entries.store(out, null);
		} catch (IOException e) {
			throw new DataVaultException("Vault can't be written: " + file, e);
		}
	}

	private static SecretKey deriveKey(char[] password, byte[] salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] raw = factory.generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
			return new SecretKeySpec(raw, "AES");
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("Key can't be made", e);
		}
	}

	private String encrypt(byte[] plain) {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(plain);
			byte[] all = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(sealed, 0, all, iv.length, sealed.length);
			return Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new DataVaultException("Value can't be encrypted", e);
		}
	}

	private static byte[] decrypt(SecretKey key, String stored) throws GeneralSecurityException {
		byte[] all = Base64.getDecoder().decode(stored);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, all, 0, 12));
		return cipher.doFinal(all, 12, all.length - 12);
	}
}
