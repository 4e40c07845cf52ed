package com.sap.smp.client.odata.online;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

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

/**
 * Stores serialized objects in an unencrypted SQLite table, splitting large values into chunks.
 * <p>
 * TODO implementation to use a secure database
 */
class UnsecuredPersistencyImpl implements Persistency {
    private ClientLogger logger;

    // Creates and maps a database table - used to store ArrayList information in the format Key:String Value:Byte[]
    // In the case of the ArrayList, the Byte[] contains a serialization of that ArrayList
    private class DatabaseHelper extends SQLiteOpenHelper {

        // TODO bump the version if we make a structural change to the database
        private static final int DATABASE_VERSION = 3;

        /*
         * sql statements for creating & deleting table
         */
        public String createTable = null;
        public String dropTable = null;

        /**
         * Constructor
         * 
         * @param context
         *            the started activity
         * @param dbName
         *            internal name of the database
         * @param tableName
         *            internal name of the table
         */
        public DatabaseHelper(Context context, String dbName, String tableName) {
            // Any version change runs onUpgrade, which drops the table and every stored value.
            super(context, dbName, null, DATABASE_VERSION);

            StringBuffer buffer = new StringBuffer();

            buffer.append("create table ").append(tableName).append(" (").append("key  text primary key, ").append("value blob not null ")
                .append(");");

            createTable = buffer.toString();

            buffer = new StringBuffer();

            buffer.append("DROP TABLE IF EXISTS ").append(tableName);

            dropTable = buffer.toString();
        }

        /**
         * Initialize the database
         * 
         * @param db
         *            the <code>SQLiteDatabase</code> to initialise to the schema
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createTable);
        }

        /**
         * Handles when a database schema version changed - destroy any previous ones and recreate
         * 
         * @param db
         *            the <code>SQLiteDatabase</code>
         * @param oldVersion
         *            previous schema version
         * @param newVersion
         *            new schema version
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The upgrade keeps no data: the table is dropped and created empty at the new schema.
            db.execSQL(dropTable);
            onCreate(db);
        }
    }

    // Database - this is the actual database
    private SQLiteDatabase db = null;

    private String tableName;

    private DatabaseHelper dbHelper;

    private UnsecuredPersistencyImpl(Context context, String dbName, String tableName) {
        this.logger = OnlineODataStore.getLogger();
        // Get the table name for this cache
        this.tableName = tableName;
        // Get our database helper
        this.dbHelper = new DatabaseHelper(context, dbName, tableName);

        // The parent directory is created and the file opened once, so the database file exists at
        // that path before the helper opens it for writing.
        String cacheDBPath = context.getDatabasePath(dbName).getPath();
        File cacheDBPathFile = new File(cacheDBPath);

        if (!cacheDBPathFile.exists()) {
            cacheDBPathFile.getParentFile().mkdirs();
        }
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(cacheDBPath, null);
        database.close();

        this.db = this.dbHelper.getWritableDatabase();
    }

    public static Persistency newInstance(Context context, String dbName, String tableName) {
        return new UnsecuredPersistencyImpl(context, dbName, tableName);
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#get(java.lang.String)
     */
    @Override
    public Object get(String key) throws IOException, ClassNotFoundException {
        if (this.isClosed()) {
            throw new IllegalStateException("Database is closed"); //$NON-NLS-1$
        }

        int numberOfParts = 0;

        // check if required information is not from "_chunks" records
        if (!key.contains("_chunks")) {
            // For the key get the number of parts of the respective array of information to assemble
            Object chunkNumber = this.deserialize(this.getRecord(key + "_chunks"));
            if (chunkNumber == null) {
                numberOfParts = 1;
            } else {
                numberOfParts = (int) chunkNumber;
            }
        }

        // if the data was fragmented during insertion then reassemble parts
        if (numberOfParts > 1) {
            // setup connector byte[]
            // assume we have the p0 key
            byte[] connectedBytes = getRecord(key + "p0");
            try {
                for (int i = 1; i < numberOfParts; i++) {
                    connectedBytes = concatenateByteArrays(connectedBytes, getRecord(key + "p" + i));
                }
            } catch (Exception ex) {
                if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel())) {
                    this.logger.logDebug("UnsecuredPersistencyImpl while trying to connect bytes for key:" + key + " Ex:" + ex);
                }
                throw new IOException("Could not reassemble chunked value for key: " + key, ex);
            }

            return this.deserialize(connectedBytes);
        } else {
            return this.deserialize(getRecord(key));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#put(java.lang.String, java.lang.Object)
     */
    @Override
    public void put(String key, Object value) throws IOException {
        if (this.isClosed()) {
            throw new IllegalStateException("Database is closed"); //$NON-NLS-1$
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ObjectOutputStream objectOutputStream = new ObjectOutputStream(bos);
        objectOutputStream.writeObject(value);

        byte[] byteArray = this.serialize(value);
        // Each stored record holds at most 1 MB (1,048,576 bytes).
        int maxSizeOfRecord = 1024 * 1024;

        // Check to determine if we have too much information to store in one record (1 MB max)
        // Calculate number of parts to break information up into
        int chunksRequired = (int) Math.ceil((float) byteArray.length / (float) maxSizeOfRecord);

        // check if required information is too big to store in one record and fragment if necessary
        if (byteArray.length > maxSizeOfRecord) {
            // Store the number fragments required in _chunks
            putRecord(key + "_chunks", this.serialize(chunksRequired));
            // store each fragment under key + "p" + idx
            for (int partIdentifier = 0; partIdentifier < (chunksRequired - 1); partIdentifier++) {
                // Get the sub-section of the byte array
                byte[] subdivOfByteArray = Arrays.copyOfRange(byteArray, partIdentifier * maxSizeOfRecord, (partIdentifier + 1) * maxSizeOfRecord);
                // Store these bytes in the DB under unique part identifier
                putRecord(key + "p" + partIdentifier, subdivOfByteArray);
            }
            // Copy last part of byte array which would be the remainder
            byte[] lastSubdivOfByteArray = Arrays.copyOfRange(byteArray, (chunksRequired - 1) * maxSizeOfRecord, byteArray.length);
            // Store last part
            putRecord(key + "p" + (chunksRequired - 1), lastSubdivOfByteArray);
        } else {
            // call the datastore to store the record
            this.putRecord(key, byteArray);

            // check if the key existed previously as chunked records and clear them
            Object chunkNumber = null;
            try {
                chunkNumber = this.deserialize(getRecord(key + "_chunks"));
            } catch (ClassNotFoundException e) {
                if (ClientLogLevel.DEBUG.isEnabled(this.logger.getLogLevel())) {
                    this.logger.logDebug("UnsecuredPersistencyImpl chunks not found.");
                }
            }
            // A value that was chunked before and is now small leaves its counter and parts behind
            // unless they are removed. Otherwise get would keep reassembling the old chunks
            // instead of reading the new record.
            if (chunkNumber != null) {
                int numberOfParts = (int) chunkNumber;

                List<String> rowsToDelete = new ArrayList<String>();
                // setup the rows to delete
                rowsToDelete.add(key + "_chunks");
                for (int i = 0; i < numberOfParts; i++) {
                    rowsToDelete.add(key + "p" + i);
                }

                deleteRows(rowsToDelete);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#reset()
     */
    @Override
    public void reset() throws IOException {
        if (this.isClosed()) {
            throw new IOException("Database is closed");
        }

        // Drop then create leaves an empty table with the same schema, with the connection still
        // open.
        this.db.execSQL(dbHelper.dropTable);
        this.db.execSQL(dbHelper.createTable);
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#close()
     */
    @Override
    public void close() throws IOException {
        if (this.isClosed()) {
            throw new IOException("Database is closed");
        }

        this.db.close();
        // A null db is the closed state that isClosed and every other method check.
        this.db = null;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#reopen(java.lang.String)
     */
    @Override
    public void reopen(String encryptionKey) throws IOException {
        if (!this.isClosed()) {
            throw new IOException("Database is not closed");
        }

        this.db = this.dbHelper.getWritableDatabase();
    }

    /*
     * (non-Javadoc)
     * @see com.sap.smp.client.odata.online.Persistency#isClosed()
     */
    @Override
    public boolean isClosed() {
        return this.db == null;
    }

    /**
     * get the value/rows from the Database
     *
     * @param key
     *            in database where the record is in DB
     * @return record stored in DB (as single BYTE[])
     * @throws IOException if an I/O problem is encountered
     * @throws ClassNotFoundException if de-serialization fails
     */
    @Override
    public byte[] getRecord(String key) throws IOException, ClassNotFoundException {
        if (this.isClosed()) {
            throw new IllegalStateException("Database is closed");
        }

        String selection = null;
        String[] selectionArgs = null;

        if (key != null) {
            selection = "key=?";
            selectionArgs = new String[] { key };
        }
        // A null key removes the filter, and the first row of the whole table is returned.
        Cursor cursor = this.db.query(tableName, null, selection, selectionArgs, null, null, null);

        try {
            if ((cursor != null) && cursor.moveToFirst()) {
                // With all columns selected, column 1 is "value", following the create statement's
                // order of key, value.
                return cursor.getBlob(1);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Inserts or replaces a record in the database
     *
     * @param key
     *            in database where the record should be stored
     * @param byteArray
     *            record to store
     * @throws IOException if an I/O problem is encountered
     */
    @Override
    public void putRecord(String key, byte[] byteArray) throws IOException {

        if (this.isClosed()) {
            throw new IllegalStateException("Database is closed");
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put("key", key);
        initialValues.put("value", byteArray);

        // Replace gives upsert semantics on the primary key, so writing an existing key overwrites
        // its blob.
        this.db.replace(tableName, null, initialValues);
    }

    /**
     * Delete specified rows
     * 
     * @param rowsToDelete
     *            array of row keys to delete
     */
    @Override
    public void deleteRows(List<String> rowsToDelete) {
        String[] keys = new String[rowsToDelete.size()];
        keys = rowsToDelete.toArray(keys);

        // Builds one placeholder per key, so three keys give "key in (?,?,?)" with the keys bound
        // as arguments.
        String whereClause = String.format("key in (%s)", TextUtils.join(",", Collections.nCopies(rowsToDelete.size(), "?")));

        this.db.delete(tableName, whereClause, keys);
    }

    /**
     * Serialize an object into a Byte[] to be able to store it in the database
     *
     * @param obj
     *            or java.io.Object to store
     * @return byte[] ready for storage in DB
     * @throws IOException
     *             if an I/O problem occurs
     */
    private byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ObjectOutputStream o = new ObjectOutputStream(b);
        o.writeObject(obj);
        return b.toByteArray();
    }

    /**
     * Takes serialized information and recreates the object
     *
     * @param bytes
     *            the serialized information when stored in the DB
     * @return java.io.Object serialized info
     * @throws IOException
     *             if an I/O problem is encountered
     * @throws ClassNotFoundException
     *             if deserialization fails
     */
    private Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        // if there is nothing return null
        if (bytes == null) {
            // A missing record deserializes to null, which callers read as "no chunks" or "no
            // value".
            return null;
        }

        ByteArrayInputStream b = new ByteArrayInputStream(bytes);
        ObjectInputStream o = new ObjectInputStream(b);
        return o.readObject();
    }

    /**
     * Concatenates 2 byte arrays and return the result
     *
     * @param a
     *            the byte array which lowest values should be first
     * @param b
     *            the byte array which larger values should be later
     * @return byte[] being the concatenation of a and b (in that order)
     */
    private byte[] concatenateByteArrays(byte[] a, byte[] b) {
        // Each call copies both arrays. Reassembling n parts this way copies the leading bytes
        // again on every step.
        byte[] result = new byte[a.length + b.length];

        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

}
