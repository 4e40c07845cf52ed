package com.sap.smp.client.odata.offline.lodata;

/**
 * The ComplexType object represents an EDM 1.0 complex type.
 */
public class ComplexType extends StructuralType {
  ComplexType(long h) {
    super(h);
  }
}
