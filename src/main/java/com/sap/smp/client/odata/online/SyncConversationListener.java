/*
 * Bridges an asynchronous HTTP conversation to a waiting thread through a CountDownLatch supplied
 * by the caller. Each cancellation or communication-error callback logs and records an
 * ODataNetworkException with the NetworkError code and a message naming the cause; a later
 * callback replaces an earlier one. Only onCompletion marks the conversation done and counts the
 * latch down, so a thread waiting on the latch wakes on completion and then reads isCompleted and
 * getException to learn the outcome.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.httpc.events.ICancellationEvent;
import com.sap.smp.client.httpc.listeners.IConversationFlowListener;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

class SyncConversationListener implements IConversationFlowListener {
    /**
     * Shared with the waiting caller; counted down once per onCompletion.
     */
    private CountDownLatch doneSignal;
    private boolean completed;
    /**
     * Stays null unless a cancellation or communication error was reported.
     */
    private ODataException exception;

    public SyncConversationListener(CountDownLatch doneSignal) {
        this.doneSignal = doneSignal;
        this.completed = false;
    }

    @Override
    public void onCancellationByRequestFilter(ICancellationEvent cancellationEvent) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("Cancellation by request filter");
        }
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by request filter", null));
    }

    @Override
    public void onCancellationByRequestListener(ICancellationEvent cancellationEvent) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("Cancellation by request listener");
        }
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by request listener", null));
    }

    @Override
    public void onCancellationByResponseFilter(ICancellationEvent cancellationEvent) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("Cancellation by response filter");
        }
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Cancellation by response filter", null));
    }

    @Override
    public void onExternalCancellation(ICancellationEvent cancellationEvent) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("External cancellation");
        }
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "External cancellation", null));
    }

    @Override
    public void onMaximumRestartsReached(ICancellationEvent cancellationEvent) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("Maximum restarts reached");
        }
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Maximum restarts reached", null));
    }

    @Override
    public void onCommunicationError(IOException ioException) {
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("Communication error");
        }
        // Unlike the cancellation cases, the IOException is kept as the cause.
        exception = new ODataNetworkException(ODataNetworkException.ErrorCode.NetworkError, ioException,
                new ODataNetworkException.AdditionalNetworkExceptionInfo(null, "Communication error", null));
    }

    @Override
    public void onCompletion() {
        // Set before the countdown, so a thread released by the latch sees completed as true.
        completed = true;
        doneSignal.countDown();
    }

    public boolean isCompleted() {
        return completed;
    }

    public ODataException getException() {
        return exception;
    }
}
