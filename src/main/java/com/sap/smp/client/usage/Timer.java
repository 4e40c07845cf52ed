/*
 * Records one timed measurement. The constructor captures the start moment, a random id and a
 * snapshot of the shared usage counter, and stop() turns the time since start into milliseconds.
 * Usage.stopTimer compares that snapshot with the current counter, so timers made before destroy()
 * are rejected. Equality and hashing use id, key and start only.
 */
package com.sap.smp.client.usage;

import com.sap.smp.client.usage.db.UsageDataSource;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class Timer {

	private String id;
	private final String key;
	private Date start;
	private double duration;
	private AtomicLong usageCounter;

	public Timer(String key) {
		this.key = key;
		start = new Date();
		id = UsageDataSource.generateRandomString();
		// A new AtomicLong holding the counter's current value, so later increments by destroy()
		// do not reach this timer.
		usageCounter = new AtomicLong(Usage.usageCounter.get());
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId(){
		return id;
	}

	/**
	 * Calculates the duration and assigns it to this {@link Timer}.
	 */
	public void stop() {
		long endInMS = new Date().getTime();
		long startInMS = start.getTime();
		// Stays 0 until stop is called; calling stop again measures from the same start.
		duration = endInMS - startInMS;
	}
	
	/**
	 *Returns the key of the Timer.
	 * @return the key of the timer
	 */
	public String getKey() {
		return key;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getStart() {
		return start;
	}

	public double getDuration() {
		return duration;
	}
	
	public AtomicLong getUsageCounter(){
		return usageCounter;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Timer other = (Timer) obj;
		return Objects.equals(id, other.id) && Objects.equals(key, other.key) && Objects.equals(start, other.start);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, key, start);
	}

	@Override
	public String toString() {
		return "Timer [id=" + id + ", key=" + key + "]";
	}
}
