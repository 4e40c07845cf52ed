/*
 * Wraps another request listener and passes every callback through unchanged except
 * requestServerResponse, where the server payload is first checked against an expected payload
 * type. A mismatching response is reported to the wrapped listener through requestFailed with a
 * WrongResponseType contract violation instead of requestServerResponse, and requestFinished is
 * forwarded either way. Cache responses are forwarded without the check.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.ODataRawValue;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataRequestParamBatch;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;

//Request listener wrapper that checks the payload type of server responses
class TypeCheckingRequestListener implements ODataRequestListener {
    private final ODataRequestListener requestListener;
    /**
     * Null disables the check, so every server response is forwarded as is.
     */
    private final ODataPayload.Type expectedType;

    public TypeCheckingRequestListener(ODataRequestListener requestListener, ODataPayload.Type expectedType) {
        this.requestListener = requestListener;
        this.expectedType = expectedType;
    }

    @Override
    public void requestStarted(ODataRequestExecution request) {
        this.requestListener.requestStarted(request);
    }

    @Override
    public void requestServerResponse(ODataRequestExecution request) {
        if (isResponseTypeValid(request, this.expectedType)) {
            this.requestListener.requestServerResponse(request);
        } else {
            this.requestListener.requestFailed(request,
                    new ODataContractViolationException(
                            ODataContractViolationException.ErrorCode.WrongResponseType));
        }
    }

    @Override
    public void requestFinished(ODataRequestExecution request) {
        this.requestListener.requestFinished(request);
    }

    @Override
    public void requestFailed(ODataRequestExecution request,
            ODataException exception) {
        this.requestListener.requestFailed(request, exception);
    }

    @Override
    public void requestCacheResponse(ODataRequestExecution request) {
        // Cache responses reach the wrapped listener without the payload check.
        this.requestListener.requestCacheResponse(request);
    }

    private static boolean isResponseTypeValid(
            ODataRequestExecution requestExecution,
            ODataPayload.Type expectedResponseType) {
        ODataRequestParam request = requestExecution.getRequest();
        ODataResponse response = requestExecution.getResponse();

        // Batch requests and batch responses always pass, since only single responses carry one
        // payload to test; this test runs before the cast below, so batch responses are never
        // cast.
        if (expectedResponseType == null
                || (request instanceof ODataRequestParamBatch)
                || response.isBatch()) {
            return true;
        }

        if (request instanceof ODataRequestParamSingle) {
            // A single request with a non-batch response is taken to carry an ODataResponseSingle;
            // any other response class fails this cast.
            ODataResponseSingle singleResponse = (ODataResponseSingle) response;
            // Each expected type passes only with its matching payload class, e.g. Entity needs an
            // ODataEntity and EntitySet an ODataEntitySet; a type not listed in this chain, such
            // as MediaResource, always fails.
            if (expectedResponseType == ODataPayload.Type.Raw) {
                if (singleResponse.getPayload() instanceof ODataRawValue) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.Property) {
                if (singleResponse.getPayload() instanceof ODataProperty) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.Entity) {
                if (singleResponse.getPayload() instanceof ODataEntity) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.EntitySet) {
                if (singleResponse.getPayload() instanceof ODataEntitySet) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.Link) {
                if (singleResponse.getPayload() instanceof ODataLink) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.LinkList) {
                if (singleResponse.getPayload() instanceof ODataLinkList) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.Metadata) {
                if (singleResponse.getPayload() instanceof ODataMetadata) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.Error) {
                if (singleResponse.getPayload() instanceof ODataError) {
                    return true;
                }
            } else if (expectedResponseType == ODataPayload.Type.None) {
                if (singleResponse.getPayload() == null) {
                    return true;
                }
            }
            return false;
        } else {
            // Requests that are neither single nor batch are rejected.
            return false;
        }
    }
}
