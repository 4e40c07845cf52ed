/*
 * Wraps a native value handle and converts between Java types and native values. Each static
 * factory passes a Java value and an ArenaAllocator to a JNI initializer, then wraps the returned
 * handle, and the getters read the native value back. Datetime values cross the boundary as epoch
 * milliseconds and come back as GMT Calendars through msToDateTime. Datetime-offset values are
 * sent as strings built by dateTimeoffsetToString. partsToDateTimeoffset builds a Calendar from
 * separate date parts and an offset in minutes.
 */
package com.sap.smp.client.odata.offline.lodata;

import java.util.Calendar;
import java.util.TimeZone;

public class Value {

    public native byte[] getBinary();

    public native boolean getBoolean();

    public native short getByte();

    private native long jniGetDatetime();

    public native Calendar getDatetimeOffset();

    public native double getDouble();

    public native float getFloat();

    public native String getGuid();

    public native byte getInt8();

    public native short getInt16();

    public native int getInt32();

    public native long getInt64();

    public native String getString();

    public native ValueType getType();

    /**
     * Determines if the value is negative or not.
     *
     * @return Negative status of the value.
     */
    public native boolean isNegative();

    /**
     * Determines if the value is 'null' or not.
     *
     * @return True if the value is null.
     */
    public native boolean isNull();

    /**
     * Both literal-form conversions take the EdmType's integer code, which the public wrappers
     * below supply from type.getValue().
     */
    private static native String
    jniToEdmUriLiteralForm(Value value, int edmType);

    private static native String
    jniToEdmLiteralForm(Value value, int edmType);

    // Initializers
    // JNI based
    private static native long initBinary(ArenaAllocator a, byte[] b);
    /**
     * Each initializer returns a native handle for a value allocated through the given
     * ArenaAllocator, and the matching public factory wraps that handle in a Value.
     */
    private static native long initBoolean(ArenaAllocator a, boolean b);
    private static native long initByte(ArenaAllocator a, byte b);
    private static native long initDatetime(ArenaAllocator a, long i);
    private static native long initDouble(ArenaAllocator a, double d);
    private static native long initFloat(ArenaAllocator a, float f);
    private static native long initGuid(ArenaAllocator a, String s);
    private static native long initInt8(ArenaAllocator a, byte b);
    private static native long initInt16(ArenaAllocator a, short i);
    private static native long initInt32(ArenaAllocator a, int i);
    private static native long initInt64(ArenaAllocator a, long i);
    private static native long initString(ArenaAllocator a, String s);
    private static native long initEmpty(ArenaAllocator a);

    // Constructors
    private long handle;

    /**
     * Package-private, so outside code gets a Value from the factories or from native calls rather
     * than from a raw handle.
     */
    Value(final long handle)
    {
        this.handle = handle;
    }

    public static String toEdmUriLiteralForm(final Value value, final EdmType type)
    {
        return jniToEdmUriLiteralForm(value, type.getValue());
    }

    public static String toEdmLiteralForm(final Value value, final EdmType type)
    {
        return jniToEdmLiteralForm(value, type.getValue());
    }

    public static Value binaryValue(final ArenaAllocator a, final byte[] value)
    {
        return new Value(initBinary(a, value));
    }

    /**
     * The Boolean is auto-unboxed, so a null argument throws NullPointerException before the
     * native call; nullValue builds an empty value instead.
     */
    public static Value boolValue(final ArenaAllocator a, final Boolean value)
    {
        return new Value(initBoolean(a, value));
    }

    /**
     * byteValue keeps only the low 8 bits, so 300 becomes 44; int8Value narrows the same way, and
     * int16Value keeps the low 16 bits.
     */
    public static Value byteValue(final ArenaAllocator a, final Number value)
    {
        return new Value(initByte(a, value.byteValue()));
    }

    /**
     * Only the instant goes across as epoch milliseconds and the Calendar's time zone is dropped,
     * so getDatetime later returns the same instant in GMT.
     */
    public static Value datetimeValue(final ArenaAllocator a, final Calendar value)
    {
        return new Value(initDatetime(a, value.getTimeInMillis()));
    }

    /**
     * The offset survives because the Calendar is encoded as text and stored as a string value,
     * not as a datetime value.
     */
    public static Value datetimeOffsetValue(final ArenaAllocator a, final Calendar value)
    {
        return new Value(initString(a, dateTimeoffsetToString(value)));
    }

    public static Value doubleValue(final ArenaAllocator a, final Number value)
    {
        return new Value(initDouble(a, value.doubleValue()));
    }


    public static Value floatValue(final ArenaAllocator a, final Number value)
    {
        return new Value(initFloat(a, value.floatValue()));
    }

    public static Value guidValue(final ArenaAllocator a, final String value)
    {
        return new Value(initGuid(a, value));
    }

    public static Value int8Value(final ArenaAllocator a, final Number value)
    {
        return new Value(initInt8(a, value.byteValue()));
    }

    public static Value int16Value(final ArenaAllocator a, final Number value)
    {
        return new Value(initInt16(a, value.shortValue()));
    }

    public static Value int32Value(final ArenaAllocator a, final Number value)
    {
        // intValue truncates fractional Numbers, so 3.9 becomes 3.
        return new Value(initInt32(a, value.intValue()));
    }

    public static Value int64Value(final ArenaAllocator a, final Number value)
    {
        return new Value(initInt64(a, value.longValue()));
    }

    public static Value stringValue(final ArenaAllocator a, final String value)
    {
        return new Value(initString(a, value));
    }

    public static Value nullValue(final ArenaAllocator a)
    {
        return new Value(initEmpty(a));
    }

    /*
     * Access converted datetime type values as java Calendar;
     */

    public Calendar getDatetime()
    {
        // The native side supplies epoch milliseconds, which msToDateTime turns into a GMT
        // Calendar.
        return msToDateTime(jniGetDatetime());
    }

    public static Calendar msToDateTime(final long value)
    {
        // From Java Calendar docs:
        //        A Calendar can also represent a point in time in a particular time zone
        //        using a millisecond value that is an offset from the Epoch,
        //        which is at January 1, 1970 00:00:00.000 GMT (Gregorian).

        final Calendar dt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        dt.clear();
        // The millisecond count alone fixes the instant, so 0 gives 1970-01-01 00:00:00.000 GMT.
        dt.setTimeInMillis(value);
        return dt;
    }

    /**
     * Prints the Calendar's date and time down to milliseconds, then a sign and the offset's hours
     * and minutes, each as two digits.
     */
    private static final String DURATION_FORMAT = "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS.%1$tL %2$s%3$02d:%4$02d";
    private static final int MILLISECONDS_PER_HOUR = 1000 * 60 * 60;
    private static final int MILLISECONDS_PER_MINUTE = 1000 * 60;
    public static String dateTimeoffsetToString(final Calendar dt)
    {
        // When assertions are disabled, a null Calendar instead fails with NullPointerException at
        // getTimeZone.
        assert dt != null : "null datetime provided to datetimeoffsettostring";

        // dt is GMT + offset, daylight saving included at that instant
        final int offMsec = dt.getTimeZone().getOffset(dt.getTimeInMillis());
        // Integer division truncates toward zero, so hours and minutes carry the offset's sign.
        // For example, -19800000 ms gives hours -5 and minutes -30, and the absolute values print
        // as -05:30.
        final int hours = offMsec / MILLISECONDS_PER_HOUR;
        final int minutes = (offMsec - hours * MILLISECONDS_PER_HOUR) / MILLISECONDS_PER_MINUTE;

        // Printing will treat the Calendar as gregorian and append the offset.
        // "2003-01-02 03:04:05.111 -05:30"

        return String.format(DURATION_FORMAT, dt, offMsec < 0 ? "-" : "+", Math.abs(hours), Math.abs(minutes));
    }

    public static Calendar partsToDateTimeoffset(final int year,
                                                 final int month,
                                                 final int day,
                                                 final int hour,
                                                 final int minute,
                                                 final int second,
                                                 final long microseconds,
                                                 final int offsetMinutes)
    {
        // Builds a zone id such as GMT+5:30 for 330 minutes or GMT-0:45 for -45, while an offset
        // of zero keeps plain GMT.
        String tzId = "GMT";
        if (offsetMinutes != 0) {
            tzId += offsetMinutes < 0 ? "-" : "+";
            final int absOffsetMinutes = Math.abs(offsetMinutes);
            tzId += String.valueOf(absOffsetMinutes / 60) + ":" + String.format("%02d", absOffsetMinutes % 60);
        }
        final Calendar dt = Calendar.getInstance(TimeZone.getTimeZone(tzId));
        // Clearing drops the current time that getInstance filled in, so any field not set below,
        // including milliseconds before they are set, starts at zero.
        dt.clear();
        // The month goes straight to Calendar.set, so it is zero-based (0 means January).
        // Microseconds are then truncated to milliseconds, so 123456 gives 123.
        dt.set(year, month, day, hour, minute, second);

        // Milliseconds as int is sufficient
        dt.set(Calendar.MILLISECOND, (int)(microseconds / 1000L));

        return dt;
    }
}
