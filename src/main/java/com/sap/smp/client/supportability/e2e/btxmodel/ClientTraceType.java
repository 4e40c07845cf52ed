package com.sap.smp.client.supportability.e2e.btxmodel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One trace entry. The value is written as the element's text, and the other fields as optional
 * attributes.
 */
@Root(name="ClientTrace")
public class ClientTraceType {

	@Text
	protected String value;
	@Attribute(required=false)
	protected String fileName;
	@Attribute(required=false)
	protected String format;
	/**
	 * Written under the name content-type and starts as "text/plain".
	 */
	@Attribute(name="content-type", required=false)
	protected String contentType = "text/plain";

	/**
	 * Gets the value of the value property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Gets the value of the fileName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Sets the value of the fileName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFileName(String value) {
		this.fileName = value;
	}

	/**
	 * Gets the value of the format property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the value of the format property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setFormat(String value) {
		this.format = value;
	}

	/**
	 * Gets the value of the contentType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getContentType() {
		// If setContentType was given null, this still reads back as "text/plain", though the
		// stored field stays null.
		if (contentType == null) {
			return "text/plain";
		} else {
			return contentType;
		}
	}

	/**
	 * Sets the value of the contentType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setContentType(String value) {
		this.contentType = value;
	}

}
