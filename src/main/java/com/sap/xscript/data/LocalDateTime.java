package com.sap.xscript.data;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date and time without zone (V2 Edm.DateTime). Months count from 1; the nano field holds
 * millisecond × 1000; day of week follows java.util.Calendar (1 = Sunday).
 */
public class LocalDateTime extends DataValue {
	final int year, month, day, hour, minute, second, nano;

	LocalDateTime(int year, int month, int day, int hour, int minute, int second, int nano) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.nano = nano;
	}

	public static LocalDateTime of(int year, int month, int day, int hour, int minute, int second, int nano) {
		return new LocalDateTime(year, month, day, hour, minute, second, nano);
	}

	/** From text as XML carries it (2017-05-12T12:14:00.5); a zone, if given, is ignored. */
	public static LocalDateTime parse(String text) {
		int[] f = DataText.parseDateTime(text, true, true);
		return of(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
	}

	/** From milliseconds since 1970 in UTC, the form of V2 JSON (/Date(ms)/). */
	public static LocalDateTime ofEpochMillis(long millis) {
		int[] f = DataText.fromEpochMillis(millis);
		return of(f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
	}

	/** Milliseconds since 1970, the fields read as UTC. */
	public long toEpochMillis() {
		return calendar().getTimeInMillis();
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.DateTime");
	}

	private Calendar calendar() {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(year, month - 1, day, hour, minute, second);
		c.set(Calendar.MILLISECOND, nano / 1000);
		return c;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getDayOfWeek() {
		return calendar().get(Calendar.DAY_OF_WEEK);
	}

	public int getDayOfYear() {
		return calendar().get(Calendar.DAY_OF_YEAR);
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
		return String.format("%04d-%02d-%02dT", year, month, day) + DataText.formatTime(hour, minute, second, nano);
	}
}
