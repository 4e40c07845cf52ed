package com.sap.smp.client.supportability.log;

import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The {@link ClientLogEntryImpl} class represents the format used to convert a log message to EHR format defined by DCL
 */
public class ClientLogEntryImpl implements ClientLogEntry, Serializable {

    /**
     * Every field, including the last, is followed by this separator, and a record also starts
     * with one, so a '#' inside a value would shift all later columns.
     */
    private static final long serialVersionUID = 393421901499816847L;
    private static final String SEP = "#";
    private static final String NL = "\n";
    private static final String EMPTY = " ";
    private static final String COL = ":";

    private Date date;
    private TimeZone timeZone;
    private ClientLogLevel logLevel;
    private String sourceName;
    private int messageCode;
    private String dcComponent;
    private String guid;
    private String correlationId;
    private String application;
    private String location;
    private String user;
    private String rootContextId;
    private String transactionId;
    private String message;
    private Throwable exception;

    /**
     * Standard constructor for general purpose client logging.
     * 
     * @param loggerId
     *            Recommended is a qualified identifier, usually the fully qualified single class name, but may also be
     *            arbitrary.
     * @param logLevel
     *            The log level of this entry. Should be one of the defined values in {@link ClientLogLevel}.
     * @param message
     *            The human-readable log message.
     * @param date
     *            The date of the log message.
     * @param timeZone
     *            The time zone of the log message.
     */
    public ClientLogEntryImpl(String loggerId, ClientLogLevel logLevel, String message, Date date, TimeZone timeZone) {
        this.sourceName = loggerId;
        this.logLevel = logLevel;
        this.message = message;
        this.date = date;
        this.timeZone = timeZone;
    }

    public ClientLogLevel getLogLevel() {
        return this.logLevel;
    }

    public String getMessage() {
        return this.message;
    }

    public Date getDate() {
        return this.date;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public int getMessageCode() {
        return this.messageCode;
    }

    public String getGUID() {
        return this.guid;
    }

    public String getLocation() {
        return this.location;
    }

    public String getApplication() {
        return this.application;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public String getRootContextId() {
        return this.rootContextId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getUser() {
        return this.user;
    }

    public MessageType getMessageType() {
        // Entries of this class always report PLAIN.
        return MessageType.PLAIN;
    }

    public String getDCComponent() {
        return this.dcComponent;
    }

    void setLogLevel(ClientLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setDate(Date date) {
        this.date = date;
    }

    void setTimeZone(java.util.TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    void setGuid(String guid) {
        this.guid = guid;
    }

    void setLocation(String location) {
        this.location = location;
    }

    void setApplication(String application) {
        this.application = application;
    }

    void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    void setRootContextId(String rootContextId) {
        this.rootContextId = rootContextId;
    }

    void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    void setUser(String user) {
        this.user = user;
    }

    void setDcComponent(String dcComponent) {
        this.dcComponent = dcComponent;
    }

    /**
     * Builds one record in a fixed column order: date, zone, level, source, message code, DC
     * component, GUID, correlation ID, application, user, location, root context ID, transaction
     * ID, message. A null date, source name or message throws NullPointerException.
     */
    public String toString() {
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy MM dd HH:mm:ss:SSSZ", Locale.ENGLISH);
        if (this.timeZone != null) {
            myFormat.setTimeZone(this.timeZone);
        }
        String myComplDate = myFormat.format(this.date.getTime());

        // The pattern ends in 'Z', which always yields a five-character offset such as "+0200", so
        // the last five characters are the zone and the rest is the date.
        int length = myComplDate.length();
        String myDate = myComplDate.substring(0, length - 5);
        String myTZ = myComplDate.substring(length - 5);
        StringBuilder tzBuilder = new StringBuilder(myTZ);
        // Inserting at index 3 turns "+0200" into "+02:00".
        myTZ = tzBuilder.insert(3, ":").toString();

        StringBuilder builder = new StringBuilder(SEP); // Starting SEP

        builder.append(myDate).append(SEP).append(myTZ).append(SEP).append(this.logLevel).append(SEP);

        // Only in case the sourcename has more than 32 chars, cut the excess chars
        if (this.sourceName.length() > 32) {
            // Source names are cut to 32 characters, so two names that differ only after that
            // point look the same in the record.
            builder.append(getSourceName().substring(0, 32)).append(SEP);
        } else {
            builder.append(getSourceName()).append(SEP);
        }

        // Message code, DC component, user and location are always written blank, whatever their
        // setters stored.
        builder.append(EMPTY).append(SEP); // messagecode

        builder.append(EMPTY).append(SEP); // dccomponent

        // GUID and application are appended without a null check, unlike the optional IDs below.
        builder.append(this.guid).append(SEP);

        // Only do something if the correlationId is present
        if (this.correlationId != null) {
            builder.append(this.correlationId).append(SEP);
        } else {
            builder.append(EMPTY).append(SEP);
        }

        // Always print the application name
        builder.append(this.application).append(SEP);

        builder.append(EMPTY).append(SEP); // user

        builder.append(EMPTY).append(SEP); // Location

        // Only do something if the RootContextId is present
        if (this.rootContextId != null) {
            builder.append(this.rootContextId).append(SEP);
        } else {
            builder.append(EMPTY).append(SEP);
        }

        // Only do something if the TransactionId is present
        if (this.transactionId != null) {
            builder.append(this.transactionId).append(SEP);
        } else {
            builder.append(EMPTY).append(SEP);
        }

        // Sometimes a message may contain '#' characters, which then breaks the POST structure. This is solved by
        // replacing '#'
        // with a '?' character
        String myMessage = getMessage();
        if (myMessage.contains(SEP)) {
            myMessage = myMessage.replace(SEP, "?");
        }

        builder.append(myMessage);

        // Only print when an exception or stacktrace is present
        if (getException() != null) {
            // The exception text and each stack frame go on their own lines, all inside the
            // message column, before the closing separator.
            builder.append(NL).append(getException()).append(NL);

            StackTraceElement[] stacktrace = getException().getStackTrace();

            if (stacktrace != null && stacktrace.length > 0) {
                for (int i = 0; i < stacktrace.length; i++) {
                    builder.append(stacktrace[i].toString());
                    builder.append(NL);
                }
            }
        }

        // Add the final row seperator
        builder.append(SEP).append(NL);

        return builder.toString();
    }

    public Throwable getException() {
        return this.exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
