package com.sap.smp.client.supportability.log.file;

import android.util.Log;

import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.log.ClientLogEntryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Thread safe one time collaborator for serializing LogEntry's */
class FileLogSerializer {

	private static final String TAG = "SAP-FileLogSerializer";

	/**
	 * Serialize the given {@link ClientLogEntryImpl} log record.
	 *
	 * @param logRecord
	 * @return byte[] representation of the given {@link ClientLogEntryImpl}.
	 */
	static byte[] serialize(ClientLogEntryImpl logRecord) {
		byte[] eBytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(bos);

			// A null record still yields bytes, the stream header alone, not an empty array.
			if (logRecord != null) {
				oos.writeObject(logRecord);
			}

			eBytes = bos.toByteArray();

		}catch(NotSerializableException ex){
			//Try to handle case where Exception in log entry is not serializable
			//Replace exception with our own serializable implementation
			Log.w(TAG,"Not serializable exception: ", logRecord.getException());
			// The substitute keeps only the message and stack trace, not the original type or
			// cause. The caller's record is changed in place and keeps the substitute.
			Exception exception = new Exception(logRecord.getException().getMessage());
			exception.setStackTrace(logRecord.getException().getStackTrace());
			logRecord.setException(exception);

			//Now that we have replaced no serialize-able exception, re-attempt to serialize log entry
			try {
				if (oos != null) {
					closeQuietly(oos);
				}
				//Discard the partially written first attempt
				bos.reset();
				//Create new object output stream
				oos = new ObjectOutputStream(bos);
				oos.writeObject(logRecord);
				eBytes = bos.toByteArray();
				Log.d(TAG, "Succesfully serialized entry by replacing exception with custom exception");

			} catch (Exception e){
				// If the retry also fails, the failure is only logged and null is returned.
				Log.e(TAG, "Error serializing log entry with custom exception", e);
			}

		} catch (IOException ex) {
			Log.e(TAG, "Error serializing log entry", ex);
			// Any other I/O failure is rethrown unchecked, so callers see IllegalStateException
			// rather than IOException.
			throw new IllegalStateException(ex);
		} finally {
			//whatever happens need to make sure we close the stream
			if (oos != null) {
				// closeQuietly throws on a close failure, so a failure here replaces any exception
				// already propagating.
				closeQuietly(oos);
			}
		}

		return eBytes;
	}

	/**
	 * Convert a byte array of a serialized log record into a {@link ClientLogEntry}
	 *
	 * @param logRecord The byte array of a serialized log record
	 * @return the deserialized entry, or null if the object is not a {@link ClientLogEntry}
	 */
	static ClientLogEntry deserialize(byte[] logRecord) {

		ClientLogEntry entry = null;
		// A null array throws NullPointerException here, before the try block.
		ByteArrayInputStream bis = new ByteArrayInputStream(logRecord);
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(bis);
			Object o = ois.readObject();
			// An object of any other type gives null. I/O and missing-class failures are rethrown
			// as IllegalStateException.
			if (o instanceof ClientLogEntry) {
				entry = (ClientLogEntry) o;
			}
		} catch (IOException e) {
			Log.e(TAG, "Error during deserialization of log records", e);
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "Error during deserialization of log records", e);
			throw new IllegalStateException(e);
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
				//Ignore
			}
		}

		return entry;
	}

	/** Closes the stream; a failure to close is rethrown as {@link IllegalStateException}. */
	private static void closeQuietly(ObjectOutputStream resource) {
		try {
			resource.close();
		} catch (IOException e) {
			Log.e(TAG, "Error closing output stream during log entry serialization", e);
			throw new IllegalStateException(e);
		}
	}

	private FileLogSerializer(){

	}

}
