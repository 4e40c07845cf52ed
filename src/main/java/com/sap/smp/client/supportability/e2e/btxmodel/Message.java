package com.sap.smp.client.supportability.e2e.btxmodel;

import com.sap.smp.client.supportability.e2e.guid.IGuid;
import com.sap.smp.client.supportability.e2e.passport.SAPPassport;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

/**
 * One message within a transaction step. Only id is a required attribute; every element and the
 * other attributes are optional and are left out when null.
 */
@Root(name="Message")
public class Message {

	/**
	 * The passport, transaction ID and correlation ID are Transient. They travel with the object
	 * in memory, but never appear in the XML and are not restored when a message is read back.
	 */
	@Transient
	private SAPPassport passport;
	@Transient
	private IGuid transactionID;
	@Transient
	private String correlationID;
	
	@Element(required=false)
	protected String firstByteReceived;
	/**
	 * Inline, so each client trace is written as a direct child of Message with no wrapper
	 * element.
	 */
	@ElementList(inline=true, required=false)
	protected List<ClientTraceType> clientTraceList = new ArrayList<ClientTraceType>();
	@Element(required=false)
	protected String requestBody;
	@Element(required=false)
	protected String requestLine;
	@Element(required=false)
	protected String lastByteReceived;
	/**
	 * rcvd, duration, sent and localPort are BigInteger. They have no upper bound, and they are
	 * null rather than zero when unset.
	 */
	@Element(required=false)
	protected BigInteger rcvd;
	@Element(required=false)
	protected BigInteger duration;
	/**
	 * The field is xTimestamp, but the element is written as x-timestamp, which is the name a
	 * reader must match.
	 */
	@Element(name="x-timestamp", required=false)
	protected String xTimestamp;
	@Element(required=false)
	protected String requestHeader;
	@Element(required=false)
	protected String firstByteSent;
	@Element(required=false)
	protected String responseHeader;
	/**
	 * Typed as Object, so entries of any class can be added. Each entry must still be serializable
	 * by Simple XML for the message to be written.
	 */
	@ElementList(inline=true, required=false)
	protected List<Object> additionalInfoList =	new ArrayList<Object>();
	@Element(required=false)
	protected BigInteger sent;
	@Element(required=false)
	protected String lastByteSent;
	@Element(required=false)
	protected String responseFile;
	@Element(required=false)
	protected String returnCode;
	/**
	 * Required attribute, set from the constructor key. It must stay non-null for the message to
	 * be serialized.
	 */
	@Attribute
	protected BigInteger id;
	@Attribute(required=false)
	protected String name;
	@Attribute(required=false)
	protected String dsrGuid;
	@Attribute(required=false)
	protected BigInteger localPort;
	@Attribute(required=false)
	protected String protocol;

	/**
	 * key becomes the id attribute, while pt, tId and cId are kept only in memory. None of them is
	 * checked for null here.
	 */
	public Message(BigInteger key, SAPPassport pt, IGuid tId,String cId) {
		this.id = key;
        this.passport = pt;
        this.transactionID = tId;
        this.correlationID = cId;
	}

	/**
	 * Gets the value of the firstByteReceived property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFirstByteReceived() {
		return firstByteReceived;
	}

	/**
	 * Sets the value of the firstByteReceived property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFirstByteReceived(String value) {
		this.firstByteReceived = value;
	}

	/**
	 * Gets the value of the requestBody property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRequestBody() {
		return requestBody;
	}

	/**
	 * Sets the value of the requestBody property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRequestBody(String value) {
		this.requestBody = value;
	}

	/**
	 * Gets the value of the requestLine property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRequestLine() {
		return requestLine;
	}

	/**
	 * Sets the value of the requestLine property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRequestLine(String value) {
		this.requestLine = value;
	}

	/**
	 * Gets the value of the lastByteReceived property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLastByteReceived() {
		return lastByteReceived;
	}

	/**
	 * Sets the value of the lastByteReceived property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLastByteReceived(String value) {
		this.lastByteReceived = value;
	}

	/**
	 * Gets the value of the rcvd property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getRcvd() {
		return rcvd;
	}

	/**
	 * Sets the value of the rcvd property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setRcvd(BigInteger value) {
		this.rcvd = value;
	}

	/**
	 * Gets the value of the duration property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getDuration() {
		return duration;
	}

	/**
	 * Sets the value of the duration property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setDuration(BigInteger value) {
		this.duration = value;
	}

	/**
	 * Gets the value of the xTimestamp property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getxTimestamp() {
		return xTimestamp;
	}

	/**
	 * Sets the value of the xTimestamp property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setxTimestamp(String value) {
		this.xTimestamp = value;
	}

	/**
	 * Gets the value of the requestHeader property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRequestHeader() {
		return requestHeader;
	}

	/**
	 * Sets the value of the requestHeader property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRequestHeader(String value) {
		this.requestHeader = value;
	}

	/**
	 * Gets the value of the firstByteSent property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFirstByteSent() {
		return firstByteSent;
	}

	/**
	 * Sets the value of the firstByteSent property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFirstByteSent(String value) {
		this.firstByteSent = value;
	}

	/**
	 * Gets the value of the responseHeader property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getResponseHeader() {
		return responseHeader;
	}

	/**
	 * Sets the value of the responseHeader property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setResponseHeader(String value) {
		this.responseHeader = value;
	}

	/**
	 * Gets the value of the sent property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getSent() {
		return sent;
	}

	/**
	 * Sets the value of the sent property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setSent(BigInteger value) {
		this.sent = value;
	}

	/**
	 * Gets the value of the lastByteSent property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLastByteSent() {
		return lastByteSent;
	}

	/**
	 * Sets the value of the lastByteSent property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLastByteSent(String value) {
		this.lastByteSent = value;
	}

	/**
	 * Gets the value of the responseFile property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getResponseFile() {
		return responseFile;
	}

	/**
	 * Sets the value of the responseFile property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setResponseFile(String value) {
		this.responseFile = value;
	}

	/**
	 * Gets the value of the returnCode property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * Sets the value of the returnCode property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setReturnCode(String value) {
		this.returnCode = value;
	}

	/**
	 * Gets the value of the clientTraceList property.
	 * 
	 */
	public List<ClientTraceType> getClientTraceList() {
		return clientTraceList;
	}

	/**
	 * Gets the value of the additionalInfoList property.
	 * 
	 */
	public List<Object> getAdditionalInfoList() {
		return additionalInfoList;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setId(BigInteger value) {
		this.id = value;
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
	 * Gets the value of the dsrGuid property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getDsrGuid() {
		return dsrGuid;
	}

	/**
	 * Sets the value of the dsrGuid property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDsrGuid(String value) {
		this.dsrGuid = value;
	}

	/**
	 * Gets the value of the localPort property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link BigInteger }
	 *     
	 */
	public BigInteger getLocalPort() {
		return localPort;
	}

	/**
	 * Sets the value of the localPort property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link BigInteger }
	 *     
	 */
	public void setLocalPort(BigInteger value) {
		this.localPort = value;
	}

	/**
	 * Gets the value of the protocol property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Sets the value of the protocol property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setProtocol(String value) {
		this.protocol = value;
	}

	/**
	 * There is no setter, so the passport, transaction ID and correlation ID are fixed by the
	 * constructor for the life of the object.
	 */
	public SAPPassport getPassport() { return this.passport; }

	public IGuid getTransactionID() { return this.transactionID; }
	
	public String getCorrelationID() { return this.correlationID; }
}
