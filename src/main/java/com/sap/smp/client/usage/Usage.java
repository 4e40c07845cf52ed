package com.sap.smp.client.usage;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.usage.db.DataSourceException;
import com.sap.smp.client.usage.db.DatabaseHelper;
import com.sap.smp.client.usage.db.UsageDataSource;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the main class of the Usage functionality. It offers methods like
 * init() which is required to initialize the Usage object. As for the all other methods,
 * there is a check whether the object is initialized or not.
 * Time based measurements can be done using the timer methods.
 * There is also a log() method for non time based measures.
 * <br> Sample usage: <br>
 * <code>Usage usage=Usage.getInstance();</code> <br>
 * for anyone who wants to use the usage, not just the init method. <br>
 * <code>usage.init(context, serverURL, conversationManager, encryptionKey, 7);</code> <br>
 * <code>usage.uploadReport();</code> <br>
 * <code>usage.startUserSession();</code> <br>
 * <code>usage.timeStart("first timer key");</code> <br>
 * <code>usage.timeEnd("first timer key", info, Type.SYSTEM);</code> <br>
 * <code>usage.log("log of feedback", info, Type.USER);</code><br>
 * <code>...</code> <br>
 * <code>usage.closeUserSession();</code> <br>
 * <code>usage.timeStart("last timer key");</code> <br>
 * <code>usage.timeEnd("last timer key", info, Type.SYSTEM);</code><br>
 *
 */
public final class Usage {

	private Context ctx;
	private URL url;
	private HttpConversationManager convMan;
	private UsageDataSource dataSource;
	private int uploadThreshold;
	private ClientLogger logger;
	private boolean isInitialized;
	private static final String NOT_INITIALIZED = "Usage haven't been initialized!";
	private static final int DEFAULT_AGE_THRESHOLD = 7; // in days
	/**
	 * Static, so every Timer can take its value when it is made. It is created once in
	 * the constructor and afterwards only incremented by destroy().
	 */
	static AtomicLong usageCounter;
	
	/**
	 * {@link Enum} for the possible keys to be used in the info map.
	 *
	 */
	public enum InfoKeys {
		/**
		 * The friendly names are the strings that end up as info keys in stored records. For
		 * example, i_screen is sent as "screen".
		 */
		i_screen("screen"), i_view("view"), i_element("element"), i_action("action"), i_behavior("behavior"),
		i_case("case"), i_type("type"), i_category("category"), i_result("result"), i_unit("unit"),
		i_measurement("measurement"), i_value("value");

		private final String friendlyName;

		InfoKeys(String FriendlyName) {
			this.friendlyName = FriendlyName;
		}

		public String getFriendlyName() {
			return friendlyName;
		}
	}

	private Usage() {
		isInitialized = false;
		uploadThreshold = DEFAULT_AGE_THRESHOLD;
		usageCounter = new AtomicLong(0);
	}
	
	public static Usage getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Holder idiom: INSTANCE is built on the first getInstance() call, and JVM class
	 * initialization makes that construction happen once.
	 */
	private static class SingletonHolder {
		private static final Usage INSTANCE = new Usage();
	}
	
	/**
	 * The initialization method of the {@link Usage} object.
	 * @param AppContext - Android mandatory context object
	 * @param url - URL to the endpoint of SMP server.
	 * @param convMan - HttpConversationManager 
	 * @param dataEncryptionKey - Encryption key to be used for the EncryptDB.
	 * @param timeFor3GUploadInDays - Threshold time to be used for uploading scheduler.
	 */
	public void init(Context AppContext, URL url, HttpConversationManager convMan, String dataEncryptionKey,
			int timeFor3GUploadInDays) {
		// There is no isInitialized guard here, so calling init again replaces the logger, data
		// source and URL with the new arguments.
		logger = Supportability.getInstance().getClientLogger(AppContext, "com.sap.smp.usage");
		this.ctx = AppContext;
		this.url = url;
		this.convMan = convMan;
		this.dataSource = new UsageDataSource(AppContext, dataEncryptionKey);
		dataSource.refreshDeviceInfo(AppContext);
		// A negative argument keeps the current threshold, which is 7 days on the first call.
		// setTimeFor3GUpload instead resets negatives to the default.
		if (timeFor3GUploadInDays >= 0) {
			this.uploadThreshold = timeFor3GUploadInDays;
		}
		// An upload is attempted before the flag is set. If anything above throws, the object
		// stays uninitialized.
		dataSource.uploadReport(AppContext, this.url, this.convMan, this.uploadThreshold);
		// Set last, so every guarded method keeps throwing IllegalStateException until setup has
		// finished.
		this.isInitialized = true;
	}

	/**
	 * If Usage object has been initialized, calls the {@link UsageDataSource#uploadReport(Context, URL, HttpConversationManager, int)}
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void uploadReport() {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		dataSource.uploadReport(ctx, url, convMan, uploadThreshold);
	}

	/**
	 * 
	 * @return whether the Usage object is initialized or not.
	 */
	public boolean isInitialized() {
		return this.isInitialized;
	}
	
	/**
	 * 
	 * @param context -  Android mandatory context object.
	 * @return true if Android DB for Usage exists. 
	 */
	public boolean checkExistence(Context context){
		return DatabaseHelper.checkDBExitence(context);
	}

	/**
	 * Deletes the usage database if it exists and marks this Usage object as not initialized.
	 * It also increments the {@link Usage#usageCounter}, for identification of last UsageDB.
	 * @param context - Android mandatory context object.
	 */
	public void destroy(Context context) {
		// The database file is removed only if present, but the flag is cleared and the counter
		// incremented either way. init() must run again before any guarded method.
		if (checkExistence(context)) {
			DatabaseHelper.deleteDatabase(context);
		}
		isInitialized = false;
		usageCounter.incrementAndGet();
	}

	/**
	 * If Usage object has been initialized, calls {@link UsageDataSource#startUserSession()}.
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void startUserSession() {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		// Data source failures are logged and swallowed, so callers get no return value or
		// exception signalling the failure.
		try {
			dataSource.startUserSession();
		} catch (DataSourceException e) {
			logger.logError("Failed to start User session.", e);
		}
	}
	
	/**
	 * If Usage object has been initialized, calls {@link UsageDataSource#closeUserSession()}.
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void closeUserSession() {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		try {
			dataSource.closeUserSession();
		} catch (DataSourceException e) {
			logger.logError("Failed to clope User session.", e);
		}

	}

	/**
	 * If Usage object has been initialized, calls {@link UsageDataSource#timeStart(String)}.
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 * @param key - Initializing the timer and marking the starting moment in time of the measurement
	 */
	public void timeStart(String key) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		try {
			dataSource.timeStart(key);
		} catch (DataSourceException e) {
			logger.logError("Failed to start Timer with key " + key, e);
		}
	}

	/**
	 * If Usage object has been initialized, calls {@link UsageDataSource#timeEnd(String, Map, String)}. 
	 *  Converting info mapped by {@link InfoKeys} using {@link Usage#convertInfo(Map)};
	 * @param key - The measurement key to be used when assigning the end moment in time
	 * @param info - The information which should be provided with the current record.
	 * @param type - {@link String} representation of {@link Type}
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void timeEnd(String key, Map<InfoKeys, String> info, String type) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		try {
			// convertInfo passes a null map through as null rather than an empty map.
			dataSource.timeEnd(key, convertInfo(info), type);
		} catch (DataSourceException e) {
			logger.logError("Failed to end Timer with key " + key, e);
		}
	}

	
	/**If Usage object has been initialized, calls {@link UsageDataSource#makeTimer(String)}.
	 * @param key - The measurement key to be used in the new timer.
	 * @return Timer object created by the data source.
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public Timer makeTimer(String key) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		return dataSource.makeTimer(key);
	}

	/**
	 * Converting info object containing keys of type {@link InfoKeys}, using {@link Usage#convertInfo(Map)}, and
	 *  stops the given timer, using {@link UsageDataSource#stopTimer(Timer, Map, String)}.
	 * Timers created for an already deleted database are only logged as an error.
	 * @param timer - Timer to be stopped
	 * @param info - Information to be added to Timer record
	 * @param type - {@link String} representation of {@link Type}
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void stopTimer(Timer timer, Map<InfoKeys, String> info, String type) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		if(!(timer.getUsageCounter().get()==usageCounter.get())) {
			logger.logError("Timer object with key " + timer.getKey() + " was stored in a different database, which was already deleted.");
			return;
		}
		
		try {
			dataSource.stopTimer(timer, convertInfo(info), type);
		} catch (DataSourceException e) {
			logger.logError("Failed to stop Timer with key " + timer.getKey(), e);
		}
	}

	/**
	 * If Usage object has been initialized, converting info object containing keys of type {@link InfoKeys},using {@link Usage#convertInfo(Map)}, and
	 * calls {@link UsageDataSource#log(String, Map, String)}. 
	 * @param key - measurement key
	 * @param info - The information which should be provided with the current record
	 * @param type - {@link String} representation of {@link Type}
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void log(String key, Map<InfoKeys, String> info, String type) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		try {
			dataSource.log(key, convertInfo(info), type);
		} catch (DataSourceException e) {
			logger.logError("Failed log with key " + key, e);
		}
	}

	/**
	 * If Usage object has been initialized, sets the upload threshold; negative values reset it to the default.
	 * @param timeFor3GUploadInDays -	threshold in days used for uploading
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 */
	public void setTimeFor3GUpload(int timeFor3GUploadInDays) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		// Zero is accepted as a threshold. Any negative value becomes DEFAULT_AGE_THRESHOLD (7
		// days).
		if (timeFor3GUploadInDays >= 0) {
			this.uploadThreshold = timeFor3GUploadInDays;
		} else {
			this.uploadThreshold = DEFAULT_AGE_THRESHOLD;
		}

	}

	/**
	 * If the given InfoKeys maps is not null, this method converts the keys in the given map of
	 * type {@link InfoKeys} to key of type {@link String}
	 * @param info mapped by {@link InfoKeys} keys.
	 * @return info mapped by {@link String} keys.
	 */
	private Map<String, String> convertInfo(Map<InfoKeys, String> info) {
		// Stays null when info is null, so callers downstream receive null, not an empty map.
		Map<String, String> result = null;
		
		if (info != null) {
			result = new HashMap<String, String>();
			Iterator<Map.Entry<InfoKeys, String>> iterator = info.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<InfoKeys, String> entry = iterator.next();
				// A null key in the incoming map throws NullPointerException here. The enum
				// friendly names are all distinct, so no entry overwrites another.
				result.put((entry.getKey()).getFriendlyName(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * If Usage object has been initialized, it calls {@link UsageDataSource#getReportsText()}.
	 * @exception IllegalStateException thrown when Usage has not been initialized.
	 * @return string containing all JSON formated reports. 
	 */
	public String getReports() {
		if( ! this.isInitialized ){
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		return dataSource.getReportsText();
	}
	
	/**
	 * Calls {@link UsageDataSource#changeEncryptionKey(String, String)}, and resets the key for EncryptDB.
	 * @exception IllegalStateException thrown when Usage has not been initialized, or when the key
	 * could not be changed.
	 * @param oldKey - old key used to unlock Database
	 * @param newKey - new key used for Database locking
	 */
	public void changeEncryptionKey(String oldKey, String newKey) {
		if (!this.isInitialized) {
			throw new IllegalStateException(NOT_INITIALIZED);
		}
		try {
			dataSource.changeEncryptionKey(oldKey, newKey);
		} catch (DataSourceException e) {
			// Every DataSourceException is reported as an invalid old key, and the exception
			// itself is not passed to the logger.
			logger.logError("Old encryption key is invalid.");
			throw new IllegalStateException("Failed to change encryption key.", e);
		}	
	}
}
