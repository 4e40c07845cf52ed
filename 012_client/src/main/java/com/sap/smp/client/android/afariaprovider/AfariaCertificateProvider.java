package com.sap.smp.client.android.afariaprovider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.sap.smp.client.android.certificateprovider.CertificateProvider;
import com.sap.smp.client.android.certificateprovider.CertificateProviderException;
import com.sap.smp.client.android.certificateprovider.CertificateProviderListener;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sybase.afaria.SeedDataAPI;
import com.sybase.afaria.SeedDataCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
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
 * This class represents an implementation of {@code CertificateProvider} which can download a client certificate from
 * Afaria server using provided user name and password, and keep it locally cached in a keystore for future use. The
 * keystore is held in an array which is saved inside the secure storage where it can be accessed in protected way.
 *
 */
public class AfariaCertificateProvider implements CertificateProvider {
    /**
     * Keys for the stored keystore and its password in the secure store; the preference flag
     * records that both were written.
     */
    static final String USERNAME = "USER";
    static final String PASSWORD = "PWD";
    
    public static final int KC_REQ = 100;
    
	public static final String VAULT_KEY_KEYSTORE = "VK_KEYSTORE";
	public static final String SHARED_PREFS = "provider_preferences";
	public static final String FLAG_STORED = "initialized";
	public static final String VAULT_KEY_KEYSTORE_PASSWORD = "VK_KEYSTORE_PASSWORD";
	
    private static final String LOGGER_ID = "com.sap.smp.client.android.afariaprovider";
    /**
     * Every keystore entry and key manager lookup uses this one alias, so storing and reading must
     * agree on it.
     */
    private static final String CERT_ALIAS = "mzperx";
    private static final String PKI_RSA = "RSA";
    
    /**
     * All state is static, so every instance shares one listener, context and key manager, and the
     * latest call that sets them wins.
     */
    private static CertificateProviderListener listener;
    private static OnErrorListener onErrorListener;
    private static Context ctx;
	private static X509KeyManager km;
	private static Class secStoreManClass = null;
	private static Method getInstance = null;
	private static Method init = null;
	private static Method addObject = null;
	private static Method getObject = null;
	private static Method isStoreAvailable = null;
	private static String appId;
	private static ClientLogger logger;

	// Looks up the secure store manager by reflection
    static {
    	// Reflection means there is no compile-time reference to the store manager class. A failed
    	// lookup leaves the method fields null instead of failing class loading.
    	try {
    	    secStoreManClass = Class.forName("com.sap.maf.html5.android.KapselSecureStoreManager");
    	    getInstance = secStoreManClass.getDeclaredMethod("getInstance", null);
    	    init = secStoreManClass.getDeclaredMethod("init", Context.class, String.class);
    	    addObject = secStoreManClass.getDeclaredMethod("addDataToStore", String.class, byte[].class);
    	    getObject = secStoreManClass.getDeclaredMethod("getByteDataFromStore", String.class);
    	    isStoreAvailable = secStoreManClass.getDeclaredMethod("isStoreAvailable", null);
    	} 
    	catch (ClassNotFoundException e) {
    		String msg = "KapselSecureStoreManager access error!";
    		if (logger != null) {
    			logger.logError(msg, e);
    		}
    	} catch (NoSuchMethodException e) {
    		String msg = "KapselSecureStoreManager access error!";
    		if (logger != null) {
    			logger.logError(msg, e);
    		}
    	} catch (SecurityException e) {
    		String msg = "KapselSecureStoreManager access error!";
    		if (logger != null) {
    			logger.logError(msg, e);
    		}
    	}
    }
    
	/**
	 * Deletes any previously stored certificate and starts the activity asking for the user credentials, which
	 * then downloads the certificate, saves it in the secure store and notifies the listener.
	 * The activity Context should be provided to the object in the setParameters call.
	 * 
	 * @param callback The listener notified about the result of downloading and storing the certificate.
	 */
	@Override
	public void getCertificate(CertificateProviderListener callback) {
		listener = callback;
		if (ctx == null) {
			String eMsg = "Certificate couldn't be downloaded, context is null!";
			callback.onGetCertificateFailure(0, eMsg);
			logger.logError(eMsg);
		}
		else {
			deleteStoredCertificate();
			// The activity collects the credentials and calls downloadAfariaCertificate; the
			// result reaches the listener from there, not from this method.
			Intent intent = new Intent(ctx, ProviderActivity.class);
			ctx.startActivity(intent);
		}
	}
	
    /**
     * Called on a background thread from ProviderActivity, since key generation and certificate
     * retrieval block. initializationComplete is called whether or not a certificate was stored;
     * failures are reported only through errorListener.
     */
    public static void downloadAfariaCertificate(String aUser, String aPwd, OnErrorListener errorListener) {
    	// Set before any work so that errors raised by the steps below reach this caller's
    	// listener.
    	onErrorListener = errorListener;
		km = getAfariaCertificate(ctx, aUser, aPwd);
		storeCertificate();
		listener.initializationComplete();
    }
	
    public static abstract class OnErrorListener {
    	public abstract void onError(Throwable t);
    }
    
	private static void storeCertificate() {
		if (km != null) {
		    // Only the first certificate of the chain is kept, and the stored keystore holds a
		    // one-element chain.
		    X509Certificate cert = km.getCertificateChain(CERT_ALIAS)[0];
		    PrivateKey privateKey = km.getPrivateKey(CERT_ALIAS);
		    try {
				// Generating a keystore and storing the received data in it
				KeyStore ks = KeyStore.getInstance("PKCS12");
				// Loading with null creates an empty keystore; entries cannot be set before load.
				ks.load(null, null);
				ks.setCertificateEntry(CERT_ALIAS, cert);
				Certificate[] chain = { cert };
				// Uses the same alias as the certificate entry, so this key entry replaces it and
				// the certificate stays readable through the chain.
				ks.setKeyEntry(CERT_ALIAS, privateKey, null, chain);
				// Storing the generated keystore in raw form ready for storing in the secure store
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				// A fresh password is made for each store. It must be saved along with the
				// keystore, or the keystore cannot be reopened.
				String randomString = generateRandomString();
				ks.store(o, randomString.toCharArray());
				// Storing the generated password
				addObjectToSecureStore(randomString.getBytes("UTF-8"), VAULT_KEY_KEYSTORE_PASSWORD);
				
				byte[] keyStoreArray = o.toByteArray();
				addObjectToSecureStore(keyStoreArray, VAULT_KEY_KEYSTORE);
				
				// Set only after both entries are written. Any exception above leaves it false, so
				// initialize will ask for credentials again.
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
	 * Returns null when no RSA generator exists, retrieval fails or no certificate comes back.
	 * Every case but the last is also reported to onErrorListener.
	 */
	private static X509KeyManager getAfariaCertificate(Context context, String aUserStr, String aPwdStr) {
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
			// 2048-bit RSA pair; its private key is the one paired with the retrieved certificate
			// and later stored.
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			long dur = System.currentTimeMillis() - start;
			logger.logInfo("KEY GENERATION: " + dur);
			
			RSAPublicKey publicKey = (RSAPublicKey) kp.getPublic();
	        RSAPrivateKey privateKey = (RSAPrivateKey) kp.getPrivate();
	        SeedDataAPI.initialize(context);
	         char[] aUser = aUserStr.toCharArray();
	         char[] aPwd = aPwdStr.toCharArray();
	         SeedDataCredentials sdc = null;
	         // An empty user name or password sends credentials with both fields null instead of a
	         // partial pair.
	         if (aUser != null && aPwd != null && aUser.length > 0 && aPwd.length > 0) {
	        	 sdc = new SeedDataCredentials(String.valueOf(aUser), String.valueOf(aPwd));
	         } else {
	        	 sdc = new SeedDataCredentials(null, null); 
	         }
	         X509Certificate cert = null;
	         try {
	        	 // Downloading certificate based on available authentication details
	        	 cert = SeedDataAPI.retrieveUserCertificate(publicKey, privateKey, sdc, null);
	         }
	         catch (SeedDataAPI.SeedDataAPIException e) {
	        	 logger.logError(e.getMessage(), e);
	 			 onErrorListener.onError(e);
	         }
	         if (cert != null) {
	        	 kMan = new MyX509KeyManager(CERT_ALIAS, privateKey, cert);
	         }
		}
		return kMan;
	}
	
	/**
	 * Returns download client certificate key manager
	 * 
	 * @return A key manager instance or null.
	 */
	@Override
	public X509KeyManager getStoredCertificate() {
		// Returns null on any failure; errors here are only logged and never passed to
		// onErrorListener.
		X509KeyManager classicKm = null;
		try {	
			byte[] keyStoreArray = (byte[]) getObjectFromSecureStore(VAULT_KEY_KEYSTORE);
			if (keyStoreArray == null) {
				logger.logError("Key Store array retrieved from secure store, must be not null!");
				return null;
			}
			ByteArrayInputStream ksInput = new ByteArrayInputStream(keyStoreArray);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			// This must be the password saved by storeCertificate with the same keystore; it
			// unlocks both the store and the key entry.
			char[] passcode = new String((byte[]) getObjectFromSecureStore(VAULT_KEY_KEYSTORE_PASSWORD), "UTF-8").toCharArray();
			
			ks.load(ksInput, passcode );
			X509Certificate cert = (X509Certificate) ks.getCertificate(CERT_ALIAS);
			PrivateKey privateKey = (PrivateKey) ks.getKey(CERT_ALIAS, passcode);
			classicKm = new MyX509KeyManager(CERT_ALIAS, privateKey, cert);
			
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
		return classicKm;
	}
	
	/**
	 * This implementation of a X509KeyManager is currently using a single PrivateKey and Certificate
	 */
	private static class MyX509KeyManager implements X509KeyManager {
		
		/**
		 * Holds exactly one alias; lookups for any other alias return null.
		 */
		private String alias;
		private Map<String, PrivateKey> pKeys = new HashMap<String, PrivateKey>();
		private Map<String, X509Certificate[]> certChains = new HashMap<String, X509Certificate[]>();
		
		public MyX509KeyManager(String alias, PrivateKey pKey, X509Certificate cert) {
			this.alias = alias;
			pKeys.put(alias, pKey);
			certChains.put(alias, new X509Certificate[]{ cert });
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			// Always the single alias, whatever the key type or issuers.
			return alias;
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			// Client side only: no server aliases are offered.
			return null;
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return certChains.get(alias);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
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
   
	/**
	 * Deletes previously downloaded and stored certificate.
	 */
    @Override
    public void deleteStoredCertificate() {
        // The flag is cleared first, so later initialize calls show the credential activity even
        // if clearing the store fails.
        km = null;
    	writeStoredFlag(false);
        Exception ex = null;
        try {
			// The store is not initialized just to delete; if it is unavailable, the keystore
			// entry is left as it is. The password entry is not removed here, and the next store
			// overwrites it.
			if (isStoreAvailable()) {
				addObjectToSecureStore(null, VAULT_KEY_KEYSTORE);
            }
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (IllegalArgumentException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			ex = e;
		} finally {
			if (ex != null) {
				String msg = "Illegal secure store access!";
				logger.logError(msg, ex);
				if (onErrorListener != null) {
					onErrorListener.onError(ex);
				}
			}
		}
	}

    /**
     * If a certificate is already stored, {@code callback.initializationComplete()} is called asynchronously.
     * Otherwise the activity asking for the user credentials is started on the main thread.
     *
     * @throws CertificateProviderException The exception will be thrown if the context is null
     */
	@Override
	public void initialize(CertificateProviderListener callback)  throws CertificateProviderException {
		listener = callback;
		
		logger = Supportability.getInstance().getClientLogger(ctx, LOGGER_ID);
		// A set flag means a certificate was stored earlier, so no credentials are requested.
		if (ctx != null && readStoredFlag()) {
    		// Providing the initialization result asynchronously
    		Thread bg = new Thread(new Runnable() {
				@Override
				public void run() {
					listener.initializationComplete();
				}});
    		bg.start();
    		return;
    	}
		
		if (ctx == null) {
			String eMsg = "Certificate couldn't be downloaded, context is null!";
			logger.logError(eMsg);
			throw new CertificateProviderException(0, eMsg);
		}
		else {
			// The activity is always started from the main thread; calls from other threads post
			// the start to the main looper.
			if (Looper.myLooper() == Looper.getMainLooper()) {
			Intent intent = new Intent(ctx, ProviderActivity.class);
				ctx.startActivity(intent);
			}
			else {
				Handler uiMsgHandler = new Handler(Looper.getMainLooper());
				uiMsgHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(ctx, ProviderActivity.class);
						ctx.startActivity(intent);
					}});
			}
		}
	}

	/**
	 * Sets data related to the certificate generation procedure.
	 * 
	 * @param param The Android Context under the key "androidContext" and the application id under the key
	 * "applicationId".
	 */
	@Override
	public void setParameters(Map<Object, Object> param) {
		// Must be called before initialize or getCertificate; the context is also needed by the
		// preference flag and by secure store init.
		ctx = (Context) param.get("androidContext");
		appId = (String) param.get("applicationId");
	}	
	
	/**
	 * @param objKeyName The key of the object in the secure store
	 * @return The object that was got from the secure store, should be null if there is no matching object for the
	 * given name
	 */
	private static Object getObjectFromSecureStore(String objKeyName) 
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// When the store is not yet available, it is initialized with the context and application
		// id from setParameters.
		Object secStoreMan = getInstance.invoke(null);
		if (!isStoreAvailable()) {
			init.invoke(secStoreMan, ctx, appId);
		}
		Object result = getObject.invoke(secStoreMan, objKeyName);
		return result;
	}
	
	/**
	 * Stores the object under the given key in the secure store, initializing the store if it is not available.
	 */
	private static void addObjectToSecureStore(Object object, String objKeyName) 
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object secStoreMan = getInstance.invoke(null);
		if (!isStoreAvailable()) {
			init.invoke(secStoreMan, ctx, appId);
		}
		addObject.invoke(secStoreMan, objKeyName, object);
	}

	/**
	 * @return Whether the secure store is available
	 */
	private static Boolean isStoreAvailable() 
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		Object secStoreMan = getInstance.invoke(null);
		Object result = isStoreAvailable.invoke(secStoreMan);
		return (Boolean) result;
	}

	/**
	 * commit writes synchronously, so the flag is persisted before the caller continues.
	 */
	private static void writeStoredFlag(boolean isStored) {
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(FLAG_STORED, isStored);
		editor.commit();
	}
	
	private static boolean readStoredFlag() {
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		// A missing preference reads as false, meaning nothing is stored.
		return prefs.getBoolean(FLAG_STORED, false);
	}
	
	private static String generateRandomString() {
		// Hex of a random long, 1 to 16 characters: for example, 255 gives "ff", and any negative
		// value gives 16 characters.
		return Long.toHexString(new SecureRandom().nextLong());
	}
}
