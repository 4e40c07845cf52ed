/*
 * Represents one open step of a traced transaction and hands out the requests made within it. Each
 * new request gets a fresh message in the step's model from the trace controller. The request is
 * also counted on the owning transaction and remembered, so ending the step ends every request it
 * started. A read-write lock guards the request list and the status, and once the step has ended
 * it refuses new requests.
 */
package com.sap.smp.client.supportability.e2e;

import android.util.Log;

import com.sap.smp.client.supportability.E2ETrace;
import com.sap.smp.client.supportability.E2ETraceLevel;
import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.E2ETraceStep;
import com.sap.smp.client.supportability.e2e.btxmodel.TransactionStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Contains the in-progress step implementation for the E2ETraceStep interface.
 *
 */
class E2ETraceStepImpl implements E2ETraceStep, E2ETrace {
    private final TraceController btxController;
    /**
     * Requests started in this step, in start order; the list is read under the read lock and
     * changed only under the write lock.
     */
    private final List<E2ETraceRequest> requests = new ArrayList<E2ETraceRequest>();
    private final TransactionStep tStep;
    private final E2ETraceTransactionImpl transaction;
    private final ReadWriteLock rwl = new ReentrantReadWriteLock();
    private volatile StepStatus status = StepStatus.Started;

    private static final String LOG_TAG = "SAP-E2ETraceStep";

    E2ETraceStepImpl(E2ETraceTransactionImpl transaction, TransactionStep tStep) {
        this.btxController = TraceController.getInstance();
        this.transaction = transaction;
        this.tStep = tStep;
    }

    //For the E2ETraceStep interface
    public void endStep() {
        this.rwl.writeLock().lock();
        try {
            // Ending is idempotent: a second call returns without ending the requests again.
            if (this.status == StepStatus.Ended) {
                return;
            }

            this.status = StepStatus.Ended;

            // Requests are ended while the write lock is held, so no request can be added between
            // the status change and this loop.
            for (E2ETraceRequest r : this.requests) {
                r.endRequest();
            }
        } finally {
            this.rwl.writeLock().unlock();
        }
    }

    //For the E2ETrace interface
    public E2ETraceRequest startRequest() {
        this.rwl.writeLock().lock();
        try {
            if (this.status == StepStatus.Ended) {
                Log.w(LOG_TAG, "startRequest() was called while this step has already been ended, returning silently.");
                // Callers must handle null here, because an ended step hands out no request.
                return null;
            }

            E2ETraceRequest request = new E2ETraceRequestImpl(this.btxController.addMessage(this.tStep));
            // Marks the transaction so that getBTX can tell whether at least one request was made.
            this.transaction.requestAdded();
            this.requests.add(request);
            return request;
        } finally {
            this.rwl.writeLock().unlock();
        }
    }

    public void endRequest(E2ETraceRequest request) {
        if (request != null) {
            request.endRequest();
        }
    }

    public List<E2ETraceRequest> getRequests() {
        this.rwl.readLock().lock();
        try {
            // Returns a read-only copy of the list; requests started later do not show up in it.
            return Collections.unmodifiableList(new ArrayList<E2ETraceRequest>(this.requests));
        } finally {
            this.rwl.readLock().unlock();
        }
    }

    public StepStatus getStatus() {
        this.rwl.readLock().lock();
        try {
            return this.status;
        } finally {
            this.rwl.readLock().unlock();
        }
    }

    public E2ETraceLevel getE2ETraceLevel() {
        // The trace level is read from the manager that owns the transaction, not stored per step.
        return this.transaction.getTraceManager().getE2ETraceLevel();
    }

    public void endTraceRequest(E2ETraceRequest request) {
        // Behaves like endRequest: a null request is ignored.
        if (request != null) {
            request.endRequest();
        }
    }
}
