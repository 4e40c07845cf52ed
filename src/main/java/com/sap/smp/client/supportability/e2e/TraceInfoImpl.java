/*
 * Wraps a trace request and exposes only its transaction id, read from the request each time it is
 * asked for.
 */
package com.sap.smp.client.supportability.e2e;

import com.sap.smp.client.supportability.E2ETraceRequest;
import com.sap.smp.client.supportability.TraceInfo;

class TraceInfoImpl implements TraceInfo {
  private final E2ETraceRequest request;

  TraceInfoImpl(E2ETraceRequest request) {
    this.request = request;
  }

  public String getTransactionID() {
    return this.request.getTransactionID();
  }
}
