/*
 * Maps the current row of a cursor onto a new DeviceInfo, UserSession, Record or Report, one
 * static factory per type. Every factory reads columns by name through two helpers, so the cursor
 * must already sit on a row and contain each named column. A missing column makes
 * getColumnIndexOrThrow throw IllegalArgumentException. The cursor is neither moved nor closed
 * here, so iteration and closing stay with the caller.
 */
package com.sap.smp.client.usage.db;

import android.database.Cursor;

import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;
import com.sap.smp.client.usage.model.UserSession;

import java.util.Date;

/**
 * Builds the model objects from the current row of a cursor over the tables of
 * {@link DatabaseHelper}.
 */
class ModelCreator {

	static DeviceInfo createDeviceInfo(Cursor cursor) {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.setApplication(string(cursor, DatabaseHelper.APPLICATION_NAME));
		deviceInfo.setApplicationVersion(string(cursor, DatabaseHelper.APPLICATION_VERSION));
		deviceInfo.setModel(string(cursor, DatabaseHelper.PHONE_MODEL));
		deviceInfo.setVersion(string(cursor, DatabaseHelper.SYSTEM_VERSION));
		return deviceInfo;
	}

	/** The session's start is the stored one, so that stopping it measures from there. */
	static UserSession createUserSession(Cursor cursor) {
		UserSession session = new UserSession();
		// The stored value is taken as epoch milliseconds, so 0 would give the epoch itself.
		session.setStart(new Date(number(cursor, DatabaseHelper.START)));
		// The flag is stored as a number and passed on as a long, not as a boolean.
		session.setIsCurrent(number(cursor, DatabaseHelper.IS_CURRENT));
		session.setUserSessionId(string(cursor, DatabaseHelper.SESSION_UUID));
		return session;
	}

	static Record createRecord(Cursor cursor) {
		Record record = new Record();
		record.setInfo(string(cursor, DatabaseHelper.INFO));
		record.setKey(string(cursor, DatabaseHelper.KEY));
		record.setTimestamp(number(cursor, DatabaseHelper.TIMESTAMP));
		record.setType(string(cursor, DatabaseHelper.TYPE));
		// The session link is read as a string, while a report's INFO_FK link below is read as a
		// number.
		record.setUserSession(string(cursor, DatabaseHelper.USERSESSION_FK));
		record.setRecordId(number(cursor, DatabaseHelper.RECORD_ID));
		record.setRecordUUId(string(cursor, DatabaseHelper.RECORD_UUID));
		return record;
	}

	static Report createReport(Cursor cursor) {
		Report report = new Report();
		report.setReportID(number(cursor, DatabaseHelper.REPORT_ID));
		// Reuses the same IS_CURRENT column name as sessions, so both tables must spell it
		// identically.
		report.setIsCurrent(number(cursor, DatabaseHelper.IS_CURRENT));
		report.setType(string(cursor, DatabaseHelper.TYPE));
		report.setLastModified(number(cursor, DatabaseHelper.LAST_MODIFIED));
		report.setDeviceInfoID(number(cursor, DatabaseHelper.INFO_FK));
		report.setReportUUId(string(cursor, DatabaseHelper.REPORT_UUID));
		return report;
	}

	private static String string(Cursor cursor, String column) {
		// Looks the column up by name on every call, so column order in the query does not matter.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}

	private static long number(Cursor cursor, String column) {
		// Ids, timestamps and flags all go through here as 64-bit values.
		return cursor.getLong(cursor.getColumnIndexOrThrow(column));
	}
}
