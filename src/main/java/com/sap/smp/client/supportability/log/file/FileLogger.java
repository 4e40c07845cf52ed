/*
 * Appends serialized log entries to files in the app's files directory on a dedicated handler
 * thread, rotates full files into numbered copies, and reads them back with filtering. A caller's
 * log() takes a semaphore permit and posts the entry, and FileLoggerCallback writes it as a
 * length-prefixed record and releases the permit. When the active file would exceed fileSize, it
 * is renamed to fileName.N, with N cycling modulo fileCount, and files older than fileAge are
 * removed. setContext must run before any file operation because it sets root. The static settings
 * are shared by every instance and thread.
 */
package com.sap.smp.client.supportability.log.file;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.log.ClientLogEntryImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

public final class FileLogger {

	private static final String LOG_TAG = "FILE_LOGGER";

	public static final String FILE_NAME_DEF = "application.log";
	/**
	 * Size limit in bytes, compared against File.length() plus the pending record.
	 */
	public static final int FILE_SIZE_MAX_DEF = 102400;
	/**
	 * Age limit in milliseconds (seven days), compared against now minus lastModified().
	 */
	public static final int FILE_AGE_MAX_DEF = 604800000;
	public static final int FILE_COUNT_MAX_DEF = 10;

	private static final String K_LOG_FILE_NAME = "file_name";
	private static final String K_LOG_FILE_SIZE = "file_size";
	private static final String K_LOG_FILE_COUNT = "file_count";
	private static final String K_LOG_FILE_AGE = "file_age";

	private static final String PROPERTY_FILE = "sap-supportability.properties";
	private static final String DOT = ".";

	/**
	 * Caps the number of entries queued but not yet written; further log() calls block until the
	 * handler thread catches up.
	 */
	private static final int MAX_LOG_QUEUE_SIZE = 250;

	/**
	 * Defaults that setContext may overwrite from the properties asset.
	 */
	private static String fileName = FILE_NAME_DEF;
	private static int fileSize = FILE_SIZE_MAX_DEF;
	private static int fileCount = FILE_COUNT_MAX_DEF;
	private static int fileAge = FILE_AGE_MAX_DEF;

	private final Semaphore semaphore = new Semaphore(MAX_LOG_QUEUE_SIZE);
	/**
	 * Written by setContext on the caller's thread and read on the handler thread, so it is
	 * volatile.
	 */
	private volatile File root;
	private final Handler logHandler;
	private final FileLoggerCallback fileLoggerCallback;
	private final Properties logProps = new Properties();
	/**
	 * -1 means the rotation counter has not yet been seeded from the files on disk.
	 */
	private final AtomicLong fileIndex = new AtomicLong(-1);
	/**
	 * Files collected by uploadClientLogs and deleted by uploadFinished(true); both methods are
	 * synchronized on this instance.
	 */
	private final List<File> uploaded = new ArrayList<File>();

	public static FileLogger getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Every write is serialized onto one looper thread, so appends to the active file never
	 * interleave.
	 */
	private FileLogger() {
		HandlerThread handlerThread = new HandlerThread(
				"SAP-FileLoggerHandler");
		handlerThread.start();
		this.fileLoggerCallback = new FileLoggerCallback();
		logHandler = new Handler(handlerThread.getLooper(), fileLoggerCallback);
	}

	/**
	 * The permit is released in handleMessage after the write. If the wait is interrupted, the
	 * entry is not queued and an IllegalStateException is thrown.
	 */
	public void log(ClientLogEntryImpl lEntry) {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		Message msg = logHandler.obtainMessage();
		msg.obj = lEntry;
		logHandler.sendMessage(msg);
	}

	/**
	 * Reads lazily from a file list taken at call time. A null id matches any source, a null level
	 * means ALL, and otherwise entries pass when their grade is at or below the requested grade.
	 */
	public Iterator<ClientLogEntry> iterateLogEntries(final String id,
			ClientLogLevel level) {
		final ClientLogLevel logLevel = (level == null) ? ClientLogLevel.ALL
				: level;

		final List<File> logFiles = getLogFiles();

		return new Iterator<ClientLogEntry>() {

			private final Iterator<File> itLogFiles = logFiles.iterator();
			private File lf;
			private DataInputStream din;
			private ClientLogEntry next;

			{
				// Prefetches the first match so that hasNext() is correct before the first next().
				jumpToNext();
			}

			@Override
			public boolean hasNext() {
				return next != null;
			}

			@Override
			public ClientLogEntry next() {
				try {
					return next;
				} finally {
					jumpToNext();
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override
			protected void finalize() throws Throwable {
				// Closes a stream left open when the iterator is dropped partway through a file.
				if (din != null) {
					din.close();
				}
			}

			// Loops until a matching entry is found or every file is consumed. Filtered-out
			// records and files that no longer exist are skipped.
			private void jumpToNext() {
				this.next = null;

				while (this.next == null
						&& (itLogFiles.hasNext() || this.din != null)) {
					try {
						if (this.din == null) {
							while (itLogFiles.hasNext()) {
								File lf = itLogFiles.next();
								if (lf.exists()) {
									this.din = new DataInputStream(
											new FileInputStream(lf));
									this.lf = lf;
									break;
								}
							}
						}

						if (this.din != null) {

							// Each record is a 4-byte length followed by that many payload bytes,
							// as written by FileLoggerCallback.log. available() > 0 is taken to
							// mean another record remains.
							if (din.available() > 0) {
								int length = this.din.readInt();
								byte[] eBytes = new byte[length];
								int c = 0;
								// A single read() may return fewer bytes than requested, and any
								// short read is treated as an error.
								if ((c = this.din.read(eBytes)) != length) {
									throw new IllegalStateException(
											"Unexpected number of bytes read when deserializing log entry. Expected: "
													+ length + ", Actual: " + c);
								}

								ClientLogEntry entry = FileLogSerializer
										.deserialize(eBytes);
								if (entry != null
										&& (id == null || id.equals(entry
												.getSourceName()))
										&& (logLevel == ClientLogLevel.ALL || entry
												.getLogLevel().getGrade() <= logLevel
												.getGrade())) {
									this.next = entry;
								}

							} else {
								try {
									this.din.close();
								} catch (IOException e) {
									Log.w(LOG_TAG,
											"Failed to close input stream during getting log entries. Continuing as this error is recoverable.",
											e);
								} finally {
									this.din = null;
								}
							}
						}
					} catch (FileNotFoundException e) {
						// The file vanished between exists() and open. din stays null, so the loop
						// continues with the next file.
						Log.w(LOG_TAG,
								"Failed to get log entries from file: " + this.lf,
								e);
					} catch (IOException e) {
						// very ugly, should really change the API and declare
						// the exception.
						throw new IllegalStateException(
								"Failed to get log entries", e);
					}
				}
			}
		};
	}

	public List<ClientLogEntry> getLogEntries(String id, ClientLogLevel level) {
		List<ClientLogEntry> entries = new ArrayList<ClientLogEntry>();

		Iterator<ClientLogEntry> it = iterateLogEntries(id, level);
		while (it.hasNext()) {
			ClientLogEntry entry = it.next();
			entries.add(entry);
		}

		return entries;
	}

	/**
	 * Lists names starting with fileName, ordered by numeric suffix, with the active base file
	 * (index -1) first. Because the TreeSet compares by index only, names with equal index
	 * collapse to one.
	 */
	public List<File> getLogFiles() {
		Set<String> logFileNames = new TreeSet<String>(
				new LogFileNameComparator());
		List<File> logFileList = new ArrayList<File>();

		for (String file : this.root.list()) {
			if (file.startsWith(fileName)) {
				logFileNames.add(file);
			}
		}

		for (String fn : logFileNames) {
			File lf = new File(this.root, fn);
			logFileList.add(lf);
		}

		return logFileList;
	}

	private static class LogFileNameComparator implements Comparator<String> {

		@Override
		public int compare(String f1, String f2) {
			int i1 = FileLogger.getLogFileIndex(f1);
			int i2 = FileLogger.getLogFileIndex(f2);
			return i1 - i2;
		}
	}

	/**
	 * For example, "application.log.3" splits on dots into three tokens and yields 3, while
	 * "application.log" yields -1. This relies on fileName having exactly one dot.
	 */
	private static int getLogFileIndex(String f) {
		int i = -1;
		List<String> fParts = new ArrayList<String>();

		StringTokenizer fT = new StringTokenizer(f, DOT);
		while (fT.hasMoreElements()) {
			fParts.add(fT.nextToken());
		}

		if (fParts.size() > 2) {
			i = Integer.valueOf(fParts.get(2));
		}
		return i;
	}

	private long getNextLogFileIndex() {
		// On first use the counter resumes after the newest rotated file on disk, or gets 0 when
		// none exists; with fileCount 10 the sequence is 0..9, then 10 % 10 = 0 reuses the oldest
		// slot.
		if (fileIndex.get() < 0) {
			// compareAndSet lets only the first caller seed the counter when several race.
			fileIndex.compareAndSet(-1, findNewestLogFileIndex());
		}
		return fileIndex.incrementAndGet() % fileCount;
	}

	/**
	 * Chooses by modification time, not by index, because indices wrap: after a wrap, .2 can be
	 * newer than .9.
	 */
	private long findNewestLogFileIndex() {
		long newest = -1;
		long newestTime = Long.MIN_VALUE;
		for (File lf : getLogFiles()) {
			int i = getLogFileIndex(lf.getName());
			if (i >= 0 && lf.lastModified() > newestTime) {
				newestTime = lf.lastModified();
				newest = i;
			}
		}
		return newest;
	}

	public void setContext(Context ctx) {
		// root is set before the properties are read, so a missing asset still leaves the logger
		// usable with its current settings.
		this.root = ctx.getFilesDir();

		InputStream iStream = null;
		try {
			iStream = ctx.getAssets().open(PROPERTY_FILE);
			logProps.load(iStream);
		} catch (IOException e) {
			return;
		} finally {
			if (iStream != null) {
				try {
					iStream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Failed to close property file", e);
				}
			}
		}

		fileName = logProps.getProperty(K_LOG_FILE_NAME, FILE_NAME_DEF);
		// Each key is parsed on its own; a non-numeric value keeps the previous setting and logs a
		// warning.
		try {
			fileSize = Integer.valueOf((logProps.getProperty(K_LOG_FILE_SIZE,
					String.valueOf(FILE_SIZE_MAX_DEF))));
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "Failed to set file size from configuration", e);
		}
		try {
			fileCount = Integer.valueOf((logProps.getProperty(K_LOG_FILE_COUNT,
					String.valueOf(FILE_COUNT_MAX_DEF))));
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "Failed to set file count from configuration", e);
		}
		try {
			fileAge = Integer.valueOf((logProps.getProperty(K_LOG_FILE_AGE,
					String.valueOf(FILE_AGE_MAX_DEF))));
		} catch (NumberFormatException e) {
			Log.w(LOG_TAG, "Failed to set file age from configuration", e);
		}
	}

	/**
	 * Files are deleted only on success, but the list is cleared either way, so a failed upload
	 * must call uploadClientLogs again.
	 */
	public synchronized void uploadFinished(boolean success) {
		if (success) {
			for (File file : this.uploaded) {
				file.delete();
			}
		}
		this.uploaded.clear();
	}

	public synchronized void uploadClientLogs() {
		// Rotates the active file first so that its contents are included. The base file itself is
		// then excluded because it is the new empty target.
		fileLoggerCallback.switchToNewFile();
		for (String fileName : this.root.list()) {
			if (fileName.startsWith(FileLogger.fileName)
					&& !fileName.equals(FileLogger.fileName)) {
					File f = new File(this.root, fileName);
					uploaded.add(f);
			}
		}
	}

	private static class SingletonHolder {
		private static final FileLogger INSTANCE = new FileLogger();
	}

	/**
	 * Runs on the handler thread. Its methods are synchronized on this callback because
	 * switchToNewFile is also called from other threads.
	 */
	private class FileLoggerCallback implements Handler.Callback {

		private static final String LOG_TAG = "FILE_LOGGER_TASK";
		private static final String DOT = ".";

		private File currLogFile;

		@Override
		public boolean handleMessage(Message msg) {
			try {
				ClientLogEntryImpl entry = (ClientLogEntryImpl) msg.obj;
				// never let unchecked exceptions interfere with the internal
				// semaphore method
				log(entry);
				return false;
			} finally {
				// Released in finally so that a failing write cannot leak a permit and eventually
				// block every caller of log().
				semaphore.release();
			}
		}

		private synchronized void log(ClientLogEntryImpl lEntry) {
			if (this.currLogFile == null) {
				this.currLogFile = new File(root, fileName);
			}

			byte[] eBytes = FileLogSerializer.serialize(lEntry);

			// account for the extra 4 bytes we'll write to store the length of
			// the entry (deserialization step)
			if (currLogFile.length() + eBytes.length + 4 > fileSize) {
				// switch to new file
				switchToNewFile();
			}

			OutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Append mode creates the base file on its first write after a rotation.
				fout = new FileOutputStream(this.currLogFile, true);
				int length = eBytes.length;
				dout = new DataOutputStream(fout);
				dout.writeInt(length);
				dout.flush();
				fout.write(eBytes);
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Failed to write log into file", e);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Failed to write log into file", e);
			} finally {
				if (dout != null) {
					try {
						dout.close();
						if (fout != null) {
							fout.close();
						}
					} catch (IOException e) {
						Log.e(LOG_TAG,
								"Failed to close stream during log writing", e);
					}
				}
			}

		}

		private synchronized void switchToNewFile() {
			// Before the first write, currLogFile is null, so uploads or wipes at that point
			// rotate nothing.
			if (this.currLogFile == null) {
				return;
			}

			long fileIndex = FileLogger.this.getNextLogFileIndex();

			// Any existing fileName.N is deleted first, so the slot's old contents are replaced.
			this.currLogFile.renameTo(createLogFile(root, fileIndex));
			this.currLogFile = new File(root, fileName);
		}

		/**
		 * Returns null when root is not writable.
		 */
		private File createLogFile(File root, long index) {
			File logFile = null;
			final StringBuilder fnBuilder = new StringBuilder(fileName);
			fnBuilder.append(DOT).append(index);

			if (root.canWrite()) {
				// delete if it exists
				logFile = new File(root, fnBuilder.toString());
				if (logFile.exists()) {
					logFile.delete();
				}
			}

			// The age sweep runs on every rotation over all log files, including the base file.
			checkForOldLogFiles();

			return logFile;
		}

		private void checkForOldLogFiles() {
			List<File> logFiles = FileLogger.getInstance().getLogFiles();
			for (File lf : logFiles) {
				long age = System.currentTimeMillis() - lf.lastModified();
				// For example, a file modified eight days ago has age 691200000 > 604800000 and is
				// deleted.
				if (age > fileAge) {
					lf.delete();
				}
			}
		}
	}

	public void wipeLogs() {
		// Rotates first so that the active contents are also removed, leaving a fresh empty base
		// path.
		this.fileLoggerCallback.switchToNewFile();
		for (String fileName : this.root.list()) {
			if (fileName.startsWith(FileLogger.fileName)
					&& !fileName.equals(FileLogger.fileName)) {
				File f = new File(this.root, fileName);
				f.delete();
			}
		}
	}
}
