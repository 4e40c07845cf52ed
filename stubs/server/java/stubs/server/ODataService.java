/*
 * Stand-in for an OData V2 service (the back end an OData online store reads and writes, and that
 * the offline engine stand-in downloads from and flushes to), which can't be had here. Served
 * under /odata/ of the stand-in server, data in memory, Atom/XML (JSON only for property reads
 * with $format=json, and for request bodies sent as application/json, V2 verbose): $metadata
 * (entity sets with keys, a navigation, a complex type in a second schema, a media entity, a
 * function import), feeds with next links (page size 3) and a
 * delta link (!deltatoken, with tombstones), entities, properties, $value, $links, $count,
 * $expand, create (deep insert; non-nullable properties required), update, merge and delete with
 * ETags (Products need If-Match: 428 without, 412 on a stale one), media, the function,
 * $batch with change sets (rolled back on failure, Content-ID references) and conditional GETs
 * (Last-Modified, Cache-Control, If-Modified-Since: 304).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers OData V2 requests against the fixed model in METADATA, which the constructor parses into
 * Type and Nav records and then seeds with two suppliers, five products and one photo. serve runs
 * each request under this instance's lock through handle, which resolves the path to a Tgt and
 * passes it to get, change, function or batch. Unlike a real service, the data lives only in this
 * instance's Data. Each write, link, unlink and delete takes the next value of one counter, and
 * that counter alone gives the ETags, the updated times, the Last-Modified times and the delta
 * tokens.
 */
public class ODataService implements StandInServer.Part {

	/** The service root's path on the stand-in server. */
	public static final String ROOT = "/odata/";
	static final String ATOM = "http://www.w3.org/2005/Atom", D = "http://schemas.microsoft.com/ado/2007/08/dataservices", M = D + "/metadata";
	public static final String NSS = " xmlns=\"" + ATOM + "\" xmlns:d=\"" + D + "\" xmlns:m=\"" + M + "\"";
	static final String XML = "application/xml;charset=utf-8", FEED = "application/atom+xml;type=feed;charset=utf-8", ENTRY = "application/atom+xml;type=entry;charset=utf-8";
	static final int PAGE = 3;
	/** Every change takes the next version; version v was last modified at BASE + v seconds. */
	static final long BASE = 1_700_000_000L;
	static final Pattern SEG = Pattern.compile("([^(]+)(?:\\((.*)\\))?");

	public static final String METADATA = """
			<?xml version="1.0" encoding="utf-8"?>
			<edmx:Edmx Version="1.0" xmlns:edmx="http://schemas.microsoft.com/ado/2007/06/edmx" xmlns:m="http://schemas.microsoft.com/ado/2007/08/dataservices/metadata">
			 <edmx:DataServices m:DataServiceVersion="2.0">
			  <Schema Namespace="StandIn" xmlns="http://schemas.microsoft.com/ado/2008/09/edm">
			   <EntityType Name="Product">
			    <Key><PropertyRef Name="ID"/></Key>
			    <Property Name="ID" Type="Edm.Int32" Nullable="false"/>
			    <Property Name="Name" Type="Edm.String" MaxLength="40" ConcurrencyMode="Fixed"/>
			    <Property Name="Price" Type="Edm.Decimal" Precision="10" Scale="2"/>
			    <Property Name="ReleaseDate" Type="Edm.DateTime"/>
			    <Property Name="ChangedAt" Type="Edm.DateTimeOffset"/>
			    <Property Name="ShelfLife" Type="Edm.Time"/>
			    <NavigationProperty Name="Supplier" Relationship="StandIn.Product_Supplier" FromRole="Product" ToRole="Supplier"/>
			   </EntityType>
			   <EntityType Name="Supplier">
			    <Key><PropertyRef Name="ID"/></Key>
			    <Property Name="ID" Type="Edm.Int32" Nullable="false"/>
			    <Property Name="Name" Type="Edm.String"/>
			    <Property Name="Address" Type="StandIn.Types.Address" Nullable="false"/>
			    <NavigationProperty Name="Products" Relationship="StandIn.Product_Supplier" FromRole="Supplier" ToRole="Product"/>
			   </EntityType>
			   <EntityType Name="Photo" m:HasStream="true">
			    <Key><PropertyRef Name="ID"/></Key>
			    <Property Name="ID" Type="Edm.Int32" Nullable="false"/>
			    <Property Name="Title" Type="Edm.String"/>
			   </EntityType>
			   <Association Name="Product_Supplier">
			    <End Type="StandIn.Product" Role="Product" Multiplicity="*"/>
			    <End Type="StandIn.Supplier" Role="Supplier" Multiplicity="0..1"/>
			   </Association>
			   <EntityContainer Name="StandInService" m:IsDefaultEntityContainer="true">
			    <EntitySet Name="Products" EntityType="StandIn.Product"/>
			    <EntitySet Name="Suppliers" EntityType="StandIn.Supplier"/>
			    <EntitySet Name="Photos" EntityType="StandIn.Photo"/>
			    <AssociationSet Name="Products_Suppliers" Association="StandIn.Product_Supplier">
			     <End EntitySet="Products" Role="Product"/>
			     <End EntitySet="Suppliers" Role="Supplier"/>
			    </AssociationSet>
			    <FunctionImport Name="ProductsByMinPrice" ReturnType="Collection(StandIn.Product)" EntitySet="Products" m:HttpMethod="GET">
			     <Parameter Name="MinPrice" Type="Edm.Decimal" Mode="In"/>
			    </FunctionImport>
			   </EntityContainer>
			  </Schema>
			  <Schema Namespace="StandIn.Types" xmlns="http://schemas.microsoft.com/ado/2008/09/edm">
			   <ComplexType Name="Address">
			    <Property Name="Street" Type="Edm.String"/>
			    <Property Name="City" Type="Edm.String"/>
			   </ComplexType>
			  </Schema>
			 </edmx:DataServices>
			</edmx:Edmx>
			""";

	/** An entity type of the model, read from METADATA. */
	static final class Type {
		String name, set, key;
		boolean media, fixed;
		final Map<String, String> props = new LinkedHashMap<>();
		final Set<String> required = new LinkedHashSet<>();
		final Map<String, Nav> navs = new LinkedHashMap<>();
	}

	/** A navigation property: its association, the index of its own end there, and the other end. */
	static final class Nav {
		String name, assoc;
		int from;
		Type owner, target;
		boolean many, fromMany;
	}

	static final class Ent implements Serializable {
		LinkedHashMap<String, Object> p = new LinkedHashMap<>();
		long v;
		byte[] media;
		String mediaType;
	}

	/** All the data; copied whole before a change set, to roll it back. */
	static final class Data implements Serializable {
		long clock;
		final Map<String, LinkedHashMap<String, Ent>> sets = new HashMap<>();
		/** Association name to its pairs: [key at end 0, key at end 1]. */
		final Map<String, LinkedHashSet<List<String>>> links = new HashMap<>();
		/** Set name to deleted key to the version of the deletion. */
		final Map<String, LinkedHashMap<String, Long>> deleted = new HashMap<>();
	}

	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** An answer, sent on its own or as a batch part. */
	static final class Res {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> h = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Res(int status, String type, String body) {
			this(status, type, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** What a resource path names: kind is coll, count, ent, prop, value, media, link or links. */
	static final class Tgt {
		String kind, key, srcKey, prop;
		Type type;
		Ent ent;
		Nav nav;
	}

	final Map<String, Type> types = new LinkedHashMap<>(), sets = new LinkedHashMap<>();
	final Map<String, Map<String, String>> complexTypes = new HashMap<>();
	final Map<String, Element> functions = new HashMap<>();
	Data data = new Data();

	public ODataService() {
		List<Element> schemas = kids(kids(parse(METADATA.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "DataServices").get(0), "Schema");
		Element schema = schemas.get(0);
		String ns = schema.getAttribute("Namespace") + ".";
		for (Element s : schemas) {
			for (Element c : kids(s, "ComplexType")) {
				complexTypes.put(s.getAttribute("Namespace") + "." + c.getAttribute("Name"), props(c));
			}
		}
		for (Element e : kids(schema, "EntityType")) {
			Type t = new Type();
			t.name = ns + e.getAttribute("Name");
			t.key = ((Element) e.getElementsByTagNameNS("*", "PropertyRef").item(0)).getAttribute("Name");
			t.media = "true".equals(e.getAttributeNS(M, "HasStream"));
			t.props.putAll(props(e));
			for (Element p : kids(e, "Property")) {
				t.fixed |= "Fixed".equals(p.getAttribute("ConcurrencyMode"));
				if ("false".equals(p.getAttribute("Nullable"))) {
					t.required.add(p.getAttribute("Name"));
				}
			}
			types.put(t.name, t);
		}
		for (Element e : kids(schema, "EntityType")) {
			for (Element n : kids(e, "NavigationProperty")) {
				Nav nav = new Nav();
				nav.name = n.getAttribute("Name");
				nav.assoc = n.getAttribute("Relationship");
				nav.owner = types.get(ns + e.getAttribute("Name"));
				for (Element a : kids(schema, "Association")) {
					if (nav.assoc.equals(ns + a.getAttribute("Name"))) {
						List<Element> ends = kids(a, "End");
						nav.from = ends.get(0).getAttribute("Role").equals(n.getAttribute("FromRole")) ? 0 : 1;
						nav.target = types.get(ends.get(1 - nav.from).getAttribute("Type"));
						nav.many = "*".equals(ends.get(1 - nav.from).getAttribute("Multiplicity"));
						nav.fromMany = "*".equals(ends.get(nav.from).getAttribute("Multiplicity"));
					}
				}
				nav.owner.navs.put(nav.name, nav);
			}
		}
		Element container = kids(schema, "EntityContainer").get(0);
		for (Element s : kids(container, "EntitySet")) {
			Type t = types.get(s.getAttribute("EntityType"));
			t.set = s.getAttribute("Name");
			sets.put(t.set, t);
			data.sets.put(t.set, new LinkedHashMap<>());
		}
		for (Element f : kids(container, "FunctionImport")) {
			functions.put(f.getAttribute("Name"), f);
		}
		seed();
	}

	void seed() {
		add("Suppliers", "ID", "1", "Name", "Tools Inc.", "Address", address("Main Street 1", "Walldorf"));
		add("Suppliers", "ID", "2", "Name", "Parts Ltd.", "Address", address("Dock Road 7", "Hamburg"));
		String[][] products = {{"Hammer", "12.50"}, {"Saw", "24.90"}, {"Drill", "89.00"}, {"Pliers", "8.75"}, {"Level", "15.00"}};
		for (int i = 0; i < products.length; i++) {
			add("Products", "ID", String.valueOf(i + 1), "Name", products[i][0], "Price", products[i][1], "ReleaseDate", "2016-0" + (i + 1) + "-15T10:30:00",
					"ChangedAt", "2017-05-12T12:14:00+02:00", "ShelfLife", "PT" + (i + 1) + "H30M");
		}
		link(sets.get("Products").navs.get("Supplier"), "1", "1");
		link(sets.get("Products").navs.get("Supplier"), "2", "1");
		link(sets.get("Products").navs.get("Supplier"), "3", "2");
		Ent photo = add("Photos", "ID", "1", "Title", "Logo");
		photo.media = "PNG-BYTES-OF-THE-LOGO".getBytes(StandardCharsets.UTF_8);
		photo.mediaType = "image/png";
	}

	static LinkedHashMap<String, Object> address(String street, String city) {
		LinkedHashMap<String, Object> a = new LinkedHashMap<>();
		a.put("Street", street);
		a.put("City", city);
		return a;
	}

	Ent add(String set, Object... keysAndValues) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return put(sets.get(set), (String) values.get(sets.get(set).key), values);
	}

	Ent put(Type t, String key, Map<String, Object> values) {
		Ent e = new Ent();
		for (String p : t.props.keySet()) {
			e.p.put(p, values.get(p));
		}
		e.p.put(t.key, key);
		e.v = ++data.clock;
		data.sets.get(t.set).put(key, e);
		return e;
	}

	@Override
	public void register(StandInServer server) {
		server.handle(ROOT, this::serve);
	}

	void serve(HttpExchange ex) throws IOException {
		byte[] body = StandInServer.body(ex);
		Map<String, String> hd = new HashMap<>();
		ex.getRequestHeaders().forEach((k, v) -> hd.put(k.toLowerCase(Locale.ROOT), v.get(0)));
		String method = ex.getRequestMethod();
		if ("POST".equals(method) && hd.containsKey("x-http-method")) {
			method = hd.get("x-http-method");
		}
		String root = "http://" + hd.getOrDefault("host", "localhost") + ROOT;
		String query = ex.getRequestURI().getRawQuery();
		String uri = ex.getRequestURI().getPath().substring(ROOT.length()) + (query == null ? "" : "?" + query);
		Res r;
		synchronized (this) {
			r = handle(method, uri, hd, body, root, null);
		}
		r.h.put("DataServiceVersion", "2.0");
		r.h.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		StandInServer.answer(ex, r.status, r.type, r.body);
	}

	/** Answers one request; cids (in a change set) maps Content-IDs to the paths they stand for. */
	Res handle(String method, String uri, Map<String, String> hd, byte[] body, String root, Map<String, String> cids) {
		try {
			String path = uri;
			Map<String, String> qp = new HashMap<>();
			int q = uri.indexOf('?');
			if (q >= 0) {
				path = uri.substring(0, q);
				for (String pair : uri.substring(q + 1).split("&")) {
					int eq = pair.indexOf('=');
					qp.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			}
			if (path.startsWith("$") && cids != null) {
				int s = path.indexOf('/');
				String id = path.substring(1, s < 0 ? path.length() : s);
				if (cids.containsKey(id)) {
					path = cids.get(id) + (s < 0 ? "" : path.substring(s));
				}
			}
			if (path.equals("$metadata") && method.equals("GET")) {
				return new Res(200, XML, METADATA);
			}
			if (path.equals("$batch") && method.equals("POST")) {
				return batch(hd.get("content-type"), body, root);
			}
			if (functions.containsKey(path)) {
				return function(method, functions.get(path), qp, root);
			}
			Tgt t = resolve(path.split("/"));
			if (method.equals("GET")) {
				return get(t, qp, hd, root);
			}
			return change(method, t, hd, body, root);
		} catch (Fail f) {
			return error(f.status, f.getMessage());
		} catch (RuntimeException e) {
			return error(400, String.valueOf(e));
		}
	}

	Tgt resolve(String[] segs) {
		Tgt t = new Tgt();
		Matcher m = SEG.matcher(segs[0]);
		t.type = m.matches() ? sets.get(m.group(1)) : null;
		if (t.type == null) {
			throw new Fail(404, "Resource not found: " + segs[0]);
		}
		t.kind = "coll";
		if (m.group(2) != null) {
			entity(t, m.group(2));
		}
		for (int i = 1; i < segs.length; i++) {
			String s = segs[i];
			String name = s.replaceAll("\\(.*", "");
			if (t.kind.equals("coll") && s.equals("$count")) {
				t.kind = "count";
			} else if (t.kind.equals("ent") && t.ent != null && s.equals("$value") && t.type.media) {
				t.kind = "media";
			} else if (t.kind.equals("prop") && s.equals("$value")) {
				t.kind = "value";
			} else if (t.kind.equals("ent") && t.ent != null && s.equals("$links") && i + 1 < segs.length) {
				nav(t, segs[++i]);
				t.kind = t.kind.equals("ent") ? "link" : "links";
			} else if (t.kind.equals("ent") && t.ent != null && t.type.navs.containsKey(name)) {
				nav(t, s);
			} else if (t.kind.equals("ent") && t.ent != null && t.type.props.containsKey(s)) {
				t.kind = "prop";
				t.prop = s;
			} else {
				throw new Fail(404, "Resource not found: " + s);
			}
		}
		return t;
	}

	void entity(Tgt t, String literal) {
		t.key = literal.replaceAll("^\\w+=", "").replace("'", "");
		t.ent = data.sets.get(t.type.set).get(t.key);
		if (t.ent == null) {
			throw new Fail(404, "Resource not found: " + t.type.set + "(" + literal + ")");
		}
		t.kind = "ent";
	}

	/** Moves from the entity t names along a navigation segment. */
	void nav(Tgt t, String seg) {
		Matcher m = SEG.matcher(seg);
		Nav nav = m.matches() ? t.type.navs.get(m.group(1)) : null;
		if (nav == null) {
			throw new Fail(404, "Resource not found: " + seg);
		}
		t.srcKey = t.key;
		t.nav = nav;
		t.type = nav.target;
		t.key = null;
		t.ent = null;
		List<String> related = related(nav, t.srcKey);
		if (m.group(2) != null) {
			entity(t, m.group(2));
			if (!related.contains(t.key)) {
				throw new Fail(404, "Resource not found: " + seg);
			}
		} else if (!nav.many) {
			t.kind = "ent";
			if (!related.isEmpty()) {
				t.key = related.get(0);
				t.ent = get(t.type, t.key);
			}
		} else {
			t.kind = "coll";
		}
	}

	Ent get(Type t, String key) {
		return data.sets.get(t.set).get(key);
	}

	List<String> related(Nav nav, String key) {
		List<String> out = new ArrayList<>();
		for (List<String> pair : data.links.getOrDefault(nav.assoc, new LinkedHashSet<>())) {
			if (pair.get(nav.from).equals(key)) {
				out.add(pair.get(1 - nav.from));
			}
		}
		return out;
	}

	void link(Nav nav, String from, String to) {
		LinkedHashSet<List<String>> pairs = data.links.computeIfAbsent(nav.assoc, k -> new LinkedHashSet<>());
		for (List<String> pair : new ArrayList<>(pairs)) {
			if (!nav.many && pair.get(nav.from).equals(from) || !nav.fromMany && pair.get(1 - nav.from).equals(to)) {
				unlink(nav, pair.get(nav.from), pair.get(1 - nav.from));
			}
		}
		pairs.add(nav.from == 0 ? List.of(from, to) : List.of(to, from));
		touch(nav.owner, from);
		touch(nav.target, to);
	}

	void unlink(Nav nav, String from, String to) {
		if (data.links.getOrDefault(nav.assoc, new LinkedHashSet<>()).remove(nav.from == 0 ? List.of(from, to) : List.of(to, from))) {
			touch(nav.owner, from);
			touch(nav.target, to);
		}
	}

	void touch(Type t, String key) {
		Ent e = get(t, key);
		if (e != null) {
			e.v = ++data.clock;
		}
	}

	Res get(Tgt t, Map<String, String> qp, Map<String, String> hd, String root) {
		Res r;
		long version;
		String path = t.ent == null ? null : t.type.set + "(" + t.key + ")";
		// Expand names are matched only against the navigations of the entry itself, and inline
		// entries are written with an empty expand set. So a path such as Supplier/Products
		// expands nothing here, and a second level never expands, whereas OData V2 follows such
		// paths.
		Set<String> expand = new LinkedHashSet<>(List.of(qp.getOrDefault("$expand", "").split(",")));
		expand.remove("");
		switch (t.kind) {
			case "coll":
			case "count":
				// $filter, $orderby and $select are never read from qp. Feeds therefore list every
				// entity of the set or navigation in insertion order, with all of its properties,
				// while OData V2 defines all three options.
				List<String> keys = t.nav == null ? new ArrayList<>(data.sets.get(t.type.set).keySet()) : related(t.nav, t.srcKey);
				version = t.nav == null ? setVersion(t.type) : Math.max(get(t.nav.owner, t.srcKey).v, maxVersion(t.type, keys));
				if (t.kind.equals("count")) {
					r = new Res(200, "text/plain;charset=utf-8", String.valueOf(keys.size()));
					break;
				}
				String self = t.nav == null ? t.type.set : t.nav.owner.set + "(" + t.srcKey + ")/" + t.nav.name;
				String next = null, delta = null;
				Map<String, Long> tombstones = new LinkedHashMap<>();
				Integer count = "allpages".equals(qp.get("$inlinecount")) ? keys.size() : null;
				String token = qp.get("!deltatoken");
				if (token != null && t.nav == null) {
					long since = Long.parseLong(token.replace("'", ""));
					keys.removeIf(k -> get(t.type, k).v <= since);
					data.deleted.getOrDefault(t.type.set, new LinkedHashMap<>()).forEach((k, v) -> {
						if (v > since) {
							tombstones.put(k, v);
						}
					});
					delta = t.type.set + "?!deltatoken='" + data.clock + "'";
				} else {
					int skip = Integer.parseInt(qp.getOrDefault("$skiptoken", qp.getOrDefault("$skip", "0")));
					int end = qp.containsKey("$top") ? skip + Integer.parseInt(qp.get("$top")) : skip + PAGE;
					end = Math.min(end, keys.size());
					if (!qp.containsKey("$top") && end < keys.size()) {
						next = self + "?$skiptoken=" + end + (expand.isEmpty() ? "" : "&$expand=" + String.join(",", expand));
					} else if (t.nav == null) {
						delta = t.type.set + "?!deltatoken='" + data.clock + "'";
					}
					keys = keys.subList(Math.min(skip, end), end);
				}
				StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				feed(b, root, t.type, self, keys, expand, next, delta, tombstones, count, true);
				r = new Res(200, FEED, b.toString());
				break;
			case "ent":
				if (t.ent == null) {
					return new Res(204, null, (byte[]) null);
				}
				version = t.ent.v;
				b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				entry(b, root, t.type, t.key, t.ent, expand, true);
				r = new Res(200, ENTRY, b.toString());
				r.h.put("ETag", etag(t.ent));
				break;
			case "prop":
				version = t.ent.v;
				// $format=json is honoured only for a single property. Feeds, entries, links,
				// counts and errors always come back as Atom or XML, whereas an OData V2 service
				// can answer all of them in JSON.
				if ("json".equals(qp.get("$format"))) {
					r = new Res(200, "application/json;charset=utf-8", "{\"d\":{\"" + t.prop + "\":" + json(t.type.props.get(t.prop), t.ent.p.get(t.prop)) + "}}");
					break;
				}
				b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				property(b, t.prop, t.type.props.get(t.prop), t.ent.p.get(t.prop), " xmlns:d=\"" + D + "\" xmlns:m=\"" + M + "\"");
				r = new Res(200, XML, b.toString());
				break;
			case "value":
				Object value = t.ent.p.get(t.prop);
				if (!(value instanceof String)) {
					throw new Fail(404, "No raw value: " + t.prop);
				}
				version = t.ent.v;
				r = new Res(200, "text/plain;charset=utf-8", (String) value);
				break;
			case "media":
				version = t.ent.v;
				r = new Res(200, t.ent.mediaType, t.ent.media);
				r.h.put("ETag", etag(t.ent));
				break;
			case "link":
				if (t.ent == null) {
					return new Res(204, null, (byte[]) null);
				}
				version = Math.max(t.ent.v, get(t.nav.owner, t.srcKey).v);
				r = new Res(200, XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?><uri xmlns=\"" + D + "\">" + esc(root + path) + "</uri>");
				break;
			default:
				List<String> related = related(t.nav, t.srcKey);
				version = Math.max(get(t.nav.owner, t.srcKey).v, maxVersion(t.type, related));
				b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><links xmlns=\"" + D + "\">");
				for (String k : related) {
					b.append("<uri>").append(esc(root + t.type.set + "(" + k + ")")).append("</uri>");
				}
				r = new Res(200, XML, b.append("</links>").toString());
		}
		String modified = httpDate(version);
		String since = hd.get("if-modified-since");
		// Last-Modified and If-Modified-Since compare BASE plus the change counter, not the wall
		// clock. For example, version 7 reads as BASE + 7 seconds, so each change moves the time
		// by one second. An If-Modified-Since value that is not an RFC 1123 date makes the parse
		// throw, and handle turns that into a 400, whereas HTTP has a server ignore an invalid
		// one.
		if (since != null && BASE + version <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
			r = new Res(304, null, (byte[]) null);
		}
		r.h.put("Last-Modified", modified);
		r.h.put("Cache-Control", "no-cache");
		return r;
	}

	long setVersion(Type t) {
		long v = maxVersion(t, data.sets.get(t.set).keySet());
		for (long d : data.deleted.getOrDefault(t.set, new LinkedHashMap<>()).values()) {
			v = Math.max(v, d);
		}
		return v;
	}

	long maxVersion(Type t, Iterable<String> keys) {
		long v = 0;
		for (String k : keys) {
			v = Math.max(v, get(t, k).v);
		}
		return v;
	}

	Res change(String method, Tgt t, Map<String, String> hd, byte[] body, String root) {
		if (t.ent == null && t.kind.equals("ent")) {
			throw new Fail(404, "Resource not found");
		}
		switch (t.kind + " " + method) {
			case "coll POST": {
				String key;
				if (t.type.media) {
					key = nextKey(t.type);
					Ent e = put(t.type, key, Map.of());
					e.media = body;
					e.mediaType = hd.getOrDefault("content-type", "application/octet-stream");
				} else {
					key = insert(root, t.type, entryBody(hd, body));
				}
				if (t.nav != null) {
					link(t.nav, t.srcKey, key);
				}
				Ent e = get(t.type, key);
				StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
				entry(b, root, t.type, key, e, Set.of(), true);
				Res r = new Res(201, ENTRY, b.toString());
				r.h.put("Location", root + t.type.set + "(" + key + ")");
				r.h.put("ETag", etag(e));
				return r;
			}
			case "ent PUT":
			case "ent MERGE":
			case "ent PATCH": {
				checkEtag(t, hd);
				Map<String, Object> in = properties(entryBody(hd, body), t.type.props);
				LinkedHashMap<String, Object> values = new LinkedHashMap<>(t.ent.p);
				for (String p : t.type.props.keySet()) {
					if (!p.equals(t.type.key) && (in.containsKey(p) || method.equals("PUT"))) {
						values.put(p, in.get(p));
					}
				}
				t.ent.p = required(t.type, values);
				t.ent.v = ++data.clock;
				return noContent(t.ent);
			}
			case "ent DELETE": {
				checkEtag(t, hd);
				for (Nav n : t.type.navs.values()) {
					for (String other : related(n, t.key)) {
						unlink(n, t.key, other);
					}
				}
				data.sets.get(t.type.set).remove(t.key);
				data.deleted.computeIfAbsent(t.type.set, k -> new LinkedHashMap<>()).put(t.key, ++data.clock);
				return new Res(204, null, (byte[]) null);
			}
			case "media PUT": {
				checkEtag(t, hd);
				t.ent.media = body;
				t.ent.mediaType = hd.getOrDefault("content-type", "application/octet-stream");
				t.ent.v = ++data.clock;
				return noContent(t.ent);
			}
			case "link PUT":
			case "links POST":
				Object uri = entryBody(hd, body);
				link(t.nav, t.srcKey, boundKey(root, t.type, uri instanceof JSONObject ? ((JSONObject) uri).optString("uri") : ((Element) uri).getTextContent().trim()));
				return new Res(204, null, (byte[]) null);
			case "link DELETE":
				if (t.ent != null) {
					unlink(t.nav, t.srcKey, t.key);
				}
				return new Res(204, null, (byte[]) null);
			default:
				throw new Fail(405, "Method not allowed: " + method);
		}
	}

	Res noContent(Ent e) {
		Res r = new Res(204, null, (byte[]) null);
		r.h.put("ETag", etag(e));
		return r;
	}

	void checkEtag(Tgt t, Map<String, String> hd) {
		String match = hd.get("if-match");
		if (match == null && t.type.fixed) {
			throw new Fail(428, "If-Match is required for " + t.type.set);
		}
		if (match != null && !match.equals("*") && !match.equals(etag(t.ent))) {
			throw new Fail(412, "The entity was changed: its ETag is " + etag(t.ent));
		}
	}

	static String etag(Ent e) {
		return "W/\"" + e.v + "\"";
	}

	String nextKey(Type t) {
		int max = 0;
		for (String k : data.sets.get(t.set).keySet()) {
			max = Math.max(max, Integer.parseInt(k));
		}
		for (String k : data.deleted.getOrDefault(t.set, new LinkedHashMap<>()).keySet()) {
			max = Math.max(max, Integer.parseInt(k));
		}
		return String.valueOf(max + 1);
	}

	/** Creates the entity of an Atom entry or a V2 JSON object, with its inline entries (deep insert) and bound links. */
	String insert(String root, Type t, Object entry) {
		Map<String, Object> in = properties(entry, t.props);
		String key = (String) in.get(t.key);
		if (key == null || key.equals("0")) {
			key = nextKey(t);
		} else if (data.sets.get(t.set).containsKey(key)) {
			throw new Fail(409, "The entity exists: " + t.set + "(" + key + ")");
		}
		in.put(t.key, key);
		put(t, key, required(t, in));
		if (entry instanceof JSONObject) {
			for (Nav n : t.navs.values()) {
				JSONObject o = ((JSONObject) entry).optJSONObject(n.name), meta = o == null ? null : o.optJSONObject("__metadata");
				JSONArray items = o != null ? o.optJSONArray("results") : ((JSONObject) entry).optJSONArray(n.name);
				for (int i = 0; items != null && i < items.length(); i++) {
					link(n, key, insert(root, n.target, items.optJSONObject(i)));
				}
				if (o != null && items == null && !o.has("__deferred")) {
					link(n, key, o.length() == 1 && meta != null && meta.has("uri") ? boundKey(root, n.target, meta.optString("uri")) : insert(root, n.target, o));
				}
			}
			return key;
		}
		for (Element l : kids((Element) entry, "link")) {
			String rel = l.getAttribute("rel");
			Nav n = rel.startsWith(D + "/related/") ? t.navs.get(rel.substring(D.length() + 9)) : null;
			if (n == null) {
				continue;
			}
			List<Element> inline = kids(l, "inline");
			if (!inline.isEmpty()) {
				for (Element c : kids(inline.get(0), null)) {
					for (Element ce : c.getLocalName().equals("feed") ? kids(c, "entry") : List.of(c)) {
						link(n, key, insert(root, n.target, ce));
					}
				}
			} else if (l.getAttribute("href").matches(".*?" + n.target.set + "\\([^/]*\\)")) {
				link(n, key, boundKey(root, n.target, l.getAttribute("href")));
			}
		}
		return key;
	}

	/** The values, once each property that is not nullable has one. */
	static <V extends Map<String, Object>> V required(Type t, V values) {
		for (String p : t.required) {
			if (values.get(p) == null) {
				throw new Fail(400, "Property " + p + " of " + t.name + " must not be null");
			}
		}
		return values;
	}

	/** The key of the entity of type t that a link URI (absolute or relative) names. */
	String boundKey(String root, Type t, String uri) {
		String path = uri.startsWith(root) ? uri.substring(root.length()) : uri.substring(uri.lastIndexOf('/') + 1);
		Tgt bound = resolve(path.split("/"));
		if (bound.type != t || !bound.kind.equals("ent")) {
			throw new Fail(400, "Not an entity of " + t.set + ": " + uri);
		}
		return bound.key;
	}

	/** The properties of an Atom entry or a V2 JSON object (or of a complex value), checked against their types. */
	LinkedHashMap<String, Object> properties(Object entry, Map<String, String> types) {
		return entry instanceof JSONObject ? properties((JSONObject) entry, types) : properties((Element) entry, types);
	}

	LinkedHashMap<String, Object> properties(Element element, Map<String, String> types) {
		Element props = element;
		for (Element c : kids(element, null)) {
			if (c.getLocalName().equals("properties")) {
				props = c;
			} else if (c.getLocalName().equals("content")) {
				for (Element p : kids(c, "properties")) {
					props = p;
				}
			}
		}
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		if (props == element && element.getLocalName().equals("entry")) {
			return out;
		}
		for (Element c : kids(props, null)) {
			String type = types.get(c.getLocalName());
			if (type == null) {
				throw new Fail(400, "Unknown property: " + c.getLocalName());
			}
			out.put(c.getLocalName(), value(c, type));
		}
		return out;
	}

	/** The properties of a V2 JSON object (or complex value), checked against their types; navigations and __metadata are left out. */
	LinkedHashMap<String, Object> properties(JSONObject o, Map<String, String> types) {
		LinkedHashMap<String, Object> out = new LinkedHashMap<>();
		for (Iterator<String> i = o.keys(); i.hasNext(); ) {
			String name = i.next();
			if (types.containsKey(name)) {
				out.put(name, value(o.opt(name), types.get(name)));
			} else if (!(o.opt(name) instanceof JSONObject || o.opt(name) instanceof JSONArray)) {
				throw new Fail(400, "Unknown property: " + name);
			}
		}
		return out;
	}

	/** A property's value from its Atom element or its JSON value. */
	Object value(Object c, String type) {
		if (c == JSONObject.NULL || c instanceof Element && "true".equals(((Element) c).getAttributeNS(M, "null"))) {
			return null;
		}
		if (complexTypes.containsKey(type)) {
			return properties(c, complexTypes.get(type));
		}
		String s = c instanceof Element ? ((Element) c).getTextContent() : literal(c, type);
		try {
			switch (type) {
				case "Edm.Int32" -> Integer.parseInt(s);
				case "Edm.Decimal" -> new BigDecimal(s);
				case "Edm.DateTime" -> LocalDateTime.parse(s);
				case "Edm.DateTimeOffset" -> OffsetDateTime.parse(s);
				case "Edm.Time" -> DatatypeFactory.newDefaultInstance().newDuration(s);
				default -> { }
			}
		} catch (RuntimeException e) {
			throw new Fail(400, "Not a value of " + type + ": " + s);
		}
		return s;
	}

	/** A V2 JSON value as the XML literal: dates from /Date(ms)/ or /Date(ms+offset minutes)/. */
	static String literal(Object json, String type) {
		Matcher d = Pattern.compile("/Date\\((-?\\d+)([+-]\\d+)?\\)/").matcher(String.valueOf(json));
		if (!type.startsWith("Edm.DateTime") || !d.matches()) {
			return String.valueOf(json);
		}
		OffsetDateTime t = Instant.ofEpochMilli(Long.parseLong(d.group(1))).atOffset(ZoneOffset.ofTotalSeconds(d.group(2) == null ? 0 : Integer.parseInt(d.group(2)) * 60));
		return type.equals("Edm.DateTime") ? t.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) : t.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	/** The request body: a JSON object when its Content-Type is JSON, else the root element of its XML. */
	static Object entryBody(Map<String, String> hd, byte[] body) {
		if (!hd.getOrDefault("content-type", "").startsWith("application/json")) {
			return parse(body).getDocumentElement();
		}
		try {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new Fail(400, "Not JSON: " + e.getMessage());
		}
	}

	Res function(String method, Element f, Map<String, String> qp, String root) {
		String wanted = f.getAttributeNS(M, "HttpMethod");
		if (!wanted.isEmpty() && !wanted.equals(method)) {
			throw new Fail(405, f.getAttribute("Name") + " is called with " + wanted);
		}
		String literal = qp.get("MinPrice");
		if (literal == null) {
			throw new Fail(400, "Missing parameter MinPrice");
		}
		BigDecimal min = new BigDecimal(literal.replaceAll("[Mm']", ""));
		Type t = sets.get(f.getAttribute("EntitySet"));
		List<String> keys = new ArrayList<>();
		data.sets.get(t.set).forEach((k, e) -> {
			if (e.p.get("Price") != null && new BigDecimal((String) e.p.get("Price")).compareTo(min) >= 0) {
				keys.add(k);
			}
		});
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		feed(b, root, t, f.getAttribute("Name"), keys, Set.of(), null, null, Map.of(), null, true);
		return new Res(200, FEED, b.toString());
	}

	void feed(StringBuilder b, String root, Type t, String self, List<String> keys, Set<String> expand, String next, String delta,
			  Map<String, Long> tombstones, Integer count, boolean top) {
		b.append("<feed").append(top ? " xml:base=\"" + esc(root) + "\"" + NSS + " xmlns:at=\"http://purl.org/atompub/tombstones/1.0\"" : "").append('>');
		b.append("<id>").append(esc(root + self)).append("</id><title type=\"text\">").append(t.set).append("</title><updated>")
				.append(Instant.ofEpochSecond(BASE + data.clock)).append("</updated><author><name/></author><link rel=\"self\" title=\"")
				.append(t.set).append("\" href=\"").append(esc(self)).append("\"/>");
		if (count != null) {
			b.append("<m:count>").append(count).append("</m:count>");
		}
		for (String k : keys) {
			entry(b, root, t, k, get(t, k), expand, false);
		}
		tombstones.forEach((k, v) -> b.append("<at:deleted-entry ref=\"").append(esc(root + t.set + "(" + k + ")")).append("\" when=\"")
				.append(Instant.ofEpochSecond(BASE + v)).append("\"/>"));
		if (next != null) {
			b.append("<link rel=\"next\" href=\"").append(esc(next)).append("\"/>");
		}
		if (delta != null) {
			b.append("<link rel=\"delta\" href=\"").append(esc(delta)).append("\"/>");
		}
		b.append("</feed>");
	}

	void entry(StringBuilder b, String root, Type t, String key, Ent e, Set<String> expand, boolean top) {
		String path = t.set + "(" + key + ")";
		b.append("<entry").append(top ? " xml:base=\"" + esc(root) + "\"" + NSS : "").append(" m:etag=\"").append(esc(etag(e))).append("\">");
		b.append("<id>").append(esc(root + path)).append("</id><title type=\"text\"/><updated>").append(Instant.ofEpochSecond(BASE + e.v))
				.append("</updated><author><name/></author><link rel=\"edit\" title=\"").append(t.name.substring(t.name.indexOf('.') + 1))
				.append("\" href=\"").append(path).append("\"/>");
		for (Nav n : t.navs.values()) {
			b.append("<link rel=\"").append(D).append("/related/").append(n.name).append("\" type=\"application/atom+xml;type=")
					.append(n.many ? "feed" : "entry").append("\" title=\"").append(n.name).append("\" href=\"").append(path).append('/').append(n.name).append('"');
			if (!expand.contains(n.name)) {
				b.append("/>");
				continue;
			}
			b.append("><m:inline>");
			List<String> related = related(n, key);
			if (n.many) {
				feed(b, root, n.target, path + "/" + n.name, related, Set.of(), null, null, Map.of(), null, false);
			} else if (!related.isEmpty()) {
				entry(b, root, n.target, related.get(0), get(n.target, related.get(0)), Set.of(), false);
			}
			b.append("</m:inline></link>");
		}
		b.append("<category term=\"").append(t.name).append("\" scheme=\"").append(D).append("/scheme\"/>");
		if (t.media) {
			b.append("<link rel=\"edit-media\" href=\"").append(path).append("/$value\"/><content type=\"").append(esc(e.mediaType))
					.append("\" src=\"").append(path).append("/$value\"/><m:properties>");
		} else {
			b.append("<content type=\"application/xml\"><m:properties>");
		}
		t.props.forEach((name, type) -> property(b, name, type, e.p.get(name), ""));
		b.append(t.media ? "</m:properties></entry>" : "</m:properties></content></entry>");
	}

	@SuppressWarnings("unchecked")
	void property(StringBuilder b, String name, String type, Object value, String namespaces) {
		b.append("<d:").append(name).append(namespaces);
		if (!type.equals("Edm.String")) {
			b.append(" m:type=\"").append(type).append('"');
		}
		if (value == null) {
			b.append(" m:null=\"true\"/>");
			return;
		}
		b.append('>');
		if (value instanceof Map) {
			complexTypes.get(type).forEach((n, ty) -> property(b, n, ty, ((Map<String, Object>) value).get(n), ""));
		} else {
			b.append(esc((String) value));
		}
		b.append("</d:").append(name).append('>');
	}

	/** A value in V2 verbose JSON: Int32 as a number, DateTime as \/Date(ms)\/, other primitives as strings. */
	String json(String type, Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Map) {
			StringBuilder b = new StringBuilder("{\"__metadata\":{\"type\":\"" + type + "\"}");
			complexTypes.get(type).forEach((n, t) -> b.append(",\"").append(n).append("\":").append(json(t, ((Map<?, ?>) value).get(n))));
			return b.append('}').toString();
		}
		String s = (String) value;
		return switch (type) {
			case "Edm.Int32" -> s;
			case "Edm.DateTime" -> "\"\\/Date(" + LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli() + ")\\/\"";
			default -> "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		};
	}

	/** A $batch: parts outside change sets must read; a change set fails whole and is rolled back. */
	Res batch(String contentType, byte[] body, String root) {
		String boundary = boundary(contentType);
		if (boundary == null) {
			throw new Fail(400, "A batch needs a multipart/mixed boundary");
		}
		String outer = "batch_" + UUID.randomUUID();
		StringBuilder out = new StringBuilder();
		for (String part : parts(new String(body, StandardCharsets.UTF_8), boundary)) {
			String[] mime = split(part);
			Map<String, String> mh = headers(mime[0]);
			String inner = boundary(mh.get("content-type"));
			out.append("--").append(outer).append("\r\n");
			if (inner == null) {
				Res r = single(mime[1], mh, root, null);
				part(out, r);
				continue;
			}
			Data before = copy(data);
			Map<String, String> cids = new HashMap<>();
			List<Res> answers = new ArrayList<>();
			Res failed = null;
			for (String cp : parts(mime[1], inner)) {
				String[] cm = split(cp);
				Res r = single(cm[1], headers(cm[0]), root, cids);
				if (r.status >= 400) {
					failed = r;
					break;
				}
				answers.add(r);
			}
			if (failed != null) {
				data = before;
				part(out, failed);
				continue;
			}
			String changeset = "changeset_" + UUID.randomUUID();
			out.append("Content-Type: multipart/mixed; boundary=").append(changeset).append("\r\n\r\n");
			for (Res r : answers) {
				out.append("--").append(changeset).append("\r\n");
				part(out, r);
			}
			out.append("--").append(changeset).append("--\r\n\r\n");
		}
		out.append("--").append(outer).append("--\r\n");
		return new Res(202, "multipart/mixed; boundary=" + outer, out.toString());
	}

	/** One request of a batch; in a change set (cids set) it must change, outside it must read. */
	Res single(String http, Map<String, String> mime, String root, Map<String, String> cids) {
		String[] hb = split(http);
		String[] line = hb[0].split("\r?\n", 2);
		String[] request = line[0].split(" ");
		Map<String, String> h = headers(line.length > 1 ? line[1] : "");
		String uri = request[1].startsWith(root) ? request[1].substring(root.length()) : request[1].replaceAll("^/?" + ROOT.substring(1), "");
		if (request[0].equals("GET") == (cids != null)) {
			return error(400, request[0] + (cids != null ? " inside" : " outside") + " a change set");
		}
		Res r = handle(request[0], uri, h, hb[1].getBytes(StandardCharsets.UTF_8), root, cids);
		String id = h.getOrDefault("content-id", mime.get("content-id"));
		if (id != null && cids != null && r.h.containsKey("Location")) {
			cids.put(id, r.h.get("Location").substring(root.length()));
		}
		if (id != null) {
			r.h.put("Content-ID", id);
		}
		return r;
	}

	static void part(StringBuilder out, Res r) {
		out.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\nHTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		if (r.type != null) {
			out.append("Content-Type: ").append(r.type).append("\r\n");
		}
		r.h.forEach((k, v) -> out.append(k).append(": ").append(v).append("\r\n"));
		out.append("\r\n").append(r.body == null ? "" : new String(r.body, StandardCharsets.UTF_8)).append("\r\n");
	}

	/** The parts of a multipart body, each without its delimiter line and the line break before the next. */
	static List<String> parts(String text, String boundary) {
		List<String> out = new ArrayList<>();
		String delimiter = "--" + boundary;
		int i = text.startsWith(delimiter) ? 0 : text.indexOf("\n" + delimiter);
		if (i > 0) {
			i++;
		}
		while (i >= 0 && !text.startsWith(delimiter + "--", i)) {
			int start = text.indexOf('\n', i) + 1;
			int end = text.indexOf("\n" + delimiter, start);
			if (start == 0 || end < 0) {
				break;
			}
			out.add(text.substring(start, end).replaceAll("\r$", ""));
			i = end + 1;
		}
		return out;
	}

	/** Headers and body of a MIME part or HTTP message. */
	static String[] split(String message) {
		Matcher m = Pattern.compile("\r?\n\r?\n").matcher(message);
		return m.find() ? new String[] {message.substring(0, m.start()), message.substring(m.end())} : new String[] {message, ""};
	}

	static Map<String, String> headers(String block) {
		Map<String, String> h = new HashMap<>();
		for (String line : block.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				h.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		return h;
	}

	static String boundary(String contentType) {
		Matcher m = Pattern.compile("multipart/mixed.*boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		return m.find() ? m.group(1).trim() : null;
	}

	static Data copy(Data data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(data);
			return (Data) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static Res error(int status, String message) {
		return new Res(status, XML, "<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"" + M + "\"><code>" + reason(status).replace(" ", "")
				+ "</code><message xml:lang=\"en\">" + esc(message) + "</message></error>");
	}

	static String reason(int status) {
		return switch (status) {
			case 200 -> "OK";
			case 201 -> "Created";
			case 202 -> "Accepted";
			case 204 -> "No Content";
			case 304 -> "Not Modified";
			case 404 -> "Not Found";
			case 405 -> "Method Not Allowed";
			case 409 -> "Conflict";
			case 412 -> "Precondition Failed";
			case 428 -> "Precondition Required";
			default -> "Bad Request";
		};
	}

	static String httpDate(long version) {
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(BASE + version).atOffset(ZoneOffset.UTC));
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static org.w3c.dom.Document parse(byte[] xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new Fail(400, "Not XML: " + e.getMessage());
		}
	}

	/** The child elements with the given local name (null: all). */
	static List<Element> kids(Element parent, String localName) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				out.add((Element) n);
			}
		}
		return out;
	}

	static Map<String, String> props(Element type) {
		Map<String, String> out = new LinkedHashMap<>();
		for (Element p : kids(type, "Property")) {
			out.put(p.getAttribute("Name"), p.getAttribute("Type"));
		}
		return out;
	}
}
