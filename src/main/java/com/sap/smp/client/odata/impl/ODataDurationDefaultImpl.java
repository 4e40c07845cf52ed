/*
 * Holds a duration split into years, months, days, hours, minutes and fractional seconds, with the
 * sign held apart in a flag rather than in the components. Each field has a plain getter and
 * setter with no checks and no normalization, so 90 minutes stays 90 minutes rather than becoming
 * 1 hour and 30 minutes.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataDuration;

import java.math.BigDecimal;

/**
 * Starts as a zero duration; seconds start at zero, not null.
 */
public class ODataDurationDefaultImpl implements ODataDuration {

	private static final long serialVersionUID = 1L;
	private int years;
	private int months;
	private int days;
	private int hours;
	private int minutes;
	/**
	 * BigDecimal keeps fractions of a second exact, e.g. 1.5; setSeconds does not check for null,
	 * so it can replace this zero with null.
	 */
	private BigDecimal seconds = BigDecimal.ZERO;
	private boolean negative;

	@Override
	public int getYears() {
		return years;
	}

	@Override
	public void setYears(int years) {
		this.years = years;
	}

	@Override
	public int getMonths() {
		return months;
	}

	@Override
	public void setMonths(int months) {
		this.months = months;
	}

	@Override
	public int getDays() {
		return days;
	}

	@Override
	public void setDays(int days) {
		this.days = days;
	}

	@Override
	public int getHours() {
		return hours;
	}

	@Override
	public void setHours(int hours) {
		this.hours = hours;
	}

	@Override
	public int getMinutes() {
		return minutes;
	}

	@Override
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	@Override
	public BigDecimal getSeconds() {
		return seconds;
	}

	@Override
	public void setSeconds(BigDecimal seconds) {
		this.seconds = seconds;
	}

	@Override
	public boolean isNegative() {
		return negative;
	}

	@Override
	public void setNegative(boolean negative) {
		this.negative = negative;
	}
}
