package com.sap.smp.client.usage.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.events.ITransmitEvent;
import com.sap.smp.client.httpc.listeners.IRequestListener;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.usage.Timer;
import com.sap.smp.client.usage.model.DeviceInfo;
import com.sap.smp.client.usage.model.Record;
import com.sap.smp.client.usage.model.Report;
import com.sap.smp.client.usage.model.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * DatasSource is the class that handles all the data manipulation with the
 * database
 */
public class UsageDataSource
{
    private SQLiteDatabase database;

    private DatabaseHelper dbHelper;

    private Map<String, Timer> timerMap = new HashMap<String, Timer>();

    private ClientLogger logger;

    // The logger ID used by the Supportability API
    public static final String LOGGER_ID = "com.sap.smp.usage";

    private Context context;

    /**
     * Used to get a reference to the database and database helper.
     *
     * @param context
     */
    public UsageDataSource(Context context, String encryptionKey)
    {
        this.context = context;
        boolean versionLogged = false;
        logger = Supportability.getInstance().getClientLogger(context, LOGGER_ID);

        // The native libraries must be loaded before the helper opens any database.
        SQLiteDatabase.loadLibs(context);

        dbHelper = new DatabaseHelper(context);

        if (encryptionKey == null)
        {
            // A null key maps to the empty passphrase, the same one changeEncryptionKey uses when
            // it writes an unencrypted file.
            database = dbHelper.getWritableDatabase("");
        }
        else
        {
            database = dbHelper.getWritableDatabase(encryptionKey);
        }
    }

    /**
     * Will refresh the DeviceInfo table if the user's device information has
     * changed. Takes information from the application context and puts it into
     * Usage DB if the latest DeviceInfo item is different than current device
     * info, i.e. latest application version, latest system version,... Input:
     * context - the Android application context representing application info.
     */
    public void refreshDeviceInfo(Context context)
    {
        //Create Object with current device info and log
        DeviceInfo devInfo = new DeviceInfo();
        devInfo.fill(context);
        logger.logDebug("Device information: \nApplication Name: " + devInfo.getApplication() + "\nApplication Version: "
            + devInfo.getApplicationVersion() + "\nPhone Model: " + devInfo.getModel() + "\nSystem Version: "
            + devInfo.getVersion());

        // Get the latest existing DeviceInfo persisted in the Usage DB and then convert to
        // DeviceInfo object.
        Cursor cursor = database.rawQuery("select * from DeviceInfo order by deviceinfoid desc limit 1", null);

        // On an empty table latest stays null, and a non-null object is never equal to null, so
        // the first run always inserts.
        DeviceInfo latest = null;

        try
        {
            if (cursor.getCount() != 0)
            {
                cursor.moveToFirst();
                latest = ModelCreator.createDeviceInfo(cursor);
            }
        }
        finally
        {
            cursor.close();
        }

        //If current device info is different than latest saved device info, then persist current device info
        if (!devInfo.equals(latest))
        {
            // Older DeviceInfo rows are kept until their reports are uploaded. The new row becomes
            // the current one, which new Reports link to.
            ContentValues values = new ContentValues();
            values.put("isCurrent", 0);
            database.update("DeviceInfo", values, "isCurrent=?", new String[] { "1" });
            values.clear();
            values.put("isCurrent", 1);
            values.put("appName", devInfo.getApplication());
            values.put("appVersion", devInfo.getApplicationVersion());
            values.put("phoneModel", devInfo.getModel());
            values.put("version", devInfo.getVersion());
            long rowId = database.insert("DeviceInfo", null, values);

            if (rowId == -1)
            {
                logger.logError("Failed to persist current device info.");
            }
            else
            {
                logger.logInfo("Current device info successfully persisted.");
            }
        }
        else
        {
            logger.logInfo("No need to persist current device info: latest is up-to-date.");
        }
    }

    /**
     * Starts a user session, puts the session timer into the database, and set
     * it's state to running.
     */
    public void startUserSession() throws DataSourceException
    {
        startSession("UserSession");
    }

    /**
     * Stops the timer for the most recent user session and links it to a new
     * record. Logs a warning if no user session exists.
     */
    public void closeUserSession() throws DataSourceException
    {
        // find the user session with the highest ID, this is the most recently added
        // user session, which should be the current one.
        Cursor cursor = database.rawQuery("select * from UserSession order by sessionId desc limit 1", null);
        try
        {
            // if we got a user session object
            if (cursor.moveToFirst())
            {
                UserSession session = ModelCreator.createUserSession(cursor);

                // stop the current time on the session
                session.stop();
                // The Record insert and the update that links it to the session commit together or
                // not at all. createRecord may also insert a session or a Report inside this
                // transaction.
                database.beginTransaction();

                try
                {
                    // Insert the user session into the record
                    long recordID = this.createRecord(session);

                    // link the new record to the session
                    ContentValues values = new ContentValues();
                    // The update below reads cursor.getLong(0), which relies on sessionId being
                    // the first column returned by select *. The session chosen is simply the
                    // highest id, whatever its isCurrent value.
                    values.put("record", recordID);

                    // set the values of the session
                    int rows =
                        database.update("UserSession", values, "sessionId=?",
                            new String[] { Long.toString(cursor.getLong(0)) });

                    // Make sure it worked
                    if (rows == 0)
                    {
                        // Throwing here skips setTransactionSuccessful, so endTransaction discards
                        // the Record inserted above.
                        throw new DataSourceException("User Session with ID: \"" + session.getUserSessionId()
                            + "\" failed to be connected with Record.\n");
                    }

                    // The session row keeps isCurrent = 1, so later records still attach to this
                    // session until startSession runs again. The stop time exists only in the
                    // serialized Record info.
                    database.setTransactionSuccessful();
                    logger.logDebug("User Session with ID: \"" + session.getUserSessionId() + "\" closed. \n");
                }
                finally
                {
                    database.endTransaction();
                }
            }
            else
            {
                logger.logWarning("No current user session was found to close.");
            }
        }
        finally //close the cursor since it is done
        {
            cursor.close();
        }
    }

    /**
     * Starts a Timer with the given key and keeps it so that it can be ended
     * with timeEnd.
     *
     * @param key - name of this timer.
     */
    public void timeStart(String key) throws DataSourceException
    {
        // Starting a key that is already in the map replaces the earlier Timer object. startTimer
        // also re-stamps the row, so the earlier timer can no longer be stopped.
        timerMap.put(key, startTimer(key));
        logger.logDebug("Timer started with key " + key);
    }

    /**
     * Ends the timer associated with the given key.
     */
    public void timeEnd(String key, Map<String, String> info, String category) throws DataSourceException
    {
        Timer timer = timerMap.get(key);
        //If there is no timer, then log and error. Otherwise stop the timer
        if (timer != null)
        {
            // The timer stays in the map after it is stopped.
            stopTimer(timerMap.get(key), info, category);
        }
        else
        {
            logger.logError("No timer found with key " + key);
        }
    }

    /**
     * This will create a new timer and store it locally.
     *
     * @param key - the unique key for the timer.
     * @return the newly created Timer object.
     */
    public Timer makeTimer(String key)
    {
        // Rows made here have isUnique false and are not kept in timerMap. The caller must hold
        // the returned Timer and pass it to stopTimer. If the insert fails, this is only logged,
        // and stopTimer will later throw because no row is found.
        Timer timer = new Timer(key);

        ContentValues values = new ContentValues();
        values.put("timerid", timer.getId());
        values.put("key", key);
        values.put("isUnique", false);

        long rowId = database.insert("Timer", null, values);
        if (rowId == -1)
        {
            logger.logError("Failed to create new Timer with key " + key);
        }
        else
        {
            logger.logDebug("New Timer created with key " + key);
        }
        return timer;
    }

    /**
     * Creates a new timer object that will should be stored in the database,
     * and tells it to start running.
     * Returns Timer object if start was successful.
     */
    private Timer startTimer(String key) throws DataSourceException
    {
        //See if the provided timer key already exists in the database
        Cursor cursor =
            database.rawQuery("select timerid from Timer where key=? and isUnique=?",
                new String[] { key, "1" });
        boolean existingTimer = false;
        try
        {
            // Each key has at most one row with isUnique set. true is stored as 1, which is why
            // the lookups bind the string "1".
            existingTimer = cursor.moveToFirst();
        }
        finally
        {
            cursor.close();
        }

        //Create an new Timer object
        Timer timer = new Timer(key);

        //If there is no timer with the given key in the database put one in.
        if (!existingTimer)
        {
            ContentValues values = new ContentValues();
            values.put("timerid", timer.getId());
            values.put("key", key);
            values.put("isUnique", true);

            long rowId = database.insert("Timer", null, values);
            if (rowId == -1)
            {
                throw new DataSourceException("Failed to persist new Timer with key " + key);
            }
            else
            {
                logger.logDebug("New Timer created with key " + key);
            }
        }
        else
        {
            //Timer already exists with the given key so update it
            ContentValues values = new ContentValues();
            // Only timerid is overwritten on the existing row. Any record link already stored
            // there is kept, so a later stopTimer updates that linked Record instead of inserting
            // a new one.
            values.put("timerid", timer.getId());

            int rows =
                database.update("Timer", values, "key=? and isUnique=?", new String[] { key, "1" });

            //Check if the update worked
            if (rows == 0)
            {
                throw new DataSourceException("Failed to update already persisted Timer with key " + key);
            }
            else
            {
                logger.logDebug("Timer updated with key " + key);
            }
        }

        return timer;
    }

    /**
     * Tells the parameter timer to stop running and persists its information.
     * A conflict will occur if two timer objects with the same name are started
     * at the same time. This could make the timer values invalid.
     */
    public void stopTimer(Timer timer, Map<String, String> info, String category) throws DataSourceException
    {
        // The timer is stopped before any lookup, so it stays stopped even when this method throws
        // below.
        timer.stop();

        ContentValues values = new ContentValues();
        // combine timer information and mapped information into one store

        if (info != null)
        {
            // in case one of the mapped properties is named the same as the timer values
            if (info.containsKey("start") || info.containsKey("duration"))
            {
                logger.logError("\"start\" and \"duration\" key names are reserved for timer information when using Usage timekeeping methods. These key values will be over-written into the Usage database record by the information from the timer.");

            }

        }
        else
        {
            info = new HashMap<String, String>();
        }

        // These two entries are written into the caller's own map, so a map passed in comes back
        // with "start" and "duration" set. When info is null, a private map is used instead.
        info.put("start", JSONSerializer.formatDate(timer.getStart()));
        info.put("duration", String.valueOf(timer.getDuration()));

        // First we see if the timer has already been stored in the DB
        String recordID = null;
        // The row is matched on both key and timerid. A Timer whose row was since re-stamped by
        // startTimer with a new id is no longer found, and this method throws.
        Cursor timerCursor =
            database.rawQuery("select record from Timer where key=? and timerid=?",
                new String[] { timer.getKey(), timer.getId() });
        boolean existingTimer = false;
        try
        {
            existingTimer = timerCursor.moveToFirst();
            if (existingTimer)
            {
                recordID = timerCursor.getString(0);
            }
        }
        finally
        {
            timerCursor.close();
        }

        if (existingTimer)
        {
            // If a record exists for this timer, then update it with the info given
            if (recordID != null && !recordID.isEmpty())
            {
                // The timer row already links a Record, so that Record's info is replaced rather
                // than a second Record being added. Calling timeEnd twice for one key therefore
                // overwrites the same Record.
                values.clear();
                values.put("info", JSONSerializer.serializeInfo(info));
                int rows =
                    database.update("Record", values, "recordid=?",
                        new String[] { recordID });

                if (rows == 0)
                {
                    throw new DataSourceException("Failed to update data for stopped Timer with key "
                        + timer.getKey());
                }
                else
                {
                    logger.logDebug("Successfully updated data for stopped Timer with key " + timer.getKey());
                }
            }
            else
            {
                // no record exists, create a new record that includes the timer's information
                database.beginTransaction();
                try
                {
                    // The Record insert and the link back to the timer share one transaction. If
                    // the link update hits no row, setTransactionSuccessful is skipped and
                    // endTransaction rolls the new Record back.
                    long recordId =
                        createRecord(timer, JSONSerializer.serializeInfo(info), (category != null ? category : "timer"));

                    // link the new record to the timer
                    values.clear();
                    values.put("record", recordId);

                    // set the values of the timer
                    int rows =
                        database.update("Timer", values, "key=? and timerid=?",
                            new String[] { timer.getKey(), timer.getId() });
                    // Make sure it worked
                    if (rows == 0)
                    {
                        throw new DataSourceException("Failed to update data for stopped Timer with key "
                            + timer.getKey());
                    }
                    else
                    {
                        database.setTransactionSuccessful();
                        logger.logDebug("Successfully persisted data for stopped Timer with key " + timer.getKey());
                    }

                }
                finally
                {
                    database.endTransaction();
                }

            }
        }
        else
        {
            // no timer object exists.
            throw new DataSourceException("No timer object found in local database with key: " + timer.getKey()
                + " and ID: " + timer.getId());
        }
    }

    /**
     * Creates a new session in the Usage DB.
     *
     * Stops any previous sessions in the UsageDB and set the CurrentSession
     * boolean field to false.
     */
    private String startSession(String tableName) throws DataSourceException
    {
        Timer timer = new Timer("session");

        ContentValues values = new ContentValues();

        // Set all the usage sessions to false.
        values.put("isCurrent", 0);
        // Clearing every current flag before the insert keeps at most one current row per table.
        // The two statements are not in a transaction.
        database.update(tableName, values, "isCurrent=?", new String[] { "1" });

        // Create new session with new UUID and set CurrentSession to true
        values.clear();
        // The UUID, not the row id, is what Records store as their userSession.
        String uuid = generateRandomString();
        values.put("sessionUUId", uuid);
        values.put("start", timer.getStart().getTime());
        values.put("isCurrent", 1);

        long rowId = database.insert(tableName, null, values);
        if (rowId == -1)
        {
            throw new DataSourceException("Failed to persist data at User session start.");
        }
        else
        {
            logger.logDebug("User session started with id " + rowId + ", and uuid " + uuid);
        }

        return uuid;
    }

    /**
     * Gets the most current user session. If no current session was found,
     * then a new session is started.
     */
    private String getCurrentUserSessionUUID() throws DataSourceException
    {
        String uuid = null;
        Cursor cursor =
            database.rawQuery("select sessionUUId from UserSession where isCurrent=?",
                new String[] { "1" });

        try
        {
            if (cursor.moveToFirst())
            {
                uuid = cursor.getString(0);
            }
        }
        finally
        {
            cursor.close();
        }

        // If session not found, then start new session.
        if (uuid == null)
        {
            // Records logged before startUserSession still get a session, because one is started
            // on demand here.
            uuid = startSession("UserSession");
        }

        return uuid;
    }

    /**
     * Return the current DeviceInfo's database ID. If no DeviceInfo's
     * exist then return -1 indicate error.
     */
    private long getCurrentDeviceInfoId()
    {
        // Fetch current device info ID.
        return getCurrentId("DeviceInfo", "deviceinfoid");
    }

    /**
     * Return the most recent Report's database ID. If no Report exists then
     * create a new Report before returning the ID.
     *
     * This method cannot return -1. Once a Report is known to exist, would
     * never return a -1, as would create a new one instead.
     */
    private long getCurrentReportId() throws DataSourceException
    {
        long id = getCurrentId("Report", "reportid");
        if (id == -1)
        {
            // No report existed, need to make one
            ContentValues values = new ContentValues();

            // Set all the other Reports to false.
            values.put("isCurrent", 0);
            // This reset runs only when no current Report was found. A Report stays current until
            // clearTables deletes it, and the next record then creates a new one.
            database.update("Report", values, "isCurrent=?",
                new String[] { "1" });

            //Create new Report on this Device Info with devInfoId, current and true, last modified now, type is Usage
            values.clear();
            values.put("info_fk", getCurrentDeviceInfoId());
            values.put("isCurrent", 1);
            values.put("lastmodified", new Date().getTime());
            values.put("type", "usageReport");
            String rereportUUID = "RepId" + generateRandomString();
            values.put("reportUUId", rereportUUID);
            // insert returns the new row id, which becomes the current Report id. Failure is the
            // -1 checked below.
            id = database.insert("Report", null, values);

            //If insert failed throw an exception
            if (id == -1)
            {
                throw new DataSourceException("Failed to create new Report to have a current Id.");
            }

        }

        return id;
    }

    /**
     * return the id of the current item in the specified table. If no item
     * exists -1 is returned.
     *
     * Input: TableName - The name of the table to search for
     * RecordUniqueIdField - the unique record ID field used as an index to the
     * table.
     */
    private long getCurrentId(String tableName, String recordUniqueIdField)
    {
        long currentId = -1;

        // Table and column names are concatenated into the SQL, so callers pass only fixed
        // internal names. Only the first matching row is read.
        Cursor cursor =
            database.rawQuery("select " + recordUniqueIdField + " from " + tableName + " where "
                + "isCurrent" + "=?", new String[] { "1" });

        // Try and fetch current item. Will only have one such item so only move to first
        try
        {
            if (cursor.moveToFirst())
            {
                currentId = cursor.getLong(0);
            }
        }
        finally
        {
            cursor.close();
        }

        return currentId;
    }

    /**
     * For creating a new record including a timer's information
     *
     * @param timer
     */
    private long createRecord(Timer timer, String info, String category) throws DataSourceException
    {
        return createRecord(category, timer.getKey(), info);
    }

    /**
     * For creating a new record including a UserSession's information
     *
     * @param session
     */
    private long createRecord(UserSession session) throws DataSourceException
    {
        // Sessions are stored as category "timer" under the fixed key "User Session".
        return createRecord("timer", "User Session", JSONSerializer.serializeTimer(session));
    }

    private long createRecord(String category, String key, String info) throws DataSourceException
    {

        ContentValues values;

        values = setRecordValues(category, key);
        values.put("info", info);
        // This may start a new user session as a side effect.
        values.put("userSession", getCurrentUserSessionUUID());

        long recordID = database.insert("Record", null, values);
        if (recordID == -1)
        {
            throw new DataSourceException("Failed to persist Record with values: " + values);
        }
        else
        {
            // The read-back query runs only when debug logging is on, so normal inserts cost a
            // single statement.
            if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
            {
                Cursor recordCursor =
                    database.rawQuery("select * from Record where recordid=?",
                        new String[] { String.valueOf(recordID) });

                try
                {
                    if (recordCursor.moveToFirst())
                    {
                        Record record = ModelCreator.createRecord(recordCursor);
                        logger.logDebug(JSONSerializer.serializeRecord(record));
                    }
                }
                finally
                {
                    recordCursor.close();
                }
            }
        }

        return recordID;
    }

    private ContentValues setRecordValues(String category, String key) throws DataSourceException
    {
        // This may insert a new current Report. The call has to come before the lastmodified
        // update that uses its id.
        long reportId = getCurrentReportId();
        // One timestamp serves both the Report's lastmodified and the Record's timestamp. The
        // upload cutoff compares against this value.
        long timestamp = new Date().getTime();
        ContentValues values = new ContentValues();
        values.put("lastmodified", timestamp);
        int rows =
            database.update("Report", values, "reportid=?",
                new String[] { String.valueOf(reportId) });

        // A missed lastmodified update is only a warning; the Record is still built.
        if (rows == 0)
        {
            logger.logWarning("Failed to update last modified timestamp of Report with Id " + reportId);
        }

        values.clear();
        values.put("type", category);
        values.put("key", key);
        values.put("timestamp", timestamp);
        values.put("report", reportId);

        String uniqueID = "RecId" + generateRandomString();
        values.put("recordUUId", uniqueID);
        return values;
    }

    /**
     * Return the text form of this Report, and all of the items in its
     * associated tables.
     *
     * This method takes a parameter timestamp. Any records with a timestamp
     * later than this parameter will not be included in the retrieved text.
     */
    private String getReportText(Report report, long timestamp)
    {

        // The serialized report is used as a format string. Device info fills its first
        // placeholder and records fill its second.
        StringBuilder sb = new StringBuilder();

        // Serialize the Report
        String reportBody = JSONSerializer.serializeReport(report);

        // Adding the report's DeviceInfo to this String
        String deviceInfoBody = getDeviceInfoText(report.getDeviceInfoID());

        // Adding the records to the Report string
        String recordsBody = getRecordsText(report.getReportID(), timestamp);

        // populating Report JSON values with DeviceInfo and Records bodies
        reportBody = String.format(reportBody, deviceInfoBody, recordsBody);

        sb.append(reportBody);

        return sb.toString();
    }

    /**
     * Returns as a string the JSON serialized DeviceInfo with the given ID.
     * If it is not persisted then an empty string is returned.
     */
    private String getDeviceInfoText(long deviceInfoId)
    {
        StringBuilder sb = new StringBuilder();
        Cursor cursor = database.rawQuery("select * from DeviceInfo where deviceinfoid=?",
            new String[] { Long.toString(deviceInfoId) });

        try
        {
            if (!cursor.moveToFirst())
            {
                // No such row gives "", unlike getRecordsText.
                return "";
            }

            do
            {
                // if this is not the first DeviceInfo in the String then add a "," prefix.
                if (!cursor.isFirst())
                {
                    sb.append(",");
                }

                DeviceInfo deviceInfo = ModelCreator.createDeviceInfo(cursor);

                sb.append(JSONSerializer.serializeDeviceInfo(deviceInfo));
            } while (cursor.moveToNext());
        }
        finally
        {
            cursor.close();
        }

        return sb.toString();
    }

    /**
     * Returns as a string the array containing all of the JSON serialized
     * records of the given report up to the given timestamp. If no such records
     * are persisted then an empty JSON string ("") is returned.
     */
    private String getRecordsText(long reportID, long timestamp)
    {

        Cursor cursor =
            database.rawQuery("select * from Record where report=? and timestamp <=?",
                new String[] { Long.toString(reportID), Long.toString(timestamp) });

        StringBuilder sb = new StringBuilder();

        try
        {
            if (!cursor.moveToFirst())
            {
                //If there are no records return \"\", an empty JSON string.
                return "\"\"";
            }

            // A cutoff equal to a record's timestamp includes that record (timestamp <= cutoff).
            sb.append("[");

            do
            {
                // If this is not the first record in the String then add a "," prefix.
                if (!cursor.isFirst())
                {
                    sb.append(",");
                }

                Record record = ModelCreator.createRecord(cursor);
                sb.append(JSONSerializer.serializeRecord(record));
            } while (cursor.moveToNext());

            sb.append("]");
        }
        finally
        {
            cursor.close();
        }

        return sb.toString();
    }

    // Upload to the back end server
    /**
     * Get Reports JSON and submit to URL to do actual upload.
     */
    public void uploadReport(Context context, URL url, HttpConversationManager convManager, int uploadThreshold)
    {

        // If there is no connection do not perform upload
        if (!isConnectionAvailable(context))
        {

            // Nothing is read or deleted when offline.
            logger.logWarning("Failed to initiate upload, no connection is available.");
            return;
        }

        // Get all the Reports from the DB as cursor
        Cursor cursor = database.rawQuery("select * from Report order by reportid", null);

        try
        {
            // Return if the cursor has no Reports to iterate.
            if (!cursor.moveToFirst())
            {
                logger.logWarning("Failed to initiate upload, no Report could be fetched.");

                return;
            }

            // Upload each Report
            long threshold = TimeUnit.MILLISECONDS.convert(uploadThreshold, TimeUnit.DAYS);

            // threshold is uploadThreshold days in milliseconds. For example, 3 days gives
            // 259,200,000 ms.
            do
            {
                Report report = ModelCreator.createReport(cursor);
                // Off wifi the cutoff becomes now minus threshold. Only records at least that old
                // are sent, and newer ones wait for a later upload.
                long timestamp = new Date().getTime();
                String reportText;

                // If connection on wifi, then oldest timestamp is not needed and 
                //get report in its entirety.
                if (isOnWifi(context))
                {
                    reportText = getReportText(report, timestamp);
                }
                else
                {
                    // If not on wifi then get records that are older than the upload threshold
                    // and set the timestamp as now - threshold
                    timestamp -= threshold;
                    reportText = getReportText(report, timestamp);
                }

                // If there is anything to upload then going through with upload
                if (reportText == null || reportText.isEmpty()
                    || "\"\"".equals(getRecordsText(report.getReportID(), timestamp)))
                {
                    // Go onto the next Report, as nothing to upload.
                    continue;
                }

                // Add back [ and ] braces as entire String be sent as a JSON array
                String uploadString = "[" + reportText + "]";
                // The same cutoff travels to clearTables, so only records covered by this upload
                // can be deleted afterwards.
                uploadReport(report, uploadString, url, convManager, timestamp);
            } while (cursor.moveToNext());
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Clear the tables that correspond to this report.
     */
    private void clearTables(Report report, long timestamp)
    {
        // Rows that point at a Record are deleted before the Record itself.
        long reportId = report.getReportID();

        logger.logDebug("Cleanup for Report " + reportId + " is initiated.");

        // Get each record related to this Report that should be deleted.
        // Then delete from UserSessions, Timer, and then
        // delete the record themselves.

        // Create records cursor and loop through it
        Cursor recordCursor =
            database.rawQuery("select * from Record where report=? and timestamp <=?",
                new String[] { Long.toString(reportId), Long.toString(timestamp) });

        try
        {
            // Only iterate if the cursor has Records.
            if (recordCursor.moveToFirst())
            {
                do
                {
                    Record record = ModelCreator.createRecord(recordCursor);
                    int rows = 0;

                    // Delete All UserSessions with SessionUUId equal to that of the Record from which it was created.
                    rows =
                        database.delete("UserSession", "sessionUUId=? and record=?",
                            new String[] { record.getUserSession(), Long.toString(record.getRecordId()) });
                    logCleanupInfo(reportId, "UserSession", rows);

                    // Delete All Timers with key equal to that of the Record's key
                    rows =
                        database.delete("Timer", "key=? and record=?",
                            new String[] { record.getKey(), Long.toString(record.getRecordId()) });
                    logCleanupInfo(reportId, "Timer", rows);

                    // Now delete the tableRecord whose cursor we are using.
                    // Then move onto next record
                    rows =
                        database.delete("Record", "recordid=? and report=?",
                            new String[] { Long.toString(record.getRecordId()), Long.toString(reportId) });
                    logCleanupInfo(reportId, "Record", rows);
                } while (recordCursor.moveToNext());
            }
        }
        finally
        {
            recordCursor.close();
        }

        // Cannot delete DeviceInfo's until records have been deleted.
        // If report now has no records related to it then delete the report
        // and its related DeviceInfo.

        recordCursor =
            database.rawQuery("select * from Record where report=?",
                new String[] { Long.toString(report.getReportID()) });

        try
        {
            int rows = 0;

            // The Report now has no records, so clean up other tables
            if (!recordCursor.moveToFirst())
            {
                // Delete the DeviceInfo, unless new Reports still link to it
                rows =
                    database.delete("DeviceInfo", "deviceinfoid=? and isCurrent=?",
                        new String[] { Long.toString(report.getDeviceInfoID()), "0" });
                // The Report and its old DeviceInfo are removed only once no Record of the report
                // remains. Records newer than the cutoff therefore keep the Report alive.
                logCleanupInfo(reportId, "DeviceInfo", rows);

                // Now delete the Report
                rows =
                    database.delete("Report", "reportid=?",
                        new String[] { Long.toString(reportId) });
                logCleanupInfo(reportId, "Report", rows);
            }
        }
        finally
        {
            recordCursor.close();
        }
    }

    private void logCleanupInfo(long reportId, String tableName, int rows)
    {
        if (ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel()))
        {
            String logMsg =
                "Cleanup for Report " + reportId + " from table " + tableName + " affected "
                    + rows + " rows.";
            logger.logDebug(logMsg);
        }
    }

    /**
     * @return true if there is a network connection, false otherwise.
     */
    private boolean isConnectionAvailable(Context context)
    {
        logger.logDebug("Checking network connection.");

        ConnectivityManager conMan =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network counts as no connection.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        //If we have a connection we return true
        if (netInfo != null && netInfo.isConnected())
        {
            logger.logDebug("Network connection exists.");
            return true;
        }

        logger.logDebug("No network connection.");
        return false;
    }

    /**
     * @return true if the device is on wifi, false otherwise.
     */
    private boolean isOnWifi(Context context)
    {
        logger.logDebug("Checking if device is on wifi.");
        ConnectivityManager conMan =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifi = conMan.getNetworkInfo(1).getState();
        if (wifi == NetworkInfo.State.CONNECTED)
        {
            logger.logDebug("Device is on wifi.");
            return true;
        }

        logger.logDebug("Device is not on wifi.");
        return false;
    }

    /**
     * Does actual upload to the URL, and does not delete tables, if upload
     * fails.
     */
    private void uploadReport(final Report report, final String reportBody, URL url,
        HttpConversationManager mgr, final long timestamp)
    {
        logger.logDebug("Uploading of Report " + report.getReportID()
            + " started, to URL: " + url.toString());

        // Each report goes out as its own POST. Responses other than 200 to 202, 400 and 500 leave
        // its records in place for a later attempt.
        IHttpConversation conversation = mgr.create(url);
        conversation.setMethod(HttpMethod.POST);
        byte[] reportBodyBytes;
        try
        {
            reportBodyBytes = reportBody.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            logger.logError(
                "UsageDataSource uploadReport() exception: UnsupportedEncodingException", e);
            return;
        }
        
        final byte[] reportBodyBytesFinal = reportBodyBytes;

        conversation.setRequestListener(new IRequestListener()
        {

            @Override
            public Object onRequestHeaderSending(ISendEvent evt)
            {

                // Add header parameters to let know its form-data type
               evt.getRequestHeaders().put("Content-Type", "multipart/form-data");
               // The length is the UTF-8 byte count, not the character count. For example, "é" is
               // one character but two bytes.
               evt.getRequestHeaders().put("Content-Length", String.valueOf(reportBodyBytesFinal.length));
                return null; // returning null means we only change headers and then let it pass on
            }

            @Override
            public Object onRequestBodySending(ITransmitEvent evt) throws IOException
            {
                OutputStream os = evt.getStream();
                os.write(reportBodyBytesFinal);
                return null;
            }

        });

        conversation.setResponseListener(new IResponseListener()
        {

            @Override
            public void onResponseReceived(IReceiveEvent evt) throws IOException
            {
                int statusCode = evt.getResponseStatusCode();

                String logMessageUpladedText = "Uploaded report text: \n" + reportBody; 
                // If upload succeed, meaning HTTP response code in [200,202]
                if (statusCode == 200 || statusCode == 201 || statusCode == 202)
                {
                    logger.logDebug("Upload of report " + report.getReportID()
                        + " successfully finished.");
                    logger.logDebug(logMessageUpladedText);
                    
                    // Deletion happens only from this listener, so a report is cleared only after
                    // the server has answered.
                    clearTables(report, timestamp);
                }
                else
                {
                    logger.logError("Upload of report " + report.getReportID() + " failed with status code: "
                        + statusCode);

                    // On these upload errors, the records can never be uploaded
                    // so the records and report must be deleted.
                    if (statusCode == 500 || statusCode == 400)
                    {
                        // The error body is logged before the tables are cleared. An absent stream
                        // yields null.
                        logger.logError(getStringFromInputStream(evt.getStream()));
                        logger.logError(logMessageUpladedText);
                        
                        clearTables(report, timestamp);
                    }
                }
            }
        });

        conversation.start();
    }

    public void log(String key, Map<String, String> value, String category) throws DataSourceException
    {
        // A null category is stored as "" and null values as an empty info string. A Record is
        // always created, starting a session and a Report if needed.
        if (category == null)
        {
            category = "";
        }

        String infoString = "";
        if (value != null)
        {
            infoString = JSONSerializer.serializeInfo(value);
        }
        createRecord(category, key, infoString);

    }

    /**
     * Static function that generates a 12 character long random string.
     *
     * Used for generating random strings to be used as unique IDs.
     *
     * Returns random string of characters
     */
    public static String generateRandomString()
    {
        // There are 36 symbols at 12 positions, so 36^12 ≈ 4.7 × 10^18 strings. Uniqueness against
        // existing rows is never checked.
        char[] chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 12; i++)
        {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    private String getStringFromInputStream(InputStream is)
    {

        if (is == null)
        {
            return null;
        }

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try
        {

            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            // readLine drops line breaks, so multi-line bodies are joined into one line. An
            // IOException returns whatever was read so far.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

        }
        catch (IOException e)
        {
            logger.logError("Unable to read inputstream.", e);
        }

        return sb.toString();

    }

    /**
     * Return the json string of all reports in the repository.
     * 
     */
    public String getReportsText()
    {
        Cursor cursor = database.rawQuery("select * from Report order by reportid", null);

        if (!cursor.moveToFirst())
        {
            cursor.close();
            return "[]";
        }

        StringBuilder reportText = new StringBuilder("[");
        do
        {
            if (!cursor.isFirst())
            {
                reportText.append(",");
            }
            Report report = ModelCreator.createReport(cursor);
            // Every report is read up to now, and nothing is deleted. An empty table gives "[]".
            long timestamp = new Date().getTime();
            reportText.append(getReportText(report, timestamp));
        } while (cursor.moveToNext());

        cursor.close();
        reportText.append("]");
        return reportText.toString();
    }

    /**
     * Deletes the database.
     */
    public void destroy()
    {
        DatabaseHelper.deleteDatabase(context);
    }

    /**
     * ChangeEncryptionKey
     * 
     * @param oldKey - existing key to be changed
     * @param newKey - new encryption key to use for the database; null value indicates that encryption should be disabled
     * @throws DataSourceException
     */
    public void changeEncryptionKey(String oldKey, String newKey) throws DataSourceException
    {
        // Open the database with the supplied key as an extra validation step, 
        // to ensure that the old key is valid.
        String testKey = oldKey == null ? "" : oldKey;
        try
        {
            // A wrong passphrase surfaces here as SQLiteException, so every branch below runs only
            // with an oldKey that opens the file. A null oldKey is tried as the empty passphrase,
            // which is what this class uses for an unencrypted file.
            SQLiteDatabase testDb = SQLiteDatabase.openDatabase(context.getDatabasePath(DatabaseHelper.DATABASE_NAME).getAbsolutePath(), testKey, null, SQLiteDatabase.OPEN_READONLY);
            testDb.close();
        }
        catch (SQLiteException e)
        {
            throw new DataSourceException("Old encryption key is invalid." + e.getLocalizedMessage(), e);
        }

        // if both new and old keys are provided, just use the pragma rekey command.
        if (oldKey != null && ! oldKey.isEmpty() && newKey != null && ! newKey.isEmpty())
        {
            String PRAGMA_REKEY = String.format("PRAGMA rekey = '%s'", escapeSqlLiteral(newKey));
            database.rawExecSQL(PRAGMA_REKEY);
        }
        //2. unencrypt
        if ((oldKey != null && ! oldKey.isEmpty() ) && (newKey == null || newKey.isEmpty()))
        {
            File originalFile = context.getDatabasePath("usagedb.db");
            if (originalFile.exists())
            {
                File newFile = null;
                try
                {
                    //create a temporary file for the plaintext output
                    newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                    // The file is opened with oldKey and then exported into a new file attached
                    // with an empty key. The original file is never rewritten in place, so a
                    // failure before the rename leaves it intact.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), oldKey, null, SQLiteDatabase.OPEN_READWRITE);
                    // export the database to plaintext at the new path using 
                    // an empty key for the plaintext file.
                    db.rawExecSQL(String.format("PRAGMA key = '%s'", escapeSqlLiteral(oldKey)));
                    db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS plaintext KEY ''", newFile.getAbsolutePath()));
                    db.rawExecSQL("SELECT sqlcipher_export('plaintext')");
                    db.rawExecSQL("DETACH DATABASE 'plaintext'");
                    // The export copies schema and rows. The schema version is read from the
                    // source and written onto the copy by hand, so the reopened file reports the
                    // same version as before.
                    int version = db.getVersion();
                    db.close();
                    
                    db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                    db.setVersion(version);
                    db.close();
                    
                    // The original is deleted before the rename so the temporary file can take its
                    // exact path under the database directory.
                    originalFile.delete();
                    newFile.renameTo(originalFile);
                    
                    // reopen database without a key
                    database.close();
                    dbHelper = new DatabaseHelper(context);
                    // A fresh helper and handle are required because the file at this path is now
                    // a different, unencrypted file.
                    database = dbHelper.getWritableDatabase("");
                } 
                catch (IOException e) 
                {
                    // i/o error
                    throw new DataSourceException("Could not create temporary database file." + e.getLocalizedMessage(), e);
                }
            }
        }
        
        //handle encrypting database
        if ((oldKey == null || oldKey.isEmpty()) && newKey != null && ! newKey.isEmpty())
        {
            File originalFile = context.getDatabasePath("usagedb.db");
            if (originalFile.exists())
            {
                File newFile = null;
                try
                {
                    //create a temporary file for the encrypted output
                    newFile = File.createTempFile("sqlcipherutils", "tmp", context.getCacheDir());
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(originalFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
                    // This mirrors the decrypt branch: the plaintext file is exported into a new
                    // file attached with the escaped new key. The copy gets the version number
                    // before it replaces the original.
                    db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", newFile.getAbsolutePath(), escapeSqlLiteral(newKey)));
                    db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                    db.rawExecSQL("DETACH DATABASE 'encrypted'");
                    int version = db.getVersion();
                    db.close();
                    
                    db = SQLiteDatabase.openDatabase(newFile.getAbsolutePath(), newKey, null, SQLiteDatabase.OPEN_READWRITE);
                    db.setVersion(version);
                    db.close();
                    
                    originalFile.delete();
                    newFile.renameTo(originalFile);
                    
                    // reopen database with the new key
                    database.close();
                    dbHelper = new DatabaseHelper(context);
                    // This reopens with newKey because the file now at this path only opens with
                    // that key.
                    database = dbHelper.getWritableDatabase(newKey);
                } 
                catch (IOException e) 
                {
                    // i/o error
                    throw new DataSourceException("Could not create temporary database file." + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    // Doubles single quotes so a key can be placed inside a quoted SQL literal.
    private static String escapeSqlLiteral(String value)
    {
        return value.replace("'", "''");
    }
}
