/*
 * Stores serialized Java objects as blobs in an encrypted SQLCipher table keyed by string, acting
 * as a size-bounded cache. put serializes a value and either writes it as one row through
 * putRecord or, above 1 MB, splits it into numbered chunk rows plus a chunk-count row. get
 * reverses this by reading the count row, joining the chunks fetched through getRecord and
 * deserializing the result. When the byte total would reach the limit, put and putRecord call
 * cleanpDB, which deletes the oldest rows by timestamp through deleteRows. The data methods need
 * an open handle: close nulls it and reopen restores it with the key.
 */
package com.sap.smp.client.odata.online;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Implementing the Persistency interface using secured sqlite database.
 */
class SecuredPersistencyImpl implements Persistency {

    /**
     * Kept after construction so reset can reuse its table SQL and reopen can obtain a new
     * writable handle.
     */
    private DatabaseHelper dbHelper;

    // Variable to hold a reference to the Sqlite database
    private SQLiteDatabase db = null;

    /**
     * Passed to the helper, so an existing file with a lower version goes through onUpgrade, which
     * drops the table and every cached row.
     */
    private static final int DATABASE_VERSION = 3;

    // Fraction of the maximum size the cache is reduced to during a
    // cleanup.
    private float cleanUpTreshold = 0.6f;

    // Maximum size of the cache
    private long maxCacheSize;

    // Table name
    private String tableName;

    private ClientLogger logger = OnlineODataStore.getLogger();;

    /**
     * Creates a new instance of the secured persistency provider.
     *
     * @param context the context
     * @param dbName the name of the database
     * @param tableName the name of the table to be used
     * @param encryptionKey the master key to be used for database encryption.
     * @param maxCacheSize the max size of the cache in KB
     * @param delta Percentage of the max size the cache is reduced to when it is cleaned up
     *
     * @return the persistency initialized with secured access
     * @throws ODataContractViolationException an exception of the contract violation
     */
    public static Persistency newInstance(Context context, String dbName, String tableName,
            String encryptionKey, long maxCacheSize, int delta) throws ODataContractViolationException {

        SecuredPersistencyImpl persistency;

        persistency = new SecuredPersistencyImpl(context, dbName, tableName, encryptionKey, maxCacheSize, delta);

        return persistency;
    }

    /**
     * Creates a new instance of the secured persistency provider.
     *
     * @param context the context to be used
     * @param dbName the name of the database
     * @param tableName the name of the table to be used
     * @param encryptionKey the master key to be used for database encryption.
     * @param maxCacheSize the max size of the cache in KB
     * @param delta Percentage of the max size the cache is reduced to when the max size is reached
     *
     * @throws ODataContractViolationException an exception of the contract violation
     */
    private SecuredPersistencyImpl(Context context, String dbName, String tableName, String encryptionKey, long maxCacheSize,
            int delta)
            throws ODataContractViolationException {

        this.tableName = tableName;
        // maxCacheSize arrives in KB; shifting left by 10 multiplies by 1024, so 2048 KB becomes
        // 2,097,152 bytes.
        this.maxCacheSize = maxCacheSize << 10; // We convert it to byte

        if (delta < 0 || delta > 100) {
            throw new ODataContractViolationException(ODataContractViolationException.ErrorCode.InvalidInputParameters);
        }
        // delta is a percentage checked to lie in 0..100 above, so 60 becomes a threshold of 0.6
        // of the byte limit.
        cleanUpTreshold = (float) delta / 100.0f;

        // The SQLCipher native libraries have to be loaded before any database is opened below.
        SQLiteDatabase.loadLibs(context);
        // Create a Helper object for opening, creating...
        dbHelper = new DatabaseHelper(context, dbName, tableName);

        // check if database exists, if not create one
        String dbFileName = context.getDatabasePath(dbName).getPath();
        File dbPath = new File(dbFileName);

        // Creates the databases directory on first use so the open below can create the file.
        if (!dbPath.exists()) {
            dbPath.getParentFile().mkdirs(); // only the first time
        }

        // Opening once with the key tests whether the existing file can be read with it; on
        // failure the file is deleted and recreated empty, so previously cached data is lost.
        try {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFileName, encryptionKey, null);
            database.close();
        } catch (SQLiteException e) {
            // Database file could not be opened. Delete and recreate.
            dbPath.delete();
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(dbFileName, encryptionKey, null);
            database.close();
        }

        // Opening through the helper runs onCreate or onUpgrade as needed, so the table exists
        // before any other method uses db.
        db = dbHelper.getWritableDatabase(encryptionKey);
    }

    /**
     * Holds the create and drop SQL built from the table name; the columns are key, value,
     * timestamp and size_in_bytes in that order, which getRecord relies on when it reads the blob
     * at index 1.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public String createTable = null;
        public String dropTable = null;

        public DatabaseHelper(Context context, String dbName, String tableName) {
            super(context, dbName, null, DATABASE_VERSION);

            createTable = "create table " + tableName + " (key  TEXT PRIMARY KEY, value BLOB NOT NULL, timestamp INTEGER, size_in_bytes INTEGER );";
            dropTable = "DROP TABLE IF EXISTS " + tableName;
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTable);
        }

        /**
         * Any version change empties the cache instead of migrating rows.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Drop the table and create it again.
            db.execSQL(dropTable);
            onCreate(db);
        }
    }

    /**
     * Uses standard Java serialization, so values must be Serializable; the byte length produced
     * here is what put measures against the size limits.
     */
    private byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * A null blob, as getRecord returns on a miss, becomes a null object, which get passes back to
     * signal that nothing is cached.
     */
    private Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        if (data == null) {
            return null;
        }

        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    /**
     * Used by get to rebuild a chunked value one part at a time, so joining n chunks copies the
     * earlier bytes again on each of the n-1 steps.
     */
    private byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    @Override
    public Object get(String key) throws IOException, ClassNotFoundException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }
        // chunksNumber stays 0 when the key itself names a count row, which sends the read down
        // the single-record branch.
        int chunksNumber = 0;

        // A missing count row means the value was stored as one record; otherwise the count row
        // holds the serialized Integer number of parts, read as key+"p0", key+"p1" and so on.
        if (!key.contains("_chunks")) {
            Object response = deserialize(getRecord(key + "_chunks"));
            if (response == null) {
                chunksNumber = 1;
            } else {
                chunksNumber = (Integer) response;
            }
        }

        if (chunksNumber > 1) {
            byte[] connectedBytes = getRecord(key + "p0");
            // A failure while joining chunks is logged and treated as a miss.
            try {
                for (int i = 1; i < chunksNumber; i++) {
                    connectedBytes = concatenateByteArrays(connectedBytes,
                            getRecord(key + "p" + i));
                }
            } catch (Exception ex) {
                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SecuredPersistencyImpl:"
                            + "Exception while trying to connect bytes." + " Ex:"
                            + ex);
                }
                return null;
            }
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                logger.logDebug("SecuredPersistencyImpl:" + "Element found for key:" + key);
                logger.logDebug("------------------------------------------------------------");
                logger.logDebug("RESULT " + key + ": " + new String(connectedBytes, "UTF-8"));
                logger.logDebug("------------------------------------------------------------");
            }

            return deserialize(connectedBytes);
        } else {
            // Covers counts of 0 and 1: the value is read from the plain key row, and a miss
            // yields null.
            return deserialize(getRecord(key));
        }
    }

    @Override
    public byte[] getRecord(String key) throws IOException, ClassNotFoundException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }

        // A null key leaves the query without a where clause, so the first row of the table is
        // returned.
        String whereClause = null;
        String[] whereArgs = null;

        if (key != null) {
            whereClause = "key=?";
            whereArgs = new String[] {
                    key
            };
        }

        Cursor c = db.query(tableName, null, whereClause, whereArgs, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SecuredPersistencyImpl:" + "Element found for key:" + key);
                    logger.logDebug("------------------------------------------------------------");
                    logger.logDebug("getting key " + key + ": " + new String(c.getBlob(1), "UTF-8"));
                    logger.logDebug("------------------------------------------------------------");
                }

                // Index 1 is the value column because the query selects all columns in table
                // order.
                return c.getBlob(1);
            } else {
                if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
                    logger.logDebug("SecuredPersistencyImpl:" + "Element not found for key:" + key);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }

        }

        return null;
    }

    @Override
    public void put(String key, Object value) throws IOException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }

        // Serialized values longer than this are split into chunk rows.
        int maxSizeOfRecord = 1024 * 1024; // 1MB
        byte[] byteArray = serialize(value);

        // A value larger than the whole cache is not stored at all, and any existing entry for the
        // key stays as it was.
        if (this.maxCacheSize < byteArray.length) {
            return;
        }

        // E.g. a 2,621,440-byte value gives 2.5, rounded up to 3 chunks: p0 and p1 of 1,048,576
        // bytes each and p2 with the remaining 524,288.
        int chunksRequired = (int) Math.ceil((float) byteArray.length / maxSizeOfRecord);

        if (byteArray.length > maxSizeOfRecord) {
            // Here the size is the length of the database file, whereas putRecord sums the
            // size_in_bytes column.
            int currentSize = this.getCurrentSize(); // Size of the database file

            // Eviction is done once for the whole value before its chunks are written; each
            // putRecord below still makes its own check.
            if (currentSize + byteArray.length >= this.maxCacheSize) {
                cleanpDB(byteArray.length, currentSize);
            }

            // The count row is written first; get uses it to know how many part rows to join.
            putRecord(key + "_chunks", serialize(chunksRequired));
            for (int partIdentifier = 0; partIdentifier < chunksRequired - 1; partIdentifier++) {
                byte[] subdivOfByteArray = Arrays.copyOfRange(byteArray, partIdentifier * maxSizeOfRecord,
                        (partIdentifier + 1) * maxSizeOfRecord);

                putRecord(key + "p" + partIdentifier, subdivOfByteArray);
            }

            // The last chunk takes whatever remains, which may be shorter than 1 MB.
            byte[] lastSubdivOfByteArray = Arrays.copyOfRange(byteArray,
                    (chunksRequired - 1) * maxSizeOfRecord, byteArray.length);
            // Last entry
            putRecord(key + "p" + (chunksRequired - 1), lastSubdivOfByteArray);
        } else {
            // Removing a count row left by an earlier chunked write of this key makes get read
            // this single record instead of old chunks.
            String[] whereArgs = new String[] {
                key + "_chunks"
            };
            db.delete(tableName, "key=?", whereArgs);

            putRecord(key, byteArray);
        }
    }

    @Override
    public void putRecord(String key, byte[] byteArray) throws IOException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }

        // replace below overwrites any row with the same key, so rewriting a key updates its
        // value, timestamp and size.
        ContentValues initialValues = new ContentValues();
        initialValues.put("key", key);
        initialValues.put("value", byteArray);

        long currentTime = System.currentTimeMillis();
        // cleanpDB orders by this write time, so a rewritten row counts as newest.
        initialValues.put("timestamp", currentTime);
        initialValues.put("size_in_bytes", byteArray.length);
        int currentSize;
        // The cache size here is the sum of stored blob sizes, not the file size.
        Cursor cursor = db.rawQuery("SELECT SUM(size_in_bytes) FROM " + this.tableName, null);
        if (cursor.moveToFirst()) {
            currentSize = cursor.getInt(0);
        } else {
            if (ClientLogLevel.WARNING.isEnabled(logger.getLogLevel())) {
                logger.logWarning("SecuredPersistencyImpl: " +
                        "Cant read the cache, since the cache is closed.");
            }
            // Without a result row the record is not written.
            return;
        }
        cursor.close();

        // E.g. limit 10,485,760, stored 9,000,000 and a 2,000,000-byte record: 11,000,000 reaches
        // the limit, so old rows are evicted before the write.
        if (currentSize + byteArray.length >= this.maxCacheSize) {
            cleanpDB(byteArray.length, currentSize);
        }

        db.replace(this.tableName, null, initialValues);
        // Only used for the free-space figure in the debug log.
        currentSize += byteArray.length;
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("SecuredPersistencyImpl: " +
                    "Replace element key:" + key + " time:" + currentTime + " size:" + byteArray.length
                    + " free space:" + (this.maxCacheSize - currentSize));
            logger.logDebug("------------------------------------------------------------");
            logger.logDebug("putting key " + key + ": " + new String(byteArray, "UTF-8"));
            logger.logDebug("------------------------------------------------------------");
        }
    }

    /**
     * Get the size of the file where the cache is kept.
     *
     * @return Current size of the db file - rounded down
     */
    private int getCurrentSize() {
        long dbSize = new File(db.getPath()).length();
        return (int) dbSize;
    }

    /**
     * Evicts rows oldest first until the projected size, currentSize plus bytesFor, drops to
     * cleanUpTreshold of the limit or no rows remain; the oldest row is always deleted when the
     * table is not empty. E.g. limit 10 MB, threshold 0.6, current 9.5 MB and 1 MB incoming: the
     * projected 10.5 MB must fall to 6 MB, so the oldest rows totalling at least 4.5 MB go.
     */
    private void cleanpDB(int bytesFor, int currentSize) {
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("SecuredPersistencyImpl: " +
                    "Max size reached. Starting cleanup.");
        }
        String[] cols = {
                "key", "timestamp", "size_in_bytes"
        };

        // Ordering by timestamp ascending puts the least recently written rows first.
        Cursor cursor = db.query(this.tableName, cols, null, null, null, null, "timestamp");
        List<String> keys = new ArrayList<>();
        // An empty table leaves nothing to evict.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        long freedSize = currentSize + bytesFor;
        long needed = (long) (this.cleanUpTreshold * this.maxCacheSize);

        // The first row is taken before the loop tests the target, so at least one row is removed.
        keys.add(cursor.getString(0));
        freedSize -= cursor.getLong(2);

        while (freedSize > needed) {
            if (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
                freedSize -= cursor.getLong(2);

            } else {
                break;
            }

        }
        cursor.close();
        // All selected keys go in one delete; since each chunk row has its own timestamp, parts of
        // a chunked value can be evicted apart from its count row, and get then turns the failed
        // join into null.
        deleteRows(keys);
        // Update the current size
        cursor = db.rawQuery("SELECT SUM(size_in_bytes) FROM " + this.tableName, null);
        if (cursor.moveToFirst()) {
            currentSize = cursor.getInt(0);
        }

        cursor.close();
    }

    @Override
    public void deleteRows(List<String> keys) {
        String[] keysArray = new String[keys.size()];
        keysArray = keys.toArray(keysArray);

        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("SecuredPersistencyImpl: Delete " + keys.toString());
        }

        // Builds one placeholder per key, e.g. three keys give "key in (?,?,?)", so the keys are
        // bound as arguments rather than written into the SQL.
        String deleteQuery = String.format("key in (%s)",
                TextUtils.join(",", Collections.nCopies(keys.size(), "?")));

        db.delete(tableName, deleteQuery, keysArray);
    }

    @Override
    public void reset() throws IOException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }

        // Drops and recreates the table directly, emptying the cache without going through the
        // helper's version handling.
        db.execSQL(dbHelper.dropTable);
        db.execSQL(dbHelper.createTable);
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel())) {
            logger.logDebug("SecuredPersistencyImpl: " +
                    "Reset.");
        }
    }

    @Override
    public void close() throws IOException {
        if (isClosed()) {
            throw new IOException("Database is closed");
        }

        // isClosed tests for null, so after this every data method throws until reopen.
        db.close();
        db = null;
    }

    @Override
    public void reopen(String encryptionKey) throws IOException {
        if (!isClosed()) {
            throw new IOException("Database is not closed");
        }

        // The helper opens a new writable handle with the given key, which has to match the key
        // the file was encrypted with.
        db = dbHelper.getWritableDatabase(encryptionKey);
    }

    @Override
    public boolean isClosed() {
        return db == null;
    }
}
