/*
 * Holds one entity container's qualified name together with its entity sets, imported data methods
 * and annotations. The three collections are created empty with the container, and the getters
 * return the fields themselves, so callers fill a container by changing what the getters return.
 */
package com.sap.xscript.data;

/**
 * An entity container: entity sets and imported data methods (function and action imports).
 */
public class EntityContainer {
	private final String qualifiedName;
	private final EntitySetMap entitySets = new EntitySetMap();
	private final DataMethodMap dataMethods = new DataMethodMap();
	private final AnnotationList annotations = new AnnotationList();

	public EntityContainer(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public EntitySetMap getEntitySets() {
		return entitySets;
	}

	public DataMethodMap getDataMethods() {
		return dataMethods;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}
}
