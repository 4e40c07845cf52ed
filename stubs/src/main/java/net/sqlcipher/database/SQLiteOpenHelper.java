/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (the native
 * SQLCipher libraries load only on Android). It opens the named database in the context's
 * database folder with the given key and creates or upgrades it to the given version. Like the
 * stand-in SQLiteDatabase it keeps the key but does NOT encrypt; a key that is not the open
 * database's is refused.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context context;
	private final String name;
	private final CursorFactory factory;
	private final int version;
	private SQLiteDatabase database;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		this.context = context;
		this.name = name;
		this.factory = factory;
		this.version = version;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (database != null && database.isOpen()) {
			database.refuseWrongKey(password);
			return database;
		}
		File file = context.getDatabasePath(name);
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), password, factory);
		try {
			int current = db.getVersion();
			if (current != version) {
				db.beginTransaction();
				try {
					if (current == 0) {
						onCreate(db);
					} else {
						onUpgrade(db, current, version);
					}
					db.setVersion(version);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		database = db;
		return db;
	}

	public SQLiteDatabase getReadableDatabase(String password) {
		return getWritableDatabase(password);
	}
}
