/*
 * Ordered list of strings, as MapBase.keys returns them.
 */
package com.sap.xscript.data;

public class StringList extends ListBase<String> {
}
