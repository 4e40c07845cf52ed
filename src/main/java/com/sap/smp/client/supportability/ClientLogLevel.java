package com.sap.smp.client.supportability;

/**
 * Log levels, from NONE (logs nothing) to ALL (logs everything). An entry is kept when its grade is
 * not above the grade configured for the logger.
 */
public enum ClientLogLevel {
	NONE(0), FATAL(1), ERROR(2), WARNING(3), INFO(4), DEBUG(5), ALL(6);

	private final int grade;

	private ClientLogLevel(int grade) {
		this.grade = grade;
	}

	public int getGrade() {
		return grade;
	}

	/**
	 * Tells whether an entry of this level passes a logger configured at the given level.
	 */
	public boolean isEnabled(ClientLogLevel configured) {
		return this.grade <= configured.grade;
	}
}
