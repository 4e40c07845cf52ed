package com.sap.smp.client.odata.offline.lodata;

/**
 * The HTTP method of a request, passed to the native layer as its int value.
 */
public enum Method {
  NOT_SET(0),
  GET(1),
  POST(2),
  PUT(3),
  PATCH(4),
  DEL(5);

  private final int value;

  Method(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
