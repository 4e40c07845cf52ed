package com.sap.smp.client.supportability;

/**
 * Contains the specifics for the relationships between a set of separate
 * distinct E2E trace requests in one transaction. The details are foreseen to
 * be all getting provided by the E2E trace transaction, i.e. with deterministic
 * fields in the code.
 * <p>
 * A transaction has a single active step at any given time, as well as a set of
 * previously collected requests.
 * <p>
 * Each step represents an additional level in context, so it could be helpful
 * to structure e.g. downloading/uploading data for feedbacks/pictures etc. into
 * separate steps in order to achieve a more fine-grain tracing capability.
 *
 *
 *
 */
public interface E2ETraceTransaction {

    /**
     * Status reported by getStatus(). A transaction becomes Ended through endTransaction() or the
     * deprecated E2ETraceManager#endTransaction. An ended transaction can still be retrieved and
     * uploaded.
     */
    public enum TransactionStatus {
        Started, Ended
    }

    /**
     * Ends the transaction. It can still be retrieved later on and uploaded to
     * get analyzed.
     */
    public void endTransaction();

    /**
     * Transaction-level counterpart of E2ETraceManager#getBTX(). It fails with E2ETraceException
     * when the BTX cannot be produced.
     */
    public String getBTX() throws E2ETraceException;

    /**
     * Retrieves the currently active step.
     *
     * @return the currently active step or null if there isn't one.
     */
    public E2ETraceStep getActiveStep();

    /**
     * Starts a new step.
     *
     * @return the newly started step
     */
    E2ETraceStep startStep();

    /**
     * Ends the passed step.
     *
     * @param step
     *            the step to end
     * @deprecated replaced by
     *             {@link com.sap.smp.client.supportability.E2ETraceStep#endStep()}.
     */
    @Deprecated
    void endStep(E2ETraceStep step);


    public TransactionStatus getStatus();
}
