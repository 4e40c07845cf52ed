package com.sap.xscript.data;

/**
 * A structural or navigation property of an entity or complex type.
 */
public class PropertyInfo {
	private final String name;
	private DataType type;
	private boolean key, navigation;
	private TypeFacets facets = new TypeFacets();
	private final AnnotationList annotations = new AnnotationList();
	private String relationship, toRole;

	public PropertyInfo(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public DataType getDataType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public boolean isNavigation() {
		return navigation;
	}

	public void setNavigation(boolean navigation) {
		this.navigation = navigation;
	}

	/** Nullable unless the facet says false. */
	public boolean isNullable() {
		return !Boolean.FALSE.equals(facets.isNullable());
	}

	public TypeFacets getTypeFacets() {
		return facets;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}


	/** V2: the association and the role (end) this navigation property leads to. */
	public String getRelationship() {
		return relationship;
	}

	public String getToRole() {
		return toRole;
	}

	public void setAssociation(String relationship, String toRole) {
		this.relationship = relationship;
		this.toRole = toRole;
	}
}
