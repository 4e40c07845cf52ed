package com.sap.smp.client.supportability.e2e.btxmodel;

import com.sap.smp.client.supportability.e2e.guid.IGuid;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

/**
 * Mapped by Simple XML to a BusinessTransaction root element. Fields marked Attribute become XML
 * attributes of that element, and fields marked Transient stay in memory only.
 */
@Root(name="BusinessTransaction")
public class BusinessTransaction {

	/** One level of nesting in hand-written XML (Event.serialize). */
	public static final String INDENT = "   ";

	/**
	 * Inline, so each step is written directly under the root with no wrapping element. An empty
	 * list writes nothing.
	 */
	@ElementList(inline=true, required=false)
	protected List<TransactionStep> transactionStepList = new ArrayList<TransactionStep>();
	@Element(name="ClientInformation", required=false)
	protected String clientInformation;
	@Element(name="ProcessList", required=false)
	protected String processList;
	@ElementList(inline=true, required=false)
	protected List<ClientTraceType> clientTraceList = new ArrayList<ClientTraceType>();
	@Attribute
	protected String name;
	@Attribute
	protected String time;
	@Attribute
	protected String id;
	@Attribute(required=false)
	protected String clientHost;
	@Attribute(required=false)
	protected String xmlVersion;
	@Attribute(required=false)
	protected Boolean autoTraceCollection;
	@Attribute(required=false)
	protected String clientType;
	/**
	 * Not written to XML; only its hex form, stored in id, is written.
	 */
	@Transient
	IGuid guid;
	
	/**
	 * guid must not be null, because its hex form is taken at once for the id attribute. name,
	 * time and the derived id are the three required attributes, so none should be null when the
	 * transaction is written.
	 */
	public BusinessTransaction(IGuid guid, String name,String time)
	{
	  this.guid=guid;
	  this.id=guid.toHexBinary();
	  this.name = name;
	  this.time = time;
	}
	
	/**
	 * Returns the guid given to the constructor. setId does not update it, so after setId the guid
	 * and the id attribute can disagree.
	 */
	public IGuid getGuid() { return guid; }

	/**
	 * Gets the value of the transactionStepList property.
	 * 
	 */
	public List<TransactionStep> getTransactionStepList() {
		return transactionStepList;
	}

	/**
	 * Gets the value of the clientInformation property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getClientInformation() {
		return clientInformation;
	}

	/**
	 * Sets the value of the clientInformation property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setClientInformation(String value) {
		this.clientInformation = value;
	}

	/**
	 * Gets the value of the processList property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getProcessList() {
		return processList;
	}

	/**
	 * Sets the value of the processList property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setProcessList(String value) {
		this.processList = value;
	}

	/**
	 * Gets the value of the clientTraceList property.
	 * 
	 */
	public List<ClientTraceType> getClientTraceList() {
		return clientTraceList;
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
	 * Gets the value of the clientHost property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getClientHost() {
		return clientHost;
	}

	/**
	 * Sets the value of the clientHost property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setClientHost(String value) {
		this.clientHost = value;
	}

	/**
	 * Gets the value of the xmlVersion property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getXmlVersion() {
		return xmlVersion;
	}

	/**
	 * Sets the value of the xmlVersion property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setXmlVersion(String value) {
		this.xmlVersion = value;
	}

	/**
	 * Gets the value of the autoTraceCollection property.
	 * 
	 */
	public Boolean isAutoTraceCollection() {
		return autoTraceCollection;
	}

	/**
	 * Sets the value of the autoTraceCollection property.
	 * 
	 */
	public void setAutoTraceCollection(Boolean value) {
		this.autoTraceCollection = value;
	}

	/**
	 * Gets the value of the clientType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getClientType() {
		return clientType;
	}

	/**
	 * Sets the value of the clientType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setClientType(String value) {
		this.clientType = value;
	}

}
