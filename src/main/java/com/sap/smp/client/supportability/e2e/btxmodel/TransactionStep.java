package com.sap.smp.client.supportability.e2e.btxmodel;

import com.sap.smp.client.supportability.e2e.guid.IGuid;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

/**
 * One step of a business transaction. name, id and time are required attributes and everything
 * else is optional. index and rootContextID are kept in memory only.
 */
@Root(name="TransactionStep")
public class TransactionStep {

	/**
	 * Events, client traces and messages are all inline lists. Their entries sit directly under
	 * TransactionStep without wrapper elements, and an empty list writes nothing.
	 */
	@ElementList(inline=true, required=false)
	protected List<Event> eventList = new ArrayList<Event>();
	@ElementList(inline=true, required=false)
	protected List<ClientTraceType> clientTraceList =	new ArrayList<ClientTraceType>();
	@Element(name="click_leftButton_timestamps", required=false)
	protected String clickLeftButtonTimestamps;
	@Element(required=false)
	protected Screenshot screenshot;
	@Element(required=false)
	protected PerformanceCounterDataCollector performanceCounterDataCollector;
	@Element(name="press_enter_timestamps", required=false)
	protected String pressEnterTimestamps;
	@ElementList(inline=true, required=false)
	protected List<Message> messageList = new ArrayList<Message>();
	@Attribute
	protected String name;
	@Attribute
	protected String id;
	@Attribute
	protected String time;
	@Attribute(required = false)
	protected String traceflags;
	/**
	 * ucpu and kcpu are optional BigInteger attributes and are omitted when null.
	 */
	@Attribute(required = false)
	protected BigInteger ucpu;
	@Attribute(required = false)
	protected BigInteger kcpu;
	@Attribute(required = false)
	protected String reqType;
	
	/**
	 * Not written to XML. It is 0 until setIndex is called, and it is lost when a step is read
	 * back.
	 */
	@Transient
	int index;
	/**
	 * Kept only in memory. There is no setter, so it is fixed by the constructor.
	 */
	@Transient
	private IGuid rootContextID;
	
	/**
	 * The parameter order (id, name, time, traceflags) differs from the order of assignment below.
	 * All four are Strings, so a swapped argument compiles silently. traceflags may be null
	 * because its attribute is optional; RCID is stored unchecked.
	 */
	public TransactionStep(String id, String name, String time, String traceflags,IGuid RCID)
	{
	  this.id=id;
	  this.time=time;
	  this.name=name;
	  this.traceflags=traceflags;
	  this.rootContextID = RCID;
	}
	/**
	 * Gets the value of the eventList property.
	 * 
	 */
	public List<Event> getEventList() {
		return eventList;
	}

	/**
	 * Gets the value of the clientTraceList property.
	 * 
	 */
	public List<ClientTraceType> getClientTraceList() {
		return clientTraceList;
	}

	/**
	 * Gets the value of the clickLeftButtonTimestamps property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getClickLeftButtonTimestamps() {
		return clickLeftButtonTimestamps;
	}

	/**
	 * Sets the value of the clickLeftButtonTimestamps property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setClickLeftButtonTimestamps(String value) {
		this.clickLeftButtonTimestamps = value;
	}

	/**
	 * Gets the value of the screenshot property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Screenshot }
	 *     
	 */
	public Screenshot getScreenshot() {
		return screenshot;
	}

	/**
	 * Sets the value of the screenshot property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Screenshot }
	 *     
	 */
	public void setScreenshot(Screenshot value) {
		this.screenshot = value;
	}

	/**
	 * Gets the value of the performanceCounterDataCollector property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PerformanceCounterDataCollector }
	 *     
	 */
	public PerformanceCounterDataCollector getPerformanceCounterDataCollector() {
		return performanceCounterDataCollector;
	}

	/**
	 * Sets the value of the performanceCounterDataCollector property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PerformanceCounterDataCollector }
	 *     
	 */
	public void setPerformanceCounterDataCollector(PerformanceCounterDataCollector value) {
		this.performanceCounterDataCollector = value;
	}

	/**
	 * Gets the value of the pressEnterTimestamps property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPressEnterTimestamps() {
		return pressEnterTimestamps;
	}

	/**
	 * Sets the value of the pressEnterTimestamps property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPressEnterTimestamps(String value) {
		this.pressEnterTimestamps = value;
	}

	/**
	 * Gets the value of the messageList property.
	 * 
	 */
	public List<Message> getMessageList() {
		return messageList;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the time property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Sets the value of the time property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTime(String value) {
		this.time = value;
	}

	/**
	 * Gets the value of the traceflags property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getTraceflags() {
		return traceflags;
	}

	/**
	 * Sets the value of the traceflags property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setTraceflags(String value) {
		this.traceflags = value;
	}

	/**
	 * Gets the value of the ucpu property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getUcpu() {
		return ucpu;
	}

	/**
	 * Sets the value of the ucpu property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setUcpu(BigInteger value) {
		this.ucpu = value;
	}

	/**
	 * Gets the value of the kcpu property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getKcpu() {
		return kcpu;
	}

	/**
	 * Sets the value of the kcpu property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setKcpu(BigInteger value) {
		this.kcpu = value;
	}

	/**
	 * Gets the value of the reqType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getReqType() {
		return reqType;
	}

	/**
	 * Sets the value of the reqType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setReqType(String value) {
		this.reqType = value;
	}
	
	/**
	 * The meaning of the index is left to the caller. Nothing here checks it against the step's
	 * position in BusinessTransaction's step list.
	 */
	public void setIndex(int stepIndex) { this.index=stepIndex; }
	
	public int getIndex() { return this.index;  }
	
	public IGuid getRootContextID() {return this.rootContextID;	}
}
