/*
 * Holds a calendar date as three int fields, stored by of exactly as given. parse keeps only the
 * date part of the parsed text, and toString pads the fields to a fixed width.
 */
package com.sap.xscript.data;

/**
 * A date without time or zone (Edm.Date); months count from 1.
 */
public class LocalDate extends DataValue {
	private final int year, month, day;

	private LocalDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public static LocalDate of(int year, int month, int day) {
		return new LocalDate(year, month, day);
	}

	public static LocalDate parse(String text) {
		// Only the year, month and day slots f[0] to f[2] are read.
		int[] f = DataText.parseDateTime(text, true, false);
		return of(f[0], f[1], f[2]);
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.Date");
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

	@Override
	public String toString() {
		// Zero padding turns year 2017, month 5, day 3 into 2017-05-03, and a year above 9999
		// prints all its digits.
		return String.format("%04d-%02d-%02d", year, month, day);
	}
}
