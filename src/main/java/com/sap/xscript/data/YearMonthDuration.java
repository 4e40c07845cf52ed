/*
 * Immutable year-month duration held as sign, years and months. parse reads ISO 8601 text such as
 * -P1Y2M, and toString always writes both parts, so P3M comes back as P0Y3M.
 */
package com.sap.xscript.data;

/**
 * A duration in years and months; the sign is -1 for a negative duration.
 */
public class YearMonthDuration extends DataValue {
	/**
	 * parse only ever gives a sign of 1 or -1, but of takes any int, and toString only asks
	 * whether the sign is below zero.
	 */
	private final int sign, years, months;

	private YearMonthDuration(int sign, int years, int months) {
		this.sign = sign;
		this.years = years;
		this.months = months;
	}

	public static YearMonthDuration of(int sign, int years, int months) {
		return new YearMonthDuration(sign, years, months);
	}

	public static YearMonthDuration parse(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(-?)P(?:(\\d+)Y)?(?:(\\d+)M)?").matcher(text.trim());
		// Both number groups are optional, so a bare "P" or "-P" would match; the endsWith test
		// rejects it. For "-P2M" the result is sign -1, 0 years and 2 months.
		if (!m.matches() || text.trim().endsWith("P")) {
			throw new com.sap.xscript.core.DataFormatException("Invalid duration: " + text);
		}
		return of(m.group(1).isEmpty() ? 1 : -1, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
			m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
	}

	@Override
	public DataType getDataType() {
		return DataType.edmType("Edm.YearMonthDuration");
	}

	public int getSign() {
		return sign;
	}

	public int getYears() {
		return years;
	}

	public int getMonths() {
		return months;
	}

	@Override
	public String toString() {
		return (sign < 0 ? "-" : "") + "P" + years + "Y" + months + "M";
	}
}
