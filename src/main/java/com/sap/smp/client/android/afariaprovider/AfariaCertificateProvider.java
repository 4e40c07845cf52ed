/*
 * Obtains a client certificate through Afaria seed data, keeps it as a password-protected PKCS12
 * keystore inside a private data vault, and hands it back as an X509KeyManager. setParameters must
 * run first: it sets the shared context, key size and logger, and takes the vault password from
 * the parameters when the vault already exists. initialize reports completion on a background
 * thread when the SharedPreferences flag says a certificate is stored; otherwise it creates a
 * fresh vault with a random password and starts ProviderActivity. getCertificate always discards
 * the stored certificate and then does the same. downloadAfariaCertificate, called within the
 * package with user credentials, generates an RSA key pair, retrieves the certificate, stores it,
 * sets the flag and passes the vault password to the listener; all state is static and shared by
 * every instance.
 */
package com.sap.smp.client.android.afariaprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sap.smp.client.android.certificateprovider.CertificateProvider;
import com.sap.smp.client.android.certificateprovider.CertificateProviderException;
import com.sap.smp.client.android.certificateprovider.CertificateProviderListener;
import com.sap.smp.client.android.certificateprovider.CertificateProviderListenerPlus;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sybase.afaria.SeedDataAPI;
import com.sybase.afaria.SeedDataCredentials;
import com.sybase.persistence.DataVault;
import com.sybase.persistence.DataVaultException;
import com.sybase.persistence.PrivateDataVault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

/**
 * {@link AfariaCertificateProvider} implementation of {@link CertificateProvider} interface
 */
public class AfariaCertificateProvider implements CertificateProvider {

	/** Alias of the certificate and key entries */
	private static final String MG = "mzperx";

	/** Identifier for internal Data Vault */
	private static final String DV_ID = "AfariaCertificateProviderDV";

	/** The "key" representing the Key Store in the Data Vault */
	public static final String VAULT_KEY_KEYSTORE = "VK_KEYSTORE";

	/** The "key" representing the Key Store passsword in the Data Vault */
	public static final String VAULT_KEY_KEYSTORE_PASSWORD = "VK_KEYSTORE_PASSWORD";

	/** SharedPreferences file name */
	public static final String SHARED_PREFS = "provider_preferences";

	/**
	 * Indicates whether an Afaria Certificate is stored for current provider
	 * identified by DV_ID.
	 */
	public static final String FLAG_STORED = "initialized";

	/** PKI */
	private static final String PKI_RSA = "RSA";

	/**
	 * Used when a callback is not a CertificateProviderListenerPlus: initialize logs it and
	 * throws, while getCertificate only logs it and returns.
	 */
	private static final String LISTENER_TYPE_ERROR = "AfariaProvider expects a CertificateProviderListenerPlus "
			+ "instance as callback!";

	/**
	 * Map key under which downloadAfariaCertificate hands the vault password to
	 * initializationComplete, and under which setParameters reads it back on a later start.
	 */
	private static final String KEY_DV_PWD = "dv_pwd";

	/**
	 * Password of the vault DV_ID, replaced by a fresh random string whenever the vault is
	 * recreated or taken from setParameters; vault calls always receive a clone of it.
	 */
	private static char[] dvpwd;

	/** android context */
	private static Context ctx;

	/** Afaria key size - has a default value */
	private static int keySize = 2048;

	/**
	 * Parameter key for the RSA key size, accepted as an Integer or as a numeric String.
	 */
	private static final String ANDOIRD_KEY_LENGHT = "keysize";

	private static final String LOGGER_ID = "com.sap.smp.client.android.afariaprovider";

	/**
	 * Set by initialize or getCertificate; downloadAfariaCertificate reports completion to it, so
	 * one of those must have run before a download.
	 */
	private static CertificateProviderListenerPlus listener;

	/**
	 * Key manager from the latest download; storeCertificate reads it and deleteStoredCertificate
	 * clears it.
	 */
	private static X509KeyManager km;

	/**
	 * Set by downloadAfariaCertificate; storeCertificate and getAfariaCertificate call it without
	 * a null check, so they depend on that assignment having happened first.
	 */
	private static OnErrorListener onErrorListener;

	/**
	 * Created in setParameters; every method logs through it, so setParameters has to be called
	 * before any other method.
	 */
	private static ClientLogger logger;

	/**
	 * @see {@link CertificateProvider#initialize(CertificateProviderListener)}
	 */
	@Override
	public void initialize(CertificateProviderListener callback) throws CertificateProviderException {
		// Only the Plus variant offers initializationComplete with a parameter map, which the
		// download path needs.
		if (callback instanceof CertificateProviderListenerPlus) {
			listener = ((CertificateProviderListenerPlus) callback);
		} else {
			logger.logError(LISTENER_TYPE_ERROR);
			throw new CertificateProviderException(0, LISTENER_TYPE_ERROR);
		}

		// The context only ever comes from setParameters.
		if (ctx == null){
			String eMsg = "Certificate couldn't be downloaded, context is null!";
			logger.logError(eMsg);
			throw new CertificateProviderException(0, eMsg);
		}

		// With a stored certificate, completion is signalled from a new thread, so the callback
		// never runs on the caller's thread inside initialize.
		if (readStoredFlag()) {
			Thread bg = new Thread(new Runnable() {
				@Override
				public void run() {
					listener.initializationComplete();
				}
			});
			bg.start();
		} else {
			// Initialize Data Vault we will use for storing cert data and
			// keystore
			dvpwd = generateRandomString().toCharArray();
			try {

				// createDataVault deletes any existing vault with DV_ID, so anything stored there
				// before is lost at this point.
				createDataVault(ctx, dvpwd.clone());
			} catch (DataVaultException dve) {
				String eMsg = "Internal data vault couldn't be created!";
				logger.logError(eMsg);
				throw new CertificateProviderException(0, eMsg);
			}

			// Activities are started from the main thread: directly if already on it, otherwise by
			// posting to the main looper.
			if (Looper.myLooper() == Looper.getMainLooper()){
				ctx.startActivity(new Intent(ctx, ProviderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						ctx.startActivity(new Intent(ctx, ProviderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				});
			}
		}
	}

	/** Creation of internal DataVault. */
	private static void createDataVault(Context context, char[] pwd) throws DataVaultException {

		PrivateDataVault vault = null;
		DataVault.DVPasswordPolicy defaultPolicy = new DataVault.DVPasswordPolicy();

		/* Initialization and creation of vault with default policy */
		PrivateDataVault.init(context);

		// Deleting first guarantees createVault starts from an empty vault under the new password.
		if (PrivateDataVault.vaultExists(DV_ID)) {
			PrivateDataVault.deleteVault(DV_ID);
		}

		vault = PrivateDataVault.createVault(DV_ID, pwd);

		// Setting the Vault password policy
		vault.setPasswordPolicy(defaultPolicy);
	}

	/**
	 * @see {@link CertificateProvider#getCertificate(CertificateProviderListener)}
	 */
	@Override
	public void getCertificate(CertificateProviderListener callback) {
		// Same listener check as initialize, but since this method cannot throw, a wrong type only
		// logs and returns without calling the callback.
		if (callback instanceof CertificateProviderListenerPlus) {
			listener = ((CertificateProviderListenerPlus) callback);
		} else {
			logger.logError(LISTENER_TYPE_ERROR);
			return;
		}

		if (ctx == null){
			String eMsg = "Certificate couldn't be downloaded, context is null!";
			callback.onGetCertificateFailure(0, eMsg);
			logger.logError(eMsg);
		}else {
			//if stored keystore exists, replace it with a new keystore
			deleteStoredCertificate();
			// The vault was deleted with the stored certificate: create it again for the new one.
			dvpwd = generateRandomString().toCharArray();
			// If creation fails here, the old certificate is already deleted, so the provider is
			// left with no stored certificate.
			try {
				createDataVault(ctx, dvpwd.clone());
			} catch (DataVaultException dve) {
				callback.onGetCertificateFailure(0, "Internal data vault couldn't be created!");
				return;
			}
			// Unlike initialize, the activity is started directly from the current thread.
			ctx.startActivity(new Intent(ctx, ProviderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/**
	 * Retrieves the certificate from Afaria and stores it in the internal
	 * data vault.
	 */
	static void downloadAfariaCertificate(String aUser, String aPwd, OnErrorListener errorListener) {
		onErrorListener = errorListener;
		// get the certificate
		km = getAfariaCertificate(ctx, aUser, aPwd);
		// A null key manager means key generation or retrieval failed; the error already went to
		// onErrorListener and the listener gets no call.
		if (km != null){
			// store certificate in Data Vault DV_ID
			storeCertificate();
			// The flag is set only at the end of a successful store, so a false flag here means
			// storing failed and was already reported.
			if (!readStoredFlag()) {
				return;
			}
			Map<Object, Object> params = new HashMap<Object, Object>();
			// The password goes to the caller so it can come back through setParameters under
			// KEY_DV_PWD and unlock the vault on a later run.
			params.put(KEY_DV_PWD, dvpwd.clone());
			listener.initializationComplete(params);
		}
	}

	/**
	 * Stores Afaria Certificate inside AfariaCertificateProviderDV.
	 *
	 */
	private static void storeCertificate() {
		if (km != null) {
			// Only the first element of the chain is kept; MyX509KeyManager holds one-element
			// chains.
			X509Certificate cert = (km.getCertificateChain(MG))[0];
			PrivateKey privateKey = km.getPrivateKey(MG);
			KeyStore ks;
			try {
				ks = KeyStore.getInstance("PKCS12");

				// Loading with a null stream creates an empty keystore ready for entries.
				ks.load(null, null);
				ks.setCertificateEntry(MG, cert);
				Certificate[] chain = { cert };
				// Each stored keystore gets its own password of 64 hex characters, saved in the
				// vault beside it; getStoredCertificate needs both entries and reads the key
				// entry with the same password.
				String randomString = generateRandomString();
				ks.setKeyEntry(MG, privateKey, randomString.toCharArray(), chain);
				// Get the bytes of the keystore

				ByteArrayOutputStream bous = new ByteArrayOutputStream();

				// The keystore file is protected with the same password as its key entry, and
				// getStoredCertificate uses that one password for both.
				ks.store(bous, randomString.toCharArray());

				// Add the password with which the keystore is stored.
				addDataToSecureStore(VAULT_KEY_KEYSTORE_PASSWORD, randomString.getBytes("UTF-8"));

				byte[] keyStoreArray = bous.toByteArray();

				// Add the keystore related to cert in the data vault.
				addDataToSecureStore(VAULT_KEY_KEYSTORE, keyStoreArray);

				// Written only after both addDataToSecureStore calls returned without an
				// exception.
				writeStoredFlag(true);

			} catch (KeyStoreException e) {
				String msg = "Error occurred during accessing keystore!";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (NoSuchAlgorithmException e) {
				String msg = "Required algorithm is not available!";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (CertificateException e) {
				String msg = "Exception occurred while loading the certificate from keystore!";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (IOException e) {
				String msg = "Exception occurred while reading keystore from stream";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (IllegalAccessException e) {
				String msg = "Underlying method is inaccessible!";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (IllegalArgumentException e) {
				String msg = "Illegal argument";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			} catch (InvocationTargetException e) {
				String msg = "Underlying method raised an exception!";
				logger.logError(msg, e);
				onErrorListener.onError(e);
			}
		}
	}

	/**
	 * Get the KeyManager from SeedData
	 *
	 * @param context
	 *            current Android context.
	 * @param aUserStr
	 *            the username entered by the user, if available.
	 * @param aPwdStr
	 *            the password entered by the user, if available.
	 * @return A KeyManager instance suitable for client certificate
	 *         authentication based on privateKey and certificate.
	 */
	private static X509KeyManager getAfariaCertificate(Context context,
			String aUserStr, String aPwdStr) {
		// generate key pair
		X509KeyManager kMan = null;
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance(PKI_RSA);
		} catch (NoSuchAlgorithmException e) {
			logger.logError("Error in initializing KeyPairGenerator", e);
			onErrorListener.onError(e);
		}
		if (kpg != null) {
			long start = System.currentTimeMillis();
			try {
				// If the size is rejected, the error is reported but generation still proceeds
				// with the generator uninitialized, so the provider's default size applies.
				kpg.initialize(keySize);
				logger.logDebug("Afaria certificate key size: " + keySize);
			} catch (InvalidParameterException e) {
				logger.logError(e.getMessage(), e);
				onErrorListener.onError(e);
			}
			KeyPair kp = kpg.generateKeyPair();
			long dur = System.currentTimeMillis() - start;
			logger.logInfo("KEY GENERATION: " + dur);
			RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
			RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
			// SeedDataAPI must be initialized with the context before the certificate is
			// requested.
			SeedDataAPI.initialize(context);

			char[] aUser = aUserStr.toCharArray();
			char[] aPwd = aPwdStr.toCharArray();

			SeedDataCredentials sdc;
			// Credentials are passed only when both values are non-empty; for example an empty
			// user name with any password results in SeedDataCredentials(null, null).
			if ((aUser != null) && (aPwd != null) && (aUser.length > 0) && (aPwd.length > 0)) {
				sdc = new SeedDataCredentials(String.valueOf(aUser),
						String.valueOf(aPwd));

			} else {
				sdc = new SeedDataCredentials(null, null);
			}
			X509Certificate cert = null;
			// start retrieving the certificate
			try {
				cert = SeedDataAPI.retrieveUserCertificate(publicKey, privateKey,
						sdc,null);
			} catch (SeedDataAPI.SeedDataAPIException e) {
				logger.logError(e.getMessage(),e);
				onErrorListener.onError(e);
			}

			if (cert != null) {
				// The generated private key is paired with the retrieved certificate under the
				// fixed alias MG.
				kMan = new MyX509KeyManager(MG, privateKey, cert);
			}
		}

		return kMan;
	}

	/**
	 * @see {@link CertificateProvider#getStoredCertificate()}
	 * @return KeyManager created from DataVault store containing the
	 *         certificate
	 */
	public X509KeyManager getStoredCertificate() {
		X509KeyManager keyManager = null;
		try {
			byte[] keyStoreArray = getDataFromSecureStore(VAULT_KEY_KEYSTORE);
			// Null when the vault does not exist or holds no keystore entry, e.g. after
			// deleteStoredCertificate.
			if (keyStoreArray == null){
				logger.logError("Key Store array retrieved from secure store, must be not null!");
				return null;
			}

			ByteArrayInputStream ksInput = new ByteArrayInputStream(keyStoreArray);

			KeyStore ks = KeyStore.getInstance("PKCS12");

			char[] passcode = new String(getDataFromSecureStore(VAULT_KEY_KEYSTORE_PASSWORD), "UTF-8").toCharArray();

			// The stored password both opens the keystore and recovers the key entry, matching how
			// storeCertificate wrote them.
			ks.load(ksInput, passcode);

			X509Certificate cert = (X509Certificate) ks.getCertificate(MG);

			PrivateKey privateKey = (PrivateKey) ks.getKey(MG, passcode);

			keyManager = new MyX509KeyManager(MG, privateKey, cert);
		} catch (KeyStoreException e) {
			String msg = "Error occurred during accessing keystore!";
			logger.logError(msg, e);
		} catch (NoSuchAlgorithmException e) {
			String msg = "Required algorithm is not available!";
			logger.logError(msg, e);
		} catch (CertificateException e) {
			String msg = "Exception occurred while loading the certificate from keystore!";
			logger.logError(msg, e);
		} catch (IOException e) {
			String msg = "Exception occurred while reading keystore from stream";
			logger.logError(msg, e);
		} catch (UnrecoverableKeyException e) {
			String msg = "KeyStore private key is not recoverable!";
			logger.logError(msg, e);
		} catch (IllegalArgumentException e) {
			String msg = "Illegal argument";
			logger.logError(msg, e);
		} catch (IllegalAccessException e) {
			String msg = "Underlying method is inaccessible!";
			logger.logError(msg, e);
		} catch (InvocationTargetException e) {
			String msg = "Underlying method raised an exception!";
			logger.logError(msg, e);
		}
		return keyManager;
	}

	/** Simple implementation based on a map */
	private static class MyX509KeyManager implements X509KeyManager {

		/**
		 * Each map holds exactly one entry, under the alias given to the constructor.
		 */
		private Map<String, PrivateKey> pKeys = new HashMap<String, PrivateKey>();
		private Map<String, X509Certificate[]> certChains = new HashMap<String, X509Certificate[]>();

		private String alias;

		public MyX509KeyManager(String alias, PrivateKey pKey,
				X509Certificate cert) {
			super();
			this.alias = alias;
			pKeys.put(alias, pKey);
			certChains.put(alias, new X509Certificate[] { cert });
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers,
				Socket socket) {
			// Always the single alias, whatever key types or issuers the TLS layer asks for.
			return alias;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers,
				Socket socket) {

			// Server-side selection is not supported; there is no server alias.
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return certChains.get(alias);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			// The result has one element because the constructor adds one key.
			String[] aliases = new String[pKeys.size()];
			pKeys.keySet().toArray(aliases);
			return aliases;
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {

			return pKeys.get(alias);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {

			return null;
		}

	}

	@Override
	public void deleteStoredCertificate() {

       // The flag is cleared before the vault is deleted, so even if deletion fails,
       // readStoredFlag no longer reports a stored certificate.
       km = null;
       writeStoredFlag(false);
		try {
			if (PrivateDataVault.vaultExists(DV_ID)) {
				PrivateDataVault.deleteVault(DV_ID);
			}
		} catch (IllegalArgumentException e) {
			String msg = "Illegal secure store access!";
			logger.logError(msg, e);
			// Null-checked because deletion can run before any download has set the listener.
			if (onErrorListener != null) {
				onErrorListener.onError(e);
			}
		}
	}

	public abstract static class OnErrorListener{
		public abstract void onError(Throwable aThrowable);
	}

	@Override
	public void setParameters(Map<Object,Object> params) {
		ctx = (Context) params.get("androidContext");
		Object keyLengthObj = params.get(ANDOIRD_KEY_LENGHT);
		// -1 means no usable value, so keySize keeps its previous value.
		int keyLengthInt = -1;
		if (keyLengthObj != null){
			if (keyLengthObj instanceof Integer){
				keyLengthInt = (Integer) keyLengthObj;
			} else if (keyLengthObj instanceof String){
				try {
					keyLengthInt = Integer.parseInt((String) keyLengthObj);
				} catch (NumberFormatException e) {
					// A non-numeric String falls back to 2048: "abc" gives 2048, "-5" gives -5 and
					// is then ignored, and other object types are ignored as well.
					keyLengthInt = 2048;
				}
			}

			// Zero passes this check and would be used as the key size.
			if (keyLengthInt >= 0){
				keySize = keyLengthInt;
			}
		}

		// The logger needs the context, so it is created only after ctx is set.
		logger = Supportability.getInstance().getClientLogger(ctx,
				LOGGER_ID);

		PrivateDataVault.init(ctx);

		// A password is only needed for a vault left by an earlier run; new vaults get theirs in
		// initialize or getCertificate.
		if (PrivateDataVault.vaultExists(DV_ID)) {
			char[] p = (char[]) params.get(KEY_DV_PWD);
			if (p != null && p.length > 0){
				dvpwd = p;
			} else {
				logger.logError("Provider datavault password isn't recieved!");
			}
		}
	}

	/**
	 * Hashes 32 random bytes with SHA-256 and hex-encodes the 32-byte digest, giving 64 lowercase
	 * hex characters; on a missing algorithm it only logs the error.
	 */
	private static String generateRandomString(){
		String result = "";
		try {
			SecureRandom prng = new SecureRandom();

			// generate random bytes
			byte[] randomBytes = new byte[32];
			prng.nextBytes(randomBytes);
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] bytes = sha.digest(randomBytes);
			result = hexEncode(bytes);
		} catch (NoSuchAlgorithmException e) {
			logger.logError("No such algorithm", e);
		}
		return result;
	}

	private static String hexEncode(byte[] input) {

		StringBuilder result = new StringBuilder();
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
				'b', 'c', 'd', 'e', 'f' };
		for (byte b : input) {
			// Masking before shifting avoids negative indexes for negative bytes: byte 0xA3 (-93)
			// gives (0xA3 & 0xf0) >> 4 = 10, i.e. 'a', then 0x03, i.e. '3', so "a3".
			result.append(digits[(b & 0xf0) >> 4]);
			result.append(digits[b & 0x0f]);
		}
		return result.toString();
	}

	private static byte[] getDataFromSecureStore(String keyName) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		byte[] result = null;
		// Returns null when the vault is missing; a locked vault is first unlocked with the
		// current dvpwd.
		if (PrivateDataVault.vaultExists(DV_ID)) {
			PrivateDataVault iDV = PrivateDataVault.getVault(DV_ID);
			if (iDV.isLocked()) {
				iDV.unlock(dvpwd.clone());
			}
			result = iDV.getValue(keyName);
		}
		return result;
	}

	private static void addDataToSecureStore(String keyName, byte[] data)
			throws IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {
		// When the vault is missing, nothing is written and no error is raised.
		if (PrivateDataVault.vaultExists(DV_ID)) {
			PrivateDataVault iDV = PrivateDataVault.getVault(DV_ID);
			if (iDV.isLocked()) {
				iDV.unlock(dvpwd.clone());
			}
			iDV.setValue(keyName, data);
		}
	}

	private static void writeStoredFlag(boolean isStored) {
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FLAG_STORED, isStored);
		// commit writes synchronously, so an immediate readStoredFlag sees the new value.
		editor.commit();
	}

	private static boolean readStoredFlag() {
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		// Defaults to false when the flag has never been written.
		return prefs.getBoolean(FLAG_STORED, false);
	}

}
