package com.sap.xscript.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of an XmlDocument.
 */
public class XmlElement {
	public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
	public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	private final Element element;

	XmlElement(Element element) {
		this.element = element;
	}

	public String getLocalName() {
		return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
	}

	/** The namespace URI, "" when none. */
	public String getNamespace() {
		return element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
	}

	public boolean is(String namespace, String localName) {
		return getLocalName().equals(localName) && (namespace == null || getNamespace().equals(namespace));
	}

	/** The attribute without namespace of that name, or null when absent. */
	public String getAttribute(String name) {
		return getAttribute(null, name);
	}

	/** The attribute of that namespace and local name, or null when absent. */
	public String getAttribute(String namespace, String localName) {
		Attr attr = element.getAttributeNodeNS(namespace, localName);
		return attr == null ? null : attr.getValue();
	}

	/** Every attribute as {namespace URI or "", prefix or "", local name, value}. */
	public List<String[]> getAttributes() {
		List<String[]> result = new ArrayList<String[]>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			String local = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
			result.add(new String[] {a.getNamespaceURI() == null ? "" : a.getNamespaceURI(), a.getPrefix() == null ? "" : a.getPrefix(), local, a.getNodeValue()});
		}
		return result;
	}

	/** The child elements, or only those of that local name (and namespace, unless null). */
	public List<XmlElement> getChildren(String namespace, String localName) {
		List<XmlElement> result = new ArrayList<XmlElement>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				XmlElement child = new XmlElement((Element) n);
				if (localName == null || child.is(namespace, localName)) {
					result.add(child);
				}
			}
		}
		return result;
	}

	public List<XmlElement> getChildren() {
		return getChildren(null, null);
	}

	/** The first child of that local name (and namespace, unless null), or null. */
	public XmlElement getChild(String namespace, String localName) {
		List<XmlElement> children = getChildren(namespace, localName);
		return children.isEmpty() ? null : children.get(0);
	}

	/** The text content of the element and its descendants. */
	public String getText() {
		return element.getTextContent();
	}

	/** The in-scope xml:base, or null when none. */
	public String getBase() {
		for (Node n = element; n instanceof Element; n = n.getParentNode()) {
			String base = ((Element) n).getAttributeNS(XML_NS, "base");
			if (base != null && base.length() > 0) {
				return base;
			}
		}
		return null;
	}

	/** Adds a child element of that namespace and qualified name. */
	public XmlElement addElement(String namespace, String qualifiedName) {
		Element child = element.getOwnerDocument().createElementNS(namespace, qualifiedName);
		element.appendChild(child);
		return new XmlElement(child);
	}

	public XmlElement setAttribute(String namespace, String qualifiedName, String value) {
		element.setAttributeNS(namespace, qualifiedName, value);
		return this;
	}

	public XmlElement setText(String text) {
		element.appendChild(element.getOwnerDocument().createTextNode(text));
		return this;
	}

	static void write(Element e, StringBuilder out) {
		out.append('<').append(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			out.append(' ').append(attrs.item(i).getNodeName()).append("=\"");
			escape(attrs.item(i).getNodeValue(), out);
			out.append('"');
		}
		if (!e.hasChildNodes()) {
			out.append("/>");
			return;
		}
		out.append('>');
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				write((Element) n, out);
			} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				escape(n.getNodeValue(), out);
			}
		}
		out.append("</").append(e.getTagName()).append('>');
	}

	private static void escape(String text, StringBuilder out) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					out.append("&amp;");
					break;
				case '<':
					out.append("&lt;");
					break;
				case '>':
					out.append("&gt;");
					break;
				case '"':
					out.append("&quot;");
					break;
				default:
					out.append(c);
			}
		}
	}
}
