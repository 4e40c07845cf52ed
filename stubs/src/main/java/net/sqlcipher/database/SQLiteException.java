/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException. It is an
 * android.database.sqlite.SQLiteException, so callers catching either type get it.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

	public SQLiteException(String message) {
		super(message);
	}

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}
}
