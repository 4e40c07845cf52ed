/*
 * Models an entity type as a structure type with code ENTITY_VALUE, adding a media flag and stream
 * properties. Keys are not stored on their own but derived from the properties' key flags.
 */
package com.sap.xscript.data;

/**
 * An entity type: properties, keys, and whether its entities are media entries.
 */
public class EntityType extends StructureType {
	private PropertyInfoList streamProperties = new PropertyInfoList();
	private boolean media;

	public EntityType() {
		this(null);
	}

	public EntityType(String qualifiedName) {
		super(ENTITY_VALUE, qualifiedName);
	}

	/**
	 * Builds a new list on each call, in property order, so adding to the result leaves the type
	 * unchanged.
	 */
	public PropertyInfoList getKeyProperties() {
		PropertyInfoList keys = new PropertyInfoList();
		PropertyInfoList all = getPropertyList();
		for (int i = 0; i < all.length(); i++) {
			if (all.get(i).isKey()) {
				keys.add(all.get(i));
			}
		}
		return keys;
	}

	public void setStreamProperties(PropertyInfoList list) {
		streamProperties = list;
	}

	public boolean isMedia() {
		return media;
	}

	public void setMedia(boolean media) {
		this.media = media;
	}
}
