package com.sap.smp.client.supportability.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogDestination;
import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogManager;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;
import com.sap.smp.client.supportability.Uploader;
import com.sap.smp.client.supportability.UploaderListener;
import com.sap.smp.client.supportability.WipeLogListener;
import com.sap.smp.client.supportability.log.file.FileLogger;
import com.sap.smp.client.version.clientlog.ComponentVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The ClientLogManager class allows applications to specify the log level per entity, to specify the log destination
 * to, to upload and delete logs.
 */
public class ClientLogManagerImpl implements ClientLogManager {

    private static final String LOGGER_ID = "com.sap.smp.clientlog";
    private static final String HINT_UNEXPECTED_SERVER_STATUS = "Unexpected server status received";
    private static final String TAG = "SAP-ClientLogManager";
    /**
     * Hints for known failure statuses of the upload response. Any other status gets
     * HINT_UNEXPECTED_SERVER_STATUS.
     */
    private static Map<Integer, String> errorMap = new HashMap<Integer, String>();

    private final Map<String, ClientLoggerImpl> loggers = new HashMap<String, ClientLoggerImpl>();

    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    /*
     * Used as lock to ensure that accesses to the root context id do not collide with access to the RCID values at the loggers
     * and with the generation of the global correlation ID.
     * It is used as Read/Write lock, which allows multiple requests to read the global correlation ID, but only one to set the
     * root context id and generate the global correlation ID.
     */
    private final ReadWriteLock traceStateRwl = new ReentrantReadWriteLock();
    /**
     * Shared by upload and wipe so that only one of them runs at a time. It is cleared in
     * onFinished of the upload or at the end of the wipe thread.
     */
    private AtomicBoolean exclusiveOperationRunning = new AtomicBoolean(false);

    private Context ctx;
    private ClientLogLevel defaultLevel = ClientLogLevel.ERROR;
    private EnumSet<ClientLogDestination> defaultDestinations = EnumSet.of(ClientLogDestination.FILESYSTEM);
    private String rcId;
    private String globalCorrelationId;
    private Thread uploaderThread;

    // Handler of the dedicated uploader thread, on which the log entries are written into the
    // piped stream that provides the upload payload.
    private Handler uploadHandler;

    static {
        errorMap.put(400, "Wrong content type");
        errorMap.put(401, "Authentication failure");
        errorMap.put(403, "Registration failure");
        errorMap.put(404, "Missing or wrong registration ID");
        errorMap.put(405, "Only POST operation is allowed");

        Log.i(TAG, ComponentVersion.getAllInfo());
    }

    /**
     * Default constructor to obtain an instance of this class.
     */
    public ClientLogManagerImpl() {
        // Generated up front so getSMPCorrelationId never returns null.
        generateGlobalCorrelationId();
        final CountDownLatch latch = new CountDownLatch(1);
        this.uploaderThread = new Thread(new DelegatingRunnable(new Runnable() {

            @SuppressWarnings("synthetic-access")
            public void run() {
                // The thread needs a Looper before a Handler can be created on it, and the Handler
                // must exist before the latch is released.
                Looper.prepare();
                uploadHandler = new Handler();
                latch.countDown();
                Looper.loop();
            }
        }));
        this.uploaderThread.start();
        try {
            // Waits until the uploader thread has created uploadHandler.
            latch.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "Waiting for upload handler initialization was interrupted", e);
        }
    }

    /**
     * Initializes the ClientLogManager.
     * 
     * @param context
     *            The android context.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        rwl.writeLock().lock();
        try {
            // The application context is stored, so the manager does not hold on to an Activity.
            // It must be set before getLogger, which throws while ctx is null.
            this.ctx = context.getApplicationContext();
        } finally {
            rwl.writeLock().unlock();
        }

        ClientLogger logger = getLogger(LOGGER_ID);
        ClientLogLevel logLevel = logger.getLogLevel();
        // Raises this logger to INFO only long enough to write the version info, then restores the
        // level it had before.
        setLogLevel(ClientLogLevel.INFO, LOGGER_ID);
        logger.logInfo(ComponentVersion.getAllInfo());
        setLogLevel(logLevel, LOGGER_ID);
    }

    /**
     * Returns or creates an instance of a client logger.
     *
     * @param id
     *            The id of the logger.
     * @return An instance of a client logger
     */
    public ClientLogger getLogger(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Logger ID is null");
        }
        if (this.ctx == null) {
            throw new IllegalStateException("No Android context is present. Have you called init()?");
        }

        // Takes the write lock even for a lookup, because a missing logger is created and put into
        // the map within the same lock.
        rwl.writeLock().lock();
        try {
            ClientLogger logger = this.loggers.get(id);
            if (logger == null) {
                logger = createLogger(this.ctx, id);
            }
            return logger;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Sets the log level for all loggers including any new loggers that will be created.
     *
     * @param level
     *            The log level to set to all loggers.
     */
    public void setLogLevel(ClientLogLevel level) {
        if (level == null) {
            level = ClientLogLevel.ERROR;
        }
        // Lock order is traceStateRwl, then rwl, the same as in setRootContextId. Taking them in
        // the opposite order elsewhere could deadlock.
        traceStateRwl.writeLock().lock();
        try {
            rwl.writeLock().lock();
            try {
                this.defaultLevel = level;
                // Every change of the default level starts a new global correlation ID.
                generateGlobalCorrelationId();
                // Existing loggers get the level here. Loggers created later get it through defaultLevel
                // in createLogger.
                for (Map.Entry<String, ClientLoggerImpl> entry : this.loggers.entrySet()) {
                    entry.getValue().setLogLevel(level);
                }
            } finally {
                rwl.writeLock().unlock();
            }
        } finally {
            traceStateRwl.writeLock().unlock();
        }
    }

    /**
     * Sets the log level of a specific logger, creating the logger if it does not exist yet.
     *
     * @param level
     *            The log level to set.
     * @param id
     *            The id of the logger to set the log level for.
     */
    public void setLogLevel(ClientLogLevel level, String id) {
        if (id == null) {
            return;
        }
        if (level == null) {
            level = ClientLogLevel.ERROR;
        }
        ClientLoggerImpl logger = (ClientLoggerImpl)getLogger(id);
        logger.setLogLevel(level);
    }

    /**
     * Sets the log destinations to all loggers including any new loggers that will be created.
     *
     * @param destinations
     *            The log destinations to set to all loggers.
     */
    public void setLogDestination(EnumSet<ClientLogDestination> destinations) {
        if (destinations == null) {
            // A null set means no destination at all, not the default FILESYSTEM.
            destinations = EnumSet.noneOf(ClientLogDestination.class);
        }
        rwl.writeLock().lock();
        try {
            this.defaultDestinations = destinations;
            for (Map.Entry<String, ClientLoggerImpl> entry : this.loggers.entrySet()) {
                entry.getValue().setDestination(destinations);
            }
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Sets the log destinations of a specific logger, creating the logger if it does not exist yet.
     *
     * @param destinations
     *            The log destinations to set.
     * @param id
     *            The id of the logger
     */
    public void setLogDestination(EnumSet<ClientLogDestination> destinations, String id) {
        if (id == null) {
            return;
        }
        if (destinations == null) {
            destinations = EnumSet.noneOf(ClientLogDestination.class);
        }
        ClientLoggerImpl logger = (ClientLoggerImpl)getLogger(id);
        logger.setDestination(destinations);
    }

    /**
     * Returns a list of all available log entries.
     *
     * @param minLevel
     *            The lowest log level entries to be included in the returned list.
     * @return A list of {@link ClientLogEntry} objects
     */
    public List<ClientLogEntry> getLogEntries(ClientLogLevel minLevel) {
        rwl.readLock().lock();
        try {
            return FileLogger.getInstance().getLogEntries(null, minLevel);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Returns a list of all available log entries for a given identifier {@code id}.
     *
     * @param id
     *            The identifier of the loggers log entries to be returned.
     * @param minLevel
     *            The lowest log level entries to be included in the returned list.
     * @return A list of {@link ClientLogEntry} objects
     */
    public List<ClientLogEntry> getLogEntriesForLogger(String id, ClientLogLevel minLevel) {
        if (id == null) {
            return new ArrayList<ClientLogEntry>();
        }
        ClientLogger logger = null;

        rwl.readLock().lock();
        try {
            logger = this.loggers.get(id);
        } finally {
            rwl.readLock().unlock();
        }
        // Unknown IDs give an empty list and do not create a logger, unlike setLogLevel and
        // setLogDestination.
        if (logger != null) {
            return ((ClientLoggerImpl)logger).getLogEntries(minLevel);
        } else {
            Log.w(TAG, "Can't get list of log entries. No logger exists with id '" + id + "'.");
        }
        return new ArrayList<ClientLogEntry>();
    }

    /**
     * Creates an iterator that can be used to list available log entries.
     *
     * @param minLevel
     *            The lowest log level entries to be included in the list.
     * @return An iterator of {@link ClientLogEntry} objects
     */
    public Iterator<ClientLogEntry> iterateLogEntries(ClientLogLevel minLevel) {
        rwl.readLock().lock();
        try {
            return FileLogger.getInstance().iterateLogEntries(null, minLevel);
        } finally {
            rwl.readLock().unlock();
        }
    }

    /**
     * Creates an iterator that can be used to list log entries associated with a given identifier {@code id}.
     *
     * @param id
     *            The identifier of the loggers log entries to be returned.
     * @param minLevel
     *            The lowest log level entries to be included in the list.
     * @return An iterator of {@link ClientLogEntry} objects
     */
    public Iterator<ClientLogEntry> iterateLogEntriesForLogger(String id, ClientLogLevel minLevel) {
        if (id == null) {
            return new ArrayList<ClientLogEntry>().iterator();
        }
        ClientLogger logger = null;
        rwl.readLock().lock();
        try {
            logger = this.loggers.get(id);
        } finally {
            rwl.readLock().unlock();
        }
        if (logger != null) {
            return ((ClientLoggerImpl)logger).iterateLogEntries(minLevel);
        } else {
            Log.w(TAG, "Can't get iterator for log entries. No logger exists with id '" + id + "'.");
        }
        return new ArrayList<ClientLogEntry>().iterator();
    }

    /**
     * Uploads client logs.
     *
     * @param uploader
     *            The uploader
     * @param uploadListener
     *            The upload listener to be notified when the upload has finished or failed.
     */
    public void uploadClientLogs(final Uploader uploader, final UploadListener uploadListener) {

        // Fails at once when a wipe or another upload holds the flag, and leaves the flag
        // untouched.
        if (!this.exclusiveOperationRunning.compareAndSet(false, true)) {
            Log.w(TAG, "Failed to upload logs, as currently another exclusive operation is under execution.");
            uploadListener.onUploadFailure(new UploadResultImpl(null,
                "Failed to upload logs, as currently another exclusive operation is under execution."));
            return;
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "multipart/form-data");
        uploader.send(headers, new Uploader.PayloadProvider() {

            public InputStream providePayload() throws IOException {
                final PipedInputStream pis = new PipedInputStream();
                final PipedOutputStream pos = new PipedOutputStream(pis);

                // The pipe is filled on the uploader thread while the caller reads pis. Reading
                // and writing a piped stream on one thread can block forever once the pipe's
                // buffer is full.
                uploadHandler.post(new DelegatingRunnable(new Runnable() {

                    public void run() {
                        FileLogger.getInstance().uploadClientLogs();
                        // iterate through the file and append to payload
                        try {
                            Iterator<ClientLogEntry> it = FileLogger.getInstance().iterateLogEntries(null, ClientLogLevel.ALL);
                            while (it.hasNext()) {
                                byte[] eHRBytes = it.next().toString().getBytes("UTF-8");
                                pos.write(eHRBytes);
                            }
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Error during client log upload", e);
                        }
                        finally {
                            // Closing pos gives the reader end of stream. It happens in finally,
                            // so the upload still ends after a write error, but with a truncated
                            // payload.
                            if (pos != null) {
                                try {
                                    pos.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Error closing output stream of client log upload", e);
                                }
                            }
                        }

                    }

                }));

                return pis;
            }
        }, new UploaderListener() {

            public void onFinished(boolean processingError, UploadResult result) {
                try {
                    if (processingError) {
                        onProcessingError(result);
                    } else {
                        onResponseReceived(result);
                    }
                } finally {
                    // Releases the exclusive flag whatever the outcome, including when a listener
                    // callback throws.
                    ClientLogManagerImpl.this.exclusiveOperationRunning.set(false);
                }
            }

            private void onResponseReceived(UploadResult result) {
                Integer responseCode = result.getResponseStatusCode();
                // 201: Created
                if (responseCode.intValue() == 201) {
                    FileLogger.getInstance().uploadFinished(true);
                    uploadListener.onUploadSuccess();
                } else {
                    FileLogger.getInstance().uploadFinished(false);
                    String hint = errorMap.get(responseCode);
                    if (hint == null) {
                        hint = HINT_UNEXPECTED_SERVER_STATUS;
                    }
                    uploadListener.onUploadFailure(new UploadResultImpl(responseCode, hint));
                }
            }

            private void onProcessingError(UploadResult result) {
                // Processing errors are passed to the listener unchanged, and uploadFinished is
                // not called for them.
                uploadListener.onUploadFailure(result);
            }
        });
    }

    /**
     * Returns the raw log as UTF-8 encoded bytes without any meta data.
     *
     * @return Raw log data.
     */
    public byte[] getRawLogData() {

        StringBuffer buffer = new StringBuffer();

        List<ClientLogEntry> entries = getLogEntries(ClientLogLevel.ALL);
        if (entries != null) {
            for (ClientLogEntry entry : entries) {
                buffer.append(entry.toString());
            }
        }
        byte[] retVal = null;
        try {
            // UTF-8 is always supported on the Java platform, so the null return after the catch
            // is not reached in practice.
            retVal = buffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unexpected error getting raw log data", e);
        }

        return retVal;
    }

    /**
     * Allows to iterate over the plain (raw) log data as {@code String} objects.
     *
     *
     * @return Iterator over the raw log data
     */
    public Iterator<String> iterateRawLogData() {

        final Iterator<ClientLogEntry> entriesIt = iterateLogEntries(ClientLogLevel.ALL);

        // Each string is one complete record as formatted by the entry's toString. Removing
        // entries is not supported.
        Iterator<String> retVal = new Iterator<String>() {

            public boolean hasNext() {
                return entriesIt.hasNext();
            }

            public String next() {
                return entriesIt.next().toString();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };

        return retVal;
    }

    /**
     * Sets the Root Context ID (RCID) which is used to associate correlating log entries together. In addition, it is
     * associated with every unique user interaction to allow tracing an interaction across logs of multiple apps.
     *
     * @param id
     *            to be set
     */
    public void setRootContextId(String id) {
        this.traceStateRwl.writeLock().lock();
        try {
            this.rwl.writeLock().lock();
            try {
                this.rcId = id;
                // The correlation ID is renewed only when DEBUG.isEnabled(defaultLevel) is false.
                // Otherwise the current one is kept.
                if (!ClientLogLevel.DEBUG.isEnabled(this.defaultLevel)) {
                    generateGlobalCorrelationId();
                }
                for (ClientLoggerImpl logger : this.loggers.values()) {
                    if (logger instanceof ClientLoggerImpl) {
                        // An empty ID reaches the loggers as null, while rcId keeps the empty
                        // string. createLogger likewise skips an empty rcId.
                        if (id != null && id.length() > 0) {
                            logger.setRootContextId(id);
                        } else {
                            logger.setRootContextId(null);
                        }
                    }
                }
            } finally {
                this.rwl.writeLock().unlock();
            }
        } finally {
            this.traceStateRwl.writeLock().unlock();
        }
    }

    /**
     * The globally defined correlation ID to be associated with every log entry (if not overridden at the log entry
     * itself). It is a random UUID without dashes, which is regenerated whenever the default log level is set and may
     * be regenerated when the root context ID is set.
     *
     * @return CorrelationId
     */
    public String getSMPCorrelationId() {
        this.traceStateRwl.readLock().lock();
        try {
            return this.globalCorrelationId;
        } finally {
            this.traceStateRwl.readLock().unlock();
        }
    }

    /**
     * Reads without locking, unlike getSMPCorrelationId. The lock that guards this value is
     * available through getTraceStateLock.
     */
    String internalGetSMPCorrelationId() {
        return this.globalCorrelationId;
    }

    ReadWriteLock getTraceStateLock() {
        return this.traceStateRwl;
    }

    private void generateGlobalCorrelationId() {
        // 36-character UUID text minus its 4 dashes leaves 32 hex characters.
        this.globalCorrelationId = UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Callers must hold the rwl write lock, since this writes to the loggers map. A new logger
     * takes the current default level, default destinations and non-empty root context ID.
     */
    private ClientLogger createLogger(Context ctx, String id) {
        ClientLoggerImpl logger = new ClientLoggerImpl(this, ctx, id, this.defaultLevel, this.defaultDestinations);
        this.loggers.put(id, logger);
        if (this.rcId != null && this.rcId.length() > 0) {
            logger.setRootContextId(this.rcId);
        }
        return logger;
    }

    private static class UploadResultImpl implements UploadResult {

        private final Integer responseCode;
        private final String hint;

        private UploadResultImpl(Integer responseCode, String hint) {
            this.responseCode = responseCode;
            this.hint = hint;

        }

        @Override
        public Integer getResponseStatusCode() {
            return this.responseCode;
        }

        public String getHint() {
            return this.hint;
        }

    }

    /**
     * Drops the wrapped runnable after it runs, so whatever it captures (streams, listeners) is no
     * longer reachable through the thread or message that holds this wrapper. A second run throws
     * NullPointerException.
     */
    private static final class DelegatingRunnable implements Runnable {

        private Runnable runnable;

        private DelegatingRunnable(Runnable runnable){
            this.runnable = runnable;
        }

        @SuppressWarnings("synthetic-access")
        public void run() {
            try {
                this.runnable.run();
            } finally {
                this.runnable = null;
            }
        }
    }

    /**
     * Returns true only when the wipe thread was started. When another exclusive operation is
     * running it returns false and the listener is never called.
     */
    public boolean wipeClientLogs(final WipeLogListener wipeLogListener) {
        boolean result = false;
        if (!this.exclusiveOperationRunning.compareAndSet(false, true)) {
            Log.w(TAG, "Failed to wipe logs, as currently another exclusive operation is under execution.");
        } else {
            new Thread(new DelegatingRunnable(new Runnable() {

                @SuppressWarnings("synthetic-access")
                public void run() {
                    try {
                        FileLogger.getInstance().wipeLogs();
                    } catch (Exception e) {
                        Log.w(TAG, "Error occured while wiping logs.", e);
                    } finally {
                        // The flag is cleared before the listener runs, so the listener can start
                        // an upload or another wipe. The listener runs even when wiping failed.
                        ClientLogManagerImpl.this.exclusiveOperationRunning.set(false);
                        if (wipeLogListener != null) {
                            wipeLogListener.onFinished();
                        }
                    }
                }
            })).start();
            result = true;
        }
        return result;
    }
}
