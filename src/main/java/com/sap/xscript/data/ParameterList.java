/*
 * Ordered list of a data method's parameters, built on ListBase.
 */
package com.sap.xscript.data;

public class ParameterList extends ListBase<Parameter> {
}
