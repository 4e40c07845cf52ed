/*
 * Writes a log entry to Android's Log, using the entry's source name as the tag and its level to
 * choose between e, w, i and d. The exception, when present, is passed as the throwable argument.
 * A single shared instance is created lazily through a holder class.
 */
package com.sap.smp.client.supportability.log.console;

import android.util.Log;

import com.sap.smp.client.supportability.ClientLogEntry;
import com.sap.smp.client.supportability.ClientLogLevel;

import java.net.UnknownHostException;

public class ConsoleLogger {

    private static final String SEP = " | ";

    /**
     * The JVM initializes this holder class once, on the first call to getInstance, which yields
     * exactly one instance without explicit locking.
     */
    private static class SingletonHolder {

        private static final ConsoleLogger INSTANCE = new ConsoleLogger();
    }

    private ConsoleLogger() {

    }

    public static ConsoleLogger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only the message text is used; other entry fields such as time and GUID are not printed.
     */
    private String getConsoleMsg(ClientLogEntry lEntry) {
        StringBuilder builder = new StringBuilder();
        builder.append(lEntry.getMessage());

        return builder.toString();

    }

    public void log(ClientLogEntry lEntry) {

        ClientLogLevel level = lEntry.getLogLevel();

        String msg = getConsoleMsg(lEntry);

        String source = lEntry.getSourceName();
        Throwable e = lEntry.getException();

        //Append details of an UnknownHostException to the message
        if (e != null && e instanceof UnknownHostException) {
            // Android's Log leaves out the stack trace of an UnknownHostException, so the class
            // name is added to the text to keep it visible.
            msg = msg + " UnknownHostException";
            // For example, "Connection failed" with the exception message "x" becomes "Connection
            // failed UnknownHostException x"; a null exception message adds only the class-name
            // suffix.
            if (e.getMessage() != null) {
                msg = msg + " " + e.getMessage();
            }
        }

        // FATAL and ERROR both map to Log.e; a level outside these five cases is logged nowhere.
        if (e == null) {

            //use android Log methods                       				
            switch (level) {
                case FATAL:
                    Log.e(source, msg);
                    break;
                case ERROR:
                    Log.e(source, msg);
                    break;
                case WARNING:
                    Log.w(source, msg);
                    break;
                case INFO:
                    Log.i(source, msg);
                    break;
                case DEBUG:
                    Log.d(source, msg);
                    break;
            }

        }
        else {

            //use android Log methods
            switch (level) {
                case FATAL:
                    Log.e(source, msg, e);
                    break;
                case ERROR:
                    Log.e(source, msg, e);
                    break;
                case WARNING:
                    Log.w(source, msg, e);
                    break;
                case INFO:
                    Log.i(source, msg, e);
                    break;
                case DEBUG:
                    Log.d(source, msg, e);
                    break;
            }

        }

    }

}
