package com.sap.xscript.data;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity set of a container, with the sets its navigation properties lead to.
 */
public class EntitySet {
	private String localName;
	private EntityType entityType;
	private final AnnotationList annotations = new AnnotationList();
	private final Map<String, EntitySet> targets = new HashMap<String, EntitySet>();

	public EntitySet() {
	}

	public EntitySet(String localName, EntityType entityType) {
		this.localName = localName;
		this.entityType = entityType;
	}

	public String getName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}

	/** The set reached through the named navigation property, or null when unknown. */
	public EntitySet getNavigationTarget(String property) {
		return targets.get(property);
	}

	public void setNavigationTarget(String property, EntitySet target) {
		targets.put(property, target);
	}
}
