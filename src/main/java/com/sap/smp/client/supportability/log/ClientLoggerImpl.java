/*
 * Builds one log entry per call for this logger's id and passes it to the shared file and console
 * sinks. All the overloads lead into the four-argument log, which stamps the entry with a fresh
 * UUID, the current time and time zone, the root context id, an optional transaction id and the
 * manager's correlation id. The entry is written only when its level passes the threshold, and
 * only to destinations present in the set. The level and destinations are read under this
 * instance's read lock and replaced under its write lock. Stored entries can be read back only
 * through FileLogger, and only when FILESYSTEM is a destination.
 */
package com.sap.smp.client.supportability.log;

import android.content.Context;

import com.sap.smp.client.supportability.ClientLogDestination;
import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.TraceInfo;
import com.sap.smp.client.supportability.log.console.ConsoleLogger;
import com.sap.smp.client.supportability.log.file.FileLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Internal implementation of the ClientLogger.
 * 
 * Level and destinations are guarded by a read/write lock.
 */
class ClientLoggerImpl implements ClientLogger  {

	/**
	 * {@link String} used as the application of the Client Log Entry
	 */
	private static final String EMPTY = " ";
	/**
	 * Reference to FileLogger
	 */
	private static final FileLogger fLogger = FileLogger.getInstance();
	/**
	 * Reference to ConsoleLogger
	 */
	private static final ConsoleLogger cLogger = ConsoleLogger.getInstance();
	/**
	 * {@link ClientLogManagerImpl} that created the logger
	 */
	private final ClientLogManagerImpl manager;
	/**
	 * ID of the ClientLogger
	 */
	private final String id;
	/**
	 * {@link ReadWriteLock}
	 */
	private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
	 * {@link ClientLogLevel}
	 */
    private ClientLogLevel level;
    /**
	 * {@link ClientLogLevel}
	 */
    private ClientLogLevel prevLevel;
    /**
	 * {@link EnumSet} of {@link ClientLogDestination}
	 */
    private EnumSet<ClientLogDestination> destinations;
    /**
     * rootContextID
     */
    private String rcId;
	
	/**
	 * Constructor
	 * @param manager ClientLogManagerImpl instance.
	 * @param ctx Android context instance.
	 * @param id ID of the ClientLogger
	 * @param level Default client log level of the ClientLogger.
	 * @param destinations Destinations of the ClientLogger
	 */
	ClientLoggerImpl(
			ClientLogManagerImpl manager,
			Context ctx,
			String id,
			ClientLogLevel level,
			EnumSet<ClientLogDestination> destinations) {

		super();
		this.manager = manager;
		this.id = id;
		this.level = level;
		// prevLevel starts equal to level, so clearing the root context id before one was ever set
		// leaves the constructor's level in place.
		this.prevLevel = level;
		this.destinations = destinations;
		// fLogger is static and shared by every logger, so each new logger passes its own ctx to
		// the same FileLogger instance.
		fLogger.setContext(ctx);
	}

	public ClientLogLevel getLogLevel() {
        rwl.readLock().lock();

        try {
            return this.level;
        } finally {
            rwl.readLock().unlock();
        }
	}

	public EnumSet<ClientLogDestination> getLogDestinations() {
        rwl.readLock().lock();

        try {
    		// Returns the stored set reference itself, not a copy; the lock covers only the read
    		// of the field.
    		return this.destinations;
        } finally {
            rwl.readLock().unlock();
        }
	}

	public boolean isDestinationSet(ClientLogDestination destination) {
		
		// A null destination is answered with false without taking the lock.
		if (destination == null) {
			return false;
		} else {
	        rwl.readLock().lock();

	        try {
				return this.destinations.contains(destination);
	        } finally {
	            rwl.readLock().unlock();
	        }
		}
	}

	public void log(ClientLogLevel level, String msg) {
		this.log(level, msg, null, null);
	}

	public void logFatal(String msg) {
		this.log(ClientLogLevel.FATAL, msg);
	}

	public void logError(String msg) {
		this.log(ClientLogLevel.ERROR, msg);
	}

	public void logWarning(String msg) {
		this.log(ClientLogLevel.WARNING, msg);
	}

	public void logDebug(String msg) {
		this.log(ClientLogLevel.DEBUG, msg);
	}

	public void logInfo(String msg) {
		this.log(ClientLogLevel.INFO, msg);
	}

	public void log(ClientLogLevel level, String msg, Throwable exp) {
		this.log(level, msg, exp, null);
	}

	public void logFatal(String msg, Throwable exp) {
		this.log(ClientLogLevel.FATAL, msg, exp);
	}

	public void logError(String msg, Throwable exp) {
		this.log(ClientLogLevel.ERROR, msg, exp);
	}

	public void logWarning(String msg, Throwable exp) {
		this.log(ClientLogLevel.WARNING, msg, exp);
	}

	public void logDebug(String msg, Throwable exp) {
		this.log(ClientLogLevel.DEBUG, msg, exp);
	}

	public void logInfo(String msg, Throwable exp) {
		this.log(ClientLogLevel.INFO, msg, exp);
	}

	public void log(ClientLogLevel level, String msg, TraceInfo trInfo) {
		this.log(level, msg, null, trInfo);
	}

	public void logFatal(String msg, TraceInfo trInfo) {
		this.log(ClientLogLevel.FATAL, msg, trInfo);
	}

	public void logError(String msg, TraceInfo trInfo) {
		this.log(ClientLogLevel.ERROR, msg, trInfo);
	}

	public void logWarning(String msg, TraceInfo trInfo) {
		this.log(ClientLogLevel.WARNING, msg, trInfo);
	}

	public void logDebug(String msg, TraceInfo trInfo) {
		this.log(ClientLogLevel.DEBUG, msg, trInfo);
	}

	public void logInfo(String msg, TraceInfo trInfo) {
		this.log(ClientLogLevel.INFO, msg, trInfo);
	}

	public void log(ClientLogLevel level, String msg, Throwable exp, TraceInfo trInfo) {
		// The manager's trace-state read lock is taken before this logger's read lock, and the
		// nested finally blocks release them in reverse order; logging waits while the trace-state
		// write lock is held elsewhere.
		ReadWriteLock traceStateRwl = this.manager.getTraceStateLock();
		traceStateRwl.readLock().lock();
		try {
			rwl.readLock().lock();
			try {
				// The entry is fully built before the level check, so calls that are filtered out
				// still create a timestamp and a GUID.
				Date date = Calendar.getInstance().getTime();
				TimeZone tz = TimeZone.getDefault();
				ClientLogEntryImpl logEntry = new ClientLogEntryImpl(
						this.id, level, msg, date, tz);
				String gId = UUID.randomUUID().toString();
				logEntry.setGuid(gId);
				// The application field always receives the single-space constant, never a real
				// application name.
				logEntry.setApplication(ClientLoggerImpl.EMPTY);
				logEntry.setRootContextId(rcId);
				// Without TraceInfo the transaction id is simply left unset on the entry.
				if (trInfo != null) {
					logEntry.setTransactionId(trInfo.getTransactionID());
				}
				// The correlation id is fetched from the manager on every call, so a change made
				// there shows up in the next entry.
				logEntry.setCorrelationId(this.manager.internalGetSMPCorrelationId());
				logEntry.setException(exp);
				// An entry passes when its level's grade is no greater than the threshold's grade;
				// for example, with a threshold grade of 3, grades 0 to 3 are written and grade 4
				// is dropped.
				if (level.getGrade() <= this.level.getGrade()) {
					if (destinations.contains(
							ClientLogDestination.FILESYSTEM)) {
						// When both destinations are set, the same entry object goes first to the
						// file sink and then to the console.
						fLogger.log(logEntry);
					}
					if (destinations.contains(
							ClientLogDestination.CONSOLE)) {
						cLogger.log(logEntry);
					}
				}
			} finally {
				rwl.readLock().unlock();
			}
		} finally {
			traceStateRwl.readLock().unlock();
		}
	}

	public void logFatal(String msg, Throwable exp, TraceInfo trInfo) {
		this.log(ClientLogLevel.FATAL, msg, exp, trInfo);
	}

	public void logError(String msg, Throwable exp, TraceInfo trInfo) {
		this.log(ClientLogLevel.ERROR, msg, exp, trInfo);
	}

	public void logWarning(String msg, Throwable exp, TraceInfo trInfo) {
		this.log(ClientLogLevel.WARNING, msg, exp, trInfo);
	}

	public void logDebug(String msg, Throwable exp, TraceInfo trInfo) {
		this.log(ClientLogLevel.DEBUG, msg, exp, trInfo);
	}

	public void logInfo(String msg, Throwable exp, TraceInfo trInfo) {
		this.log(ClientLogLevel.INFO, msg, exp, trInfo);
	}
	
	/********* methods reserved for SAP internal use only **********/
	void setLogLevel(ClientLogLevel newLevel) {
        rwl.writeLock().lock();
        try {
        	// Only the current threshold changes; prevLevel keeps the value saved by
        	// setRootContextId, so clearing the root context id afterwards restores that saved
        	// level rather than this one.
        	this.level = newLevel;
        } finally {
            rwl.writeLock().unlock();
        }
	}

	void setDestination(EnumSet<ClientLogDestination> newDestination) {
        rwl.writeLock().lock();
        try {
        	// The caller's set is stored by reference, so later changes the caller makes to it
        	// affect which destinations log uses.
        	this.destinations = newDestination;
        } finally {
            rwl.writeLock().unlock();
        }
	}

	List<ClientLogEntry> getLogEntries(
			ClientLogLevel level) {
		// Stays null when FILESYSTEM is not a destination, and is then replaced by an empty list,
		// so callers never receive null.
		List<ClientLogEntry> list = null;
        rwl.readLock().lock();

        try {
			if (this.destinations.contains(
					ClientLogDestination.FILESYSTEM)) {
				list = fLogger.getLogEntries(this.id, level);
			}
        } finally {
            rwl.readLock().unlock();
        }

		return (list == null ? new ArrayList<ClientLogEntry>() : list);
	}

	Iterator<ClientLogEntry> iterateLogEntries(ClientLogLevel level) {
		Iterator<ClientLogEntry> entryIt = null;
        rwl.readLock().lock();
        try {
			if (destinations.contains(
					ClientLogDestination.FILESYSTEM)) {
				entryIt = fLogger.iterateLogEntries(this.id, level);
			}
        } finally {
            rwl.readLock().unlock();
        }

		// Gives an empty iterator instead of null when FILESYSTEM is not set or the file logger
		// returns none.
		return (entryIt == null ? new ArrayList<ClientLogEntry>().iterator() : entryIt);
	}

	/**
	 * A non-null id saves the current level and forces DEBUG, while null restores the saved level;
	 * for example, with WARNING set, an id of "abc" switches to DEBUG and a later null returns to
	 * WARNING.
	 */
	void setRootContextId(String id) {
		this.rcId = id;
		if (this.rcId != null) {
			prevLevel = this.level;
			this.level = ClientLogLevel.DEBUG;
		} else {
			this.level = this.prevLevel;
		}
	}
}
