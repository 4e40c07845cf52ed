package com.sap.smp.client.odata.online;

import java.io.IOException;
import java.util.List;

/**
 * Key-value storage contract. get and put work on objects, while getRecord and putRecord work on
 * raw byte arrays under the same String keys. MAXCHUNKSIZE is 1024 * 1024 = 1,048,576. isClosed
 * reports true after reset as well as after close, and reopen takes the database name.
 */
interface Persistency {

	/* Maximum chunk size */
	public static final int MAXCHUNKSIZE = 1024 * 1024;

    /**
     * Retrieves the value for the given key.
     *
     * @param key The key to search for [String]
     * @return The object associated with the key.
     */
    Object get(String key) throws IOException, ClassNotFoundException;

	/**
	 * Inserts a store entry with the specified key
	 *
	 * @param key The key to insert [String]
	 * @param value The objet to insert [Object]
	 */
	void put(String key, Object value) throws IOException;

	/**
	 * Resets the database
	 */
	void reset() throws IOException;

	/**
	 * Closes the database
	 */
	void close() throws IOException;

	/**
	 * Re-opens the database
	 *
	 * @param name The name of the database to open/re-open
	 */
	void reopen(String name) throws IOException;

	/**
	 * Has the database been closed by reset or close
	 *
	 * @return has the database been closed by reset or close
	 */
	boolean isClosed();

	/**
	 * Retrieves the value for the given key.
	 *
	 * @param key The key to search for [String]
	 * @return The record as a bytearray
	 */
	byte[] getRecord(String key) throws IOException, ClassNotFoundException;

	/**
	 * Inserts a store entry with the specified key
	 *
	 * @param key The key to insert [String]
	 * @param record The byte array to insert [byte[] ]
	 */
	void putRecord(String key, byte[] record) throws IOException;

	/**
	 * Deletes the entries with the given keys
	 *
	 * @param keys The keys to be deleted [List]
	 */
	void deleteRows(List<String> keys);
}
