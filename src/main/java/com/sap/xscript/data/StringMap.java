/*
 * Maps names to strings, keeping insertion order through MapBase.
 */
package com.sap.xscript.data;

public class StringMap extends MapBase<String> {
}
