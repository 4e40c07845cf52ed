/*
 * Reads OData JSON documents into entities, lists and values, and writes entities back as request
 * bodies. Each public reader first calls reader(), which picks V2 or V4 and the service root from
 * the root object. list, entity, navigation and value then recurse through the document. The
 * instance field base can be filled in while a V2 document is read, so later links in the same
 * document are cut against it. Writing builds an instance from the context version alone, and
 * write, writeProperties and json recurse through the entity, inlining expanded navigation values.
 */
package com.sap.xscript.json;

import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataText;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.PrimitiveValue;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StructureType;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.data.UrlConventions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OData JSON payloads: V2 verbose JSON (the "d" wrapper, __metadata, __deferred, __next,
 * __count, __delta, /Date(ms)/) and V4 JSON ("value" and the @odata annotations).
 * Read and edit links come back relative to the service root.
 */
public final class JsonValue {
	/**
	 * Matches V2 "/Date(ms)/" with an optional ±hhmm offset; value() uses only group 1, the
	 * milliseconds.
	 */
	private static final Pattern DATE = Pattern.compile("/Date\\((-?\\d+)(?:([+-])(\\d{4}))?\\)/");

	private final DataContext context;
	private final boolean v4;
	/**
	 * Service-root prefix removed from links. While it is null, links stay absolute unless
	 * UrlConventions.relativeLink can cut them at the entity set's name.
	 */
	private String base;

	private JsonValue(DataContext context, boolean v4, String base) {
		this.context = context;
		this.v4 = v4;
		this.base = base;
	}

	private static JsonValue reader(JSONObject root, DataContext context) {
		// Takes "@odata.context", else "@context", else "".
		String metadata = root.optString("@odata.context", root.optString("@context", ""));
		// A "d" wrapper always means V2, even when the context's version is above 300. Otherwise
		// V4 is chosen by the version, a context annotation or a "value" member.
		boolean v4 = !root.has("d") && (context.getVersionCode() > 300 || metadata.length() > 0 || root.has("value"));
		int at = metadata.indexOf("$metadata");
		return new JsonValue(context, v4, at > 0 ? metadata.substring(0, at) : null);
	}

	// ---- reading ----

	/**
	 * The entity (for an entity type) or entity list (for a list type) of a JSON document.
	 */
	public static DataValue parseDocument(JsonObject document, DataType type, DataContext context) {
		try {
			JSONObject root = document.json;
			JsonValue reader = reader(root, context);
			EntitySet set = context.getExpected();
			if (!reader.v4) {
				// get throws JSONException when "d" is absent; the catch turns it into a
				// JsonException.
				Object d = root.get("d");
				if (type.isList()) {
					return reader.list(d, (EntityType) type.getItemType(), set).withType(type);
				}
				// When d holds a "results" object, that object is read as the entity.
				JSONObject entity = object(d);
				if (entity.opt("results") instanceof JSONObject) {
					entity = entity.getJSONObject("results");
				}
				// A type that is not an EntityType fails with ClassCastException, which the catch
				// does not wrap.
				return reader.entity(entity, (EntityType) type, set);
			}
			if (type.isList()) {
				return reader.list(root, (EntityType) type.getItemType(), set).withType(type);
			}
			return reader.entity(root, (EntityType) type, set);
		} catch (JSONException e) {
			throw new JsonException("Unexpected JSON document: " + e.getMessage(), e);
		}
	}

	/** The value of a JSON property document's member (string, number, boolean, object, array) as the given type. */
	public static DataValue getValue(Object json, DataType type, DataContext context) {
		try {
			// The version comes from the context alone, and there is no base. unwrap gives value()
			// plain org.json values back in place of JsonObject and JsonString.
			return new JsonValue(context, context.getVersionCode() > 300, null).value(JsonObject.unwrap(json), type);
		} catch (JSONException e) {
			throw new JsonException("Unexpected JSON value: " + e.getMessage(), e);
		}
	}

	/** A link document ({"d":{"uri":...}} or {"@odata.id":...}) as a deferred entity. */
	public static EntityValue parseLink(JsonObject document, EntityType type, DataContext context) {
		JSONObject root = document.json;
		JsonValue reader = reader(root, context);
		// Uses "d" when it holds an object, else the root. There is no try here, because link()
		// throws JsonException itself.
		JSONObject link = root.optJSONObject("d") != null ? root.optJSONObject("d") : root;
		return reader.link(link, type);
	}

	/** A links document ({"d":{"results":[{"uri":...}]}} or {"value":[{"@odata.id":...}]}) as deferred entities. */
	public static EntityValueList parseLinks(JsonObject document, EntityType type, DataContext context) {
		try {
			JSONObject root = document.json;
			JsonValue reader = reader(root, context);
			Object holder = reader.v4 ? root : root.get("d");
			// The V2 "d" can be a bare array or an object with "results". The V4 holder is the
			// root, read through "value".
			JSONArray items = holder instanceof JSONArray ? (JSONArray) holder : object(holder).getJSONArray(reader.v4 ? "value" : "results");
			EntityValueList list = new EntityValueList();
			for (int i = 0; i < items.length(); i++) {
				list.add(reader.link(items.getJSONObject(i), type));
			}
			// A bare array has no next link, delta link or count, so listInfo runs only for an
			// object holder.
			if (holder instanceof JSONObject) {
				reader.listInfo((JSONObject) holder, list, context.getExpected());
			}
			return list;
		} catch (JSONException e) {
			throw new JsonException("Unexpected JSON links document: " + e.getMessage(), e);
		}
	}

	/** The code and message of an error document ({"error":{"code":...,"message":...}}). */
	public static ErrorResponse errorResponse(JsonObject document, DataContext context) {
		// Looks for "error" first, then "odata.error".
		JSONObject error = document.json.optJSONObject("error");
		if (error == null) {
			error = document.json.optJSONObject("odata.error");
		}
		if (error == null) {
			throw new JsonException("Not an OData error document");
		}
		// The message can be a plain string or an object whose "value" holds the text; any other
		// shape gives a null message.
		Object message = error.opt("message");
		if (message instanceof JSONObject) {
			message = ((JSONObject) message).opt("value");
		}
		return new ErrorResponse(error.optString("code", null), message instanceof String ? (String) message : null);
	}

	/**
	 * Throws JsonException rather than JSONException, so it passes through the callers' catch
	 * blocks unchanged.
	 */
	private static JSONObject object(Object json) {
		if (!(json instanceof JSONObject)) {
			throw new JsonException("JSON object expected, found: " + json);
		}
		return (JSONObject) json;
	}

	/**
	 * Values that are not strings, such as numbers or JSON null, give null rather than text.
	 */
	private String string(JSONObject o, String name) {
		Object value = o.opt(name);
		return value instanceof String ? (String) value : null;
	}

	private EntityValue link(JSONObject o, EntityType type) {
		String uri = v4 ? string(o, "@odata.id") : string(o, "uri");
		if (uri == null) {
			throw new JsonException("Link document without uri");
		}
		EntityValue link = (EntityValue) EntityValue.deferred(type, context.getExpected(), UrlConventions.relativeLink(uri, base, context.getExpected()));
		link.setEntityId(uri);
		return link;
	}

	/**
	 * Takes a bare array, or an object that holds its items under "value" (V4) or "results" (V2).
	 */
	private EntityValueList list(Object json, EntityType type, EntitySet set) throws JSONException {
		JSONArray items;
		JSONObject holder = null;
		if (json instanceof JSONArray) {
			items = (JSONArray) json;
		} else {
			holder = object(json);
			items = holder.getJSONArray(v4 ? "value" : "results");
		}
		EntityValueList list = new EntityValueList();
		for (int i = 0; i < items.length(); i++) {
			list.add(entity(object(items.get(i)), type, set));
		}
		if (holder != null) {
			listInfo(holder, list, set);
		}
		return list;
	}

	private void listInfo(JSONObject holder, EntityValueList list, EntitySet set) {
		String next = v4 ? string(holder, "@odata.nextLink") : string(holder, "__next");
		String delta = v4 ? string(holder, "@odata.deltaLink") : string(holder, "__delta");
		list.setNextLink(UrlConventions.relativeLink(next, base, set));
		list.setDeltaLink(UrlConventions.relativeLink(delta, base, set));
		// The count can arrive as a number or as a string (V2 "__count":"12"); both go through
		// toString. Text that is not a plain int throws NumberFormatException.
		Object count = holder.opt(v4 ? "@odata.count" : "__count");
		if (count != null && count != JSONObject.NULL) {
			list.setTotalCount(Integer.parseInt(count.toString()));
		}
	}

	private EntityValue entity(JSONObject o, EntityType type, EntitySet set) throws JSONException {
		// V4 annotations sit on the entity object itself; V2 keeps them under __metadata.
		JSONObject metadata = v4 ? o : o.optJSONObject("__metadata");
		String typeName = metadata == null ? null : string(metadata, v4 ? "@odata.type" : "type");
		// "#NS.Manager" becomes "NS.Manager". A name that differs from the expected type switches
		// to that type, taken from the context, so derived-type properties are read.
		if (typeName != null && !typeName.replace("#", "").equals(type.getName())) {
			type = context.getEntityType(typeName.replace("#", ""));
		}
		EntityValue entity = EntityValue.ofType(type).inSet(set);
		if (v4) {
			// A deleted entity in a delta payload keeps only its flag and id; its properties are
			// not read.
			if (o.has("@odata.removed") || o.has("@removed") || string(o, "@odata.context") != null && string(o, "@odata.context").endsWith("$deletedEntity")) {
				entity.setDeleted(true);
				entity.setEntityId(string(o, "id") != null ? string(o, "id") : string(o, "@odata.id") != null ? string(o, "@odata.id") : string(o, "@id"));
				return entity;
			}
			entity.setEntityId(string(o, "@odata.id"));
			entity.setEditLink(UrlConventions.relativeLink(string(o, "@odata.editLink"), base, set));
			entity.setReadLink(UrlConventions.relativeLink(string(o, "@odata.readLink"), base, set));
			entity.setEntityTag(string(o, "@odata.etag"));
			entity.setMediaType(string(o, "@odata.mediaContentType"));
			entity.setMediaReadLink(string(o, "@odata.mediaReadLink"));
			entity.setMediaEditLink(string(o, "@odata.mediaEditLink"));
		} else if (metadata != null) {
			String uri = string(metadata, "uri");
			if (base == null && uri != null) {
				base = UrlConventions.serviceRoot(uri, set);
			}
			entity.setEntityId(uri);
			entity.setEditLink(UrlConventions.relativeLink(uri, base, set));
			// V2 metadata has a single uri, so the read link is the same as the edit link.
			entity.setReadLink(entity.getEditLink());
			entity.setEntityTag(string(metadata, "etag"));
			entity.setMediaType(string(metadata, "content_type"));
			entity.setMediaReadLink(string(metadata, "media_src"));
			entity.setMediaEditLink(string(metadata, "edit_media"));
		}
		// Only the declared properties of the (possibly derived) type are read, and members the
		// type does not declare are ignored.
		PropertyInfoList properties = type.getPropertyList();
		for (int i = 0; i < properties.length(); i++) {
			PropertyInfo property = properties.get(i);
			Object json = o.opt(property.getName());
			if (property.isNavigation()) {
				navigation(entity, property, json, string(o, property.getName() + "@odata.navigationLink"), set);
			} else if (o.has(property.getName())) {
				entity.setValue(property, value(json, property.getType()));
			}
		}
		return entity;
	}

	private void navigation(EntityValue entity, PropertyInfo property, Object json, String navigationLink, EntitySet set) throws JSONException {
		DataType type = property.getType();
		EntitySet target = set == null ? null : set.getNavigationTarget(property.getName());
		EntityType targetType = (EntityType) (type.isList() ? type.getItemType() : type);
		JSONObject deferred = json instanceof JSONObject ? ((JSONObject) json).optJSONObject("__deferred") : null;
		// The link comes from V2 __deferred.uri or, only when the member is absent, from the V4
		// navigationLink annotation. A member that is present with the value null yields no link.
		String link = deferred != null ? string(deferred, "uri") : json == null ? navigationLink : null;
		if (link != null) {
			entity.setValue(property, EntityValue.deferred(type, target, UrlConventions.relativeLink(link, base, set)));
		} else if (json != null && json != JSONObject.NULL) {
			if (type.isList()) {
				entity.setEntityList(property, list(json, targetType, target).withType(type));
			} else {
				entity.setEntity(property, entity(object(json), targetType, target));
			}
		}
	}

	private DataValue value(Object json, DataType type) throws JSONException {
		// JSON null, an absent value and an unsupported type all give null.
		if (json == null || json == JSONObject.NULL || type.getCode() == DataType.UNSUPPORTED) {
			return null;
		}
		if (type.isList()) {
			// A collection is a bare array (V4) or {"results":[...]} (V2); an item type that is
			// complex gets a ComplexValueList.
			JSONArray items = json instanceof JSONArray ? (JSONArray) json : object(json).getJSONArray("results");
			DataValueList list = type.getItemType().isComplex() ? new ComplexValueList(type) : new DataValueList(type);
			for (int i = 0; i < items.length(); i++) {
				list.add(value(items.get(i), type.getItemType()));
			}
			return list;
		}
		// Only members present in the object are set on the complex value; missing ones stay
		// unset.
		if (type.isComplex()) {
			JSONObject o = object(json);
			ComplexType complexType = (ComplexType) type;
			ComplexValue complex = ComplexValue.ofType(complexType);
			PropertyInfoList properties = complexType.getPropertyList();
			for (int i = 0; i < properties.length(); i++) {
				if (o.has(properties.get(i).getName())) {
					complex.setValue(properties.get(i), value(o.get(properties.get(i).getName()), properties.get(i).getType()));
				}
			}
			return complex;
		}
		// JSON numbers are narrowed by Java casts, so 300 read as BYTE wraps around, while 255 as
		// UNSIGNED_BYTE stays 255.
		if (json instanceof Number) {
			Number n = (Number) json;
			switch (type.getCode()) {
				case DataType.BYTE:
					return ByteValue.of(n.byteValue());
				case DataType.UNSIGNED_BYTE:
					return UnsignedByte.of(n.shortValue());
				case DataType.SHORT:
					return ShortValue.of(n.shortValue());
				case DataType.INT:
					return IntValue.of(n.intValue());
				case DataType.LONG:
					return LongValue.of(n.longValue());
				case DataType.DECIMAL:
					// Goes through the number's text to keep its digits rather than a double's
					// rounding.
					return DecimalValue.of(new BigDecimal(n.toString()));
				case DataType.FLOAT:
					return FloatValue.of(n.floatValue());
				case DataType.DOUBLE:
					return DoubleValue.of(n.doubleValue());
				default:
					return DataText.parse(n.toString(), type);
			}
		}
		// A boolean for a type that is not Boolean is parsed from its text "true" or "false".
		if (json instanceof Boolean) {
			return type.getCode() == DataType.BOOLEAN ? BooleanValue.of((Boolean) json) : DataText.parse(json.toString(), type);
		}
		if (!(json instanceof String)) {
			throw new JsonException("Unexpected JSON value for " + type.getName() + ": " + json);
		}
		String text = (String) json;
		Matcher date = DATE.matcher(text);
		// The /Date form counts only for date-time types; for a string property it is kept as
		// text. "/Date(86400000)/" gives epoch millis 86400000.
		if (date.matches() && (type.getCode() == DataType.LOCAL_DATE_TIME || type.getCode() == DataType.GLOBAL_DATE_TIME)) {
			long millis = Long.parseLong(date.group(1));
			return type.getCode() == DataType.LOCAL_DATE_TIME ? LocalDateTime.ofEpochMillis(millis) : GlobalDateTime.ofEpochMillis(millis);
		}
		// Every other string is parsed as text of the target type.
		return DataText.parse(text, type);
	}

	// ---- writing ----

	/** An entity as a request body: V2 verbose JSON or V4 JSON, with inline entities for deep insert. */
	public static Object fromEntity(EntityValue entity, DataContext context) {
		// base stays null because writing never uses it.
		return new JsonObject(new JsonValue(context, context.getVersionCode() > 300, null).write(entity));
	}

	/** A link as a request body: {"uri": id} (V2) or {"@odata.id": id} (V4). */
	public static Object formatLink(EntityValue entity, DataContext context) {
		try {
			// Writes the entity id as stored, which is normally the absolute uri taken from a read
			// document.
			return new JsonObject(new JSONObject().put(context.getVersionCode() > 300 ? "@odata.id" : "uri", entity.getEntityId()));
		} catch (JSONException e) {
			throw new JsonException("JSON writing failed", e);
		}
	}

	/**
	 * V4 puts the type annotation "#" plus the name, and any etag, on the object; V2 puts them in
	 * __metadata.
	 */
	private JSONObject write(EntityValue entity) {
		try {
			JSONObject o = new JSONObject();
			EntityType type = entity.getEntityType();
			if (v4) {
				o.put("@odata.type", "#" + type.getName());
				if (entity.getEntityTag() != null) {
					o.put("@odata.etag", entity.getEntityTag());
				}
			} else {
				JSONObject metadata = new JSONObject().put("type", type.getName());
				if (entity.getEntityTag() != null) {
					metadata.put("etag", entity.getEntityTag());
				}
				o.put("__metadata", metadata);
			}
			writeProperties(entity, type, o);
			return o;
		} catch (JSONException e) {
			throw new JsonException("JSON writing failed", e);
		}
	}

	private void writeProperties(Object owner, StructureType type, JSONObject o) throws JSONException {
		PropertyInfoList properties = type.getPropertyList();
		for (int i = 0; i < properties.length(); i++) {
			PropertyInfo property = properties.get(i);
			// owner must be an EntityValue or a ComplexValue. Only properties with a value are
			// written, so unset ones are left out, and ones set to null become JSON null.
			boolean set = owner instanceof EntityValue ? ((EntityValue) owner).hasValue(property) : ((ComplexValue) owner).hasValue(property);
			if (!set) {
				continue;
			}
			DataValue value = owner instanceof EntityValue ? ((EntityValue) owner).getValue(property) : ((ComplexValue) owner).getValue(property);
			// Expanded navigation values are written inline for deep insert. Deferred ones, and
			// any other navigation values, are skipped.
			if (!property.isNavigation()) {
				o.put(property.getName(), json(value));
			} else if (value instanceof EntityValueList && !((EntityValueList) value).isDeferred()) {
				JSONArray items = new JSONArray();
				for (int j = 0; j < ((EntityValueList) value).length(); j++) {
					items.put(write(((EntityValueList) value).get(j)));
				}
				o.put(property.getName(), items);
			} else if (value instanceof EntityValue && !((EntityValue) value).isDeferred()) {
				o.put(property.getName(), write((EntityValue) value));
			}
		}
	}

	private Object json(DataValue value) throws JSONException {
		if (value == null) {
			return JSONObject.NULL;
		}
		switch (value.getDataType().getCode()) {
			case DataType.BOOLEAN:
			case DataType.BYTE:
			case DataType.UNSIGNED_BYTE:
			case DataType.SHORT:
			case DataType.INT:
				return ((PrimitiveValue<?>) value).getValue();
			case DataType.LONG:
			case DataType.DECIMAL:
			case DataType.INTEGER:
				// V2 sends these as strings, for example "12"; V4 sends JSON numbers through
				// BigDecimal, which keeps every digit.
				return v4 ? new BigDecimal(value.toString()) : value.toString();
			case DataType.FLOAT:
			case DataType.DOUBLE: {
				double d = ((Number) ((PrimitiveValue<?>) value).getValue()).doubleValue();
				// NaN and infinity have no JSON number form, so they go as the value's text.
				return Double.isNaN(d) || Double.isInfinite(d) ? value.toString() : (Object) d;
			}
			case DataType.LOCAL_DATE_TIME:
				return v4 ? value.toString() : "/Date(" + ((LocalDateTime) value).toEpochMillis() + ")/";
			case DataType.GLOBAL_DATE_TIME:
				// The V2 global form is always written with offset +0000.
				return v4 ? value.toString() : "/Date(" + ((GlobalDateTime) value).toEpochMillis() + "+0000)/";
			case DataType.COMPLEX_VALUE: {
				JSONObject o = new JSONObject();
				writeProperties(value, (ComplexType) value.getDataType(), o);
				return o;
			}
			case DataType.COMPLEX_VALUE_LIST:
			case DataType.DATA_VALUE_LIST: {
				JSONArray items = new JSONArray();
				for (int i = 0; i < ((DataValueList) value).length(); i++) {
					items.put(json(((DataValueList) value).get(i)));
				}
				// V2 wraps collections as {"results":[...]}, matching what value() reads.
				return v4 ? items : new JSONObject().put("results", items);
			}
			default:
				// Other types, such as strings, GUIDs and durations, are written as their toString
				// text.
				return value.toString();
		}
	}
}
