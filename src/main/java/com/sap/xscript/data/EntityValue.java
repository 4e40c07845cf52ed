package com.sap.xscript.data;

import java.util.HashMap;
import java.util.Map;

/**
 * An entity: its type and set, property and navigation values, links and etag. A deferred
 * entity stands for a navigation target not sent inline and holds only its read link; a deleted
 * one stands for a removed entry of a delta feed and holds only its entity id.
 * Read and edit links are relative to the service root.
 */
public class EntityValue extends DataValue {
	private final EntityType type;
	private EntitySet entitySet;
	private final Map<String, DataValue> values = new HashMap<String, DataValue>();
	private String entityTag, readLink, editLink, entityId, mediaType, mediaReadLink, mediaEditLink;
	private boolean deferred, deleted;

	private EntityValue(EntityType type) {
		this.type = type;
	}

	public static EntityValue ofType(EntityType type) {
		return new EntityValue(type);
	}

	/**
	 * A navigation target not sent inline, known only by its read link: an entity, or for a
	 * list type an entity list.
	 */
	public static DataValue deferred(DataType type, EntitySet target, String readLink) {
		if (type.isList()) {
			EntityValueList list = new EntityValueList().withType(type);
			list.setDeferred(true);
			list.setReadLink(readLink);
			return list;
		}
		EntityValue value = ofType((EntityType) type).inSet(target);
		value.setDeferred(true);
		value.setReadLink(readLink);
		return value;
	}

	public EntityValue inSet(EntitySet set) {
		entitySet = set;
		return this;
	}

	@Override
	public DataType getDataType() {
		return type;
	}

	public EntityType getEntityType() {
		return type;
	}

	public EntitySet getEntitySet() {
		return entitySet;
	}

	/** The property's value; for a complex property not set or null, an empty value of its type. */
	public DataValue getValue(PropertyInfo property) {
		return ComplexValue.orEmpty(values.get(property.getName()), property);
	}

	public boolean hasValue(PropertyInfo property) {
		return values.containsKey(property.getName());
	}

	public void setValue(PropertyInfo property, DataValue value) {
		values.put(property.getName(), value);
	}

	public void setComplex(PropertyInfo property, ComplexValue value) {
		values.put(property.getName(), value);
	}

	public void setEntity(PropertyInfo property, EntityValue value) {
		values.put(property.getName(), value);
	}

	public void setEntityList(PropertyInfo property, EntityValueList value) {
		values.put(property.getName(), value);
	}

	public String getEntityTag() {
		return entityTag;
	}

	public void setEntityTag(String value) {
		entityTag = value;
	}

	public String getReadLink() {
		return readLink;
	}

	public void setReadLink(String value) {
		readLink = value;
	}

	public String getEditLink() {
		return editLink;
	}

	public void setEditLink(String value) {
		editLink = value;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String value) {
		entityId = value;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String value) {
		mediaType = value;
	}

	public String getMediaReadLink() {
		return mediaReadLink;
	}

	public void setMediaReadLink(String value) {
		mediaReadLink = value;
	}

	public String getMediaEditLink() {
		return mediaEditLink;
	}

	public void setMediaEditLink(String value) {
		mediaEditLink = value;
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean value) {
		deferred = value;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean value) {
		deleted = value;
	}
}
