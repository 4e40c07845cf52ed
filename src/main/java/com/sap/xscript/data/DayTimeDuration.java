package com.sap.xscript.data;

/**
 * A duration in days, hours, minutes and seconds (V2 Edm.Time, V4 Edm.Duration); the sign is
 * -1 for a negative duration. The nano field holds millisecond × 1000.
 */
public class DayTimeDuration extends DataValue {
	private final int sign, days, hours, minutes, seconds, nanos;

	private DayTimeDuration(int sign, int days, int hours, int minutes, int seconds, int nanos) {
		this.sign = sign;
		this.days = days;
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.nanos = nanos;
	}

	public static DayTimeDuration of(int sign, int days, int hours, int minutes, int seconds, int nanos) {
		return new DayTimeDuration(sign, days, hours, minutes, seconds, nanos);
	}

	/** From xs:duration text such as "PT13H20M" or "-P1DT0.5S". */
	public static DayTimeDuration parse(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern
			.compile("(-?)P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d+))?S)?)?").matcher(text.trim());
		if (!m.matches() || text.trim().endsWith("T") || text.trim().endsWith("P")) {
			throw new com.sap.xscript.core.DataFormatException("Invalid duration: " + text);
		}
		return of(m.group(1).isEmpty() ? 1 : -1, num(m.group(2)), num(m.group(3)), num(m.group(4)), num(m.group(5)),
			DataText.micros(m.group(6)));
	}

	private static int num(String s) {
		return s == null ? 0 : Integer.parseInt(s);
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.Duration");
	}

	public int getSign() {
		return sign;
	}

	public int getDays() {
		return days;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}

	/** The fraction of the seconds, in microseconds (ODataAPIBridge reads it for ODataDuration seconds). */
	public int getNanos() {
		return nanos;
	}

	@Override
	public String toString() {
		String fraction = DataText.fraction(nanos);
		return (sign < 0 ? "-" : "") + "P" + days + "DT" + hours + "H" + minutes + "M" + seconds + fraction + "S";
	}
}
