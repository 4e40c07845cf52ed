package com.sap.xscript.data;

/**
 * A list of entities (a feed): entries plus read, next and delta links and the server's total
 * count (-1 when not sent). A deferred list stands for a navigation target not sent inline.
 */
public class EntityValueList extends DataValueList {
	private String readLink, nextLink, deltaLink;
	private int totalCount = -1;
	private boolean deferred;

	public EntityValueList() {
		super(null);
	}

	public EntityValueList withType(DataType type) {
		setDataType(type);
		return this;
	}

	@Override
	public EntityValue get(int index) {
		return (EntityValue) super.get(index);
	}

	public void add(EntityValue item) {
		super.add(item);
	}

	public boolean isDeferred() {
		return deferred;
	}

	public void setDeferred(boolean value) {
		deferred = value;
	}

	public String getReadLink() {
		return readLink;
	}

	public void setReadLink(String value) {
		readLink = value;
	}

	public String getNextLink() {
		return nextLink;
	}

	public void setNextLink(String value) {
		nextLink = value;
	}

	public String getDeltaLink() {
		return deltaLink;
	}

	public void setDeltaLink(String value) {
		deltaLink = value;
	}

	public void setTotalCount(int value) {
		totalCount = value;
	}
}
