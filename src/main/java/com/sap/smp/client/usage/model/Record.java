package com.sap.smp.client.usage.model;

/**
 * One stored usage record: its info (JSON object text, "" for none), key, type and timestamp, the
 * UUID of the user session it belongs to, and its row id and UUID.
 */
public class Record {

	private String info;
	private String key;
	private long timestamp;
	private String type;
	private String userSession;
	private long recordId;
	private String recordUUId;

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The UUID of the record's user session. */
	public String getUserSession() {
		return userSession;
	}

	public void setUserSession(String userSession) {
		this.userSession = userSession;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setRecordId(long recordId) {
		this.recordId = recordId;
	}

	public String getRecordUUId() {
		return recordUUId;
	}

	public void setRecordUUId(String recordUUId) {
		this.recordUUId = recordUUId;
	}
}
