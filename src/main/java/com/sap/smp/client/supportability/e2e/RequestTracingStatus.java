package com.sap.smp.client.supportability.e2e;

/**
 * Whether a request can be traced now, or why not.
 */
enum RequestTracingStatus {
    Allowed, NoActiveTransaction, ActiveTransactionEnded, NoActiveStep, ActiveStepEnded
}
