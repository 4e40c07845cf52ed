/*
 * Tracks one business transaction while it is active. It creates steps in the transaction model,
 * holds at most one active step, and produces the transaction's XML on request. Starting a step
 * ends the previous one if it is still open. Ending the transaction clears the client log
 * manager's root context id and ends the active step. getBTX ends the transaction first, so later
 * startStep calls return null. A read-write lock guards the status and the active step, and steps
 * report their requests back through requestAdded.
 */
package com.sap.smp.client.supportability.e2e;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.supportability.E2ETraceException;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.E2ETraceTransaction;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.supportability.e2e.btxmodel.BusinessTransaction;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Contains the active transaction implementation for the E2ETraceTransaction
 * interface.
 * 
 */
class E2ETraceTransactionImpl implements E2ETraceTransaction {
    private static final String LOG_TAG = "SAP-E2ETraceTransaction";
    private volatile E2ETraceStepImpl activeStep;
    private final TraceController btxController;
    private final BusinessTransaction bt;
    private final E2ETraceManagerImpl enclosingManager;
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Context ctx;
    private volatile TransactionStatus status = TransactionStatus.Started;
    /**
     * Set by steps when they start a request and never reset; it is read and written without the
     * lock.
     */
    private boolean requestAdded;

    E2ETraceTransactionImpl(E2ETraceManagerImpl enclosingManager,
            BusinessTransaction bt, Context ctx) {
        this.btxController = TraceController.getInstance();
        this.enclosingManager = enclosingManager;
        this.bt = bt;
        this.ctx = ctx;
    }

    // For the E2ETraceTransaction interface
    public void endTransaction() {
        this.rwl.writeLock().lock();
        try {
            // Ending is idempotent: a second call skips clearing the root context and ending the
            // step.
            if (this.status == TransactionStatus.Ended) {
                return;
            }

            this.status = TransactionStatus.Ended;

            Supportability.getInstance().getClientLogManager(ctx)
                    .setRootContextId(null);
            if (this.activeStep != null) {
                // The step takes its own write lock here while this transaction's write lock is
                // held, so the lock order is transaction first, then step.
                this.activeStep.endStep();
            }
        } finally {
            this.rwl.writeLock().unlock();
        }
    }

    public String getBTX() throws E2ETraceException {
        endTransaction();
        // A transaction without requests is only logged as an error; the XML is still generated.
        if (!this.requestAdded) {
            Log.e(LOG_TAG,
                    "BTX validation failure: at least one request shall be part of the BTX.");
        }
        String btx = null;
        try {
            btx = this.btxController.generateBTX(this.bt);
        } catch (BTXSerializationException e) {
            // A serialization failure is rethrown as the public exception type, with the
            // transaction name and the original cause.
            throw new E2ETraceException("BTX generation failed for transaction: " + this.bt.getName(), e);
        }
        return btx;
    }

    public E2ETraceStep getActiveStep() {
        this.rwl.readLock().lock();
        try {
            return this.activeStep;
        } finally {
            this.rwl.readLock().unlock();
        }
    }

    public E2ETraceStep startStep() {
        this.rwl.writeLock().lock();
        try {
            if (this.status == TransactionStatus.Ended) {
                Log.w(LOG_TAG,
                        "Step could not be started as the active transaction has already been ended.");
                return null;
            }

            // An earlier step that has already ended is simply replaced; an open one is ended
            // first, which also ends its requests.
            if ((this.activeStep != null)
                    && (this.activeStep.getStatus() != E2ETraceStep.StepStatus.Ended)) {
                Log.w(LOG_TAG,
                        "startStep() was called while the currently active step "
                                + "is in started status. Ending it and starting a new step.");
                this.activeStep.endStep();
            }

            // createStep appends the new step to the transaction model, so step numbering
            // continues from the existing step count.
            this.activeStep = new E2ETraceStepImpl(this,
                    this.btxController.createStep(this.bt));
            return this.activeStep;
        } finally {
            this.rwl.writeLock().unlock();
        }
    }

    public void endStep(E2ETraceStep step) {
        if (step != null) {
            step.endStep();
        }
    }

    public TransactionStatus getStatus() {
        this.rwl.readLock().lock();
        try {
            return this.status;
        } finally {
            this.rwl.readLock().unlock();
        }
    }

    E2ETraceManagerImpl getTraceManager() {
        return this.enclosingManager;
    }

    void requestAdded() {
        this.requestAdded = true;
    }

    boolean containsRequest() {
        return this.requestAdded;
    }
}
