/*
 * Stand-in for the native offline OData engine (libodataofflinejni, a whole database engine that
 * can't be had). It is not part of the library: under Robolectric, NativeShadows route the native
 * methods of the lodata classes here. A plain in-memory store over an OData V2 service in Atom
 * (in tests the stand-in server's ODataService): open reads the service's $metadata from the
 * service root into the Edm model and downloads the defining requests (following next links,
 * with expanded entities and, where asked, media), requests read and change the entities kept in
 * memory by entity set and key and queue the changes, flush sends the queue (Atom entries, media,
 * links) and the registered streams to the service, refresh downloads again, close completes. No
 * sync protocol, no encryption; the ".udb" file only marks that a store exists.
 */
package stubs.offline;

import com.sap.smp.client.odata.offline.lodata.*;

import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

public final class OfflineEngine {

	/** The error code of a failed communication with the server (ODataOfflineException makes it a network error). */
	public static final int NETWORK_ERROR = -1305;
	static final String D = "http://schemas.microsoft.com/ado/2007/08/dataservices", M = D + "/metadata";
	/** How DateTimeOffset values are kept (Value.dateTimeoffsetToString). */
	static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx");

	// ---- handles: every lodata wrapper holds a non-zero handle that names its model object ----

	private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong(1);

	static long handle(Object model) {
		long h = NEXT.getAndIncrement();
		OBJECTS.put(h, model);
		return h;
	}

	@SuppressWarnings("unchecked")
	static <T> T model(Object wrapper) {
		Object h = ReflectionHelpers.getField(wrapper, "handle");
		return (T) OBJECTS.get((Long) h);
	}

	static void release(Object wrapper) {
		OBJECTS.remove((Long) ReflectionHelpers.getField(wrapper, "handle"));
	}

	/** A new lodata wrapper (through its package-private (long) constructor) for a model object, or null. */
	static <T> T wrap(Class<T> type, Object model) {
		if (model == null) {
			return null;
		}
		try {
			Constructor<T> c = type.getDeclaredConstructor(long.class);
			c.setAccessible(true);
			return c.newInstance(handle(model));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static <T> List<T> wrapAll(Class<T> type, Collection<?> models) {
		List<T> list = new ArrayList<>();
		for (Object m : models) {
			list.add(wrap(type, m));
		}
		return list;
	}

	// ---- the Edm model ----

	static final class MEdm {
		final List<MNs> ns = new ArrayList<>();
		final List<MAssoc> assocs = new ArrayList<>();
		final List<MContainer> containers = new ArrayList<>();
		String xml;

		MType type(String name) {
			for (MNs n : ns) {
				for (MType t : n.all()) {
					if (name.equals(t.qname()) || name.equals(t.name)) {
						return t;
					}
				}
			}
			return null;
		}

		MContainer defaultContainer() {
			for (MContainer c : containers) {
				if (c.isDefault) {
					return c;
				}
			}
			return containers.isEmpty() ? null : containers.get(0);
		}

		MSet set(String name) {
			MContainer c = defaultContainer();
			if (c != null) {
				for (MSet s : c.sets) {
					if (s.name.equals(name)) {
						return s;
					}
				}
			}
			return null;
		}

		MSet setOf(MType t) {
			for (MSet s : defaultContainer().sets) {
				if (s.type == t) {
					return s;
				}
			}
			return null;
		}
	}

	static final class MNs {
		String name;
		final List<MType> entityTypes = new ArrayList<>();
		final List<MType> complexTypes = new ArrayList<>();
		final List<MAssoc> assocs = new ArrayList<>();

		List<MType> all() {
			List<MType> l = new ArrayList<>(entityTypes);
			l.addAll(complexTypes);
			return l;
		}
	}

	static final class MType {
		MNs ns;
		String name;
		boolean media;
		final List<MProp> props = new ArrayList<>();
		final List<MCProp> cprops = new ArrayList<>();
		final List<MNav> navs = new ArrayList<>();
		final List<MProp> keys = new ArrayList<>();

		String qname() {
			return ns.name + "." + name;
		}

		MProp prop(String n) {
			for (MProp p : props) {
				if (p.name.equals(n)) {
					return p;
				}
			}
			return null;
		}

		MCProp cprop(String n) {
			for (MCProp p : cprops) {
				if (p.name.equals(n)) {
					return p;
				}
			}
			return null;
		}

		MNav nav(String n) {
			for (MNav p : navs) {
				if (p.name.equals(n)) {
					return p;
				}
			}
			return null;
		}
	}

	static final class MProp {
		String name;
		EdmType type;
		boolean nullable = true;
		int keyIndex = -1;
	}

	static final class MCProp {
		String name;
		String typeName;
		MType type;
		boolean nullable = true;
	}

	static final class MNav {
		String name;
		String relationship;
		String fromRoleName;
		MAssoc rel;
		int fromRole;

		MType target() {
			return fromRole == 1 ? rel.end2 : rel.end1;
		}

		Multiplicity targetMultiplicity() {
			return fromRole == 1 ? rel.m2 : rel.m1;
		}
	}

	static final class MAssoc {
		MNs ns;
		String name;
		String role1, role2, type1, type2;
		MType end1, end2;
		Multiplicity m1, m2;
	}

	static final class MContainer {
		String name;
		boolean isDefault;
		final List<MSet> sets = new ArrayList<>();
		final List<MASet> asets = new ArrayList<>();
	}

	static final class MSet {
		String name;
		MType type;
		MContainer container;
	}

	static final class MASet {
		String name;
		MAssoc assoc;
		MSet end1, end2;
	}

	/** Reads an OData V2 (EDMX) metadata document. */
	static MEdm parseMetadata(byte[] xml) throws Exception {
		Document doc = xml(xml);
		MEdm edm = new MEdm();
		edm.xml = new String(xml, StandardCharsets.UTF_8);
		for (Element schema : children(doc.getDocumentElement(), "Schema", true)) {
			MNs ns = new MNs();
			ns.name = schema.getAttribute("Namespace");
			edm.ns.add(ns);
			for (Element e : children(schema, "EntityType", false)) {
				MType t = structural(ns, e);
				t.media = "true".equals(e.getAttributeNS("*", "HasStream")) || "true".equals(e.getAttribute("m:HasStream"));
				for (Element ref : children(e, "PropertyRef", true)) {
					MProp key = t.prop(ref.getAttribute("Name"));
					key.keyIndex = t.keys.size();
					t.keys.add(key);
				}
				for (Element n : children(e, "NavigationProperty", false)) {
					MNav nav = new MNav();
					nav.name = n.getAttribute("Name");
					nav.relationship = n.getAttribute("Relationship");
					nav.fromRoleName = n.getAttribute("FromRole");
					t.navs.add(nav);
				}
				ns.entityTypes.add(t);
			}
			for (Element e : children(schema, "ComplexType", false)) {
				ns.complexTypes.add(structural(ns, e));
			}
			for (Element e : children(schema, "Association", false)) {
				MAssoc a = new MAssoc();
				a.ns = ns;
				a.name = e.getAttribute("Name");
				List<Element> ends = children(e, "End", false);
				a.role1 = ends.get(0).getAttribute("Role");
				a.type1 = ends.get(0).getAttribute("Type");
				a.m1 = multiplicity(ends.get(0).getAttribute("Multiplicity"));
				a.role2 = ends.get(1).getAttribute("Role");
				a.type2 = ends.get(1).getAttribute("Type");
				a.m2 = multiplicity(ends.get(1).getAttribute("Multiplicity"));
				ns.assocs.add(a);
				edm.assocs.add(a);
			}
		}
		for (MNs ns : edm.ns) {
			for (MType t : ns.all()) {
				for (MCProp c : t.cprops) {
					c.type = edm.type(c.typeName);
				}
			}
		}
		for (MAssoc a : edm.assocs) {
			a.end1 = edm.type(a.type1);
			a.end2 = edm.type(a.type2);
		}
		for (MNs ns : edm.ns) {
			for (MType t : ns.entityTypes) {
				for (MNav n : t.navs) {
					for (MAssoc a : edm.assocs) {
						if (n.relationship.equals(a.ns.name + "." + a.name) || n.relationship.equals(a.name)) {
							n.rel = a;
						}
					}
					n.fromRole = n.fromRoleName.equals(n.rel.role1) ? 1 : 2;
				}
			}
		}
		for (Element e : children(doc.getDocumentElement(), "EntityContainer", true)) {
			MContainer c = new MContainer();
			c.name = e.getAttribute("Name");
			c.isDefault = "true".equals(e.getAttributeNS("*", "IsDefaultEntityContainer")) || edm.containers.isEmpty();
			edm.containers.add(c);
			for (Element s : children(e, "EntitySet", false)) {
				MSet set = new MSet();
				set.name = s.getAttribute("Name");
				set.type = edm.type(s.getAttribute("EntityType"));
				set.container = c;
				c.sets.add(set);
			}
			for (Element s : children(e, "AssociationSet", false)) {
				MASet as = new MASet();
				as.name = s.getAttribute("Name");
				for (MAssoc a : edm.assocs) {
					if (s.getAttribute("Association").endsWith(a.name)) {
						as.assoc = a;
					}
				}
				for (Element end : children(s, "End", false)) {
					MSet set = null;
					for (MSet x : c.sets) {
						if (x.name.equals(end.getAttribute("EntitySet"))) {
							set = x;
						}
					}
					if (end.getAttribute("Role").equals(as.assoc.role1)) {
						as.end1 = set;
					} else {
						as.end2 = set;
					}
				}
				c.asets.add(as);
			}
		}
		return edm;
	}

	private static MType structural(MNs ns, Element e) {
		MType t = new MType();
		t.ns = ns;
		t.name = e.getAttribute("Name");
		for (Element p : children(e, "Property", false)) {
			String type = p.getAttribute("Type");
			boolean nullable = !"false".equals(p.getAttribute("Nullable"));
			if (type.startsWith("Edm.")) {
				MProp prop = new MProp();
				prop.name = p.getAttribute("Name");
				prop.type = edmType(type);
				prop.nullable = nullable;
				t.props.add(prop);
			} else {
				MCProp prop = new MCProp();
				prop.name = p.getAttribute("Name");
				prop.typeName = type;
				prop.nullable = nullable;
				t.cprops.add(prop);
			}
		}
		return t;
	}

	static Document xml(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** The text of the first child element with the given local name, or null. */
	private static String text(Element parent, String localName) {
		List<Element> found = children(parent, localName, false);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	private static List<Element> children(Element parent, String localName, boolean deep) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = deep ? parent.getElementsByTagNameNS("*", localName) : parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static Multiplicity multiplicity(String m) {
		return "*".equals(m) ? Multiplicity.MANY : "1".equals(m) ? Multiplicity.ONE : Multiplicity.ZERO_TO_ONE;
	}

	private static EdmType edmType(String t) {
		switch (t) {
			case "Edm.Binary": return EdmType.BINARY;
			case "Edm.Boolean": return EdmType.BOOLEAN;
			case "Edm.Byte": return EdmType.BYTE;
			case "Edm.DateTime": return EdmType.DATETIME;
			case "Edm.DateTimeOffset": return EdmType.DATETIME_OFFSET;
			case "Edm.Decimal": return EdmType.DECIMAL;
			case "Edm.Double": return EdmType.DOUBLE;
			case "Edm.Guid": return EdmType.GUID;
			case "Edm.Int16": return EdmType.INT16;
			case "Edm.Int32": return EdmType.INT32;
			case "Edm.Int64": return EdmType.INT64;
			case "Edm.Single": return EdmType.SINGLE;
			case "Edm.SByte": return EdmType.SBYTE;
			case "Edm.Time": return EdmType.TIME;
			default: return EdmType.STRING;
		}
	}

	// ---- values and instances ----

	static final class MValue {
		final ValueType type;
		final Object v;

		MValue(ValueType type, Object v) {
			this.type = type;
			this.v = v;
		}

		boolean isNull() {
			return type == ValueType.NULL_TYPE;
		}

		String string() {
			if (type == ValueType.DATETIME_TYPE) {
				return iso((Long) v);
			}
			if (v instanceof byte[]) {
				return Base64.getEncoder().encodeToString((byte[]) v);
			}
			return v == null ? null : String.valueOf(v);
		}

		/** The URI literal form (as in key predicates). */
		String uriLiteral(EdmType t) {
			if (isNull()) {
				return "null";
			}
			switch (t) {
				case STRING: return "'" + string().replace("'", "''") + "'";
				case INT64: return v + "L";
				case GUID: return "guid'" + v + "'";
				case DECIMAL: return v + "M";
				case DATETIME: return "datetime'" + iso((Long) v) + "'";
				case BINARY: return "binary'" + hex((byte[]) v) + "'";
				default: return string();
			}
		}
	}

	static String iso(long ms) {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	/** A complex or entity instance: values by property name. */
	static class MInst {
		MType type;
		final Map<String, MValue> props = new LinkedHashMap<>();
		final Map<String, MInst> complex = new LinkedHashMap<>();
		boolean isNull;

		MInst(MType type) {
			this.type = type;
		}
	}

	/** An entity of the store (or of a request payload). */
	static final class MEntity extends MInst {
		MSet set;
		String id, editLink, etag;
		/** The ETag the service last gave the entity; a queued change without If-Match is flushed with it. */
		String serverEtag;
		boolean local, error, deleteError;
		final Map<String, LinkedHashSet<String>> links = new LinkedHashMap<>();
		final Map<String, List<MEntity>> deep = new LinkedHashMap<>();
		final Map<String, List<String>> bindings = new LinkedHashMap<>();
		byte[] media;
		String mediaType, mediaEtag, serverMediaLink;
		/** Only on response copies: the expanded navigation properties. */
		Map<String, List<MEntity>> inline;

		MEntity(MType type) {
			super(type);
		}

		MEntity view(Map<String, List<MEntity>> inline) {
			MEntity v = new MEntity(type);
			v.props.putAll(props);
			v.complex.putAll(complex);
			v.set = set;
			v.id = id;
			v.editLink = editLink;
			v.etag = etag;
			v.local = local;
			v.error = error;
			v.deleteError = deleteError;
			v.media = media;
			v.mediaType = mediaType;
			v.mediaEtag = mediaEtag;
			v.serverMediaLink = serverMediaLink;
			v.inline = inline;
			return v;
		}
	}

	static final class MInline {
		Multiplicity multiplicity;
		List<MEntity> entities;
	}

	static final class MLink {
		String url;
		boolean local;
	}

	static final class MError {
		int code;
		String reason;

		void set(int code, String reason) {
			this.code = code;
			this.reason = reason;
		}
	}

	static void fail(Object err, int code, String reason) {
		if (err != null) {
			OfflineEngine.<MError>model(err).set(code, reason);
		}
	}

	static final class MFailure {
		String code, message, inner, tag, url;
		int status;
		RequestType type;
	}

	// ---- requests and responses ----

	static final class MReq {
		String path;
		Method method = Method.NOT_SET;
		final Map<String, String> headers = new LinkedHashMap<>();
		MEntity payload;
		String link;
		String tag;
		ByteArrayOutputStream stream;
	}

	static final class MChangeSet {
		final List<MReq> ops = new ArrayList<>();
	}

	static final class MBatch {
		final List<Object> items = new ArrayList<>();
		final Map<String, String> headers = new LinkedHashMap<>();
	}

	static final class MResp {
		ResponseType type = ResponseType.NOT_SET;
		int status = 200;
		MEdm edm;
		String tag;
		final Map<String, List<String>> headers = new LinkedHashMap<>();
		MError error;
		MSet set;
		MType etype;
		List<MEntity> entities;
		MEntity entity;
		int inlinecount = -1;
		MProp prop;
		MValue value;
		MCProp cprop;
		MInst cinst;
		List<MLink> links;
		int count;
		byte[] stream;
		int pos;

		void header(String name, String value) {
			if (value != null) {
				headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
	}

	static final class MBatchItem {
		BatchItemType type;
		MResp single;
		List<MResp> changeSet;
	}

	static final class MRespBatch {
		int status = 202;
		final List<MBatchItem> items = new ArrayList<>();
	}

	// ---- the store ----

	static final class MInfo {
		String serviceRoot, name, path, key, host, suffix, extra, appcid, user, password;
		int port, pageSize;
		boolean https, repeatable;
		final List<String[]> definingRequests = new ArrayList<>();
		final Map<String, String> headers = new LinkedHashMap<>();
		final Map<String, String> cookies = new LinkedHashMap<>();

		String file() {
			return path + File.separator + name + ".udb";
		}
	}

	/** A queued change, sent to the service on flush. */
	static final class MQueued {
		RequestType type;
		String httpMethod, url, contentType, tag;
		byte[] body;
		MEntity entity;
		final Map<String, String> headers = new LinkedHashMap<>();
	}

	/** The content of one store file, kept while the JVM runs. */
	static final class MData {
		MEdm edm;
		MInfo info;
		final Map<String, LinkedHashMap<String, MEntity>> sets = new LinkedHashMap<>();
		final List<MQueued> queue = new ArrayList<>();
		final Map<String, String> streams = new LinkedHashMap<>();
		int generated;

		LinkedHashMap<String, MEntity> set(MSet s) {
			return sets.computeIfAbsent(s.name, k -> new LinkedHashMap<>());
		}

		MEntity byId(String id) {
			for (LinkedHashMap<String, MEntity> m : sets.values()) {
				MEntity e = m.get(id);
				if (e != null) {
					return e;
				}
			}
			return null;
		}
	}

	private static final Map<String, MData> FILES = new ConcurrentHashMap<>();

	static final class MStore {
		MData data;
		String serviceRoot;
		LODataRequestErrorListener errors;
	}

	/**
	 * Unlike the native library, which reports its own version, this stub always returns the same
	 * fixed string.
	 */
	public static String libraryVersion() {
		return "stand-in 1.0";
	}

	static void dropStore(MInfo info, Object err) {
		FILES.remove(info.file());
		File f = new File(info.file());
		if (f.exists() && !f.delete()) {
			fail(err, -1, "cannot delete " + f);
		}
	}

	static void open(MStore store, MInfo info, LODataRequestErrorListener errors, LODataStoreListener listener, Object err) {
		store.errors = errors;
		store.serviceRoot = info.serviceRoot;
		listener.storeOpenStateChanged(StoreState.OPENING);
		File file = new File(info.file());
		MData data = FILES.get(info.file());
		try {
			if (data == null || !file.exists()) {
				if (info.serviceRoot == null) {
					fail(err, -1, "no service root");
					return;
				}
				listener.storeOpenStateChanged(StoreState.INITIALIZING);
				data = new MData();
				data.info = info;
				listener.storeOpenStateChanged(StoreState.POPULATING);
				data.edm = parseMetadata(http(data, "GET", "$metadata", null, null, null).body);
				listener.storeOpenStateChanged(StoreState.DOWNLOADING);
				download(data, null);
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), new byte[0]);
				FILES.put(info.file(), data);
			}
		} catch (IOException e) {
			fail(err, NETWORK_ERROR, "communication error: " + e);
			return;
		} catch (Exception e) {
			fail(err, -1, String.valueOf(e));
			return;
		}
		data.info = info;
		store.data = data;
		listener.storeOpenStateChanged(StoreState.OPEN);
		if (!data.queue.isEmpty()) {
			listener.storeNotification(StoreNotification.PENDING_FLUSH);
		}
	}

	// ---- talking to the service ----

	static final class HttpAnswer {
		int status;
		byte[] body;
		String contentType, etag;
	}

	static HttpAnswer http(MData data, String method, String path, byte[] body, String contentType, Map<String, String> headers) throws IOException {
		String root = data.info.serviceRoot;
		String url = path.startsWith("http") ? path : root + (root.endsWith("/") ? "" : "/") + (path.startsWith("/") ? path.substring(1) : path);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/atom+xml,application/xml");
		for (Map.Entry<String, String> h : data.info.headers.entrySet()) {
			c.setRequestProperty(h.getKey(), h.getValue());
		}
		StringBuilder cookies = new StringBuilder();
		for (Map.Entry<String, String> h : data.info.cookies.entrySet()) {
			cookies.append(cookies.length() == 0 ? "" : "; ").append(h.getKey()).append('=').append(h.getValue());
		}
		if (cookies.length() > 0) {
			c.setRequestProperty("Cookie", cookies.toString());
		}
		if (headers != null) {
			for (Map.Entry<String, String> h : headers.entrySet()) {
				c.setRequestProperty(h.getKey(), h.getValue());
			}
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		HttpAnswer a = new HttpAnswer();
		a.status = c.getResponseCode();
		a.contentType = c.getContentType();
		a.etag = c.getHeaderField("ETag");
		InputStream in = a.status >= 400 ? c.getErrorStream() : c.getInputStream();
		a.body = in == null ? new byte[0] : in.readAllBytes();
		if (method.equals("GET") && a.status != 200) {
			throw new IOException("GET " + url + ": HTTP " + a.status);
		}
		return a;
	}

	/** Downloads the defining requests (all, or those named in subset) into the store, following next links. */
	static void download(MData data, String subset) throws Exception {
		List<String> names = subset == null || subset.isEmpty() ? null : Arrays.asList(subset.split(","));
		for (String[] dr : data.info.definingRequests) {
			if (names != null && !names.contains(dr[0]) && !names.contains(dr[1])) {
				continue;
			}
			MSet set = data.edm.set(dr[1].replaceFirst("^/", "").split("[(?/]")[0]);
			for (String uri = dr[1]; uri != null;) {
				Element feed = xml(http(data, "GET", uri, null, null, null).body).getDocumentElement();
				uri = null;
				for (Element l : children(feed, "link", false)) {
					uri = "next".equals(l.getAttribute("rel")) ? l.getAttribute("href") : uri;
				}
				for (Element entry : feed.getLocalName().equals("entry") ? List.of(feed) : children(feed, "entry", false)) {
					MEntity e = ingest(data, set, entry);
					if (Boolean.parseBoolean(dr[2]) && e.type.media && e.serverMediaLink != null) {
						HttpAnswer media = http(data, "GET", e.serverMediaLink, null, null, null);
						e.media = media.body;
						e.mediaEtag = media.etag;
					}
				}
			}
		}
	}

	/** Stores an entity of the service (an Atom entry), unless it has local changes; links its expanded entities. */
	static MEntity ingest(MData data, MSet set, Element entry) throws Exception {
		MEntity e = new MEntity(set.type);
		e.set = set;
		List<Element> props = children(entry, "properties", false);
		for (Element content : children(entry, "content", false)) {
			props.addAll(children(content, "properties", false));
			if (content.hasAttribute("src")) {
				e.serverMediaLink = content.getAttribute("src");
				e.mediaType = content.getAttribute("type");
			}
		}
		fromAtom(e, set.type, props.get(0));
		e.id = set.name + key(e);
		e.editLink = e.id;
		e.etag = e.serverEtag = entry.hasAttributeNS(M, "etag") ? entry.getAttributeNS(M, "etag") : null;
		MEntity old = data.set(set).get(e.id);
		if (old != null && (old.local || pending(data, old))) {
			return old;
		}
		if (old != null) {
			e.links.putAll(old.links);
			e.media = old.media;
			e.mediaEtag = old.mediaEtag;
		}
		data.set(set).put(e.id, e);
		for (MNav nav : set.type.navs) {
			for (Element l : children(entry, "link", false)) {
				for (Element inline : l.getAttribute("rel").equals(D + "/related/" + nav.name) ? children(l, "inline", false) : List.<Element>of()) {
					List<Element> children = children(inline, "entry", false);
					for (Element feed : children(inline, "feed", false)) {
						children.addAll(children(feed, "entry", false));
					}
					for (Element child : children) {
						link(data, e, nav, ingest(data, targetSet(data.edm, set, nav), child));
					}
				}
			}
		}
		return e;
	}

	private static boolean pending(MData data, MEntity e) {
		for (MQueued q : data.queue) {
			if (q.entity == e) {
				return true;
			}
		}
		return false;
	}

	/** Reads the properties of an Atom entry (or of a complex value) into the instance. */
	static void fromAtom(MInst inst, MType type, Element props) {
		for (MProp p : type.props) {
			for (Element v : children(props, p.name, false)) {
				inst.props.put(p.name, "true".equals(v.getAttributeNS(M, "null")) ? new MValue(ValueType.NULL_TYPE, null) : parse(p.type, v.getTextContent()));
			}
		}
		for (MCProp c : type.cprops) {
			for (Element v : children(props, c.name, false)) {
				MInst ci = new MInst(c.type);
				ci.isNull = "true".equals(v.getAttributeNS(M, "null"));
				fromAtom(ci, c.type, v);
				inst.complex.put(c.name, ci);
			}
		}
	}

	/** A value of the given type from its Atom or literal text. */
	static MValue parse(EdmType t, String s) {
		switch (t) {
			case BOOLEAN: return new MValue(ValueType.BOOLEAN_TYPE, Boolean.parseBoolean(s));
			case BYTE: return new MValue(ValueType.BYTE_TYPE, Short.parseShort(s));
			case SBYTE: return new MValue(ValueType.INT8_TYPE, Byte.parseByte(s));
			case INT16: return new MValue(ValueType.INT16_TYPE, Short.parseShort(s));
			case INT32: return new MValue(ValueType.INT32_TYPE, Integer.parseInt(s));
			case INT64: return new MValue(ValueType.INT64_TYPE, Long.parseLong(s.replaceFirst("L$", "")));
			case DOUBLE: return new MValue(ValueType.DOUBLE_TYPE, Double.parseDouble(s));
			case SINGLE: return new MValue(ValueType.FLOAT_TYPE, Float.parseFloat(s));
			case GUID: return new MValue(ValueType.GUID_TYPE, s);
			case BINARY: return new MValue(ValueType.BINARY_TYPE, Base64.getDecoder().decode(s));
			case DATETIME: return new MValue(ValueType.DATETIME_TYPE, LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli());
			case DATETIME_OFFSET: return new MValue(ValueType.STRING_TYPE, OffsetDateTime.parse(s).format(OFFSET));
			default: return new MValue(ValueType.STRING_TYPE, s);
		}
	}

	/** An instance as an Atom entry. */
	static byte[] entry(MInst inst) {
		return ("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"" + D + "\" xmlns:m=\"" + M + "\"><content type=\"application/xml\"><m:properties>"
				+ properties(inst) + "</m:properties></content></entry>").getBytes(StandardCharsets.UTF_8);
	}

	/** The properties of an instance as Atom (d:) elements. */
	static String properties(MInst inst) {
		StringBuilder b = new StringBuilder();
		for (MProp p : inst.type.props) {
			MValue v = inst.props.get(p.name);
			if (v != null) {
				String text = v.isNull() ? null : p.type == EdmType.DATETIME_OFFSET ? OffsetDateTime.parse(v.string(), OFFSET).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) : v.string();
				b.append("<d:").append(p.name).append(text == null ? " m:null=\"true\"/>" : ">" + esc(text) + "</d:" + p.name + ">");
			}
		}
		for (Map.Entry<String, MInst> c : inst.complex.entrySet()) {
			b.append("<d:").append(c.getKey()).append(c.getValue().isNull ? " m:null=\"true\"/>" : ">" + properties(c.getValue()) + "</d:" + c.getKey() + ">");
		}
		return b.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	static String key(MInst e) {
		List<MProp> keys = e.type.keys;
		StringBuilder s = new StringBuilder("(");
		for (MProp k : keys) {
			MValue v = e.props.get(k.name);
			s.append(s.length() > 1 ? "," : "").append(keys.size() > 1 ? k.name + "=" : "").append(v == null ? "null" : v.uriLiteral(k.type));
		}
		return s.append(")").toString();
	}

	static MSet targetSet(MEdm edm, MSet from, MNav nav) {
		for (MASet as : from.container.asets) {
			if (as.assoc == nav.rel) {
				return nav.fromRole == 1 ? as.end2 : as.end1;
			}
		}
		return edm.setOf(nav.target());
	}

	/** Links a to b through nav, and b back to a through the partner navigation property. */
	static void link(MData data, MEntity a, MNav nav, MEntity b) {
		setLink(a, nav, b.id);
		for (MNav back : b.type.navs) {
			if (back.rel == nav.rel && back.fromRole != nav.fromRole) {
				setLink(b, back, a.id);
			}
		}
	}

	private static void setLink(MEntity a, MNav nav, String id) {
		LinkedHashSet<String> ids = a.links.computeIfAbsent(nav.name, k -> new LinkedHashSet<>());
		if (nav.targetMultiplicity() != Multiplicity.MANY) {
			ids.clear();
		}
		ids.add(id);
	}

	static void unlink(MData data, MEntity a, MNav nav, String id) {
		LinkedHashSet<String> ids = a.links.get(nav.name);
		if (ids != null) {
			ids.remove(id);
		}
		MEntity b = data.byId(id);
		if (b != null) {
			for (MNav back : b.type.navs) {
				if (back.rel == nav.rel && back.fromRole != nav.fromRole && b.links.get(back.name) != null) {
					b.links.get(back.name).remove(a.id);
				}
			}
		}
	}

	static List<MEntity> linked(MData data, MEntity e, MNav nav) {
		List<MEntity> list = new ArrayList<>();
		for (String id : e.links.getOrDefault(nav.name, new LinkedHashSet<>())) {
			MEntity x = data.byId(id);
			if (x != null) {
				list.add(x);
			}
		}
		return list;
	}

	// ---- resource paths ----

	/** What a resource path addresses. */
	static final class Target {
		MSet set;
		MEntity entity;
		List<MEntity> list;
		MEntity parent;
		MNav nav;
		boolean links, count, value, single;
		MProp prop;
		MCProp cprop;
		MInst owner;
		final Map<String, String> query = new LinkedHashMap<>();
		String error;
	}

	static String relative(String serviceRoot, String path) {
		if (serviceRoot != null && path.startsWith(serviceRoot)) {
			path = path.substring(serviceRoot.length());
		} else if (path.startsWith("http")) {
			path = path.replaceFirst("^https?://[^/]+", "");
			if (serviceRoot != null) {
				String rootPath = serviceRoot.replaceFirst("^https?://[^/]+", "");
				if (path.startsWith(rootPath)) {
					path = path.substring(rootPath.length());
				}
			}
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}

	static Target resolve(MStore store, String path) {
		Target t = new Target();
		String rel = relative(store.serviceRoot, path);
		int q = rel.indexOf('?');
		if (q >= 0) {
			for (String pair : rel.substring(q + 1).split("&")) {
				String[] kv = pair.split("=", 2);
				t.query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			rel = rel.substring(0, q);
		}
		MData data = store.data;
		String[] segs = rel.split("/");
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			String name = seg.contains("(") ? seg.substring(0, seg.indexOf('(')) : seg;
			String key = seg.contains("(") ? seg.substring(seg.indexOf('(')).replace(" ", "") : null;
			if (seg.equals("$count")) {
				t.count = true;
			} else if (seg.equals("$links")) {
				t.links = true;
			} else if (seg.equals("$value")) {
				t.value = true;
			} else if (i == 0) {
				t.set = data.edm.set(name);
				if (t.set == null) {
					t.error = "Resource not found for segment '" + seg + "'";
					return t;
				}
				t.list = new ArrayList<>(data.set(t.set).values());
			} else if (t.entity != null && t.entity.type.nav(name) != null) {
				t.parent = t.entity;
				t.nav = t.entity.type.nav(name);
				t.set = targetSet(data.edm, t.parent.set, t.nav);
				t.list = linked(data, t.parent, t.nav);
				t.entity = null;
				t.single = t.nav.targetMultiplicity() != Multiplicity.MANY;
				if (t.single && key == null) {
					t.entity = t.list.isEmpty() ? null : t.list.get(0);
					t.list = null;
				}
			} else if (t.entity != null && t.prop == null && t.cprop == null && t.entity.type.prop(name) != null) {
				t.prop = t.entity.type.prop(name);
				t.owner = t.entity;
			} else if (t.entity != null && t.cprop == null && t.entity.type.cprop(name) != null) {
				t.cprop = t.entity.type.cprop(name);
				t.owner = t.entity.complex.get(name);
			} else if (t.cprop != null && t.cprop.type.prop(name) != null) {
				t.prop = t.cprop.type.prop(name);
			} else {
				t.error = "Resource not found for segment '" + seg + "'";
				return t;
			}
			if (key != null && t.list != null) {
				t.entity = null;
				for (MEntity e : t.list) {
					if (e.id.equals(t.set.name + key)) {
						t.entity = e;
					}
				}
				t.list = null;
				if (t.entity == null) {
					t.error = "Resource not found for segment '" + seg + "'";
					return t;
				}
			}
		}
		return t;
	}

	static MSet entitySetFromURL(MStore store, String url, Object err) {
		Target t = resolve(store, url);
		if (t.error != null) {
			fail(err, 404, t.error);
			return null;
		}
		return t.set;
	}

	static PayloadType payloadType(MStore store, String url, Method method) {
		Target t = resolve(store, url);
		if (t.error != null || t.set == null || t.count) {
			return PayloadType.EMPTY;
		}
		if (t.links) {
			return PayloadType.LINK;
		}
		if (t.value) {
			return t.prop == null ? PayloadType.STREAM : PayloadType.VALUE;
		}
		if (t.prop != null) {
			return t.cprop != null ? PayloadType.COMPLEX_TYPE_PROPERTY : PayloadType.ENTITY_TYPE_PROPERTY;
		}
		if (t.cprop != null) {
			return PayloadType.COMPLEX_TYPE_PROPERTY;
		}
		return method == Method.DEL ? PayloadType.EMPTY : PayloadType.ENTITY;
	}

	// ---- executing requests ----

	static MResp execute(MStore store, MReq req) {
		MResp r = new MResp();
		r.edm = store.data.edm;
		r.tag = req.tag;
		try {
			if (relative(store.serviceRoot, req.path).equals("$metadata")) {
				r.type = ResponseType.METADATA_DOCUMENT;
				return r;
			}
			Target t = resolve(store, req.path);
			if (t.error != null) {
				return error(r, 404, t.error);
			}
			switch (req.method) {
				case GET: return read(store, t, r);
				case POST: return create(store, req, t, r);
				case PUT: case PATCH: return update(store, req, t, r);
				case DEL: return delete(store, req, t, r);
				default: return error(r, 400, "no method");
			}
		} catch (Exception e) {
			return error(r, 500, String.valueOf(e));
		}
	}

	static MResp error(MResp r, int status, String reason) {
		r.type = ResponseType.ERR;
		r.status = status;
		r.error = new MError();
		r.error.set(status, reason);
		return r;
	}

	private static MResp read(MStore store, Target t, MResp r) {
		MData data = store.data;
		r.set = t.set;
		r.etype = t.set.type;
		if (t.links) {
			r.links = new ArrayList<>();
			for (MEntity e : t.list != null ? t.list : t.entity == null ? List.<MEntity>of() : List.of(t.entity)) {
				MLink l = new MLink();
				l.url = e.id;
				l.local = e.local;
				r.links.add(l);
			}
			r.type = t.list != null ? ResponseType.LINKS : ResponseType.LINK;
			return r;
		}
		if (t.list != null) {
			List<MEntity> list = t.list;
			// The stub's $filter understands only one "property eq literal" comparison, matched
			// against the URI literal form of the stored value. The real offline store evaluates
			// full OData filter expressions, and it also applies $orderby and $select, which this
			// read path never looks at.
			String filter = t.query.get("$filter");
			if (filter != null) {
				String[] f = filter.split(" eq ", 2);
				MProp p = t.set.type.prop(f[0].trim());
				List<MEntity> kept = new ArrayList<>();
				for (MEntity e : list) {
					MValue v = e.props.get(p.name);
					if (v != null && v.uriLiteral(p.type).equals(f[1].trim())) {
						kept.add(e);
					}
				}
				list = kept;
			}
			if (t.count) {
				r.type = ResponseType.COUNT;
				r.count = list.size();
				return r;
			}
			if ("allpages".equals(t.query.get("$inlinecount"))) {
				r.inlinecount = list.size();
			}
			int skip = Integer.parseInt(t.query.getOrDefault("$skip", "0"));
			int top = Integer.parseInt(t.query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
			r.entities = new ArrayList<>();
			for (MEntity e : list.subList(Math.min(skip, list.size()), (int) Math.min((long) skip + top, list.size()))) {
				r.entities.add(expand(data, e, t.query.get("$expand")));
			}
			r.type = ResponseType.ENTITY_SET;
			return r;
		}
		if (t.entity == null) {
			return t.single ? r : error(r, 404, "Resource not found");
		}
		if (t.prop != null) {
			MInst owner = t.cprop != null ? t.owner : t.entity;
			r.prop = t.prop;
			r.value = owner == null ? null : owner.props.get(t.prop.name);
			if (r.value == null) {
				r.value = new MValue(ValueType.NULL_TYPE, null);
			}
			r.type = t.value ? ResponseType.VALUE : t.cprop != null ? ResponseType.COMPLEX_TYPE_PROPERTY : ResponseType.ENTITY_TYPE_PROPERTY;
			return r;
		}
		if (t.cprop != null) {
			r.cprop = t.cprop;
			r.cinst = t.owner;
			if (r.cinst == null) {
				r.cinst = new MInst(t.cprop.type);
				r.cinst.isNull = true;
			}
			r.type = ResponseType.COMPLEX_TYPE;
			return r;
		}
		if (t.value) {
			if (t.entity.media == null) {
				return error(r, 404, "no media stream");
			}
			r.stream = t.entity.media;
			r.header("Content-Type", t.entity.mediaType);
			r.header("Content-Length", String.valueOf(t.entity.media.length));
			r.header("ETag", t.entity.mediaEtag);
			r.type = ResponseType.MEDIA_STREAM;
			return r;
		}
		r.entity = expand(data, t.entity, t.query.get("$expand"));
		r.header("ETag", t.entity.etag);
		r.type = ResponseType.ENTITY_TYPE;
		return r;
	}

	private static MEntity expand(MData data, MEntity e, String expand) {
		if (expand == null) {
			return e;
		}
		Map<String, List<MEntity>> inline = new LinkedHashMap<>();
		for (String name : expand.split(",")) {
			MNav nav = e.type.nav(name.trim());
			if (nav != null) {
				inline.put(nav.name, linked(data, e, nav));
			}
		}
		return e.view(inline);
	}

	private static String newEtag() {
		return "W/\"" + UUID.randomUUID().toString().substring(0, 8) + "\"";
	}

	private static MResp create(MStore store, MReq req, Target t, MResp r) throws Exception {
		MData data = store.data;
		if (t.links) {
			MEntity other = data.byId(relative(store.serviceRoot, req.link));
			if (other == null) {
				return error(r, 404, "Resource not found: " + req.link);
			}
			link(data, t.parent, t.nav, other);
			queue(data, req, RequestType.POST_LINKS, "POST", linkBody(store, req.link), null);
			r.status = 204;
			return r;
		}
		if (t.list == null && !t.single) {
			return error(r, 405, "Method not allowed");
		}
		MEntity e = req.payload;
		if (e == null) {
			if (req.stream == null || !t.set.type.media) {
				return error(r, 400, "missing payload");
			}
			e = new MEntity(t.set.type);
			e.media = req.stream.toByteArray();
			e.mediaType = req.headers.get("Content-Type");
			e.mediaEtag = newEtag();
		}
		insert(data, t.set, e);
		RequestType type = e.media != null ? RequestType.POST_MEDIA_STREAM : RequestType.POST_ENTITY_TYPE;
		if (t.parent != null) {
			link(data, t.parent, t.nav, e);
			type = e.media != null ? RequestType.POST_AND_LINK_MEDIA_STREAM : RequestType.POST_AND_LINK_ENTITY_TYPE;
		}
		if (e.media != null && req.payload == null) {
			queue(data, req, type, "POST", e.media, e.mediaType).entity = e;
		} else {
			queue(data, req, type, "POST", entry(e), "application/atom+xml").entity = e;
		}
		r.status = 201;
		r.set = t.set;
		r.etype = t.set.type;
		r.entity = e;
		r.header("Location", e.id);
		r.header("ETag", e.etag);
		r.type = ResponseType.ENTITY_TYPE;
		return r;
	}

	/** Adds a new local entity (with its deep inserts and bindings) to the set; a missing key is generated. */
	private static void insert(MData data, MSet set, MEntity e) {
		e.set = set;
		for (MProp k : set.type.keys) {
			MValue v = e.props.get(k.name);
			if (v == null || v.isNull()) {
				int n = ++data.generated;
				e.props.put(k.name, k.type == EdmType.STRING ? new MValue(ValueType.STRING_TYPE, "LOCAL_" + n)
						: parse(k.type, String.valueOf(Integer.MAX_VALUE - n)));
			}
		}
		e.id = set.name + key(e);
		e.editLink = e.id;
		e.etag = newEtag();
		e.local = true;
		for (MProp p : set.type.props) {
			e.props.putIfAbsent(p.name, new MValue(ValueType.NULL_TYPE, null));
		}
		data.set(set).put(e.id, e);
		for (Map.Entry<String, List<MEntity>> d : e.deep.entrySet()) {
			MNav nav = set.type.nav(d.getKey());
			for (MEntity child : d.getValue()) {
				insert(data, targetSet(data.edm, set, nav), child);
				link(data, e, nav, child);
			}
		}
		for (Map.Entry<String, List<String>> b : e.bindings.entrySet()) {
			for (String id : b.getValue()) {
				MEntity other = data.byId(id.replaceFirst("^.*/", ""));
				if (other != null) {
					link(data, e, set.type.nav(b.getKey()), other);
				}
			}
		}
	}

	/** The error response when the target is no entity (405) or the If-Match header, else the payload's ETag, does not match its ETag (412); else null. */
	private static MResp refused(MReq req, Target t, MResp r) {
		if (t.entity == null || t.prop != null || t.cprop != null) {
			return error(r, 405, "Method not allowed");
		}
		String ifMatch = req.headers.getOrDefault("If-Match", req.payload == null ? null : req.payload.etag);
		return ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(t.entity.etag) ? error(r, 412, "ETag mismatch for " + t.entity.id) : null;
	}

	private static MResp update(MStore store, MReq req, Target t, MResp r) throws Exception {
		MData data = store.data;
		boolean patch = req.method == Method.PATCH;
		if (t.links) {
			MEntity other = data.byId(relative(store.serviceRoot, req.link));
			if (other == null || t.nav == null) {
				return error(r, 404, "Resource not found: " + req.link);
			}
			link(data, t.parent, t.nav, other);
			queue(data, req, patch ? RequestType.PATCH_LINK : RequestType.PUT_LINK, "PUT", linkBody(store, req.link), null);
			r.status = 204;
			return r;
		}
		MResp refused = refused(req, t, r);
		if (refused != null) {
			return refused;
		}
		MEntity e = t.entity;
		if (t.value) {
			e.media = req.stream == null ? new byte[0] : req.stream.toByteArray();
			e.mediaType = req.headers.getOrDefault("Content-Type", e.mediaType);
			e.mediaEtag = newEtag();
			queue(data, req, RequestType.PUT_MEDIA_STREAM, "PUT", e.media, e.mediaType).entity = e;
		} else {
			MEntity p = req.payload;
			if (!patch) {
				for (MProp prop : e.type.props) {
					if (prop.keyIndex < 0) {
						e.props.put(prop.name, new MValue(ValueType.NULL_TYPE, null));
					}
				}
			}
			for (Map.Entry<String, MValue> v : p.props.entrySet()) {
				if (e.type.prop(v.getKey()).keyIndex < 0) {
					e.props.put(v.getKey(), v.getValue());
				}
			}
			e.complex.putAll(p.complex);
			for (Map.Entry<String, List<String>> b : p.bindings.entrySet()) {
				for (String id : b.getValue()) {
					MEntity other = data.byId(id.replaceFirst("^.*/", ""));
					if (other != null) {
						link(data, e, e.type.nav(b.getKey()), other);
					}
				}
			}
			queue(data, req, patch ? RequestType.PATCH_ENTITY_TYPE : RequestType.PUT_ENTITY_TYPE, patch ? "MERGE" : "PUT",
					entry(patch ? p : e), "application/atom+xml").entity = e;
		}
		e.etag = newEtag();
		r.status = 204;
		r.header("ETag", e.etag);
		return r;
	}

	private static MResp delete(MStore store, MReq req, Target t, MResp r) {
		MData data = store.data;
		if (t.links) {
			MEntity other = t.entity;
			if (t.parent == null) {
				return error(r, 404, "Resource not found");
			}
			for (MEntity x : other != null ? List.of(other) : linked(data, t.parent, t.nav)) {
				unlink(data, t.parent, t.nav, x.id);
			}
			queue(data, req, RequestType.DELETE_LINK, "DELETE", null, null);
			r.status = 204;
			return r;
		}
		MResp refused = refused(req, t, r);
		if (refused != null) {
			return refused;
		}
		MEntity e = t.entity;
		data.set(e.set).remove(e.id);
		for (MNav nav : e.type.navs) {
			for (String id : new ArrayList<>(e.links.getOrDefault(nav.name, new LinkedHashSet<>()))) {
				unlink(data, e, nav, id);
			}
		}
		queue(data, req, t.value ? RequestType.DELETE_MEDIA_ENTITY_VIA_VALUE : RequestType.DELETE_ENTITY_TYPE, "DELETE", null, null).entity = e;
		r.status = 204;
		return r;
	}

	private static byte[] linkBody(MStore store, String link) throws Exception {
		String root = store.serviceRoot.endsWith("/") ? store.serviceRoot : store.serviceRoot + "/";
		return ("<uri xmlns=\"" + D + "\">" + esc(root + relative(store.serviceRoot, link)) + "</uri>").getBytes(StandardCharsets.UTF_8);
	}

	private static MQueued queue(MData data, MReq req, RequestType type, String method, byte[] body, String contentType) {
		MQueued q = new MQueued();
		q.type = type;
		q.httpMethod = method;
		q.url = relative(data.info.serviceRoot, req.path);
		q.body = body;
		q.contentType = body == null ? null : contentType == null ? "application/xml" : contentType;
		q.tag = req.tag;
		for (Map.Entry<String, String> h : req.headers.entrySet()) {
			if (!h.getKey().equals("Content-Type")) {
				q.headers.put(h.getKey(), h.getValue());
			}
		}
		data.queue.add(q);
		return q;
	}

	static MRespBatch executeBatch(MStore store, MBatch batch) {
		MRespBatch rb = new MRespBatch();
		for (Object item : batch.items) {
			MBatchItem bi = new MBatchItem();
			if (item instanceof MReq) {
				bi.type = BatchItemType.SINGLE;
				bi.single = execute(store, withHeaders((MReq) item, batch));
			} else {
				bi.type = BatchItemType.CHANGESET;
				bi.changeSet = new ArrayList<>();
				for (MReq op : ((MChangeSet) item).ops) {
					bi.changeSet.add(execute(store, withHeaders(op, batch)));
				}
			}
			rb.items.add(bi);
		}
		return rb;
	}

	private static MReq withHeaders(MReq req, MBatch batch) {
		for (Map.Entry<String, String> h : batch.headers.entrySet()) {
			req.headers.putIfAbsent(h.getKey(), h.getValue());
		}
		return req;
	}

	// ---- flush and refresh ----

	/** Sends the queued changes (and the registered streams) to the service; each rejected one goes to the error listener. */
	static void flush(MStore store, Object err) {
		MData data = store.data;
		try {
			while (!data.queue.isEmpty()) {
				MQueued q = data.queue.get(0);
				Map<String, String> headers = new LinkedHashMap<>(q.headers);
				String method = q.httpMethod;
				if (method.equals("MERGE")) {
					headers.put("X-HTTP-Method", "MERGE");
					method = "POST";
				}
				if (q.entity != null && q.entity.serverEtag != null) {
					headers.putIfAbsent("If-Match", q.entity.serverEtag);
				}
				HttpAnswer a = http(data, method, q.url, q.body, q.contentType, headers);
				data.queue.remove(0);
				if (a.status < 300) {
					if (q.entity != null) {
						q.entity.local = false;
						q.entity.error = false;
						q.entity.serverEtag = a.etag;
					}
					continue;
				}
				if (q.entity != null) {
					q.entity.error = true;
					q.entity.deleteError = q.type == RequestType.DELETE_ENTITY_TYPE;
				}
				MFailure f = new MFailure();
				f.type = q.type;
				f.url = q.url;
				f.tag = q.tag;
				f.status = a.status;
				try {
					Element e = xml(a.body).getDocumentElement();
					f.code = text(e, "code");
					f.message = text(e, "message");
					f.inner = text(e, "innererror");
				} catch (Exception notXml) {
					f.message = new String(a.body, StandardCharsets.UTF_8);
				}
				if (store.errors != null) {
					store.errors.requestFailed(wrap(ModifyRequestFailure.class, f));
				}
			}
			for (Map.Entry<String, String> s : data.streams.entrySet()) {
				File file = new File(s.getKey());
				if (file.exists()) {
					http(data, "POST", s.getValue(), Files.readAllBytes(file.toPath()), "application/octet-stream", null);
				}
			}
			data.streams.clear();
		} catch (IOException e) {
			fail(err, NETWORK_ERROR, "communication error: " + e);
		}
	}

	static void refresh(MStore store, String subset, Object err) {
		try {
			download(store.data, subset);
		} catch (IOException e) {
			fail(err, NETWORK_ERROR, "communication error: " + e);
		} catch (Exception e) {
			fail(err, -1, String.valueOf(e));
		}
	}
}
