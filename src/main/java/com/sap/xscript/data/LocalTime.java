package com.sap.xscript.data;

/**
 * A time of day (Edm.TimeOfDay). The nano field holds millisecond × 1000, as every date and
 * time value of this package does.
 */
public class LocalTime extends DataValue {
	private final int hour, minute, second, nano;

	private LocalTime(int hour, int minute, int second, int nano) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nano = nano;
	}

	public static LocalTime of(int hour, int minute, int second, int nano) {
		return new LocalTime(hour, minute, second, nano);
	}

	public static LocalTime parse(String text) {
		int[] f = DataText.parseDateTime(text, false, true);
		return of(f[3], f[4], f[5], f[6]);
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.TimeOfDay");
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getSecond() {
		return second;
	}

	public int getNano() {
		return nano;
	}

	@Override
	public String toString() {
		return DataText.formatTime(hour, minute, second, nano);
	}
}
