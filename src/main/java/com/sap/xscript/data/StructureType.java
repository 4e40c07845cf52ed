/*
 * Keeps each property twice: in an ordered list for iteration and in a name map for getProperty.
 * addProperty is the only path that fills both, and setPropertyList rebuilds them together, so the
 * two stay in step.
 */
package com.sap.xscript.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity or complex type: a named list of properties. getName and getQualifiedName both give
 * the namespace-qualified name.
 */
public class StructureType extends DataType {
	/**
	 * Not final, because setPropertyList replaces the list.
	 */
	private PropertyInfoList propertyList = new PropertyInfoList();
	private final Map<String, PropertyInfo> byName = new LinkedHashMap<String, PropertyInfo>();
	private final AnnotationList annotations = new AnnotationList();

	StructureType(int code, String qualifiedName) {
		super(code, qualifiedName);
	}

	public String getQualifiedName() {
		return getName();
	}

	/** The property of that name, or null when the type has none. */
	public PropertyInfo getProperty(String name) {
		return byName.get(name);
	}

	public void addProperty(PropertyInfo property) {
		// put returns the earlier mapping for the name. On a repeated name the map then holds the
		// newer property, while the list keeps the first one in its original place.
		if (byName.put(property.getName(), property) == null) {
			propertyList.add(property);
		}
	}

	/**
	 * Builds a fresh list instead of keeping the caller's one, so later changes to that list do
	 * not reach the type, and names repeated in it appear once.
	 */
	public void setPropertyList(PropertyInfoList list) {
		propertyList = new PropertyInfoList();
		byName.clear();
		for (int i = 0; i < list.length(); i++) {
			addProperty(list.get(i));
		}
	}

	public PropertyInfoList getPropertyList() {
		return propertyList;
	}

	public PropertyInfoList getStructuralProperties() {
		return select(false);
	}

	public PropertyInfoList getNavigationProperties() {
		return select(true);
	}

	/**
	 * Filters by the navigation flag in property order; each call builds a new list, so both
	 * getters return copies.
	 */
	private PropertyInfoList select(boolean navigation) {
		PropertyInfoList result = new PropertyInfoList();
		for (int i = 0; i < propertyList.length(); i++) {
			if (propertyList.get(i).isNavigation() == navigation) {
				result.add(propertyList.get(i));
			}
		}
		return result;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}
}
