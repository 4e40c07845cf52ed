/*
 * Reads OData V2 Atom/XML payloads into entities, entity lists and data values, and writes
 * entities back as Atom entry documents. Each public reader makes a short-lived AtomValue that
 * holds the DataContext, checks the root element's local name with expect, and then walks the
 * tree. feed passes each entry to entry, entry passes related links to navigation, and navigation
 * recurses into feed or entry for inline content. value converts property elements and recurses
 * for collections and complex types. Every link is made relative with UrlConventions.relativeLink,
 * using the element's base and the entity set. The writers are static and recurse the other way:
 * writeEntry emits entry metadata, navigation links and inline entries, then calls writeValue for
 * each structural property that has a value.
 */
package com.sap.xscript.atom;

import com.sap.xscript.core.DataFormatException;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataText;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.UrlConventions;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

/**
 * OData Atom/XML payloads (V2): feeds, entries, property documents, links and errors, read into
 * values and written from them. Read and edit links come back relative to the service root.
 */
public final class AtomValue {
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String D = "http://schemas.microsoft.com/ado/2007/08/dataservices";
	/**
	 * M is the V2/V3 metadata namespace, built from D. M4 is the V4 one. metadataAttribute tries M
	 * first and then M4.
	 */
	private static final String M = D + "/metadata";
	private static final String M4 = "http://docs.oasis-open.org/odata/ns/metadata";
	/**
	 * Prefix of the rel value that writeEntry puts on navigation links, e.g. RELATED + "Orders".
	 * Reading only checks for "/related/" and takes the text after the last '/'.
	 */
	private static final String RELATED = D + "/related/";
	/**
	 * Namespace that marks deleted-entry elements in a delta feed. feed compares it exactly.
	 */
	private static final String TOMBSTONE = "http://purl.org/atompub/tombstones/1.0";

	/**
	 * Gives the expected entity set, and looks up entity types by the name found in an entry's
	 * category term.
	 */
	private final DataContext context;

	private AtomValue(DataContext context) {
		this.context = context;
	}

	// ---- reading ----

	/** The entity of an Atom entry document. */
	public static EntityValue getEntity(XmlElement root, EntityType type, DataContext context) {
		// The context's expected entity set becomes the set of the top-level entity. Nested
		// entities get their set from navigation targets instead.
		return new AtomValue(context).entry(expect(root, "entry"), type, context.getExpected());
	}

	/** The entity list of an Atom feed document, for a list type. */
	public static EntityValueList getEntityList(XmlElement root, DataType type, DataContext context) {
		return new AtomValue(context).feed(expect(root, "feed"), type, context.getExpected());
	}

	/** The value of a property document (<d:Name>...</d:Name>) as the given type. */
	public static DataValue getValue(XmlElement root, DataType type, DataContext context) {
		return new AtomValue(context).value(root, type);
	}

	/** A link document (<uri>) as a deferred entity. */
	public static EntityValue parseLink(XmlElement root, EntityType type, DataContext context) {
		return new AtomValue(context).link(expect(root, "uri"), type);
	}

	/** A links document (<links><uri/>...</links>) as deferred entities. */
	public static EntityValueList parseLinks(XmlElement root, EntityType type, DataContext context) {
		AtomValue reader = new AtomValue(context);
		EntityValueList list = new EntityValueList();
		// Each uri child becomes a deferred entity. Its id is the trimmed text and its read link
		// is made relative to the expected set.
		for (XmlElement uri : expect(root, "links").getChildren(null, "uri")) {
			list.add(reader.link(uri, type));
		}
		// An optional count child sets the total count. Integer.parseInt throws
		// NumberFormatException if the trimmed text is not a decimal integer.
		XmlElement count = root.getChild(null, "count");
		if (count != null) {
			list.setTotalCount(Integer.parseInt(count.getText().trim()));
		}
		return list;
	}

	/** The code and message of an XML error document (<m:error>). */
	public static ErrorResponse errorResponse(XmlElement root, DataContext context) {
		// Only the root's local name is checked. A missing code or message child gives null in the
		// ErrorResponse.
		expect(root, "error");
		XmlElement code = root.getChild(null, "code");
		XmlElement message = root.getChild(null, "message");
		return new ErrorResponse(code == null ? null : code.getText(), message == null ? null : message.getText());
	}

	/**
	 * Only the local name is compared, so the root is accepted under any namespace or prefix.
	 */
	private static XmlElement expect(XmlElement root, String name) {
		if (!root.getLocalName().equals(name)) {
			throw new DataFormatException("Expected <" + name + ">, found <" + root.getLocalName() + ">");
		}
		return root;
	}

	/**
	 * Checking the V2/V3 namespace first and then the V4 one lets the reader take etag and null
	 * from payloads in either format.
	 */
	private static String metadataAttribute(XmlElement e, String name) {
		String value = e.getAttribute(M, name);
		return value != null ? value : e.getAttribute(M4, name);
	}

	private EntityValue link(XmlElement uri, EntityType type) {
		String id = uri.getText().trim();
		// The read link is computed from the uri text and the uri element's own base. The entity
		// id keeps the text exactly as written.
		EntityValue link = (EntityValue) EntityValue.deferred(type, context.getExpected(), UrlConventions.relativeLink(id, uri.getBase(), context.getExpected()));
		link.setEntityId(id);
		return link;
	}

	/**
	 * Children are handled in document order. Anything other than entry, deleted-entry, count or
	 * an Atom link is ignored. type must be a list type whose item type is an entity type, because
	 * of the casts below.
	 */
	private EntityValueList feed(XmlElement feed, DataType type, EntitySet set) {
		EntityValueList list = new EntityValueList().withType(type);
		String base = feed.getBase();
		for (XmlElement child : feed.getChildren()) {
			String name = child.getLocalName();
			if (name.equals("entry")) {
				list.add(entry(child, (EntityType) type.getItemType(), set));
			} else if (name.equals("deleted-entry") && child.getNamespace().equals(TOMBSTONE)) {
				// A deleted entry has no properties. It carries only the deleted flag and the ref
				// attribute as its entity id, in the same set as the other entries.
				EntityValue deleted = EntityValue.ofType((EntityType) type.getItemType()).inSet(set);
				deleted.setDeleted(true);
				deleted.setEntityId(child.getAttribute("ref"));
				list.add(deleted);
			} else if (name.equals("count")) {
				list.setTotalCount(Integer.parseInt(child.getText().trim()));
			} else if (name.equals("link") && child.getNamespace().equals(ATOM)) {
				String rel = child.getAttribute("rel");
				// href is made relative before rel is checked, so every Atom link is converted,
				// including ones whose rel is then ignored.
				String href = UrlConventions.relativeLink(child.getAttribute("href"), base, set);
				if ("next".equals(rel)) {
					list.setNextLink(href);
				} else if ("self".equals(rel)) {
					list.setReadLink(href);
				} else if (rel != null && rel.endsWith("delta")) {
					list.setDeltaLink(href);
				}
			}
		}
		return list;
	}

	private EntityValue entry(XmlElement entry, EntityType type, EntitySet set) {
		String base = entry.getBase();
		XmlElement category = entry.getChild(ATOM, "category");
		// A category term that names another type, usually a derived one, replaces the expected
		// type. For example, if the expected type is Model.Product and the term is Model.Book, the
		// entity is built as Model.Book. The context throws if that type is not defined.
		if (category != null && category.getAttribute("term") != null && !category.getAttribute("term").equals(type.getName())) {
			type = context.getEntityType(category.getAttribute("term"));
		}
		EntityValue entity = EntityValue.ofType(type).inSet(set);
		// The etag is set even when null, which leaves the entity without an entity tag.
		entity.setEntityTag(metadataAttribute(entry, "etag"));
		XmlElement id = entry.getChild(ATOM, "id");
		if (id != null) {
			entity.setEntityId(id.getText().trim());
		}
		for (XmlElement link : entry.getChildren(ATOM, "link")) {
			String rel = link.getAttribute("rel");
			String href = UrlConventions.relativeLink(link.getAttribute("href"), base, set);
			if ("edit".equals(rel)) {
				entity.setEditLink(href);
			} else if ("self".equals(rel)) {
				entity.setReadLink(href);
			} else if ("edit-media".equals(rel)) {
				entity.setMediaEditLink(href);
			} else if (rel != null && rel.contains("/related/")) {
				PropertyInfo property = type.getProperty(rel.substring(rel.lastIndexOf('/') + 1));
				// Related links that name an unknown property or a structural property are
				// ignored.
				if (property != null && property.isNavigation()) {
					navigation(entity, property, link, href, set);
				}
			}
		}
		XmlElement content = entry.getChild(ATOM, "content");
		XmlElement properties = entry.getChild(null, "properties");
		// In a media entry, content carries src and type, and the properties are read from the
		// entry's own properties child. Otherwise the properties are expected inside content,
		// unless a properties child of entry was already found; that child takes precedence.
		if (content != null && content.getAttribute("src") != null) {
			entity.setMediaType(content.getAttribute("type"));
			entity.setMediaReadLink(UrlConventions.relativeLink(content.getAttribute("src"), base, set));
		} else if (content != null && properties == null) {
			properties = content.getChild(null, "properties");
		}
		if (properties != null) {
			for (XmlElement p : properties.getChildren()) {
				PropertyInfo property = type.getProperty(p.getLocalName());
				// Navigation properties are skipped here because they come only from links.
				// Elements that name no property are ignored.
				if (property != null && !property.isNavigation()) {
					entity.setValue(property, value(p, property.getType()));
				}
			}
		}
		return entity;
	}

	private void navigation(EntityValue entity, PropertyInfo property, XmlElement link, String href, EntitySet set) {
		DataType type = property.getType();
		// With no entity set (null expected set), nested entities and deferred links also get a
		// null set.
		EntitySet target = set == null ? null : set.getNavigationTarget(property.getName());
		EntityType targetType = (EntityType) (type.isList() ? type.getItemType() : type);
		XmlElement inline = link.getChild(null, "inline");
		// With no inline child, the property becomes a deferred value that holds only the relative
		// href.
		if (inline == null) {
			entity.setValue(property, EntityValue.deferred(type, target, href));
			return;
		}
		XmlElement feed = inline.getChild(ATOM, "feed");
		XmlElement entry = inline.getChild(ATOM, "entry");
		// For a list, an inline element without a feed gives an empty list, meaning "no related
		// entities". For a single entity, an inline element without an entry leaves the property
		// unset.
		if (type.isList()) {
			entity.setEntityList(property, feed == null ? new EntityValueList().withType(type) : feed(feed, type, target));
		} else if (entry != null) {
			entity.setEntity(property, entry(entry, targetType, target));
		}
	}

	private DataValue value(XmlElement e, DataType type) {
		// m:null="true" (V2/V3 or V4 namespace) and unsupported types both give null, so the
		// caller stores null for that property.
		if ("true".equals(metadataAttribute(e, "null")) || type.getCode() == DataType.UNSUPPORTED) {
			return null;
		}
		// Collection items are the element children, each converted with the item type. A complex
		// item type gets a ComplexValueList.
		if (type.isList()) {
			DataValueList list = type.getItemType().isComplex() ? new ComplexValueList(type) : new DataValueList(type);
			for (XmlElement item : e.getChildren(null, "element")) {
				list.add(value(item, type.getItemType()));
			}
			return list;
		}
		if (type.isComplex()) {
			ComplexType complexType = (ComplexType) type;
			ComplexValue complex = ComplexValue.ofType(complexType);
			// Children of a complex value are matched to properties by local name. Unknown
			// children are skipped, and properties with no child stay unset.
			for (XmlElement p : e.getChildren()) {
				PropertyInfo property = complexType.getProperty(p.getLocalName());
				if (property != null) {
					complex.setValue(property, value(p, property.getType()));
				}
			}
			return complex;
		}
		String text = e.getText();
		// String text is kept exactly, whitespace included. Other types are trimmed first, so " 42
		// " read as an integer type parses as 42.
		return DataText.parse(type.getCode() == DataType.STRING ? text : text.trim(), type);
	}

	// ---- writing ----

	/** An entity as an Atom entry document, with inline entries and feeds for deep insert. */
	public static XmlDocument entryDocument(EntityValue entity, DataContext context) {
		XmlDocument document = XmlDocument.create(ATOM, "entry");
		XmlElement root = document.getRootElement();
		// The default Atom namespace and the d and m prefixes are declared once on the root. This
		// lets every element and attribute written below use those prefixes.
		root.setAttribute(XmlElement.XMLNS_NS, "xmlns", ATOM);
		root.setAttribute(XmlElement.XMLNS_NS, "xmlns:d", D);
		root.setAttribute(XmlElement.XMLNS_NS, "xmlns:m", M);
		writeEntry(root, entity);
		return document;
	}

	/** A link as <uri> with the entity id. */
	public static XmlDocument formatLink(EntityValue entity, DataContext context) {
		XmlDocument document = XmlDocument.create(D, "uri");
		// The root uri element holds the entity id as text. The id must already be set, because no
		// link is derived here.
		document.getRootElement().setAttribute(XmlElement.XMLNS_NS, "xmlns", D).setText(entity.getEntityId());
		return document;
	}

	private static void writeEntry(XmlElement entry, EntityValue entity) {
		EntityType type = entity.getEntityType();
		if (entity.getEntityTag() != null) {
			// The etag is written under the V2/V3 metadata namespace, never the V4 one.
			entry.setAttribute(M, "m:etag", entity.getEntityTag());
		}
		// Ids that start with "unknown:" are left out, so the server assigns the id, for example
		// on a create.
		if (entity.getEntityId() != null && !entity.getEntityId().startsWith("unknown:")) {
			entry.addElement(ATOM, "id").setText(entity.getEntityId());
		}
		// title, author and category are always written. updated holds the current time, and the
		// category term is the entity type's name.
		entry.addElement(ATOM, "title");
		entry.addElement(ATOM, "updated").setText(com.sap.xscript.data.GlobalDateTime.ofEpochMillis(System.currentTimeMillis()).toString());
		entry.addElement(ATOM, "author").addElement(ATOM, "name");
		entry.addElement(ATOM, "category").setAttribute(null, "term", type.getName())
			.setAttribute(null, "scheme", D + "/scheme");
		// Navigation properties with null values are skipped. A deferred value becomes a link
		// whose href is the value's read link. A loaded list becomes an inline feed and a loaded
		// entity an inline entry, written by recursion, which gives a deep insert.
		PropertyInfoList navigation = type.getNavigationProperties();
		for (int i = 0; i < navigation.length(); i++) {
			PropertyInfo property = navigation.get(i);
			DataValue value = entity.getValue(property);
			if (value == null) {
				continue;
			}
			boolean list = value instanceof EntityValueList;
			XmlElement link = entry.addElement(ATOM, "link").setAttribute(null, "rel", RELATED + property.getName())
				.setAttribute(null, "type", "application/atom+xml;type=" + (list ? "feed" : "entry")).setAttribute(null, "title", property.getName());
			if (list ? ((EntityValueList) value).isDeferred() : ((EntityValue) value).isDeferred()) {
				link.setAttribute(null, "href", list ? ((EntityValueList) value).getReadLink() : ((EntityValue) value).getReadLink());
			} else if (list) {
				XmlElement feed = link.addElement(M, "m:inline").addElement(ATOM, "feed");
				for (int j = 0; j < ((EntityValueList) value).length(); j++) {
					writeEntry(feed.addElement(ATOM, "entry"), ((EntityValueList) value).get(j));
				}
			} else {
				writeEntry(link.addElement(M, "m:inline").addElement(ATOM, "entry"), (EntityValue) value);
			}
		}
		XmlElement content = entry.addElement(ATOM, "content");
		XmlElement properties;
		// Media types get a content element with type and src (each only if set), and properties
		// become a sibling of content. Other types put properties inside content typed
		// application/xml. entry reads both layouts.
		if (type.isMedia()) {
			if (entity.getMediaType() != null) {
				content.setAttribute(null, "type", entity.getMediaType());
			}
			if (entity.getMediaReadLink() != null) {
				content.setAttribute(null, "src", entity.getMediaReadLink());
			}
			properties = entry.addElement(M, "m:properties");
		} else {
			properties = content.setAttribute(null, "type", "application/xml").addElement(M, "m:properties");
		}
		PropertyInfoList structural = type.getStructuralProperties();
		for (int i = 0; i < structural.length(); i++) {
			// Only properties for which hasValue holds are written. An unset property is left out,
			// while one set to null is written with m:null.
			if (entity.hasValue(structural.get(i))) {
				writeValue(properties, structural.get(i), entity.getValue(structural.get(i)));
			}
		}
	}

	private static void writeValue(XmlElement parent, PropertyInfo property, DataValue value) {
		// A null property means a collection item, which is written as d:element. Other values use
		// the property's name under the d prefix.
		XmlElement e = parent.addElement(D, property == null ? "d:element" : "d:" + property.getName());
		if (value == null) {
			e.setAttribute(M, "m:null", "true");
			return;
		}
		DataType type = value.getDataType();
		// m:type is left out for strings. Collections get "Collection(item)", e.g.
		// "Collection(Edm.Int32)" for a list of Edm.Int32 values. Other types get their own name.
		if (type.getCode() != DataType.STRING) {
			e.setAttribute(M, "m:type", type.isList() ? "Collection(" + type.getItemType().getName() + ")" : type.getName());
		}
		// Complex values write only the properties that have a value, by recursion. List items are
		// written as d:element children. Primitive values use their toString text.
		if (type.isComplex()) {
			PropertyInfoList properties = ((ComplexType) type).getPropertyList();
			for (int i = 0; i < properties.length(); i++) {
				if (((ComplexValue) value).hasValue(properties.get(i))) {
					writeValue(e, properties.get(i), ((ComplexValue) value).getValue(properties.get(i)));
				}
			}
		} else if (type.isList()) {
			for (int i = 0; i < ((DataValueList) value).length(); i++) {
				writeValue(e, null, ((DataValueList) value).get(i));
			}
		} else {
			e.setText(value.toString());
		}
	}
}
