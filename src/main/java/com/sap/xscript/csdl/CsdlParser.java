/*
 * Turns EDMX metadata text into a CsdlDocument through ordered passes driven by parse. read loads
 * the main document and, recursively, every fetched reference, collecting schema elements and
 * aliases. declareTypes then creates every named type, term and method entry across all schemas
 * before fillTypes adds properties, so types may refer to each other in any order. Containers are
 * built after that, only from the main document's schemas. Annotation lists met along the way are
 * queued in pendingAnnotations and filled at the end, once terms exist, followed by Annotations
 * elements that target items by path. The parser's maps are per-parse state, cleared at the start
 * of every parse, so one instance must not run two parses at once.
 */
package com.sap.xscript.csdl;

import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.AnnotationList;
import com.sap.xscript.data.AnnotationTerm;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataSchema;
import com.sap.xscript.data.DataText;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.EnumValue;
import com.sap.xscript.data.Parameter;
import com.sap.xscript.data.ParameterList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.StructureType;
import com.sap.xscript.data.TypeFacets;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses OData metadata (EDMX with CSDL schemas), V2/V3 and V4, into a CsdlDocument. Documents
 * the metadata references (V4 edmx:Reference) are fetched through the CsdlFetcher and their
 * schemas (types, terms) joined in; their containers are not.
 */
public class CsdlParser {
	/**
	 * V2/V3 metadata namespace, used to read the DataServiceVersion, HttpMethod and HasStream
	 * attributes.
	 */
	private static final String METADATA_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

	private CsdlFetcher fetcher;
	private int options;

	/**
	 * The document under construction. Every parse replaces it, and every helper writes into it.
	 */
	private CsdlDocument doc;
	/**
	 * Every schema element read. read adds a referenced document's schemas before the referencing
	 * document's own, so referenced schemas come first.
	 */
	private final List<XmlElement> schemas = new ArrayList<XmlElement>();
	/**
	 * Schemas of the main document only. Containers are built only from these.
	 */
	private final Set<XmlElement> mainSchemas = new HashSet<XmlElement>();
	/**
	 * V2 Association elements by qualified name, used to resolve a NavigationProperty's
	 * Relationship and ToRole.
	 */
	private final Map<String, XmlElement> associations = new HashMap<String, XmlElement>();
	/**
	 * Unbound Function and Action elements by qualified name. Only the first one with a given name
	 * is kept, and imports resolve to it.
	 */
	private final Map<String, XmlElement> methodElements = new HashMap<String, XmlElement>();
	/**
	 * TypeDefinition names mapped to their underlying EDM type, so a property typed with a type
	 * definition gets the underlying type.
	 */
	private final Map<String, DataType> typeDefinitions = new HashMap<String, DataType>();
	/**
	 * Element of every declared entity and complex type, which fill reads once the types exist.
	 */
	private final Map<StructureType, XmlElement> typeElements = new HashMap<StructureType, XmlElement>();
	/**
	 * Types already filled. This lets fill run a base type first and only once, however many
	 * derived types reach it.
	 */
	private final Set<StructureType> filled = new HashSet<StructureType>();
	/**
	 * Pairs of element and annotation list whose Annotation children are read after containers,
	 * when every declared and made-up term exists.
	 */
	private final List<Object[]> pendingAnnotations = new ArrayList<Object[]>();
	/**
	 * Terms created on first use with no declaration. inlineAnnotations may replace their String
	 * type with the type of the value they get.
	 */
	private final Set<AnnotationTerm> madeUpTerms = new HashSet<AnnotationTerm>();

	public void setCsdlFetcher(CsdlFetcher fetcher) {
		this.fetcher = fetcher;
	}

	/** Parser options (a flag set), kept for the fetcher's and caller's use. */
	public void setCsdlOptions(int options) {
		this.options = options;
	}

	/** Parses the metadata text; url is its location, against which references are resolved. */
	public CsdlDocument parse(String xml, String url) {
		// Every per-parse collection is reset so a second parse on the same parser starts clean.
		doc = new CsdlDocument();
		schemas.clear();
		mainSchemas.clear();
		associations.clear();
		methodElements.clear();
		typeDefinitions.clear();
		typeElements.clear();
		filled.clear();
		pendingAnnotations.clear();
		madeUpTerms.clear();
		try {
			// Reads the main document. References are fetched and read recursively inside read,
			// before the main document's own schemas are added.
			XmlElement root = read(xml, url, new HashSet<String>(), true);
			String version = root.getAttribute("Version");
			XmlElement services = root.getChild(null, "DataServices");
			String dsVersion = services == null ? null : services.getAttribute(METADATA_NS, "DataServiceVersion");
			// For V4 the Edmx Version is scaled, e.g. "4.01" gives round(401.0) = 401. Otherwise
			// DataServiceVersion is scaled the same way, e.g. "3.0" gives 300, and 200 is used if
			// it is absent.
			if (version != null && version.startsWith("4")) {
				doc.versionCode = (int) Math.round(Double.parseDouble(version) * 100);
			} else {
				doc.versionCode = dsVersion == null ? 200 : (int) Math.round(Double.parseDouble(dsVersion) * 100);
			}
			// Collects xmlns declarations from every element of the main document only. Referenced
			// documents are not walked.
			namespaces(root);
			// All types in all schemas are declared before any is filled, so fill and type can
			// find any type by name regardless of order.
			for (XmlElement schema : schemas) {
				declareTypes(schema);
			}
			for (XmlElement schema : schemas) {
				fillTypes(schema);
			}
			for (XmlElement schema : mainSchemas) {
				for (XmlElement container : schema.getChildren(null, "EntityContainer")) {
					container(schema, container);
				}
			}
			// pendingAnnotations now holds lists from types, properties, terms, containers, sets
			// and methods. Inline annotations are applied before the target-path ones below.
			for (Object[] pending : pendingAnnotations) {
				inlineAnnotations((XmlElement) pending[0], (AnnotationList) pending[1]);
			}
			for (XmlElement schema : schemas) {
				for (XmlElement annotations : schema.getChildren(null, "Annotations")) {
					targetAnnotations(annotations);
				}
			}
			return doc;
		} catch (CsdlException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new CsdlException("Metadata parsing failed: " + e, e);
		}
	}

	/**
	 * seen holds every location fetched in this parse, which stops repeated fetches and loops
	 * through references that refer back.
	 */
	private XmlElement read(String xml, String url, Set<String> seen, boolean main) {
		XmlElement root = XmlDocument.parseMixed(xml, true).getRootElement();
		if (!root.getLocalName().equals("Edmx")) {
			throw new CsdlException("Not an EDMX document: " + root.getLocalName());
		}
		for (XmlElement reference : root.getChildren(null, "Reference")) {
			for (XmlElement include : reference.getChildren(null, "Include")) {
				// Include aliases are recorded even when the reference is not fetched, so
				// alias-qualified names still qualify.
				if (include.getAttribute("Alias") != null) {
					doc.aliases.put(include.getAttribute("Alias"), include.getAttribute("Namespace"));
				}
			}
			String location = resolve(url, reference.getAttribute("Uri"));
			// With no fetcher, no Uri, an already seen location, or null text from the fetcher,
			// the reference is skipped.
			if (fetcher != null && location != null && seen.add(location)) {
				String text = fetcher.fetch(location);
				if (text != null) {
					// Referenced documents are read with main false. Their schemas add types and
					// terms, but their containers are never built.
					read(text, location, seen, false);
				}
			}
		}
		XmlElement services = root.getChild(null, "DataServices");
		if (services != null) {
			for (XmlElement schema : services.getChildren(null, "Schema")) {
				String namespace = schema.getAttribute("Namespace");
				// Each schema gets a DataSchema entry, and its alias maps to its namespace for
				// qualify.
				doc.schemas.set(namespace, new DataSchema(namespace, schema.getAttribute("Alias")));
				if (schema.getAttribute("Alias") != null) {
					doc.aliases.put(schema.getAttribute("Alias"), namespace);
				}
				schemas.add(schema);
				if (main) {
					mainSchemas.add(schema);
				}
			}
		}
		return root;
	}

	private static String resolve(String base, String uri) {
		if (uri == null || base == null || base.length() == 0) {
			return uri;
		}
		try {
			return new URL(new URL(base), uri).toString();
		} catch (java.net.MalformedURLException e) {
			return uri;
		}
	}

	private void namespaces(XmlElement element) {
		for (String[] a : element.getAttributes()) {
			// Attribute arrays hold namespace, prefix, local name and value. An xmlns:p="uri"
			// declaration maps p to uri.
			if (a[0].equals(XmlElement.XMLNS_NS) && a[1].equals("xmlns")) {
				doc.xmlNamespaces.set(a[2], a[3]);
			}
		}
		for (XmlElement child : element.getChildren()) {
			namespaces(child);
		}
	}

	// ---- types ----

	private void declareTypes(XmlElement schema) {
		String ns = schema.getAttribute("Namespace");
		for (XmlElement e : schema.getChildren()) {
			String name = e.getAttribute("Name");
			// Every child is named Namespace.Name, e.g. "Model.Product". Children without a Name
			// are not used, because the switch ignores them.
			String qname = ns + "." + name;
			switch (e.getLocalName()) {
				case "EntityType": {
					EntityType type = new EntityType(qname);
					doc.entityTypes.set(qname, type);
					typeElements.put(type, e);
					break;
				}
				case "ComplexType": {
					ComplexType type = new ComplexType(qname);
					doc.complexTypes.set(qname, type);
					typeElements.put(type, e);
					break;
				}
				case "EnumType": {
					EnumType type = new EnumType(qname, name, "true".equals(e.getAttribute("IsFlags")));
					// Members without a Value count up from the previous one. Non-flag enums start
					// at 0 and add 1, e.g. 0, 1, 2. Flag enums start at 1 and double, e.g. 1, 2,
					// 4. An explicit Value of 8 makes the next member 16.
					long next = type.isFlags() ? 1 : 0;
					for (XmlElement member : e.getChildren(null, "Member")) {
						String value = member.getAttribute("Value");
						long v = value != null ? Long.parseLong(value) : next;
						type.getMemberList().add(new EnumValue(type, member.getAttribute("Name"), v));
						next = type.isFlags() ? v * 2 : v + 1;
					}
					doc.enumTypes.put(qname, type);
					break;
				}
				case "TypeDefinition":
					// Only EDM underlying types are resolved here. An underlying type that edmType
					// does not know gives null.
					typeDefinitions.put(qname, DataType.edmType(e.getAttribute("UnderlyingType")));
					break;
				case "Term":
					// Terms get a null type here. fillTypes sets it once all types are declared.
					doc.terms.put(qname, new AnnotationTerm(qname, name, null));
					break;
				case "Association":
					associations.put(qname, e);
					break;
				case "Function":
				case "Action":
					// Bound functions and actions are skipped, since only imports refer to them
					// here.
					if (!"true".equals(e.getAttribute("IsBound")) && !methodElements.containsKey(qname)) {
						methodElements.put(qname, e);
					}
					break;
				default:
					break;
			}
		}
	}

	private void fillTypes(XmlElement schema) {
		String ns = schema.getAttribute("Namespace");
		for (XmlElement e : schema.getChildren()) {
			String qname = ns + "." + e.getAttribute("Name");
			if (e.getLocalName().equals("EntityType")) {
				fill(doc.entityTypes.get(qname));
			} else if (e.getLocalName().equals("ComplexType")) {
				fill(doc.complexTypes.get(qname));
			} else if (e.getLocalName().equals("Term")) {
				AnnotationTerm term = doc.terms.get(qname);
				DataType type = typeOrNull(e.getAttribute("Type"));
				// A term with no resolvable Type gets String. Its facets get the null type, so no
				// DefaultValue is parsed for it.
				term.setType(type != null ? type : DataType.STRING_TYPE);
				facets(e, type, term.getFacets());
				if (e.getAttribute("BaseTerm") != null) {
					// The base term is looked up through term, so an undeclared base term is made
					// up.
					term.setBaseTerm(term(e.getAttribute("BaseTerm"), null));
				}
				if (e.getAttribute("AppliesTo") != null) {
					StringList appliesTo = new StringList();
					// AppliesTo is a whitespace-separated list, e.g. "EntitySet Property" gives
					// two entries.
					for (String target : e.getAttribute("AppliesTo").trim().split("\\s+")) {
						appliesTo.add(target);
					}
					term.setAppliesTo(appliesTo);
				}
				annotated(e, term.getAnnotationList());
			}
		}
	}

	private void fill(StructureType type) {
		// filled.add returns false for a type already seen, so each type is filled once and a base
		// already filled is not redone.
		if (!filled.add(type)) {
			return;
		}
		XmlElement e = typeElements.get(type);
		if (e.getAttribute("BaseType") != null) {
			// The base is filled first so that all of its properties, inherited ones included, are
			// copied before the derived type's own properties.
			StructureType base = (StructureType) type(e.getAttribute("BaseType"));
			fill(base);
			PropertyInfoList inherited = base.getPropertyList();
			for (int i = 0; i < inherited.length(); i++) {
				type.addProperty(inherited.get(i));
			}
			// A derived entity type inherits the media flag from its base.
			if (type instanceof EntityType && ((EntityType) base).isMedia()) {
				((EntityType) type).setMedia(true);
			}
		}
		PropertyInfoList streams = new PropertyInfoList();
		for (XmlElement p : e.getChildren(null, "Property")) {
			DataType propertyType = type(p.getAttribute("Type"));
			PropertyInfo property = new PropertyInfo(p.getAttribute("Name"), propertyType);
			facets(p, propertyType, property.getTypeFacets());
			annotated(p, property.getAnnotationList());
			// Edm.Stream properties are kept out of the structural properties and stored as the
			// entity type's stream properties.
			if (propertyType.getName().equals("Edm.Stream")) {
				streams.add(property);
			} else {
				type.addProperty(property);
			}
		}
		for (XmlElement n : e.getChildren(null, "NavigationProperty")) {
			PropertyInfo property = new PropertyInfo(n.getAttribute("Name"), null);
			property.setNavigation(true);
			// V4 navigation properties name their Type directly. V2 ones use Relationship and
			// ToRole to find the association End, whose Multiplicity "*" gives a list, e.g. an end
			// of Model.Order with "*" gives a list of Model.Order.
			if (n.getAttribute("Type") != null) {
				property.setType(type(n.getAttribute("Type")));
				property.getTypeFacets().setNullable(bool(n.getAttribute("Nullable")));
			} else {
				String relationship = doc.qualify(n.getAttribute("Relationship"));
				XmlElement association = associations.get(relationship);
				if (association == null) {
					throw new CsdlException("Undefined association: " + relationship);
				}
				for (XmlElement end : association.getChildren(null, "End")) {
					// If no End matches ToRole, the property keeps its null type.
					if (end.getAttribute("Role").equals(n.getAttribute("ToRole"))) {
						DataType target = type(end.getAttribute("Type"));
						property.setType("*".equals(end.getAttribute("Multiplicity")) ? DataType.listOf(target) : target);
					}
				}
				property.setAssociation(relationship, n.getAttribute("ToRole"));
			}
			annotated(n, property.getAnnotationList());
			type.addProperty(property);
		}
		XmlElement key = e.getChild(null, "Key");
		if (key != null) {
			for (XmlElement ref : key.getChildren(null, "PropertyRef")) {
				// Every PropertyRef must name a property added above. Otherwise getProperty
				// returns null and the call fails, which parse reports as a CsdlException.
				type.getProperty(ref.getAttribute("Name")).setKey(true);
			}
		}
		if (type instanceof EntityType) {
			EntityType entityType = (EntityType) type;
			entityType.setStreamProperties(streams);
			// HasStream counts whether it is written in the V2/V3 metadata namespace or without a
			// namespace.
			if ("true".equals(e.getAttribute(METADATA_NS, "HasStream")) || "true".equals(e.getAttribute("HasStream"))) {
				entityType.setMedia(true);
			}
		}
		annotated(e, type.getAnnotationList());
	}

	private DataType type(String name) {
		DataType type = typeOrNull(name);
		if (type == null) {
			throw new CsdlException("Undefined type: " + name);
		}
		return type;
	}

	private DataType typeOrNull(String name) {
		if (name == null) {
			return null;
		}
		// The name is stripped of "Collection(" (11 characters) and ")", e.g.
		// "Collection(Model.Tag)" gives a list of Model.Tag. An unknown item type gives null.
		if (name.startsWith("Collection(") && name.endsWith(")")) {
			DataType item = typeOrNull(name.substring(11, name.length() - 1));
			return item == null ? null : DataType.listOf(item);
		}
		DataType edm = DataType.edmType(name);
		if (edm != null) {
			return edm;
		}
		// After EDM types, the qualified name is tried as an entity, complex or enum type, then as
		// a type definition. Otherwise the result is null.
		String qname = doc.qualify(name);
		DataType type = doc.entityTypes.get(qname);
		if (type == null) {
			type = doc.complexTypes.get(qname);
		}
		if (type == null) {
			type = doc.enumTypes.get(qname);
		}
		return type != null ? type : typeDefinitions.get(qname);
	}

	private static Boolean bool(String text) {
		return text == null ? null : Boolean.valueOf(text);
	}

	private static Integer integer(String text) {
		// Only unsigned decimal digits count. Values such as "max" or "variable" give null.
		return text == null || !text.matches("\\d+") ? null : Integer.valueOf(text);
	}

	private void facets(XmlElement e, DataType type, TypeFacets facets) {
		facets.setNullable(bool(e.getAttribute("Nullable")));
		facets.setUnicode(bool(e.getAttribute("Unicode")));
		facets.setMaxLength(integer(e.getAttribute("MaxLength")));
		facets.setPrecision(integer(e.getAttribute("Precision")));
		facets.setScale(integer(e.getAttribute("Scale")));
		facets.setSrid(integer(e.getAttribute("SRID")));
		String defaultValue = e.getAttribute("DefaultValue");
		// A DefaultValue is parsed only for primitive and enum types, and only when the type is
		// known.
		if (defaultValue != null && type != null && !type.isList() && !type.isComplex() && !type.isEntity()) {
			facets.setDefaultValue(DataText.parse(defaultValue, type));
		}
	}

	// ---- containers ----

	private void container(XmlElement schema, XmlElement e) {
		// Container names are qualified with their schema's namespace, e.g. "Model.Container".
		EntityContainer container = new EntityContainer(schema.getAttribute("Namespace") + "." + e.getAttribute("Name"));
		doc.containers.set(container.getQualifiedName(), container);
		annotated(e, container.getAnnotationList());
		for (XmlElement s : e.getChildren(null, "EntitySet")) {
			EntitySet set = new EntitySet(s.getAttribute("Name"), (EntityType) type(s.getAttribute("EntityType")));
			container.getEntitySets().set(set.getName(), set);
			// The first set of each entity type, over containers in order, becomes its lookup set.
			// Later sets of the same type do not replace it.
			if (!doc.lookupSets.has(set.getEntityType().getName())) {
				doc.lookupSets.set(set.getEntityType().getName(), set);
			}
			annotated(s, set.getAnnotationList());
		}
		for (XmlElement s : e.getChildren(null, "Singleton")) {
			EntitySet set = new EntitySet(s.getAttribute("Name"), (EntityType) type(s.getAttribute("Type")));
			container.getEntitySets().set(set.getName(), set);
			annotated(s, set.getAnnotationList());
		}
		// Navigation targets are bound only after every set and singleton of the container exists,
		// so targets can be found in any order.
		bindNavigation(e, container);
		// Imports are read last, so their EntitySet attributes can find the container's sets.
		for (XmlElement f : e.getChildren()) {
			String kind = f.getLocalName();
			if (kind.equals("FunctionImport") || kind.equals("ActionImport")) {
				DataMethod method = method(f, container);
				container.getDataMethods().set(method.getName(), method);
			}
		}
	}

	private void bindNavigation(XmlElement e, EntityContainer container) {
		for (XmlElement s : e.getChildren()) {
			if (!s.getLocalName().equals("EntitySet") && !s.getLocalName().equals("Singleton")) {
				continue;
			}
			EntitySet set = container.getEntitySets().get(s.getAttribute("Name"));
			for (XmlElement binding : s.getChildren(null, "NavigationPropertyBinding")) {
				String path = binding.getAttribute("Path");
				String target = binding.getAttribute("Target");
				// Only the last segment of Path and Target is used, e.g. Target
				// "Model.Container/Orders" gives the set Orders in this container.
				EntitySet targetSet = container.getEntitySets().get(target.substring(target.lastIndexOf('/') + 1));
				set.setNavigationTarget(path.substring(path.lastIndexOf('/') + 1), targetSet);
			}
			PropertyInfoList navigation = set.getEntityType().getNavigationProperties();
			for (int i = 0; i < navigation.length(); i++) {
				PropertyInfo property = navigation.get(i);
				if (set.getNavigationTarget(property.getName()) != null) {
					continue;
				}
				// Properties with no V4 binding use the V2 association set first. Failing that,
				// they use the lookup set of the target type, which may be null.
				EntitySet targetSet = property.getRelationship() == null ? null : associationTarget(e, container, set, property);
				if (targetSet == null) {
					DataType type = property.getType().isList() ? property.getType().getItemType() : property.getType();
					targetSet = doc.lookupSets.get(type.getName());
				}
				set.setNavigationTarget(property.getName(), targetSet);
			}
		}
	}

	private EntitySet associationTarget(XmlElement e, EntityContainer container, EntitySet from, PropertyInfo property) {
		// An association set matches when its Association qualifies to the property's
		// relationship. It must have an End at the target role and another End at the source set,
		// which ties the target to this source set.
		for (XmlElement associationSet : e.getChildren(null, "AssociationSet")) {
			if (!doc.qualify(associationSet.getAttribute("Association")).equals(property.getRelationship())) {
				continue;
			}
			boolean fromThisSet = false;
			EntitySet target = null;
			for (XmlElement end : associationSet.getChildren(null, "End")) {
				if (end.getAttribute("Role").equals(property.getToRole())) {
					target = container.getEntitySets().get(end.getAttribute("EntitySet"));
				} else if (end.getAttribute("EntitySet").equals(from.getName())) {
					fromThisSet = true;
				}
			}
			if (fromThisSet && target != null) {
				return target;
			}
		}
		return null;
	}

	private DataMethod method(XmlElement f, EntityContainer container) {
		XmlElement definition = f;
		String httpMethod = f.getAttribute(METADATA_NS, "HttpMethod");
		// V4 imports point to a Function or Action definition, and the HTTP method follows from
		// the kind: POST for actions, GET for functions. V2/V3 use m:HttpMethod, and failing that
		// POST only when IsSideEffecting is "true".
		if (f.getAttribute("Function") != null || f.getAttribute("Action") != null) {
			boolean action = f.getAttribute("Action") != null;
			String qname = doc.qualify(action ? f.getAttribute("Action") : f.getAttribute("Function"));
			definition = methodElements.get(qname);
			if (definition == null) {
				throw new CsdlException("Undefined function or action: " + qname);
			}
			httpMethod = action ? "POST" : "GET";
		} else if (httpMethod == null) {
			httpMethod = "true".equals(f.getAttribute("IsSideEffecting")) ? "POST" : "GET";
		}
		DataMethod method = new DataMethod(f.getAttribute("Name"), true, httpMethod);
		XmlElement returnType = definition.getChild(null, "ReturnType");
		// V4 gives the return type as a ReturnType child, V2/V3 as an attribute. A missing or
		// unknown type gives a null return type.
		method.setReturnType(typeOrNull(returnType != null ? returnType.getAttribute("Type") : definition.getAttribute("ReturnType")));
		ParameterList parameters = new ParameterList();
		for (XmlElement p : definition.getChildren(null, "Parameter")) {
			String mode = p.getAttribute("Mode");
			DataType type = type(p.getAttribute("Type"));
			// Mode "Out" and "InOut" select those kinds. Any other value, or none, means IN.
			Parameter parameter = new Parameter(p.getAttribute("Name"), type,
				"Out".equals(mode) ? Parameter.OUT : "InOut".equals(mode) ? Parameter.IN_OUT : Parameter.IN);
			facets(p, type, parameter.getTypeFacets());
			annotated(p, parameter.getAnnotationList());
			parameters.add(parameter);
		}
		method.setParameters(parameters);
		String entitySet = f.getAttribute("EntitySet");
		if (entitySet != null) {
			// Only the last segment of EntitySet is used, and it is looked up in this container
			// only.
			method.setEntitySet(container.getEntitySets().get(entitySet.substring(entitySet.lastIndexOf('/') + 1)));
		}
		annotated(f, method.getAnnotationList());
		return method;
	}

	// ---- annotations ----

	/**
	 * V2 attribute annotations (sap:label="..." gives term "sap.label" with a string value) are
	 * taken now; V4 Annotation children once every term is known.
	 */
	private void annotated(XmlElement e, AnnotationList list) {
		for (String[] a : e.getAttributes()) {
			String ns = a[0];
			// Only attributes in a non-empty namespace outside xmlns, xml and the OData/EDM
			// namespaces become annotations, e.g. sap:label in the sap namespace.
			if (ns.length() > 0 && !ns.equals(XmlElement.XMLNS_NS) && !ns.equals(XmlElement.XML_NS)
				&& !ns.contains("schemas.microsoft.com/ado/") && !ns.contains("docs.oasis-open.org/odata/")) {
				AnnotationTerm term = term(a[1] + "." + a[2], DataType.STRING_TYPE);
				list.add(new Annotation(term, StringValue.of(a[3]), null));
			}
		}
		// Every element whose list is filled here is queued, so its Annotation children are read
		// once all terms exist.
		pendingAnnotations.add(new Object[] {e, list});
	}

	private void inlineAnnotations(XmlElement e, AnnotationList list) {
		for (XmlElement a : e.getChildren(null, "Annotation")) {
			AnnotationTerm term = term(a.getAttribute("Term"), null);
			DataValue value = expression(a, term.getType());
			// An Annotation with no value and no children takes the term's default. Failing that,
			// it takes true for Boolean terms, e.g. an empty Annotation of a Boolean term means
			// true. Otherwise it is null.
			if (value == null && a.getChildren().isEmpty()) {
				value = term.getDefaultValue() != null ? term.getDefaultValue()
					: term.getType().getCode() == DataType.BOOLEAN ? BooleanValue.of(true) : null;
			}
			// A made-up term still typed String takes the type of the first value it gets, which
			// fixes its type for later uses.
			if (value != null && madeUpTerms.contains(term) && term.getType() == DataType.STRING_TYPE) {
				term.setType(value.getDataType());
			}
			list.add(new Annotation(term, value, a.getAttribute("Qualifier")));
		}
	}

	/** The term of that (alias-)qualified name; a term no fetched document defines is made up here. */
	private AnnotationTerm term(String name, DataType type) {
		String qname = doc.qualify(name);
		AnnotationTerm term = doc.terms.get(qname);
		if (term == null) {
			// A made-up term's name is the last segment of its qualified name, and its type is the
			// one given or String.
			term = new AnnotationTerm(qname, qname.substring(qname.lastIndexOf('.') + 1), type != null ? type : DataType.STRING_TYPE);
			doc.terms.put(qname, term);
			madeUpTerms.add(term);
		}
		return term;
	}

	private void targetAnnotations(XmlElement annotations) {
		String target = annotations.getAttribute("Target");
		// The target splits at its first '/', e.g. "Alias.Product/Name" gives the type
		// Model.Product (if Alias maps to Model) and the member Name.
		int slash = target.indexOf('/');
		String head = doc.qualify(slash < 0 ? target : target.substring(0, slash));
		String member = slash < 0 ? null : target.substring(slash + 1);
		AnnotationList list = null;
		// Entity types are tried before complex types, then containers, then terms. Targets that
		// match nothing, or a member that is not found, are dropped without error.
		StructureType type = doc.entityTypes.get(head) != null ? doc.entityTypes.get(head) : doc.complexTypes.get(head);
		EntityContainer container = doc.containers.get(head);
		if (type != null) {
			PropertyInfo property = member == null ? null : type.getProperty(member);
			list = member == null ? type.getAnnotationList() : property == null ? null : property.getAnnotationList();
		} else if (container != null) {
			if (member == null) {
				list = container.getAnnotationList();
			} else if (container.getEntitySets().get(member) != null) {
				list = container.getEntitySets().get(member).getAnnotationList();
			} else if (container.getDataMethods().get(member) != null) {
				list = container.getDataMethods().get(member).getAnnotationList();
			}
		} else if (member == null && doc.terms.get(head) != null) {
			list = doc.terms.get(head).getAnnotationList();
		}
		if (list != null) {
			inlineAnnotations(annotations, list);
		}
	}

	/**
	 * CONSTANTS and CONSTANT_TYPES are parallel arrays: the constant kind at index i parses as the
	 * EDM type at index i. constant handles EnumMember, which has null, by itself and uses index 2
	 * (Int) to widen, so the order of both arrays must stay fixed.
	 */
	private static final String[] CONSTANTS = {"String", "Bool", "Int", "Float", "Decimal", "Date", "DateTimeOffset",
		"TimeOfDay", "Duration", "Guid", "Binary", "EnumMember", "Path", "AnnotationPath", "PropertyPath", "NavigationPropertyPath"};
	private static final String[] CONSTANT_TYPES = {"Edm.String", "Edm.Boolean", "Edm.Int64", "Edm.Double", "Edm.Decimal", "Edm.Date",
		"Edm.DateTimeOffset", "Edm.TimeOfDay", "Edm.Duration", "Edm.Guid", "Edm.Binary", null, "Edm.PropertyPath",
		"Edm.PropertyPath", "Edm.PropertyPath", "Edm.NavigationPropertyPath"};

	/** The value of an annotation or property value: a constant attribute, or an expression child. */
	private DataValue expression(XmlElement e, DataType expected) {
		// Attribute constants are tried in CONSTANTS order and the first found wins. Otherwise the
		// first child that is not an Annotation is the expression.
		for (int i = 0; i < CONSTANTS.length; i++) {
			String text = e.getAttribute(CONSTANTS[i]);
			if (text != null) {
				return constant(i, text, expected);
			}
		}
		for (XmlElement child : e.getChildren()) {
			if (!child.getLocalName().equals("Annotation")) {
				return element(child, expected);
			}
		}
		return null;
	}

	private DataValue element(XmlElement e, DataType expected) {
		String kind = e.getLocalName();
		for (int i = 0; i < CONSTANTS.length; i++) {
			if (CONSTANTS[i].equals(kind)) {
				return constant(i, e.getText().trim(), expected);
			}
		}
		if (kind.equals("Collection")) {
			// Items are parsed with the expected list's item type when there is one. Otherwise the
			// type of the first value is used, or String for an empty collection.
			DataType item = expected != null && expected.isList() ? expected.getItemType() : null;
			List<DataValue> values = new ArrayList<DataValue>();
			for (XmlElement child : e.getChildren()) {
				DataValue value = element(child, item);
				if (value != null) {
					values.add(value);
				}
			}
			if (item == null || item.getCode() == DataType.UNSUPPORTED) {
				item = values.isEmpty() ? DataType.STRING_TYPE : values.get(0).getDataType();
			}
			DataValueList list = item.isComplex() ? new ComplexValueList(DataType.listOf(item)) : new DataValueList(DataType.listOf(item));
			for (DataValue value : values) {
				list.add(value);
			}
			return list;
		}
		if (kind.equals("Record")) {
			// The record type name comes from Type, else the expected type's name, else "Record".
			// A declared complex type only guides parsing: a fresh ComplexType is built holding
			// just the properties present, each typed by its value.
			String name = e.getAttribute("Type") != null ? doc.qualify(e.getAttribute("Type")) : expected != null ? expected.getName() : "Record";
			ComplexType known = doc.complexTypes.get(name);
			ComplexType type = new ComplexType(name);
			ComplexValue record = ComplexValue.ofType(type);
			for (XmlElement p : e.getChildren(null, "PropertyValue")) {
				PropertyInfo declared = known == null ? null : known.getProperty(p.getAttribute("Property"));
				DataValue value = expression(p, declared == null ? null : declared.getType());
				if (value != null) {
					PropertyInfo property = new PropertyInfo(p.getAttribute("Property"), value.getDataType());
					type.addProperty(property);
					record.setValue(property, value);
				}
			}
			return record;
		}
		return null;
	}

	private DataValue constant(int kind, String text, DataType expected) {
		if (CONSTANTS[kind].equals("EnumMember")) {
			// Each member is Type/Name, e.g. "Model.Color/Red Model.Color/Blue" gives the type
			// Model.Color and the names "Red,Blue". The type comes from the first member, and an
			// unknown enum type gives the raw text as a string.
			String[] members = text.trim().split("\\s+");
			String typeName = members[0].substring(0, members[0].indexOf('/'));
			EnumType enumType = doc.enumTypes.get(doc.qualify(typeName));
			if (enumType == null) {
				return StringValue.of(text);
			}
			StringBuilder names = new StringBuilder();
			for (String member : members) {
				names.append(names.length() > 0 ? "," : "").append(member.substring(member.indexOf('/') + 1));
			}
			return enumType.getMember(names.toString());
		}
		DataType type = DataType.edmType(CONSTANT_TYPES[kind]);
		// Int constants parse as Edm.Int64 unless the expected type's code lies between BYTE and
		// UNSIGNED_BYTE. In that case the expected type is used.
		if (kind == 2 && expected != null && expected.getCode() >= DataType.BYTE && expected.getCode() <= DataType.UNSIGNED_BYTE) {
			type = expected;
		}
		return DataText.parse(text, type);
	}
}
