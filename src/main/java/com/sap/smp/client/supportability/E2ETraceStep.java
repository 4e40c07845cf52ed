package com.sap.smp.client.supportability;

import java.util.List;

/**
 * Contains all details about a single step. The details are foreseen to be all
 * getting provided by the E2E trace step, i.e. with deterministic fields in the
 * code.
 * <p/>
 * Each step holds a set of requests that belong to this step. Therefore, a step
 * is e.g. "downloading a document" and each request needed for that step could
 * be recorded by having a new request created each time an HTTP request is made
 * based on the granularity how detailed a step shall be diagnosed afterwards.
 *
 */

public interface E2ETraceStep {



    /**
     * Status reported by getStatus(). A step becomes Ended through endStep() or the deprecated
     * E2ETraceTransaction#endStep(E2ETraceStep). The transaction keeps a single active step, which
     * getActiveStep() returns.
     */
    public enum StepStatus {
        Started, Ended
    }


    /**
     * Ends a step hiding the underlying complexity of an E2E trace.
     */
    void endStep();

    /**
     * Starts an E2E trace request to create a new one and fill it with the
     * right basic information.
     *
     * @return the new E2E trace request that is linked to this step.
     */
    E2ETraceRequest startRequest();

    /**
     * Ends the passed request.
     *
     * @param request
     *            the request to end
     * @deprecated replaced by {@link E2ETraceRequest#endRequest()}.
     */
    @Deprecated
    void endRequest(E2ETraceRequest request);

    /**
     * Retrieves all completed requests that have been part of this step
     * previously.
     *
     * @return the requests that have been collected so far.
     */
    List<E2ETraceRequest> getRequests();

    /**
     * Returns the current E2E trace step status.
     *
     * @return the current E2E trace step status.
     */
    StepStatus getStatus();
}
