package com.sap.xscript.data;

import java.nio.charset.StandardCharsets;

/**
 * OData URL conventions: canonical entity paths and key literals, in the V2 or V4 form the
 * context's version asks for.
 */
public final class UrlConventions {
	private static final String SAFE = "-._~'!$&()*+,;=:@";

	private UrlConventions() {
	}

	/**
	 * The canonical path of an entity relative to the service root: Set(key) or
	 * Set(Key1=...,Key2=...). The set is the entity's own, else the context's expected one.
	 */
	public static String formatCanonical(EntityValue entity, DataContext context) {
		EntitySet set = entity.getEntitySet();
		if (set == null || set.getName() == null || set.getName().equals("unknown")) {
			set = context.getExpected() != null ? context.getExpected() : set;
		}
		if (set == null || set.getName() == null) {
			throw new com.sap.xscript.core.UndefinedException("No entity set for entity of type " + entity.getEntityType().getName());
		}
		boolean v4 = context.getVersionCode() > 300;
		PropertyInfoList keys = entity.getEntityType().getKeyProperties();
		StringBuilder path = new StringBuilder(set.getName()).append('(');
		for (int i = 0; i < keys.length(); i++) {
			if (i > 0) {
				path.append(',');
			}
			if (keys.length() > 1) {
				path.append(keys.get(i).getName()).append('=');
			}
			path.append(encode(formatLiteral(entity.getValue(keys.get(i)), v4)));
		}
		return path.append(')').toString();
	}

	/** The URL literal of a value, such as 'text', 12L (V2) or 12 (V4), guid'...' (V2). */
	public static String formatLiteral(DataValue value, boolean v4) {
		if (value == null) {
			return "null";
		}
		String text = value.toString();
		switch (value.getDataType().getCode()) {
			case DataType.STRING:
			case DataType.CHAR:
				return "'" + text.replace("'", "''") + "'";
			case DataType.LONG:
				return v4 ? text : text + "L";
			case DataType.DECIMAL:
			case DataType.INTEGER:
				return v4 ? text : text + "M";
			case DataType.DOUBLE:
				return v4 ? text : text + "d";
			case DataType.FLOAT:
				return v4 ? text : text + "f";
			case DataType.GUID_VALUE:
				return v4 ? text : "guid'" + text + "'";
			case DataType.LOCAL_DATE_TIME:
				return "datetime'" + text + "'";
			case DataType.GLOBAL_DATE_TIME:
				return v4 ? text : "datetimeoffset'" + text + "'";
			case DataType.DAY_TIME_DURATION:
				return (v4 ? "duration'" : "time'") + text + "'";
			case DataType.BINARY: {
				if (v4) {
					return "binary'" + java.util.Base64.getUrlEncoder().encodeToString(((BinaryValue) value).getValue()) + "'";
				}
				StringBuilder hex = new StringBuilder("X'");
				for (byte b : ((BinaryValue) value).getValue()) {
					hex.append(String.format("%02X", b & 0xff));
				}
				return hex.append("'").toString();
			}
			case DataType.ENUM_VALUE:
				return value.getDataType().getName() + "'" + text + "'";
			default:
				return text;
		}
	}

	/**
	 * A link made relative to the service root: the root (base) is cut off when the link starts
	 * with it; else, for an absolute link, everything before the entity set's name is. Other
	 * links are returned as given.
	 */
	public static String relativeLink(String link, String base, EntitySet set) {
		if (link == null) {
			return null;
		}
		if (base != null && base.length() > 0 && link.startsWith(base)) {
			return link.substring(base.length()).replaceFirst("^/", "");
		}
		if (link.contains("://") && set != null && set.getName() != null) {
			String name = "/" + set.getName();
			for (int at = link.indexOf(name); at >= 0; at = link.indexOf(name, at + 1)) {
				int end = at + name.length();
				if (end == link.length() || "(?/".indexOf(link.charAt(end)) >= 0) {
					return link.substring(at + 1);
				}
			}
		}
		return link;
	}

	/** The service root of an absolute link to the entity set (the part before the set's name), or null. */
	public static String serviceRoot(String link, EntitySet set) {
		String relative = relativeLink(link, null, set);
		return relative == null || relative.equals(link) ? null : link.substring(0, link.length() - relative.length());
	}

	private static String encode(String literal) {
		StringBuilder s = new StringBuilder();
		for (byte b : literal.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || SAFE.indexOf(c) >= 0) {
				s.append(c);
			} else {
				s.append(String.format("%%%02X", b & 0xff));
			}
		}
		return s.toString();
	}
}
