/*
 * Maps names to entity containers, keeping insertion order through MapBase.
 */
package com.sap.xscript.data;

public class EntityContainerMap extends MapBase<EntityContainer> {
}
