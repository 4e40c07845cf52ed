/*
 * Collects the outcome of one OData request so a caller can block on it: the callbacks store the
 * response and any exception, requestFinished releases a one-count latch, and the caller then
 * calls waitForResults followed by getResults, which returns the response or throws the stored
 * exception as a typed one.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

//Request listener that waits for a request to finish and collects its result
final class SyncODataRequestListener implements ODataRequestListener {
    /**
     * One count, so the first requestFinished releases every waiter and later countdowns have no
     * effect.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private ODataResponse response;
    private ODataException exception;

    @Override
    public void requestStarted(ODataRequestExecution request) {
    }

    @Override
    public void requestCacheResponse(ODataRequestExecution request) {
        this.response = request.getResponse();
    }

    @Override
    public void requestServerResponse(ODataRequestExecution request) {
        this.response = request.getResponse();

        // A media resource payload is refused in this synchronous path: the response is kept, but
        // the exception makes getResults throw.
        if (this.response instanceof ODataResponseSingle) {
            ODataResponseSingle responseSingle = (ODataResponseSingle) this.response;
            if (responseSingle.getPayloadType() == ODataPayload.Type.MediaResource) {
                this.exception = new ODataContractViolationException(
                        ODataContractViolationException.ErrorCode.MediaResourceReadSynchronously);
            }
        }
    }

    @Override
    public void requestFailed(ODataRequestExecution request,
            ODataException exception) {
        // The response is kept even on failure so getResults can take the status code from its
        // headers.
        this.response = request.getResponse();
        this.exception = exception;
    }

    @Override
    public void requestFinished(ODataRequestExecution request) {
        this.latch.countDown();
    }

    /**
     * Returns false if the timeout in milliseconds passes before requestFinished, in which case
     * the stored response and exception may not be final.
     */
    boolean waitForResults(long timeout) throws InterruptedException {
        return this.latch.await(timeout, TimeUnit.MILLISECONDS);
    }

    ODataResponse getResults() throws ODataNetworkException, ODataParserException,
            ODataContractViolationException {
        // With no exception the response is returned as stored, which may be null.
        if (this.exception == null) {
            if (response == null) {
            }
            return response;
        } else if (this.exception instanceof ODataNetworkException) {
            // without a response there is no status code to add
            if (this.response == null) {
                throw (ODataNetworkException) this.exception;
            }

            // use status code returned from server
            Map<ODataResponse.Headers, String> headers = this.response.getHeaders();
            String statusCode = null;
            if (headers != null) {
                // Stays null when the Code header is absent.
                statusCode = headers.get(ODataResponse.Headers.Code);
            }
            // Rethrows the network error with the server status code and the response attached,
            // keeping the original error code and the original exception as cause.
            throw new ODataNetworkException((ODataNetworkException.ErrorCode) this.exception.errorCode, this.exception,
                    new ODataNetworkException.AdditionalNetworkExceptionInfo(statusCode, "", this.response));
        } else if (this.exception instanceof ODataParserException) {
            throw (ODataParserException) this.exception;
        } else if (this.exception instanceof ODataContractViolationException) {
            throw (ODataContractViolationException) this.exception;
        }

        // otherwise throw a generic network exception
        throw new ODataNetworkException(ODataNetworkException.ErrorCode.InternalError);
    }
}
