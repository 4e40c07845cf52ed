package com.sap.xscript.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A data type, told apart by its code. Primitive types are shared constants; entity, complex
 * and enum types are subclasses; list types are made by listOf.
 * The name of a list type is its item type's name followed by '*'.
 */
public class DataType {
	public static final int STRING = 1, BINARY = 2, BOOLEAN = 3, CHAR = 4, BYTE = 5, SHORT = 6, INT = 7,
		LONG = 8, INTEGER = 9, DECIMAL = 10, FLOAT = 11, DOUBLE = 12, UNSIGNED_BYTE = 13, ENUM_VALUE = 17,
		GUID_VALUE = 18, LOCAL_DATE = 22, LOCAL_TIME = 23, LOCAL_DATE_TIME = 24, GLOBAL_DATE_TIME = 25,
		DAY_TIME_DURATION = 26, YEAR_MONTH_DURATION = 27, COMPLEX_VALUE = 51, ENTITY_VALUE = 52,
		COMPLEX_VALUE_LIST = 74, ENTITY_VALUE_LIST = 75, DATA_VALUE_LIST = 76, PROPERTY_PATH = 83,
		NAVIGATION_PROPERTY_PATH = 84, UNSUPPORTED = 99;

	private static final Map<String, DataType> EDM = new HashMap<String, DataType>();

	public static final DataType STRING_TYPE = edm(STRING, "Edm.String");
	public static final DataType BOOLEAN_TYPE = edm(BOOLEAN, "Edm.Boolean");
	public static final DataType PROPERTY_PATH_TYPE = new DataType(PROPERTY_PATH, "Edm.PropertyPath");
	public static final DataType NAVIGATION_PATH_TYPE = new DataType(NAVIGATION_PROPERTY_PATH, "Edm.NavigationPropertyPath");

	static {
		edm(BINARY, "Edm.Binary");
		edm(BYTE, "Edm.SByte");
		edm(SHORT, "Edm.Int16");
		edm(INT, "Edm.Int32");
		edm(LONG, "Edm.Int64");
		edm(DECIMAL, "Edm.Decimal");
		edm(FLOAT, "Edm.Single");
		edm(DOUBLE, "Edm.Double");
		edm(UNSIGNED_BYTE, "Edm.Byte");
		edm(GUID_VALUE, "Edm.Guid");
		edm(LOCAL_DATE, "Edm.Date");
		edm(LOCAL_TIME, "Edm.TimeOfDay");
		edm(LOCAL_DATE_TIME, "Edm.DateTime");
		edm(GLOBAL_DATE_TIME, "Edm.DateTimeOffset");
		EDM.put("Edm.Time", edm(DAY_TIME_DURATION, "Edm.Duration"));
		edm(YEAR_MONTH_DURATION, "Edm.YearMonthDuration");
		EDM.put("Edm.PropertyPath", PROPERTY_PATH_TYPE);
		EDM.put("Edm.NavigationPropertyPath", NAVIGATION_PATH_TYPE);
		EDM.put("Edm.AnnotationPath", PROPERTY_PATH_TYPE);
	}

	private final int code;
	private String name;
	private final DataType itemType;

	DataType(int code, String name) {
		this(code, name, null);
	}

	private DataType(int code, String name, DataType itemType) {
		this.code = code;
		this.name = name;
		this.itemType = itemType;
	}

	private static DataType edm(int code, String name) {
		DataType t = new DataType(code, name);
		EDM.put(name, t);
		return t;
	}

	/**
	 * The type of an EDM primitive name ("Edm.Int32"); names this component does not model
	 * (geography, stream) give a type with code UNSUPPORTED. Null when the name is not "Edm.".
	 */
	public static DataType edmType(String name) {
		DataType t = EDM.get(name);
		if (t == null && name.startsWith("Edm.")) {
			t = new DataType(UNSUPPORTED, name);
		}
		return t;
	}

	/** The type of a list (collection) of the given item type. */
	public static DataType listOf(DataType item) {
		int code = item.isEntity() ? ENTITY_VALUE_LIST : item.isComplex() ? COMPLEX_VALUE_LIST : DATA_VALUE_LIST;
		return new DataType(code, item.getName() + "*", item);
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public DataType getItemType() {
		return itemType;
	}

	public boolean isComplex() {
		return code == COMPLEX_VALUE;
	}

	public boolean isEntity() {
		return code == ENTITY_VALUE;
	}

	public boolean isList() {
		return itemType != null;
	}

	public boolean isEntityList() {
		return code == ENTITY_VALUE_LIST;
	}

	@Override
	public String toString() {
		return name;
	}
}
