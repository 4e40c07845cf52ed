/*
 * Defines the schema of the encrypted usage database and opens it through SQLCipher's open helper
 * under a fixed file name. Table and column names are public constants that the private CREATE
 * statements are built from, so renaming one changes the schema and any query using it. The six
 * tables are created on first open and dropped and recreated when the version rises. Static calls
 * test for the file and delete it, and Usage uses them to check existence and to destroy the
 * store.
 */
package com.sap.smp.client.usage.db;

import android.content.Context;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	

	// If you change the database schema, you must increment the database version.
	public static final String DATABASE_NAME = "usagedb.db";
	/**
	 * Raising this value makes the helper run onUpgrade on the next open, which discards all
	 * stored usage data rather than migrating it.
	 */
	public static final int DATABASE_VERSION = 1;
	
	public static final String DEVICEINFO_TABLE_NAME = "DeviceInfo";
	public static final String DEVICEINFO_ID = "deviceinfoid";
	public static final String APPLICATION_NAME = "appName";
	public static final String APPLICATION_VERSION = "appVersion";
	public static final String PHONE_MODEL = "phoneModel";
	public static final String SYSTEM_VERSION = "version";
	public static final String SDKINFO_FK = "sdkinfo_fk";
	
	public static final String SDKINFO_TABLE_NAME = "SDKInfo";
	public static final String SDKINFO_ID = "sdkinfoid";
	public static final String LIBRARY_ID = "libraryid";
	public static final String CORDOVA = "cordova";
	public static final String PLUGIN_NAME= "pluginname";
	
	/**
	 * Record also uses KEY and TYPE, declared with the Timer and Report groups, so one constant
	 * names columns in several tables.
	 */
	public static final String RECORD_TABLE_NAME = "Record";
	public static final String INFO = "info";
	public static final String TIMESTAMP = "timestamp";
	public static final String REPORT_FK = "report";
	public static final String USERSESSION_FK = "userSession";
	public static final String RECORD_ID = "recordid";
	public static final String RECORD_UUID = "recordUUId";
	
	public static final String REPORT_TABLE_NAME = "Report";
	public static final String REPORT_ID = "reportid";
	public static final String REPORT_UUID = "reportUUId";
	public static final String TYPE = "type";
	public static final String LAST_MODIFIED = "lastmodified";
	public static final String INFO_FK = "info_fk";
	
	public static final String TIMER_TABLE_NAME = "Timer";
	public static final String TIMER_ID = "timerid";
	public static final String IS_UNIQUE = "isUnique";
	public static final String KEY = "key";
	public static final String START = "start";
	public static final String DURATION = "duration";
	
	public static final String USERSESSION_TABLE_NAME = "UserSession";
	public static final String SESSION_ID = "sessionId";
	public static final String SESSION_UUID= "sessionUUId";
	/**
	 * isCurrent is a column in the DeviceInfo, Report and UserSession tables.
	 */
	public static final String IS_CURRENT = "isCurrent";
	public static final String RECORD_FK = "record";
	
	public DatabaseHelper(Context context) {
		// The version given here is compared with the stored one to decide whether onCreate or
		// onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Record is created before the Report and UserSession tables it references; SQLite does
		// not require a foreign key's target table to exist when the referencing table is created.
		db.execSQL(CREATE_DEVICEINFO_TABLE);
		db.execSQL(CREATE_RECORD_TABLE);
		db.execSQL(CREATE_REPORT_TABLE);
		db.execSQL(CREATE_TIMER_TABLE);
		db.execSQL(CREATE_USERSESSION_TABLE);
		db.execSQL(CREATE_SDKINFO_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade policy is to simply discard the data and start over
		db.execSQL("DROP TABLE IF EXISTS " + DEVICEINFO_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + REPORT_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TIMER_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + USERSESSION_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + SDKINFO_TABLE_NAME);
		// The drops must come first, since the create statements have no IF NOT EXISTS and would
		// fail on a table that is still there.
		onCreate(db);
	}
	
	/**
	 * Deletes the Android DB for Usage.
	 * @param context - Android required context.
	 */
	public static void deleteDatabase(Context context) {
		// Usage.destroy calls this only after checkDBExitence reports the file present.
		context.deleteDatabase(DATABASE_NAME);
	}
	
	/**
	 * Checks whether the Android DB for Usage exists.
	 * @param context - Android required context.
	 * @return true if DB exists, false otherwise.
	 */
	public static boolean checkDBExitence(Context context) {
		// Only resolves and tests the file path, without opening the database or needing the
		// encryption key.
		File databaseFile = context.getDatabasePath(DATABASE_NAME);
		return databaseFile.exists();
	}

	private static String CREATE_DEVICEINFO_TABLE = "create table "
			+ DEVICEINFO_TABLE_NAME + " ( " + DEVICEINFO_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ APPLICATION_NAME + " TEXT, " 
			+ APPLICATION_VERSION + " TEXT, "
			+ PHONE_MODEL + " TEXT, "
			+ SYSTEM_VERSION + " TEXT, "
			+ SDKINFO_FK + " INTEGER, "
			+ IS_CURRENT + " INTEGER, "
			
			+ "FOREIGN KEY( " + SDKINFO_FK + " ) REFERENCES " + SDKINFO_TABLE_NAME + " ( " + SDKINFO_ID + " )" + " );";

	private static String CREATE_SDKINFO_TABLE = "create table "
			+ SDKINFO_TABLE_NAME + " ( " + SDKINFO_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ LIBRARY_ID + " TEXT, "
			+ CORDOVA + " TEXT, "
			+ PLUGIN_NAME+ " TEXT"
			+ " );";

	/**
	 * Record links to UserSession through the session's UUID text column, not its numeric
	 * sessionId, and to Report through its numeric id.
	 */
	private static String CREATE_RECORD_TABLE = "create table " + RECORD_TABLE_NAME + " ( "
			+ INFO + " TEXT NOT NULL, "
			+ KEY + " TEXT, "
			+ TIMESTAMP + " INTEGER, "
			+ TYPE + " TEXT, "
			+ REPORT_FK + " INTEGER, "
			+ USERSESSION_FK + " INTEGER, "
			+ RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RECORD_UUID + " TEXT NOT NULL, "
			
			+ "FOREIGN KEY( " + REPORT_FK + " ) REFERENCES " + REPORT_TABLE_NAME + " ( " + REPORT_ID + " ), "
			+ "FOREIGN KEY( " + USERSESSION_FK + " ) REFERENCES " + USERSESSION_TABLE_NAME + " ( " + SESSION_UUID + " ) " + ");";
	
	private static String CREATE_REPORT_TABLE = "create table " + REPORT_TABLE_NAME + " ( "
			+ REPORT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IS_CURRENT + " INTEGER, "
			+ TYPE + " TEXT, "
			+ LAST_MODIFIED + " INTEGER, "
			+ INFO_FK + " INTEGER, "
			+ REPORT_UUID + " TEXT NOT NULL, "
			
			+ "FOREIGN KEY( " + INFO_FK + " ) REFERENCES " + DEVICEINFO_TABLE_NAME + " ( " + DEVICEINFO_ID + " )" + " );";

	private static String CREATE_TIMER_TABLE = "create table " + TIMER_TABLE_NAME + " ( "
			+ TIMER_ID + " TEXT PRIMARY KEY, "
			+ KEY + " TEXT NOT NULL, "
			+ IS_UNIQUE + " BOOLEAN, "
			+ START + " INTEGER, "
			+ DURATION + " INTEGER, "
			+ RECORD_FK + " INTEGER, "
			
			+ "FOREIGN KEY( " + RECORD_FK + " ) REFERENCES " + RECORD_TABLE_NAME + " ( " + RECORD_ID + " ) " + ");";

	private static String CREATE_USERSESSION_TABLE = "create table " + USERSESSION_TABLE_NAME + " ( "
			+ SESSION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ IS_CURRENT + " INTEGER, "
			+ START + " INTEGER, "
			+ DURATION + " INTEGER, "
			+ SESSION_UUID + " TEXT NOT NULL,"
			+ RECORD_FK + " INTEGER, "
			
			+ "FOREIGN KEY( " + RECORD_FK + " ) REFERENCES " + RECORD_TABLE_NAME + " ( " + RECORD_ID + " ) " + ");";
}
