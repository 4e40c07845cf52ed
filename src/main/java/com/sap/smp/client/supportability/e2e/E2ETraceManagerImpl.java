/*
 * Keeps at most one active end-to-end trace transaction and uploads its recorded BTX. A read-write
 * lock guards activeTransaction. startTransaction replaces it under the write lock, and a finished
 * upload clears it only if it is still the transaction that was uploaded. An upload first writes
 * the BTX to an app-private file. A payload provider reopens that file for the caller's Uploader,
 * and BTXUploaderListener turns the server status into UploadListener callbacks, deleting the file
 * only on status 201. uploadRunning lets one upload run at a time, and init must come first
 * because every file operation needs the Context.
 */
package com.sap.smp.client.supportability.e2e;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.E2ETrace;
import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceManager;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.UploadListener;
import com.sap.smp.client.supportability.UploadResult;
import com.sap.smp.client.supportability.Uploader;
import com.sap.smp.client.supportability.UploaderListener;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;
import com.sap.smp.client.version.e2etrace.ComponentVersion;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class E2ETraceManagerImpl implements E2ETraceManager {
    /**
     * Tag for the client logger, and also the Android log tag when the version info falls back to
     * Log.i in init.
     */
    private static final String LOGGER_ID = "com.sap.smp.e2etrace";
    /**
     * Hints for HTTP statuses of a rejected upload; onResponseReceived uses a generic hint for any
     * code not listed here.
     */
    private static Map<Integer, String> errorMap = new HashMap<Integer, String>();

    private static final String LOG_TAG = "SAP-E2ETraceManager";
    /**
     * File in app-private storage that holds the BTX from persisting until an upload gets status
     * 201.
     */
    private static final String BTX_FILENAME = "BTX.xml";

    private final TraceController btxController = TraceController.getInstance();
    /**
     * Set when uploadBTX claims the single upload slot and cleared when the upload finishes or
     * fails before sending. While it is set, startTransaction leaves the persisted file alone.
     */
    private final AtomicBoolean uploadRunning = new AtomicBoolean();
    private Context ctx;
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    /**
     * Written only under the write lock; volatile so getBTX can read it without taking the lock.
     */
    private volatile E2ETraceTransactionImpl activeTransaction;

    static {
        errorMap.put(400, "Wrong content type");
        errorMap.put(401, "Authentication failure");
        errorMap.put(403, "Registration failure");
        errorMap.put(404, "Missing or wrong registration ID");
        errorMap.put(405, "Only POST operation is allowed");
        // Runs once, when the class is loaded, before any instance exists.
        Log.i(LOG_TAG, ComponentVersion.getAllInfo());
    }

    /**
     * Stores the Context that the file methods require, then logs the component version info.
     */
    public void init(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.ctx = ctx;
        // The finally block writes the version to the Android log if the client logger lookup
        // throws or INFO is disabled; an exception from the lookup still propagates.
        boolean versionLogged = false;
        try {
            ClientLogger logger = Supportability.getInstance()
                    .getClientLogger(ctx, LOGGER_ID);

            if (ClientLogLevel.INFO.isEnabled(logger.getLogLevel())) {
                logger.logInfo(ComponentVersion.getAllInfo());
                versionLogged = true;
            }
        } finally {
            if (!versionLogged) {
                Log.i(LOGGER_ID, ComponentVersion.getAllInfo());
            }
        }

    }

    @Override
    public E2ETraceLevel getE2ETraceLevel() {
        // Flags come from the shared TraceController, so a value set elsewhere is seen here; an
        // unknown value reads as NONE.
        int traceFlags = btxController.getTraceFlags();
        return traceFlags2Level(traceFlags);
    }

    @Override
    public void setE2ETraceLevel(E2ETraceLevel level) {
        // A null level is treated as NONE, which is stored as Integer.MIN_VALUE.
        if (level == null) {
            level = E2ETraceLevel.NONE;
        }
        int traceFlags = traceLevel2Flags(level);
        btxController.setTraceFlags(traceFlags);
    }

    @Override
    public E2ETrace getActiveTrace() {
        // Returns the active step of the active transaction, or null when either is missing; the
        // transaction itself is never returned as the trace.
        E2ETraceTransactionImpl transaction = (E2ETraceTransactionImpl) getActiveTransaction();

        if (transaction != null) {
            E2ETraceStepImpl step = (E2ETraceStepImpl) transaction.getActiveStep();

            if (step != null) {
                return step;
            }
        }

        return null;
    }

    @Override
    public E2ETraceTransaction getActiveTransaction() {
        rwl.readLock().lock();
        try {
            return activeTransaction;
        } finally {
            rwl.readLock().unlock();
        }
    }

    @Override
    public E2ETraceTransaction startTransaction(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Transaction name must not be null");
        }

        rwl.writeLock().lock();
        try {
            if ((activeTransaction != null)
                    && (activeTransaction.getStatus()
                    != E2ETraceTransaction.TransactionStatus.Ended)) {
                Log  .w(LOG_TAG,
                        "startTransaction() was called while the currently active is not yet ended. Ending the current and starting this new transaction.");
                activeTransaction.endTransaction();
            }

            // A previously persisted BTX is deleted only when no upload is running, because a
            // running upload's payload provider still reads that file.
            if (!uploadRunning.get()) {
                deletePersistedBTX();
            }

            BusinessTransaction bt = btxController.createTransaction(name, null);
            E2ETraceTransactionImpl transaction = new E2ETraceTransactionImpl(this, bt, ctx);
            activeTransaction = transaction;

            // The client logs' root context ID becomes this transaction's GUID in hex, which links
            // later log entries to this transaction.
            String rootContextID = bt.getGuid().toHexBinary();
            Supportability.getInstance()
                          .getClientLogManager(ctx)
                          .setRootContextId(rootContextID);

            return transaction;
        } finally {
            rwl.writeLock().unlock();
        }
    }

    @Override
    public void endTransaction(E2ETraceTransaction transaction) {
        // A null transaction is ignored.
        if (transaction != null) {
            transaction.endTransaction();
        }
    }

    @Override
    public String getBTX() throws E2ETraceException {
        String BTX = null;
        // The volatile field is read once into a local, so the null check and the getBTX call use
        // the same object.
        E2ETraceTransactionImpl transaction = activeTransaction;
        if (transaction != null) {
            BTX = transaction.getBTX();
        }

        return BTX;
    }

    @Override
    public void uploadBTX(Uploader uploader, UploadListener uploadListener)
            throws E2ETraceException {
        if (uploader == null) {
            throw new IllegalArgumentException("Uploader must not be null");
        }

        // A concurrent second call throws here, before the try block, so its finally never runs
        // and the first upload keeps the slot.
        if (!uploadRunning.compareAndSet(false, true)) {
            throw new E2ETraceException(
                    "BTX upload rejected as a previous upload is still running. Make sure to track the state of"
                            + " the upload using the UploadListener to prevent this in the future.");
        }

        if (uploadListener == null) {
            //upload listener is not mandatory, so providing default listener.
            uploadListener = defaultUploadListener;
        }

        // released stops the finally block from unlocking twice. failed means the slot must be
        // freed here, because no BTXUploaderListener will ever free it.
        boolean released = false;
        boolean failed = false;

        E2ETraceTransactionImpl activeTrans = null;

        rwl.writeLock().lock();
        try {
            // Example: an upload got status 401, so the file stayed and onFinished cleared
            // activeTransaction. The next call then takes this branch and resends that file.
            if (activeTransaction == null) {
                InputStream persistedBTX = getPersistedBTX();
                if (persistedBTX == null) {
                    failed = true;
                    // The lock is dropped before the listener runs, so callback code and the
                    // uploader run without holding the write lock.
                    rwl.writeLock().unlock();
                    released = true;
                    UploadResult upResult = new UploadResultImpl(null,
                            "uploadBTX() was called while having no active transaction!");
                    uploadListener.onUploadFailure(upResult);
                    Log.w(LOG_TAG, upResult.getHint());
                } else {
                    try {
                        persistedBTX.close();
                    } catch (IOException e) {
                        // The stream was only opened to test that the file exists.
                    }
                    rwl.writeLock().unlock();
                    released = true;
                    // activeTrans is still null here, so onFinished will not clear any
                    // transaction.
                    performUpload(uploader, uploadListener, activeTrans);
                }
            } else {
                // A transaction with no recorded request is refused rather than uploaded.
                if (activeTransaction.containsRequest()) {
                    String btx = activeTransaction.getBTX();
                    // Written under the write lock. If persisting throws, the catch below marks
                    // the attempt as failed and frees the slot.
                    persistBTX(btx);

                    activeTrans = activeTransaction;

                    rwl.writeLock().unlock();
                    released = true;
                    performUpload(uploader, uploadListener, activeTrans);
                } else {
                    failed = true;
                    rwl.writeLock().unlock();
                    released = true;
                    UploadResult upResult = new UploadResultImpl(null,
                            "Can\u2019t upload BTX: missing requests.");
                    uploadListener.onUploadFailure(upResult);
                    Log.w(LOG_TAG, upResult.getHint());
                }
            }
        } catch (RuntimeException | E2ETraceException e) {
            failed = true;
            throw e;
        } catch (Error e) {
            failed = true;
            throw e;
        } finally {
            if (!released) {
                rwl.writeLock().unlock();
            }
            if (failed) {
                uploadRunning.set(false);
            }
        }
    }

    /**
     * The provider reopens the persisted file each time it is asked. The payload is therefore the
     * file's content, or null if the file no longer exists.
     */
    private void performUpload(Uploader uploader, UploadListener uploadListener,
                               E2ETraceTransactionImpl activeTransaction) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "multipart/form-data");

        UploaderListener uploaderListener = new BTXUploaderListener(uploadListener,
                activeTransaction);
        uploader.send(headers, new Uploader.PayloadProvider() {
            @Override
            public InputStream providePayload() throws IOException {
                return getPersistedBTX();
            }
        }, uploaderListener);
    }

    /**
     * Checks the transaction under the read lock, then checks the captured step after unlocking.
     * The order of the results is: no transaction, transaction ended, no step, step ended,
     * allowed.
     */
    RequestTracingStatus getRequestTracingStatus() {
        E2ETraceStepImpl activeStep;
        rwl.readLock().lock();
        try {
            if (activeTransaction == null) {
                return RequestTracingStatus.NoActiveTransaction;
            }

            if (activeTransaction.getStatus() == E2ETraceTransaction.TransactionStatus.Ended) {
                return RequestTracingStatus.ActiveTransactionEnded;
            }

            activeStep = (E2ETraceStepImpl) activeTransaction.getActiveStep();
        } finally {
            rwl.readLock().unlock();
        }

        if (activeStep == null) {
            return RequestTracingStatus.NoActiveStep;
        }

        if (activeStep.getStatus() == E2ETraceStep.StepStatus.Ended) {
            return RequestTracingStatus.ActiveStepEnded;
        }

        return RequestTracingStatus.Allowed;
    }

    /**
     * Inverse of traceFlags2Level: each of the four levels maps to a distinct value, so a value
     * set here reads back as the same level.
     */
    private int traceLevel2Flags(E2ETraceLevel traceLevel) {
        switch (traceLevel) {
            case HIGH:
                return 3487;
            case MEDIUM:
                return 2697;
            case LOW:
                return 0;
            case NONE:
                return Integer.MIN_VALUE;
            default:
                Log  .w(LOG_TAG,
                        "No matching traceflag for level:" + traceLevel + ", setting NONE.");
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Example: 2697 becomes MEDIUM; any unlisted value, such as 1, becomes NONE and logs a
     * warning.
     */
    private E2ETraceLevel traceFlags2Level(int traceFlags) {
        switch (traceFlags) {
            case 3487:
                return E2ETraceLevel.HIGH;
            case 2697:
                return E2ETraceLevel.MEDIUM;
            case 0:
                return E2ETraceLevel.LOW;
            case Integer.MIN_VALUE:
                return E2ETraceLevel.NONE;
            default:
                Log  .w(LOG_TAG,
                        "No matching tracelevel for flag:" + traceFlags + ", setting NONE.");
                return E2ETraceLevel.NONE;
        }
    }

    /**
     * Returns an open stream that the caller must close, or null when the file does not exist.
     * Throws before init.
     */
    private InputStream getPersistedBTX() {
        if (ctx == null) {
            throw new IllegalStateException("Context is not initialized.");
        }

        InputStream fis = null;
        try {
            fis = ctx.openFileInput(BTX_FILENAME);
        } catch (FileNotFoundException e) {
            // No persisted BTX: null is returned and handled by the caller.
        }

        return fis;
    }

    /**
     * openFileOutput without append replaces any earlier content, so the file always holds the
     * latest BTX as UTF-8.
     */
    private void persistBTX(String btx) throws E2ETraceException {
        if (ctx == null) {
            throw new IllegalStateException("Context is not initialized.");
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = ctx.openFileOutput(BTX_FILENAME, Context.MODE_PRIVATE);
            // A null btx throws here, and the catch wraps that exception like any other into
            // E2ETraceException.
            outputStream  .write(btx.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new E2ETraceException("Failed to persist BTX", e);
        } finally {
            if (outputStream != null) {
                closeQuietly(outputStream);
            }
        }
    }

    /**
     * A close failure is rethrown as E2ETraceException. When raised from persistBTX's finally, it
     * replaces any exception thrown in that try.
     */
    private static void closeQuietly(OutputStream stream) throws E2ETraceException {
        try {
            stream.close();
        } catch (IOException e) {
            throw new E2ETraceException("Failed to close BTX output stream after persisting", e);
        }
    }

    private void deletePersistedBTX() {
        if (ctx == null) {
            throw new IllegalStateException("Context is not initialized.");
        }

        // Returns false when the file is absent; the result is ignored, so deleting a missing file
        // is harmless.
        ctx.deleteFile(BTX_FILENAME);
    }

    /**
     * Used when uploadBTX gets a null listener; it only logs.
     */
    private UploadListener defaultUploadListener = new UploadListener() {
        @Override
        public void onUploadSuccess() {
            Log  .i(LOG_TAG,
                    "No callback on successful upload.");
        }

        @Override
        public void onUploadFailure(UploadResult result) {
            Log  .w(LOG_TAG,
                    "No callback on failed upload");
        }
    };

    /**
     * Bridges the Uploader callback to the caller's UploadListener. It is bound to the transaction
     * that was uploaded, or to null when a persisted file is resent.
     */
    private class BTXUploaderListener implements UploaderListener {
        private UploadListener uploadListener;
        private final E2ETraceTransactionImpl transaction;

        private BTXUploaderListener(UploadListener uploadListener,
                                    E2ETraceTransactionImpl transaction) {
            this.uploadListener = uploadListener;
            this.transaction = transaction;
        }

        @Override
        public void onFinished(boolean processingError, UploadResult result) {
            try {
                if (processingError) {
                    onProcessingError(result);
                } else {
                    onResponseReceived(result);
                }
            } finally {
                // Runs even if the listener throws. It clears activeTransaction only if it is
                // still the uploaded one, so a transaction started during the upload stays active.
                rwl.writeLock().lock();

                try {
                    if (activeTransaction == transaction) {
                        activeTransaction = null;
                    }
                } finally {
                    rwl.writeLock().unlock();
                }

                // The slot is freed last, after the transaction is cleared, so a new upload never
                // sees the old transaction.
                uploadRunning.set(false);
            }
        }

        // 400 wrong content type
        // 401 authentication failure
        // 403 registration failure
        // 404 missing or wrong registration id
        // 405 only post requests are allowed

        // 201 ok

        // only remove the BTX file on success

        private void onResponseReceived(UploadResult result) {
            Integer responseCode = result.getResponseStatusCode();

            // Example: 404 gives the hint "Missing or wrong registration ID" and 500 gives the
            // generic hint. In both cases the file is kept, so a later uploadBTX with no active
            // transaction can resend it.
            if (responseCode == 201) {
                deletePersistedBTX();

                Log.i(LOG_TAG, "Upload was successful.");
                uploadListener.onUploadSuccess();
            } else {
                String hint = errorMap .get(responseCode);
                if (hint == null) {
                    hint = "Unexpected server status received";
                }

                Log.e(LOG_TAG, "Upload failed. Result: " + result);
                uploadListener.onUploadFailure(new UploadResultImpl(responseCode, hint));
            }
        }

        /**
         * The uploader's own result is passed on unchanged, and the persisted file is kept.
         */
        private void onProcessingError(UploadResult result) {
            Log.e(LOG_TAG,
                    "Upload failed with processing error. Result: " + result);
            uploadListener.onUploadFailure(result);
        }
    }

    /**
     * Immutable. responseCode is null for failures found locally before any request was made.
     */
    private static class UploadResultImpl implements UploadResult {
        private final Integer responseCode;
        private final String hint;

        private UploadResultImpl(Integer responseCode, String hint) {
            this.responseCode = responseCode;
            this.hint = hint;
        }

        @Override
        public Integer getResponseStatusCode() {
            return responseCode;
        }

        @Override
        public String getHint() {
            return hint;
        }

        @Override
        public String toString() {
            return "ResponseCode:" + responseCode + ", Hint:" + hint;
        }
    }
}
