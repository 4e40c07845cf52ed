/*
 * Stand-in for the OData V2 service behind an offline store (its back end), which can't be had
 * here. Served under /offline/odata/ of the stand-in server, data in memory, JSON only (the
 * offline engine stand-in talks JSON): $metadata, entity sets (with $expand of the customer's
 * orders), entities, media ($value), create, update (PUT and MERGE), delete, $links, and a
 * stream upload target (Uploads). It rejects an entity whose non-nullable property is null (400)
 * and a create whose key exists (409), with an OData error body.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OfflineODataPart implements StandInServer.Part {

	public static final String ROOT = "/offline/odata/";

	public static final String METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
			+ "<edmx:DataServices xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\" m:DataServiceVersion=\"2.0\">"
			+ "<Schema Namespace=\"OfflineDemo\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">"
			+ "<EntityType Name=\"Customer\"><Key><PropertyRef Name=\"ID\"/></Key>"
			+ "<Property Name=\"ID\" Type=\"Edm.String\" Nullable=\"false\"/><Property Name=\"Name\" Type=\"Edm.String\" Nullable=\"false\"/>"
			+ "<Property Name=\"Age\" Type=\"Edm.Int32\"/><Property Name=\"Changed\" Type=\"Edm.DateTimeOffset\"/>"
			+ "<Property Name=\"Address\" Type=\"OfflineDemo.Address\"/>"
			+ "<NavigationProperty Name=\"Orders\" Relationship=\"OfflineDemo.Customer_Orders\" FromRole=\"Customer\" ToRole=\"Order\"/></EntityType>"
			+ "<EntityType Name=\"Order\"><Key><PropertyRef Name=\"ID\"/></Key>"
			+ "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Amount\" Type=\"Edm.Decimal\"/>"
			+ "<Property Name=\"CustomerID\" Type=\"Edm.String\"/>"
			+ "<NavigationProperty Name=\"Customer\" Relationship=\"OfflineDemo.Customer_Orders\" FromRole=\"Order\" ToRole=\"Customer\"/></EntityType>"
			+ "<EntityType Name=\"Photo\" m:HasStream=\"true\"><Key><PropertyRef Name=\"ID\"/></Key>"
			+ "<Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/><Property Name=\"Title\" Type=\"Edm.String\"/></EntityType>"
			+ "<ComplexType Name=\"Address\"><Property Name=\"Street\" Type=\"Edm.String\"/><Property Name=\"City\" Type=\"Edm.String\"/></ComplexType>"
			+ "<Association Name=\"Customer_Orders\"><End Type=\"OfflineDemo.Customer\" Role=\"Customer\" Multiplicity=\"1\"/>"
			+ "<End Type=\"OfflineDemo.Order\" Role=\"Order\" Multiplicity=\"*\"/></Association>"
			+ "<EntityContainer Name=\"DemoService\" m:IsDefaultEntityContainer=\"true\">"
			+ "<EntitySet Name=\"Customers\" EntityType=\"OfflineDemo.Customer\"/><EntitySet Name=\"Orders\" EntityType=\"OfflineDemo.Order\"/>"
			+ "<EntitySet Name=\"Photos\" EntityType=\"OfflineDemo.Photo\"/>"
			+ "<AssociationSet Name=\"Customers_Orders\" Association=\"OfflineDemo.Customer_Orders\">"
			+ "<End EntitySet=\"Customers\" Role=\"Customer\"/><End EntitySet=\"Orders\" Role=\"Order\"/></AssociationSet>"
			+ "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";

	/** The entities by set and key literal, e.g. Customers / 'C1'. */
	static final Map<String, Map<String, JSONObject>> DATA = new LinkedHashMap<>();
	static final Map<String, byte[]> MEDIA = new LinkedHashMap<>();
	/** The bodies posted to Uploads. */
	public static final List<byte[]> UPLOADS = new CopyOnWriteArrayList<>();

	@Override
	public void register(StandInServer server) throws Exception {
		synchronized (DATA) {
			DATA.clear();
			MEDIA.clear();
			UPLOADS.clear();
			put("Customers", "'C1'", new JSONObject("{ID:'C1',Name:'Alice',Age:30,Address:{Street:'Main St 1',City:'Walldorf'}}"));
			put("Customers", "'C2'", new JSONObject("{ID:'C2',Name:'Bob',Age:40,Address:{Street:'Ring 2',City:'Berlin'}}"));
			put("Orders", "1", new JSONObject("{ID:1,Amount:'10.50',CustomerID:'C1'}"));
			put("Orders", "2", new JSONObject("{ID:2,Amount:'20.00',CustomerID:'C1'}"));
			put("Orders", "3", new JSONObject("{ID:3,Amount:'5.00',CustomerID:'C2'}"));
			put("Photos", "1", new JSONObject("{ID:1,Title:'Sun'}"));
			MEDIA.put("1", "sun-bytes".getBytes(StandardCharsets.UTF_8));
		}
		server.handle(ROOT, exchange -> {
			synchronized (DATA) {
				serve(exchange);
			}
		});
	}

	private static void put(String set, String key, JSONObject o) {
		DATA.computeIfAbsent(set, k -> new LinkedHashMap<>()).put(key, o);
	}

	private static String keyOf(String set, JSONObject o) {
		Object id = o.opt("ID");
		return id instanceof String ? "'" + id + "'" : String.valueOf(id);
	}

	private static JSONObject withMeta(String root, String set, JSONObject o, boolean expandOrders) throws Exception {
		JSONObject copy = new JSONObject(o.toString());
		String uri = root + set + "(" + keyOf(set, o) + ")";
		JSONObject meta = new JSONObject().put("uri", uri).put("type", "OfflineDemo." + set.substring(0, set.length() - 1));
		if (set.equals("Photos")) {
			meta.put("media_src", uri + "/$value").put("content_type", "text/plain").put("media_etag", "W/\"" + MEDIA.get(keyOf(set, o)).length + "\"");
		}
		copy.put("__metadata", meta);
		if (set.equals("Customers")) {
			JSONArray orders = new JSONArray();
			for (JSONObject order : DATA.get("Orders").values()) {
				if (expandOrders && o.get("ID").equals(order.opt("CustomerID"))) {
					orders.put(withMeta(root, "Orders", order, false));
				}
			}
			copy.put("Orders", expandOrders ? new JSONObject().put("results", orders) : new JSONObject().put("__deferred", new JSONObject().put("uri", uri + "/Orders")));
		}
		return copy;
	}

	private static void serve(HttpExchange exchange) throws java.io.IOException {
		try {
			String root = "http://" + exchange.getRequestHeaders().getFirst("Host") + ROOT;
			String path = exchange.getRequestURI().getPath().substring(ROOT.length());
			String query = exchange.getRequestURI().getQuery();
			String method = exchange.getRequestMethod();
			if ("MERGE".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method"))) {
				method = "MERGE";
			}
			byte[] body = StandInServer.body(exchange);
			if (path.equals("$metadata")) {
				StandInServer.answer(exchange, 200, "application/xml", METADATA.getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (path.startsWith("Uploads")) {
				UPLOADS.add(body);
				StandInServer.answer(exchange, 201, null, null);
				return;
			}
			String[] segs = path.split("/");
			String set = segs[0].contains("(") ? segs[0].substring(0, segs[0].indexOf('(')) : segs[0];
			String key = segs[0].contains("(") ? segs[0].substring(segs[0].indexOf('(') + 1, segs[0].length() - 1) : null;
			Map<String, JSONObject> entities = DATA.get(set);
			if (entities == null || (key != null && !entities.containsKey(key) && !method.equals("POST"))) {
				error(exchange, 404, "Resource not found: " + path);
				return;
			}
			boolean links = segs.length > 1 && segs[1].equals("$links");
			if (method.equals("GET")) {
				if (key == null) {
					JSONArray results = new JSONArray();
					for (JSONObject o : entities.values()) {
						results.put(withMeta(root, set, o, query != null && query.contains("$expand=Orders")));
					}
					json(exchange, 200, new JSONObject().put("results", results));
				} else if (segs.length > 1 && segs[1].equals("$value")) {
					StandInServer.answer(exchange, 200, "text/plain", MEDIA.get(key));
				} else {
					json(exchange, 200, withMeta(root, set, entities.get(key), false));
				}
				return;
			}
			if (links || (method.equals("DELETE") && key != null)) {
				if (!links) {
					entities.remove(key);
				}
				StandInServer.answer(exchange, 204, null, null);
				return;
			}
			if (method.equals("POST") && set.equals("Photos")) {
				int id = entities.size() + 1;
				entities.put(String.valueOf(id), new JSONObject().put("ID", id));
				MEDIA.put(String.valueOf(id), body);
				json(exchange, 201, withMeta(root, set, entities.get(String.valueOf(id)), false));
				return;
			}
			JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
			JSONObject o = method.equals("MERGE") ? entities.get(key) : in;
			if (method.equals("MERGE")) {
				for (java.util.Iterator<String> names = in.keys(); names.hasNext();) {
					String name = names.next();
					o.put(name, in.get(name));
				}
			} else if (method.equals("PUT")) {
				o.put("ID", entities.get(key).get("ID"));
			}
			if (o.isNull("Name") && set.equals("Customers")) {
				error(exchange, 400, "Property Name must not be null");
				return;
			}
			if (method.equals("POST")) {
				if (entities.containsKey(keyOf(set, o))) {
					error(exchange, 409, "Entity " + keyOf(set, o) + " exists");
					return;
				}
				entities.put(keyOf(set, o), o);
				json(exchange, 201, withMeta(root, set, o, false));
				return;
			}
			entities.put(key, o);
			StandInServer.answer(exchange, 204, null, null);
		} catch (Exception e) {
			error(exchange, 500, String.valueOf(e));
		}
	}

	private static void json(HttpExchange exchange, int status, JSONObject d) throws Exception {
		StandInServer.answer(exchange, status, "application/json", new JSONObject().put("d", d).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange exchange, int status, String message) throws java.io.IOException {
		String body;
		try {
			body = new JSONObject().put("error", new JSONObject().put("code", String.valueOf(status))
					.put("message", new JSONObject().put("lang", "en").put("value", message))).toString();
		} catch (Exception e) {
			body = message;
		}
		StandInServer.answer(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}
}
