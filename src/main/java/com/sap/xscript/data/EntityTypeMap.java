/*
 * Maps names to entity types, keeping insertion order through MapBase.
 */
package com.sap.xscript.data;

public class EntityTypeMap extends MapBase<EntityType> {
}
