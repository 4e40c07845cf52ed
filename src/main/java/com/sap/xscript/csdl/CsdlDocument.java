package com.sap.xscript.csdl;

import com.sap.xscript.data.AnnotationTerm;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexTypeMap;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataSchemaMap;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntityContainerMap;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntitySetMap;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityTypeMap;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed metadata document, with the schemas of the documents it references. Types, terms and
 * containers are keyed by namespace-qualified name; lookups also accept alias-qualified names.
 * Lookups of names not defined throw CsdlException.
 */
public class CsdlDocument {
	int versionCode;
	final DataSchemaMap schemas = new DataSchemaMap();
	final Map<String, String> aliases = new HashMap<String, String>();
	final EntityTypeMap entityTypes = new EntityTypeMap();
	final ComplexTypeMap complexTypes = new ComplexTypeMap();
	final Map<String, EnumType> enumTypes = new HashMap<String, EnumType>();
	final Map<String, AnnotationTerm> terms = new HashMap<String, AnnotationTerm>();
	final StringMap xmlNamespaces = new StringMap();
	final EntityContainerMap containers = new EntityContainerMap();
	final EntitySetMap lookupSets = new EntitySetMap();

	/** 100, 200 or 300 for OData V1 to V3 (XML by default), 400 or 401 for V4. */
	public int getVersionCode() {
		return versionCode;
	}

	public DataSchemaMap getDataSchemas() {
		return schemas;
	}

	public EntityTypeMap getEntityTypes() {
		return entityTypes;
	}

	public ComplexTypeMap getComplexTypes() {
		return complexTypes;
	}

	/** XML namespace prefixes of the document and their namespace URIs. */
	public StringMap getXmlNamespaces() {
		return xmlNamespaces;
	}

	public EntityContainerMap getEntityContainers() {
		return containers;
	}

	/** For each entity type name, the first entity set of that type. */
	public EntitySetMap getLookupSets() {
		return lookupSets;
	}

	/** The qualified name for an alias-qualified one (Alias.Name); other names as given. */
	public String qualify(String name) {
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			String namespace = aliases.get(name.substring(0, dot));
			if (namespace != null) {
				return namespace + name.substring(dot);
			}
		}
		return name;
	}

	public EntityType getEntityType(String name) {
		return defined(entityTypes.get(qualify(name)), "entity type", name);
	}

	public ComplexType getComplexType(String name) {
		return defined(complexTypes.get(qualify(name)), "complex type", name);
	}

	/** The entity set of that name, given plain (Products) or with its container (Container/Products). */
	public EntitySet getEntitySet(String name) {
		EntitySet set = null;
		if (name != null) {
			int slash = name.lastIndexOf('/');
			String container = slash < 0 ? null : qualify(name.substring(0, slash));
			String local = name.substring(slash + 1);
			StringList keys = containers.keys();
			for (int i = 0; i < keys.length() && set == null; i++) {
				if (container == null || keys.get(i).equals(container) || keys.get(i).endsWith("." + container)) {
					set = containers.get(keys.get(i)).getEntitySets().get(local);
				}
			}
		}
		return defined(set, "entity set", name);
	}

	/** The imported data method (function or action import) of that name. */
	public DataMethod getDataMethod(String name) {
		StringList keys = containers.keys();
		for (int i = 0; i < keys.length(); i++) {
			DataMethod method = containers.get(keys.get(i)).getDataMethods().get(name);
			if (method != null) {
				return method;
			}
		}
		return defined(null, "function import", name);
	}

	private static <T> T defined(T value, String what, String name) {
		if (value == null) {
			throw new CsdlException("Undefined " + what + ": " + name);
		}
		return value;
	}
}
