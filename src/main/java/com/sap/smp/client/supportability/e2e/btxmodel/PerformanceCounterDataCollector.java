package com.sap.smp.client.supportability.e2e.btxmodel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Performance counter snapshot for one transaction step. Four elements are required and are set by
 * the constructor; the rest are optional.
 */
@Root(name = "PerformanceCounterDataCollector")
public class PerformanceCounterDataCollector {

    @Element(name = "Timer_start", required = true)
    protected String timerStart;
    /**
     * A primitive short is never null, so this element is always written, as 0 when never set,
     * despite required=false. Its range tops out at 32767 ms, about 32.8 seconds.
     */
    @Element(name = "Performance_Interval_ms", required = false)
    protected short performanceIntervalMs;
    @Element(name = "Memory_Committed_Bytes", required = true)
    protected String memoryCommittedBytes;
    @Element(name = "IE_Private_Bytes", required = false)
    protected String iePrivateBytes;
    @Element(name = "IE_Virtual_Bytes", required = false)
    protected String ieVirtualBytes;
    @Element(name = "IE_Workingset", required = false)
    protected String ieWorkingset;
    @Element(name = "Total_Processor_Time", required = true)
    protected String totalProcessorTime;
    @Element(name = "IE_Processor_Time", required = false)
    protected String ieProcessorTime;
    @Element(name = "Timer_stop", required = true)
    protected String timerStop;

    /**
     * All four arguments are Strings, taken in the order start timer, committed memory, total
     * processor time, stop timer. Swapping two of them still compiles but writes the values under
     * the wrong elements. None of them may be null, since each one fills a required element.
     */
    public PerformanceCounterDataCollector (String starttimer, String memCommittedBytes, String totalProcTime, String stoptimer)
    {
        super();
        this.timerStart = starttimer;
        this.memoryCommittedBytes = memCommittedBytes;
        this.totalProcessorTime = totalProcTime;
        this.timerStop = stoptimer;

    }

    /**
     * Gets the value of the timerStart property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTimerStart() {
        return timerStart;
    }

    /**
     * Sets the value of the timerStart property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTimerStart(String value) {
        this.timerStart = value;
    }

    /**
     * Gets the value of the performanceIntervalMs property.
     *
     */
    public short getPerformanceIntervalMs() {
        return performanceIntervalMs;
    }

    /**
     * Sets the value of the performanceIntervalMs property.
     *
     */
    public void setPerformanceIntervalMs(short value) {
        this.performanceIntervalMs = value;
    }

    /**
     * Gets the value of the memoryCommittedBytes property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getMemoryCommittedBytes() {
        return memoryCommittedBytes;
    }

    /**
     * Sets the value of the memoryCommittedBytes property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setMemoryCommittedBytes(String value) {
        this.memoryCommittedBytes = value;
    }

    /**
     * Gets the value of the iePrivateBytes property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIEPrivateBytes() {
        return iePrivateBytes;
    }

    /**
     * Sets the value of the iePrivateBytes property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIEPrivateBytes(String value) {
        this.iePrivateBytes = value;
    }

    /**
     * Gets the value of the ieVirtualBytes property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIEVirtualBytes() {
        return ieVirtualBytes;
    }

    /**
     * Sets the value of the ieVirtualBytes property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIEVirtualBytes(String value) {
        this.ieVirtualBytes = value;
    }

    /**
     * Gets the value of the ieWorkingset property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIEWorkingset() {
        return ieWorkingset;
    }

    /**
     * Sets the value of the ieWorkingset property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIEWorkingset(String value) {
        this.ieWorkingset = value;
    }

    /**
     * Gets the value of the totalProcessorTime property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTotalProcessorTime() {
        return totalProcessorTime;
    }

    /**
     * Sets the value of the totalProcessorTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTotalProcessorTime(String value) {
        this.totalProcessorTime = value;
    }

    /**
     * Gets the value of the ieProcessorTime property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIEProcessorTime() {
        return ieProcessorTime;
    }

    /**
     * Sets the value of the ieProcessorTime property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIEProcessorTime(String value) {
        this.ieProcessorTime = value;
    }

    /**
     * Gets the value of the timerStop property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTimerStop() {
        return timerStop;
    }

    /**
     * Sets the value of the timerStop property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTimerStop(String value) {
        this.timerStop = value;
    }

}
