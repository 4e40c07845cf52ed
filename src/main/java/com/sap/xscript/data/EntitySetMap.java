/*
 * Maps names to entity sets, keeping insertion order through MapBase.
 */
package com.sap.xscript.data;

public class EntitySetMap extends MapBase<EntitySet> {
}
