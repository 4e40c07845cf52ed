package com.sap.xscript.xml;

/**
 * Thrown when text is not well-formed XML.
 */
public class XmlException extends RuntimeException {
	public XmlException(String message, Throwable cause) {
		super(message, cause);
	}
}
