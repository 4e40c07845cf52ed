/*
 * Reuses LocalDateTime's fields and text form, differing in its type and the trailing Z. parse
 * brings any offset to UTC by a round trip through epoch milliseconds.
 */
package com.sap.xscript.data;

/**
 * A point in time (Edm.DateTimeOffset), held in UTC: text with an offset is moved to UTC when
 * parsed, and is written with "Z".
 */
public class GlobalDateTime extends LocalDateTime {
	private GlobalDateTime(int year, int month, int day, int hour, int minute, int second, int nano) {
		super(year, month, day, hour, minute, second, nano);
	}

	public static GlobalDateTime of(int year, int month, int day, int hour, int minute, int second, int nano) {
		return new GlobalDateTime(year, month, day, hour, minute, second, nano);
	}

	public static GlobalDateTime parse(String text) {
		int[] f = DataText.parseDateTime(text, true, true);
		GlobalDateTime local = of(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
		// f[7] counts minutes (×60000 ms) and is subtracted, so an f[7] of 120 turns 12:00 into
		// 10:00. The millisecond round trip keeps only whole milliseconds, so f[6] % 1000 carries
		// the sub-millisecond micros across, e.g. 500250 keeps 250.
		return f[7] == 0 ? local : ofEpochMillis(local.toEpochMillis() - f[7] * 60000L, f[6] % 1000);
	}

	public static GlobalDateTime ofEpochMillis(long millis) {
		return ofEpochMillis(millis, 0);
	}

	private static GlobalDateTime ofEpochMillis(long millis, int extraMicros) {
		int[] f = DataText.fromEpochMillis(millis);
		// The extra micros are added on top of the whole-millisecond value that fromEpochMillis
		// gives.
		return of(f[0], f[1], f[2], f[3], f[4], f[5], f[6] + extraMicros);
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.DateTimeOffset");
	}

	@Override
	public String toString() {
		return super.toString() + "Z";
	}
}
