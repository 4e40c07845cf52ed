package com.sap.smp.client.usage.model;

/**
 * Mutable holder with no constructor logic and no validation. Until a setter runs, the numeric
 * fields read 0 and the String fields read null. Flags are stored as long values, not boolean.
 */
public final class Report {

    /**
     * Report type.
     */
    private String           type;

    /**
     * The report Id.
     */
    private long             reportID;

    /**
     * 1 if this is report is current.
     */
    private long             isCurrent;

    /**
     * The last modified time of this report.
     */
    private long             lastModified;

    /**
     * The unique Id for this report.
     */
    private String           reportUUId;

    /**
     * The associated DeviceInfo Id.
     */
    private long             deviceInfoID;

    /**
     * Sets the type of this report.
     * @param type The type of report.
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Gets the type of this report.
     * @return The type of report.
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the reportID.
     * @return The reportID.
     */
    public long getReportID() {
        return reportID;
    }

    /**
     * Sets the reportID.
     */
    public void setReportID(final long reportID) {
        this.reportID = reportID;
    }

    /**
     * Gets the isCurrent value.
     * @return The isCurrent value.
     */
    public long getIsCurrent() {
        return isCurrent;
    }

    /**
     * Sets the isCurrent.
     * @param isCurrent The isCurrent flag.
     */
    public void setIsCurrent(final long isCurrent) {
        // Any long is accepted. Nothing here limits the value to 0 or 1, so callers must keep to
        // the documented 1-means-current rule.
        this.isCurrent = isCurrent;
    }

    /**
     * Gets the last modified time for this report.
     * @return The last modified time of this report.
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Sets the last modified time of this report.
     */
    public void setLastModified(final long lastModified) {
        // Stored as given. This class fixes no unit or epoch for the time.
        this.lastModified = lastModified;
    }

    /**
     * Gets the deviceinfoid for this report.
     * @return The device Id for this row.
     */
    public long getDeviceInfoID() {
        return deviceInfoID;
    }

    /**
     * Sets the deviceinfoid for this report.
     * @param deviceInfoID The device id.
     */
    public void setDeviceInfoID(final long deviceInfoID) {
        this.deviceInfoID = deviceInfoID;
    }

    /**
     * Sets the report's UUID.
     * @param reportUUId The report's UUID.
     */
    public void setReportUUId(final String reportUUId) {
        // Kept as a plain String with no UUID format check, and it is separate from the numeric
        // reportID.
        this.reportUUId = reportUUId;
    }

    /**
     * Gets the report's UUID.
     * @return The report's UUID.
     */
    public String getReportUUId() {
        return reportUUId;
    }
}
