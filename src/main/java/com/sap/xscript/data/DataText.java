/*
 * Converts between text and data values and holds no state. parse switches on the type code to the
 * matching value factory. It rethrows any IllegalArgumentException from number or Base64 parsing
 * as a DataFormatException that names the type. The package-private helpers split ISO date/time
 * text or UTC millis into int arrays, and convert second fractions to and from millionths.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.DataFormatException;
import com.sap.xscript.core.GUID;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Values from and to their text, as XML payloads and CSDL attributes carry them.
 */
public final class DataText {
	/**
	 * Every part is optional, so even empty text matches. Groups 1–8 are year, month, day, hour,
	 * minute, second, fraction digits and zone (Z or ±hh:mm).
	 */
	private static final Pattern DATE_TIME = Pattern.compile(
		"(?:(-?\\d{4,})-(\\d{2})-(\\d{2}))?T?(?:(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?(Z|[+-]\\d{2}:\\d{2})?");

	private DataText() {
	}

	/** The value of the given type that the text stands for. */
	public static DataValue parse(String text, DataType type) {
		try {
			switch (type.getCode()) {
				case DataType.STRING:
					return StringValue.of(text);
				case DataType.BINARY:
					// Dashes and underscores become plus and slash, so base64url text decodes too;
					// the MIME decoder skips line breaks.
					return BinaryValue.of(java.util.Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/')));
				case DataType.BOOLEAN:
					// Only these four exact forms are accepted, so "True" throws.
					if (!text.equals("true") && !text.equals("false") && !text.equals("1") && !text.equals("0")) {
						throw new DataFormatException("Invalid boolean: " + text);
					}
					return BooleanValue.of(text.equals("true") || text.equals("1"));
				case DataType.BYTE:
					return ByteValue.of(Byte.parseByte(text));
				case DataType.UNSIGNED_BYTE:
					// An unsigned byte reaches 255, beyond Java's byte, so the text is read as a
					// short.
					return UnsignedByte.of(Short.parseShort(text));
				case DataType.SHORT:
					return ShortValue.of(Short.parseShort(text));
				case DataType.INT:
					return IntValue.of(Integer.parseInt(text));
				case DataType.LONG:
					return LongValue.of(Long.parseLong(text));
				case DataType.DECIMAL:
					return DecimalValue.of(new BigDecimal(text));
				case DataType.FLOAT:
					// Parsed as a double and then narrowed, so INF and -INF work here too.
					return FloatValue.of((float) parseDouble(text));
				case DataType.DOUBLE:
					return DoubleValue.of(parseDouble(text));
				case DataType.GUID_VALUE:
					return GuidValue.of(GUID.parse(text));
				case DataType.LOCAL_DATE:
					return LocalDate.parse(text);
				case DataType.LOCAL_TIME:
					return LocalTime.parse(text);
				case DataType.LOCAL_DATE_TIME:
					return LocalDateTime.parse(text);
				case DataType.GLOBAL_DATE_TIME:
					return GlobalDateTime.parse(text);
				case DataType.DAY_TIME_DURATION:
					return DayTimeDuration.parse(text);
				case DataType.YEAR_MONTH_DURATION:
					return YearMonthDuration.parse(text);
				case DataType.ENUM_VALUE: {
					EnumType enumType = (EnumType) type;
					// For type name N, the text N'Red' gives Red, while plain Red is used as is.
					String name = text.startsWith(enumType.getName() + "'") ? text.substring(enumType.getName().length() + 1, text.length() - 1) : text;
					return enumType.getMember(name);
				}
				case DataType.PROPERTY_PATH:
				case DataType.NAVIGATION_PROPERTY_PATH:
					return new DataPath(type, text);
				default:
					// Codes without a case become strings, except UNSUPPORTED, which yields null.
					return type.getCode() == DataType.UNSUPPORTED ? null : StringValue.of(text);
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException and Base64 decoding failures are both
			// IllegalArgumentExceptions, so they land here with the cause kept.
			throw new DataFormatException("Invalid " + type.getName() + " value: " + text, e);
		}
	}

	private static double parseDouble(String text) {
		if (text.equals("INF")) {
			return Double.POSITIVE_INFINITY;
		} else if (text.equals("-INF")) {
			return Double.NEGATIVE_INFINITY;
		}
		return Double.parseDouble(text);
	}

	static String formatDouble(double value) {
		if (Double.isInfinite(value)) {
			return value > 0 ? "INF" : "-INF";
		}
		String s = String.valueOf(value);
		// 3.0 prints as 3, while 2.5 and 1.0E10 stay unchanged.
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	/**
	 * Fields of ISO date/time text: year, month, day, hour, minute, second, fraction (ms × 1000),
	 * offset in minutes.
	 */
	static int[] parseDateTime(String text, boolean needDate, boolean needTime) {
		Matcher m = DATE_TIME.matcher(text.trim());
		// Because empty text matches, needDate and needTime demand groups 1 and 4.
		if (!m.matches() || (needDate && m.group(1) == null) || (needTime && m.group(4) == null)) {
			throw new DataFormatException("Invalid date/time: " + text);
		}
		int[] f = new int[8];
		for (int i = 0; i < 6; i++) {
			// Missing parts become 0, so 10:30 gives hour 10, minute 30, second 0.
			f[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
		}
		f[6] = micros(m.group(7));
		String zone = m.group(8);
		if (zone != null && !zone.equals("Z")) {
			// +05:30 gives 330 and -02:00 gives -120; Z or no zone leaves 0.
			int minutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(4, 6));
			f[7] = zone.startsWith("-") ? -minutes : minutes;
		}
		return f;
	}

	static int[] fromEpochMillis(long millis) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(millis);
		// Month is shifted to 1-based and milliseconds are scaled by 1000; no offset slot is
		// returned.
		return new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
			c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) * 1000};
	}

	/** Fraction digits of a second as millisecond × 1000 (the first six digits count). */
	static int micros(String digits) {
		if (digits == null) {
			return 0;
		}
		// "25" becomes 250000, and "1234567" becomes 123456 by truncation rather than rounding.
		String six = (digits + "000000").substring(0, 6);
		return Integer.parseInt(six);
	}

	/** ".25" for 250000, "" for 0. */
	static String fraction(int micros) {
		if (micros == 0) {
			return "";
		}
		String s = String.format(".%06d", micros);
		// 250000 gives .250000 and then .25, while 5 stays .000005.
		while (s.endsWith("0")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	static String formatTime(int hour, int minute, int second, int micros) {
		// Arguments 9, 5, 0, 500000 give 09:05:00.5.
		return String.format("%02d:%02d:%02d", hour, minute, second) + fraction(micros);
	}
}
