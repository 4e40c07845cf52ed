/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the native SQLCipher libraries load
 * only on Android). It is the Android cursor: see net.sqlcipher.database.SQLiteDatabase.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
