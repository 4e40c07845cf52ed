/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native
 * libraries load only on Android. It hands every call on to android.database.sqlite and keeps
 * each database's key, but it does NOT encrypt: the file is plain SQLite.
 *
 * The key is kept as its SHA-256 in the table sqlcipher_stand_in_key of the database itself (none
 * for the empty key, which means a plain database), so it moves with the file. Opening or
 * attaching an existing database with another key is refused ("file is not a database"); a new,
 * empty one (no tables but Android's android_metadata) takes the key given. rawExecSQL understands the SQLCipher statements callers use:
 * PRAGMA key (checks), PRAGMA rekey (changes the key), ATTACH ... KEY '...' and
 * SELECT sqlcipher_export('name') (copies main's tables, indexes and rows into the attached one).
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

	private static final String KEY_TABLE = "sqlcipher_stand_in_key";
	private static final String LITERAL = "'((?:[^']|'')*)'";
	private static final Pattern PRAGMA_KEY = Pattern.compile("(?i)\\s*PRAGMA\\s+(re)?key\\s*=\\s*" + LITERAL + "\\s*;?\\s*");
	private static final Pattern ATTACH = Pattern.compile("(?i)\\s*ATTACH\\s+(?:DATABASE\\s+)?" + LITERAL + "\\s+AS\\s+(\\w+)(?:\\s+KEY\\s+" + LITERAL + ")?\\s*;?\\s*");
	private static final Pattern EXPORT = Pattern.compile("(?i)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
	private static final Pattern CREATE = Pattern.compile("(?i)^(\\s*CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?)");

	private final android.database.sqlite.SQLiteDatabase db;
	/** SHA-256 of the key this database is open with; null for a plain database. */
	private String keyHash;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** There are no native libraries to load. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		SQLiteDatabase database;
		try {
			database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
		try {
			database.keyHash = database.keep("main", password);
		} catch (RuntimeException e) {
			database.close();
			throw e;
		}
		return database;
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
		return openDatabase(path, password, factory, OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
	}

	/** Checks the key against the one the schema keeps, or gives an empty schema this key. */
	private String keep(String schema, String password) {
		String hash = hash(password);
		if (count("SELECT count(*) FROM " + schema + ".sqlite_master WHERE name != 'android_metadata'", null) == 0) {
			setKey(schema, hash);
		} else {
			String stored = null;
			if (count("SELECT count(*) FROM " + schema + ".sqlite_master WHERE name=?", new String[] { KEY_TABLE }) > 0) {
				try (android.database.Cursor c = db.rawQuery("SELECT hash FROM " + schema + "." + KEY_TABLE, null)) {
					stored = c.moveToFirst() ? c.getString(0) : null;
				}
			}
			if (!Objects.equals(stored, hash)) {
				throw new SQLiteException("file is not a database");
			}
		}
		return hash;
	}

	private void setKey(String schema, String hash) {
		db.execSQL("DROP TABLE IF EXISTS " + schema + "." + KEY_TABLE);
		if (hash != null) {
			db.execSQL("CREATE TABLE " + schema + "." + KEY_TABLE + " (hash TEXT)");
			db.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " VALUES (?)", new Object[] { hash });
		}
	}

	void refuseWrongKey(String password) {
		if (!Objects.equals(keyHash, hash(password))) {
			throw new SQLiteException("file is not a database");
		}
	}

	private static String hash(String password) {
		if (password == null || password.isEmpty()) {
			return null;
		}
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private long count(String sql, String[] args) {
		try (android.database.Cursor c = db.rawQuery(sql, args)) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	private static String unquote(String literal) {
		return literal == null ? null : literal.replace("''", "'");
	}

	public void rawExecSQL(String sql) {
		Matcher m = PRAGMA_KEY.matcher(sql);
		if (m.matches()) {
			if (m.group(1) == null) {
				refuseWrongKey(unquote(m.group(2)));
			} else {
				keyHash = hash(unquote(m.group(2)));
				setKey("main", keyHash);
			}
			return;
		}
		m = ATTACH.matcher(sql);
		if (m.matches()) {
			db.execSQL("ATTACH DATABASE ? AS " + m.group(2), new Object[] { unquote(m.group(1)) });
			try {
				keep(m.group(2), unquote(m.group(3)));
			} catch (RuntimeException e) {
				db.execSQL("DETACH DATABASE " + m.group(2));
				throw e;
			}
			return;
		}
		m = EXPORT.matcher(sql);
		if (m.matches()) {
			export(m.group(1));
			return;
		}
		db.execSQL(sql);
	}

	/** Copies main's tables (with their rows) and indexes into the attached schema. */
	private void export(String schema) {
		List<String[]> objects = new ArrayList<>();
		try (android.database.Cursor c = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE type IN ('table', 'index')"
				+ " AND sql IS NOT NULL AND name NOT LIKE 'sqlite_%' AND name != ? ORDER BY type DESC", new String[] { KEY_TABLE })) {
			while (c.moveToNext()) {
				objects.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
			}
		}
		for (String[] object : objects) {
			db.execSQL(CREATE.matcher(object[2]).replaceFirst("$1" + schema + "."));
			if ("table".equals(object[0])) {
				db.execSQL("INSERT INTO " + schema + ".\"" + object[1] + "\" SELECT * FROM main.\"" + object[1] + "\"");
			}
		}
		if (count("SELECT count(*) FROM " + schema + ".sqlite_master WHERE name='sqlite_sequence'", null) > 0) {
			db.execSQL("INSERT INTO " + schema + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
		}
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
		return new Cursor(db.rawQuery(sql, selectionArgs));
	}

	public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return new Cursor(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return db.insert(table, nullColumnHack, values);
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		return db.replace(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public int getVersion() {
		return db.getVersion();
	}

	public void setVersion(int version) {
		db.setVersion(version);
	}

	public String getPath() {
		return db.getPath();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	/** An Android cursor seen as a SQLCipher one. */
	private static final class Cursor extends CursorWrapper implements net.sqlcipher.Cursor {
		Cursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
