/*
 * A ListBase of Annotation entries that adds no members of its own.
 */
package com.sap.xscript.data;

public class AnnotationList extends ListBase<Annotation> {
}
