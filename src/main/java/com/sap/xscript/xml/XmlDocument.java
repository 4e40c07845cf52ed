package com.sap.xscript.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An XML document (DOM underneath): parsed from text, or built and written back as text by
 * toString.
 */
public class XmlDocument {
	private final Document document;

	private XmlDocument(Document document) {
		this.document = document;
	}

	/**
	 * Parses XML text whose elements may hold text and elements mixed; with namespaces true the
	 * elements and attributes are read with their namespace URIs.
	 */
	public static XmlDocument parseMixed(String text, boolean namespaces) {
		try {
			return new XmlDocument(builder(namespaces).parse(new InputSource(new StringReader(text))));
		} catch (Exception e) {
			throw new XmlException("XML parsing failed: " + e.getMessage(), e);
		}
	}

	/** A new document with a root element of that namespace and qualified name (prefix:local). */
	public static XmlDocument create(String namespace, String qualifiedName) {
		try {
			Document document = builder(true).newDocument();
			document.appendChild(document.createElementNS(namespace, qualifiedName));
			return new XmlDocument(document);
		} catch (Exception e) {
			throw new XmlException("XML document creation failed", e);
		}
	}

	private static DocumentBuilder builder(boolean namespaces) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaces);
		return factory.newDocumentBuilder();
	}

	public XmlElement getRootElement() {
		return new XmlElement(document.getDocumentElement());
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		XmlElement.write(document.getDocumentElement(), out);
		return out.toString();
	}
}
