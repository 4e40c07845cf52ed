package com.sap.smp.client.odata;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A duration by its fields; the sign is kept apart, so all fields are meant to be non-negative.
 */
public interface ODataDuration extends Serializable {

	public int getYears();

	public void setYears(int years);

	public int getMonths();

	public void setMonths(int months);

	public int getDays();

	public void setDays(int days);

	public int getHours();

	public void setHours(int hours);

	public int getMinutes();

	public void setMinutes(int minutes);

	public BigDecimal getSeconds();

	public void setSeconds(BigDecimal seconds);

	public boolean isNegative();

	public void setNegative(boolean negative);
}
