/*
 * Converts data between the offline store's lodata model and the OData client's entity and
 * metadata model, in both directions. Writes start at convertToLODataEntity, which copies the
 * resource path, edit link and ETag. Then the structural fillLODataEntity recurses through complex
 * properties and type-checks each simple value before building an arena-allocated Value, and
 * fillLODataNavProps turns single-entity navigation content into deep inserts and resource paths
 * into bindings. Reads start at convertToShimEntity, which builds an ODataEntity with
 * offline-vocabulary annotations, media links, properties, and navigation properties that are
 * either inlined recursively or left as deferred paths. convertToShimMetadata rebuilds client
 * metadata maps from an Edm, and all members are static with no shared mutable state.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataGuid;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty.EDMType;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.odata.offline.lodata.ArenaAllocator;
import com.sap.smp.client.odata.offline.lodata.AssociationSet;
import com.sap.smp.client.odata.offline.lodata.ComplexType;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.InlineEntities;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.Multiplicity;
import com.sap.smp.client.odata.offline.lodata.Namespace;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.offline.lodata.TypeInstance;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * ODataOfflineShimConverter - Shim Converter
 * This class abstracts the logic to convert from/to the lodata class hierarchy
 * to the ODataEntity class hierarchy.
 */
class ODataOfflineShimConverter {

  // Vocabulary annotations
  private static final String IS_LOCAL_ANNOTATION = "islocal";
  /**
   * Annotation terms under OFFLINE_VOCABULARY_NAMESPACE that convertToShimEntity and
   * convertToShimLink attach to their results. The flag terms get the value "yes", mediaIsOffline
   * gets "true", and the two server link terms carry the link string itself, so consumers test the
   * flags by presence.
   */
  private static final String FROM_LOCAL_RELATIONSHIP_ANNOTATION = "fromlocalrelationship";
  private static final String ERROR_STATE_ANNOTATION = "inErrorState";
  private static final String DELETE_ERROR_ANNOTATION = "isDeleteError";
  private static final String SERVER_MEDIA_EDIT_LINK_ANNOTATION = "serverMediaEditLink";
  private static final String SERVER_MEDIA_READ_LINK_ANNOTATION = "serverMediaReadLink";
  private static final String MEDIA_STREAM_IS_OFFLINE_ANNOTATION = "mediaIsOffline";

  /**
   * Namespace of every AnnotationName built in this class; a consumer looks up an offline flag by
   * this namespace plus one of the terms above.
   */
  private static final String OFFLINE_VOCABULARY_NAMESPACE = "com.sap.vocabularies.Offline.v1";

  /*
   * TypeInstance
   */

  private static void fillLODataNavProps(ODataEntity odataEntity, ModifiedEntityTypeInstance lodataEntity, ArenaAllocator lodataArena)
          throws ODataException {
    // Walks the navigation properties declared on the lodata entity type rather than those on the
    // client entity, so a client navigation property whose name the type does not declare is never
    // looked at.
    for (NavigationProperty lodataNavProp : lodataEntity.getEntityType().getNavigationProperties()) {
      String navPropName = lodataNavProp.getName();
      // Get the OData client navigation property from the navigation properties map of the odata entity.
      ODataNavigationProperty odataNavProp = odataEntity.getNavigationProperty(lodataNavProp.getName());
      // An absent navigation property leaves the lodata entity with neither a deep insert nor a
      // binding for it.
      if (odataNavProp == null) {
        // The odata entity does not contain a value for the current navigation property.
        continue;
      }
      // A modified entity takes at most one child per navigation property, so collection content
      // is rejected with DEEP_INSERT_TO_ENTITY_SET. Navigation properties handled earlier in this
      // loop have already been applied to the lodata entity when this throws.
      if (odataNavProp.getNavigationType() == ODataNavigationProperty.Type.EntitySet) {
        // Got an entity set nav prop type for a modified entity.
        throw ODataOfflineException.createWithCode(MessageCode.DEEP_INSERT_TO_ENTITY_SET);
      } else if (odataNavProp.getNavigationType() == ODataNavigationProperty.Type.Entity) {
        // Got an entity in the navigation content. Navigation type is Entity.
        // Recursively call convertToLODataEntity (inner level) passing the created modified entity type instance.
        ODataEntity childEntity = (ODataEntity) odataNavProp.getNavigationContent();
        // The child type is the opposite end of the relationship: from role 1 means this entity is
        // end 1, so the target is end 2; any other role takes end 1.
        EntityType childEntityType = // The lodata nav property is unidirectional.
                (lodataNavProp.getFromRole() == 1) ? lodataNavProp.getRelationship().getEnd2EntityType() : lodataNavProp
                        .getRelationship().getEnd1EntityType();
        // The child is allocated from the same arena as its parent, so both share one allocation
        // scope.
        ModifiedEntityTypeInstance childEntityTypeInstance = new ModifiedEntityTypeInstance(childEntityType, lodataArena);
        // The child is attached before it is filled. convertToLODataEntity then recurses into it,
        // so nested deep inserts of any depth are built top-down, and an exception while filling
        // propagates with the child already attached.
        lodataEntity.addDeepEntity(lodataNavProp, childEntityTypeInstance);
        convertToLODataEntity(childEntity, childEntityTypeInstance, lodataArena);
      } else if (odataNavProp.getNavigationType() == ODataNavigationProperty.Type.ResourcePath) {
        // Got a resource path in the navigation content. Navigation type is ResourcePath.
        String resourcePath = (String) odataNavProp.getNavigationContent();
        // A null resource path adds no binding and is not treated as an error.
        if (resourcePath != null) {
          // Example: for navigation property Items, the path "Orders(1)/Items" ends with "/Items"
          // and is the deferred link, so it is skipped, while "Items(5)" names an existing entity
          // and is added as a binding.
          if (!resourcePath.endsWith("/" + navPropName)) {
            // The resource path points to a relationship.
            // Add the resource path to the bindings map of the lodata entity.
            lodataEntity.addEntityBinding(lodataNavProp,(String) odataNavProp.getNavigationContent());
          }
          // Otherwise, this is the case of deferred navigation property
          // (e.g. resource path = '<entity resource path>/<nav prop>').
        }
      }
    }
  }

  /**
   * Fills an already-constructed ModifiedEntityTypeInstance from a client entity; the caller picks
   * the lodata entity type by constructing the instance, and this method reads the type back
   * through getEntityType. Properties are filled before navigation properties, and
   * fillLODataNavProps calls back into this method for each deep-inserted child. It throws
   * ODataException on a value type mismatch or a collection deep insert.
   */
  public static void convertToLODataEntity(ODataEntity odataEntity, ModifiedEntityTypeInstance lodataEntity,
                                                  ArenaAllocator lodataArena) throws ODataException {

    // Resource Path
    if (odataEntity.getEditResourcePath() != null) {
      // Each header field is copied only when the client entity has it, so a new entity without
      // paths keeps whatever the instance already holds.
      lodataEntity.setEditLink(odataEntity.getEditResourcePath());
    }

    // The client resource path becomes the lodata entity ID, while the edit resource path above
    // becomes its edit link.
    if (odataEntity.getResourcePath() != null) {
      lodataEntity.setEntityID(odataEntity.getResourcePath());
    }

    // A client entity without an ETag leaves the lodata ETag untouched instead of clearing it.
    if (odataEntity.getEtag() != null) {
      lodataEntity.setETag(odataEntity.getEtag());
    }

    // Fill the Properties of the LOData Entity
    fillLODataEntity(lodataEntity, lodataEntity.getEntityType(), odataEntity.getProperties(), lodataArena);

    // Fill the Navigation Properties of the LOData Entity
    fillLODataNavProps(odataEntity, lodataEntity, lodataArena);

  }

  /**
   * Works for entity and complex instances alike, since both are TypeInstance. Complex properties
   * are handled first: each gets a fresh ComplexTypeInstance that is filled recursively from the
   * nested ODataPropMap. After that, each simple property is handed to the per-property overload.
   */
  private static void fillLODataEntity(TypeInstance entity, StructuralType type, ODataPropMap propMap, ArenaAllocator arena)
          throws ODataException {
    for (ComplexTypeProperty complexLOProp : type.getComplexTypeProperties()) {
      // The instance is allocated before the map lookup, so it exists even for absent properties;
      // only present ones are set on the entity.
      ComplexTypeInstance complexType = new ComplexTypeInstance(complexLOProp.getComplexType(), arena);
      ODataProperty n = propMap.get(complexLOProp.getName());
      // A property missing from the map stays unset on the lodata side, which is distinct from an
      // explicit null.
      if (n == null) {
        continue;
      }
      // An explicit null is stored as a complex instance flagged null, not skipped, so the store
      // sees the property as cleared.
      if (n.getValue() == null) {
        complexType.setNull(true);
        entity.setComplexProperty(complexLOProp, complexType);
        continue;
      }
      // A non-null complex value must be an ODataPropMap; any other Java type fails this cast with
      // ClassCastException rather than an ODataException.
      fillLODataEntity(complexType, complexLOProp.getComplexType(), (ODataPropMap) n.getValue(), arena);
      entity.setComplexProperty(complexLOProp, complexType);
    }

    // Simple properties are passed on even when missing from the map; the overload treats a null
    // ODataProperty as absent and does nothing.
    for (Property loProp : type.getProperties()) {
      fillLODataEntity(entity, loProp, propMap.get(loProp.getName()), arena);
    }
  }

  /**
   * Converts one simple property in two passes. The first switch records the Java type name the
   * value must have and throws INVALID_PROPERTY_VALUE_TYPE with the property name and that type.
   * The second switch builds the typed Value, so no Value is allocated for a value that fails the
   * check. A null ODataProperty leaves the entity unchanged, and a null value stores an explicit
   * null Value.
   */
  @SuppressWarnings("fallthrough")
  private static void fillLODataEntity(TypeInstance entity, Property loProp, ODataProperty prop, ArenaAllocator arena)
          throws ODataException {

    Value val = null;
    // Set only on a type mismatch; it holds the expected type name reported in the exception.
    String type = null;

    if (prop != null) {
      if (prop.getValue() == null) {
        entity.setProperty(loProp, Value.nullValue(arena));
      } else {
        // Check that the value has the Java type expected for the property type.
        switch (loProp.getType()) {
          case BOOLEAN:
            if (!(prop.getValue() instanceof Boolean)) {
              type = "java.lang.Boolean";
            }
            break;
          // All integral and floating types accept any Number subclass, for example a Long for an
          // INT16 property; the shown code does no range check before the Value factory below
          // receives it.
          case INT64:
          case INT16:
          case SBYTE:
          case SBYTE_POSITIVE:
          case SBYTE_NEGATIVE:
          case BOOLEAN_BYTE:
          case BYTE:
          case INT32:
          case SINGLE:
          case DOUBLE:
            if (!(prop.getValue() instanceof Number)) {
              type = "java.lang.Number";
            }
            break;
          // Decimals must be BigDecimal exactly; a Double or Integer is rejected even though both
          // are Numbers.
          case DECIMAL:
            if (!(prop.getValue() instanceof BigDecimal)) {
              type = "java.math.BigDecimal";
            }
            break;
          // A GUID accepts either a String, passed on without parsing, or an ODataGuid.
          case GUID:
            if (!(prop.getValue() instanceof String || prop.getValue() instanceof ODataGuid)) {
              type = "com.sap.smp.client.odata.ODataGuid";
            }
            break;
          case STRING:
            if (!(prop.getValue() instanceof String)) {
              type = "java.lang.String";
            }
            break;
          // Both date-time kinds require a Calendar; the offset variant differs only in the Value
          // factory chosen below.
          case DATETIME:
          case DATETIME_OFFSET:
            if (!(prop.getValue() instanceof Calendar)) {
              type = "java.lang.Calendar";
            }
            break;
          case BINARY:
            // Only a primitive byte array passes; a Byte[] or another container is rejected.
            if (!(prop.getValue() instanceof byte[])) {
              type = "byte[]";
            }
            break;
          case TIME:
            if (!(prop.getValue() instanceof ODataDuration)) {
              type = "com.sap.smp.client.odata.ODataDuration";
            }
            break;
        }
        // Nothing has been written to the entity yet when this throws, so a failed property leaves
        // its previous value in place.
        if (type != null) {
          throw ODataOfflineException.createWithCode(MessageCode.INVALID_PROPERTY_VALUE_TYPE, loProp.getName(), type);
        }

        // Every cast in this switch was checked by the first switch for the same type.
        switch (loProp.getType()) {
          case BOOLEAN:
            val = Value.boolValue(arena, (Boolean) prop.getValue());
            break;
          case INT64:
            val = Value.int64Value(arena, (Number) prop.getValue());
            break;
          case INT16:
            val = Value.int16Value(arena, (Number) prop.getValue());
            break;
          // The three SBYTE variants and BOOLEAN_BYTE all share int8 storage, while BYTE alone
          // uses byteValue.
          case SBYTE_POSITIVE:
          case SBYTE_NEGATIVE:
          case SBYTE:
          case BOOLEAN_BYTE:
            val = Value.int8Value(arena, (Number) prop.getValue());
            break;
          case BYTE:
            val = Value.byteValue(arena, (Number) prop.getValue());
            break;
          case INT32:
            val = Value.int32Value(arena, (Number) prop.getValue());
            break;
          case SINGLE:
            val =  Value.floatValue(arena, (Number) prop.getValue());
            break;
          case DOUBLE:
            val = Value.doubleValue(arena, (Number) prop.getValue());
            break;
          case DECIMAL:
            // Decimals are stored as plain strings without an exponent, for example new
            // BigDecimal("1E+3") is written as "1000". convertToShimSimpleProperty parses the text
            // back with the BigDecimal constructor.
            val = Value.stringValue(arena, ((BigDecimal) prop.getValue()).toPlainString());
            break;
          case GUID:
            // A String GUID is stored exactly as given, while an ODataGuid is first rendered with
            // guidAsString36.
            if (prop.getValue() instanceof String)
              val = Value.guidValue(arena, (String) prop.getValue());
            else {
              ODataGuid n = (ODataGuid) prop.getValue();
              val = Value.guidValue(arena, n.guidAsString36());
            }
            break;
          case STRING:
            val = Value.stringValue(arena, (String) prop.getValue());
            break;
          case DATETIME:
            val = Value.datetimeValue(arena, (Calendar) prop.getValue());
            break;
          case DATETIME_OFFSET:
            val = Value.datetimeOffsetValue(arena, (Calendar) prop.getValue());
            break;
          case BINARY:
            val = Value.binaryValue(arena, (byte[]) prop.getValue());
            break;
          case TIME:
            // Stored as an ISO 8601 duration string.
            ODataDuration prfx = (ODataDuration) prop.getValue();
            // Every field is written even when zero, in a fixed order. Example: a negative
            // duration of 1 day, 2 hours, 30 minutes and 5.5 seconds gives "-P0Y0M1DT2H30M5.5S",
            // the layout the TIME parser in convertToShimSimpleProperty reads back.
            String temp = (prfx.isNegative() ? "-" : "") + "P";
            temp += prfx.getYears() + "Y";
            temp += prfx.getMonths() + "M";
            temp += prfx.getDays() + "D";
            temp += "T";
            temp += prfx.getHours() + "H";
            temp += prfx.getMinutes() + "M";
            // toPlainString keeps the seconds free of exponent notation, so the text contains only
            // digits, a dot and designators, which the parser accepts.
            temp += prfx.getSeconds().toPlainString() + "S";
            val = Value.stringValue(arena, temp);
            break;
          // EDM_NULL stores a null Value even though a non-null value was supplied.
          case EDM_NULL:
            val = Value.nullValue(arena);
            break;
        }

        // Reached by every non-null value that passed the type check; the Value built by the
        // second switch is written here.
        entity.setProperty(loProp, val);
      }
    }
  }

  /*
   * Metadata
   */

  private static Map<String, ODataMetaEntityContainer> convertToShimMetadataEntityContainers(Edm odataMetadata) {
    // Keyed by container name; a later container with the same name replaces an earlier one in
    // this map.
    Map<String, ODataMetaEntityContainer> containersMap = new HashMap<String, ODataMetaEntityContainer>();
    for (EntityContainer containerEntry : odataMetadata.getEntityContainers()) {
      String containerName = containerEntry.getName();
      Map<String, ODataMetaEntitySet> entitySetsMap = new HashMap<String, ODataMetaEntitySet>();
      Iterable<EntitySet> entitySets = containerEntry.getEntitySets();
      for (EntitySet entitySetEntry : entitySets) {
        String entitySetName = entitySetEntry.getName();
        EntityType entityType = entitySetEntry.getEntityType();
        String entityTypeNamespace = entityType.getNamespace().getName();
        // Entity sets refer to their type by its namespace-qualified name, for example namespace
        // "Sales" and type "Order" give "Sales.Order". This matches the keys convertToShimMetadata
        // uses for entityTypesMap.
        String entityTypeName = entityTypeNamespace + "." + entityType.getName();
        ODataMetaEntitySet entitySetMetadataEntry = new ODataMetaEntitySetDefaultImpl(entitySetName, entityTypeName,
                Collections.<AnnotationName, String>emptyMap());
        entitySetsMap.put(entitySetName, entitySetMetadataEntry);
      }
      // Using empty maps for the function imports and annotations of ODataMetaEntityContainer
      ODataMetaEntityContainer entityContainerMetadataEntry = new ODataMetaEntityContainerDefaultImpl(
              Collections.emptyMap(), entitySetsMap, Collections.<AnnotationName, String>emptyMap());
      // Entity sets are keyed by name within their container, so a duplicate set name keeps only
      // the last one.
      containersMap.put(containerName, entityContainerMetadataEntry);
    }
    return containersMap;
  }

  /**
   * Adds one client navigation property per lodata navigation property to the caller's map,
   * recording the qualified target type name and whether the target is a collection.
   */
  private static void convertToShimMetadataNavigationProperties(EntityType entityType,
                                                                Map<String, ODataMetaNavigationProperty> navPropertiesMap) {
    // Reassigned in both branches of every iteration, so this initial MANY never reaches a result.
    Multiplicity multiplicity = Multiplicity.MANY;
    for (NavigationProperty loNavProp : entityType.getNavigationProperties()) {
      String loNavPropName = loNavProp.getName();
      // Navigation properties in the lodata are unidirectional, the name
      // of the related entity type for them can be calculated as follows.
      String relatedEntityTypeName;
      // The same role rule as fillLODataNavProps: from role 1 takes end 2's type and multiplicity
      // as the target, any other role takes end 1's.
      if (loNavProp.getFromRole() == 1) {
        EntityType relatedEntityType = loNavProp.getRelationship().getEnd2EntityType();
        relatedEntityTypeName = relatedEntityType.getNamespace().getName() + "." + relatedEntityType.getName();
        multiplicity = loNavProp.getRelationship().getEnd2Multiplicity();
      } else {
        EntityType relatedEntityType = loNavProp.getRelationship().getEnd1EntityType();
        relatedEntityTypeName = relatedEntityType.getNamespace().getName() + "." + relatedEntityType.getName();
        multiplicity = loNavProp.getRelationship().getEnd1Multiplicity();
      }
      // Only MANY counts as a collection; any other multiplicity on the target end yields a
      // single-entity navigation property.
      boolean containsMultipleRelatedEntities = (multiplicity == Multiplicity.MANY);
      navPropertiesMap.put(loNavPropName, new ODataMetaNavigationPropertyDefaultImpl(loNavPropName, relatedEntityTypeName,
              containsMultipleRelatedEntities));
    }
  }

  /**
   * Fills the caller's maps with simple properties first, each mapped to the client EDMType and
   * its "Edm." type string. Complex properties follow, typed Complex and never marked as keys. Key
   * property names are appended to keyPropertiesList in declaration order.
   */
  private static void convertToShimMetadataProperties(StructuralType structuralType,
                                                      Map<String, ODataMetaProperty> propertiesMap,
                                                      List<String> keyPropertiesList) {
    // Facets and annotations of the lodata properties are passed as empty maps.
    for (Property loProp : structuralType.getProperties()) {
      String propName = loProp.getName();
      propertiesMap.put(propName,
              new ODataMetaPropertyDefaultImpl(propName,
                      convertToShimEdmType(loProp.getType()),
                      convertToShimEdmTypeString(loProp.getType()),
                      loProp.isKeyProperty(), Collections.emptyMap(), Collections.emptyMap()));
      // Callers pass a null list for complex types, so this line relies on complex type properties
      // never reporting isKeyProperty as true.
      if (loProp.isKeyProperty()) {
        keyPropertiesList.add(propName);
      }
    }

    // Complex properties are put after simple ones, so a complex property sharing a name with a
    // simple one replaces it in the map.
    for (ComplexTypeProperty complexLOProp : structuralType.getComplexTypeProperties()) {
      String complexTypePropName = complexLOProp.getName();
      // The complex type name is qualified with the complex type's own namespace.
      String complexPropertyTypeString = complexLOProp.getComplexType().getNamespace().getName() + "." + complexLOProp.getComplexType().getName();
      propertiesMap.put(complexTypePropName,
              new ODataMetaPropertyDefaultImpl(complexTypePropName,
                      ODataMetaProperty.EDMType.Complex,
                      complexPropertyTypeString,
                      false,
                      Collections.emptyMap(), Collections.emptyMap()));
    }
  }


  /**
   * Builds client metadata in one pass over namespaces. Every entity type and complex type is
   * keyed by "namespace.Name", for example "Sales.Order". Containers are converted separately
   * afterwards, and their entity sets refer to types by that same key. serviceRoot is only handed
   * to the result.
   */
  public static ODataMetadata convertToShimMetadata(Edm odataMetadata, String serviceRoot) {
    Set<String> namespacesSet = new HashSet<String>();
    Map<String, ODataMetaEntityType> entityTypesMap = new HashMap<String, ODataMetaEntityType>();
    Map<String, ODataMetaComplexType> complexTypesMap = new HashMap<String, ODataMetaComplexType>();

    // Namespace names go into a set, so a namespace listed twice is recorded once, although its
    // types are still processed again and overwrite earlier map entries.
    for (Namespace namespace : odataMetadata.getNamespaces()) {
      String namespaceName = namespace.getName();
      // Add current namespace to namespaces map.
      namespacesSet.add(namespaceName);
      for (EntityType entityType : namespace.getEntityTypes()) {
        String entityNamespacedType = namespaceName + "." + entityType.getName();
        Map<String, ODataMetaProperty> propertiesMap = new HashMap<String, ODataMetaProperty>();
        // Filled in declaration order by convertToShimMetadataProperties.
        List<String> keyPropertiesList = new LinkedList<String>();
        Map<String, ODataMetaNavigationProperty> navPropertiesMap = new HashMap<String, ODataMetaNavigationProperty>();
        convertToShimMetadataProperties(entityType, propertiesMap, keyPropertiesList);
        convertToShimMetadataNavigationProperties(entityType, navPropertiesMap);
        // The media flag of the lodata type is carried over; type-level annotations are left
        // empty.
        ODataMetaEntityType temp = new ODataMetaEntityTypeDefaultImpl(propertiesMap, entityNamespacedType,
                entityType.isMediaEntity(), navPropertiesMap, Collections.<AnnotationName, String>emptyMap());
        // Add current entity type to entity types map.
        entityTypesMap.put(entityNamespacedType, temp);
      }
      for (ComplexType complexType : namespace.getComplexTypes()) {
        String complexNamespacedType = namespaceName + "." + complexType.getName();
        Map<String, ODataMetaProperty> propertiesMap = new HashMap<String, ODataMetaProperty>();
        // A null key list is passed because complex types have no keys in the client model.
        convertToShimMetadataProperties(complexType, propertiesMap, null);
        // Add current complex type to complex types map.
        ODataMetaComplexType temp = new ODataMetaComplexTypeDefaultImpl(propertiesMap);
        complexTypesMap.put(complexNamespacedType, temp);
      }
    }

    // Convert the EntityContainer objects and add them to the final metadata object.
    Map<String, ODataMetaEntityContainer> containersMetadataMap = convertToShimMetadataEntityContainers(odataMetadata);

    // Namespaces, types and containers are all gathered before the metadata object is constructed.
    return new ODataMetadataDefaultImpl(namespacesSet, entityTypesMap, complexTypesMap, containersMetadataMap, serviceRoot);
  }

  private static String prependServiceRoot(String serviceRoot, String url) {
    if(url.startsWith("http://") || url.startsWith("https://")) {
      return url;
    }

    if(serviceRoot.endsWith("/") && url.startsWith("/")) {
      url = url.substring(1);
    } else if(!serviceRoot.endsWith("/") && !url.startsWith("/")) {
      serviceRoot = serviceRoot + "/";
    }

    return serviceRoot + url;
  }
    /**
     * Wraps the lodata link URL in an ODataOfflineLink and records its offline state as
     * annotations. Each flag is added only when true, with the value "yes", so a missing
     * annotation means false.
     */
    public static ODataLink convertToShimLink(Link from) {
    Map<AnnotationName, String> annotations = new HashMap<AnnotationName, String>();
    ODataOfflineLink to = new ODataOfflineLink(from.getURL(), annotations);

    if (from.isLocal()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, IS_LOCAL_ANNOTATION), "yes");
    }

    if (from.inErrorState()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, ERROR_STATE_ANNOTATION), "yes");
    }

    if (from.isDeleteError()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, DELETE_ERROR_ANNOTATION), "yes");
    }

    return to;
  }

  /**
   * Builds a client entity from a lodata instance, recursing into inlined related entities.
   * Callers pass the property lists explicitly, while nested calls pass the related type's full
   * lists. container and entitySet are used only to find the association set for inlined content,
   * and serviceRoot only to resolve media links.
   */
  public static ODataEntity convertToShimEntity(EntityTypeInstance entity,
                                                       EntityContainer container,
                                                       EntityType entityType,
                                                       EntitySet entitySet,
                                                       List<Property> simpleProperties,
                                                       List<ComplexTypeProperty> complexProperties,
                                                       List<NavigationProperty> navigationProperties, String serviceRoot)
  {
    // Checked only when assertions are enabled; the ID and edit link feed setResourcePath and
    // every navigation path built below.
    assert entity.getEntityID() != null;
    assert entity.getEditLink() != null;

    // We currently assume that all entities lodata -> to shim contain an edit
    // link and resource path.

    Multiplicity multiplicity = Multiplicity.MANY;
    // Collects offline-vocabulary flags for the entity; each flag is added only when true, so
    // consumers test presence.
    Map<AnnotationName, String> annotations = new HashMap<AnnotationName, String>();

    // Same "namespace.Name" form used as the entity type key in convertToShimMetadata.
    String entityNamespacedType = entityType.getNamespace().getName() + "." + entityType.getName();
    ODataEntity to = new ODataEntityDefaultImpl(entityNamespacedType, annotations);

    to.setEtag(entity.getETag());
    // Kept in a local because the entity ID also forms the deferred navigation paths at the end of
    // this method.
    String resourcePath = entity.getEntityID();
    to.setResourcePath(resourcePath, entity.getEditLink());

    if (entity.isLocal()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, IS_LOCAL_ANNOTATION), "yes");
    }

    if (entity.isFromLocalRelationship()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, FROM_LOCAL_RELATIONSHIP_ANNOTATION), "yes");
    }

    if (entity.inErrorState()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, ERROR_STATE_ANNOTATION), "yes");
    }

    if (entity.isDeleteError()) {
      annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, DELETE_ERROR_ANNOTATION), "yes");
    }

    // Create media resource entry
    if (entityType.isMediaEntity()) {

      URL serverMediaEditLink = null;
      URL mediaReadLink = null;

      // The edit link is optional, but the read link is always resolved. A MalformedURLException
      // from either link skips setMediaLink entirely, so neither link nor content type is set,
      // while the media ETag and annotations below are still applied.
      try{
          String mediaEditLinkString = entity.getMediaEditLink();
          if(mediaEditLinkString != null) {
            serverMediaEditLink = new URL(prependServiceRoot(serviceRoot, mediaEditLinkString));
          }
          mediaReadLink = new URL(prependServiceRoot(serviceRoot, entity.getMediaReadLink()));
          to.setMediaLink(entity.getMediaContentType(), mediaReadLink, serverMediaEditLink);
      } catch(MalformedURLException e) {
          // The media link is left unset.
      }

      // The media ETag is copied for every media entity, whether or not the links above were set.
      to.setMediaEtag(entity.getMediaETag());

      // See if media is offline
      if (entity.isMediaStreamOffline()) {
        // This flag uses the value "true", unlike the "yes" used by the other flags.
        annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, MEDIA_STREAM_IS_OFFLINE_ANNOTATION), "true");
      }

      // See if the server media edit link is set.
      String serverMediaEditLinkString = entity.getServerMediaEditLink();
      // Empty strings count as unset. A set server link is exposed as its raw string, not the URL
      // resolved against the service root.
      if(serverMediaEditLinkString != null && !"".equals(serverMediaEditLinkString)) {
        annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, SERVER_MEDIA_EDIT_LINK_ANNOTATION), serverMediaEditLinkString);
      }

      // See if the server media read link is set.
      String serverMediaReadLinkString = entity.getServerMediaReadLink();
      if(serverMediaReadLinkString != null && !"".equals(serverMediaReadLinkString)) {
        annotations.put(new AnnotationNameDefaultImpl(OFFLINE_VOCABULARY_NAMESPACE, SERVER_MEDIA_READ_LINK_ANNOTATION), serverMediaReadLinkString);
      }
    }

    // Properties
    // Complex Properties
    for (ComplexTypeProperty property : complexProperties) {
      // Complex properties are converted before simple ones, and both write into the same map by
      // name, so a simple property with the same name as a complex one replaces it.
      ODataProperty prop = convertToShimComplexProperty(property, entity.getComplexProperty(property));
      if (prop != null) {
        // A null result means the lodata instance holds no value, so the property is left out
        // rather than set to null.
        to.getProperties().put(prop.getName(), prop);
      }
    }

    // Simple Properties.
    for(Property property : simpleProperties) {
      ODataProperty prop = convertToShimSimpleProperty(property, entity.getProperty(property));
      if (prop != null) {
        to.getProperties().put(prop.getName(), prop);
      }
    }

    // Navigation Property Links
    for (NavigationProperty property : navigationProperties) {
      // Every declared navigation property gets an entry whose association path is built from the
      // entity's resource path, for example "Orders(1)/$links/Items". Its content is then either
      // inlined data or a deferred path.
      ODataNavigationProperty ret = new ODataNavigationPropertyDefaultImpl();
      String navPropName = property.getName();
      ret.setAssociationResourcePath(to.getResourcePath() + "/$links/" + navPropName);

      to.setNavigationProperty(navPropName, ret);

      InlineEntities inlineEntities = entity.getInlineEntities(property);
      if (inlineEntities != null) {

        // The related entity set is the opposite end of the association set, chosen by from role
        // the same way as in the metadata conversion.
        AssociationSet associationSet = container.getAssociationSet(entitySet, property);
        assert(associationSet != null);
        multiplicity = inlineEntities.getMultiplicity();
        EntitySet relatedEntitySet = (property.getFromRole() == 1) ? associationSet.getEnd2EntitySet() : associationSet
                .getEnd1EntitySet();
        // Checked only with assertions enabled: a single-valued end must hold at most one inline
        // instance.
        assert(multiplicity == Multiplicity.MANY || inlineEntities.getNumberOfEntityTypeInstances() <= 1);

        if (multiplicity == Multiplicity.MANY) {
          // An inlined collection becomes an entity set whose resource path is the related set's
          // name, holding one converted entity per inline instance. An empty inline list still
          // yields an empty set rather than a deferred path.
          ODataEntitySetDefaultImpl entitySetEntries = new ODataEntitySetDefaultImpl(0, null, null);
          ret.setNavigationContent(entitySetEntries);
          entitySetEntries.setResourcePath(relatedEntitySet.getName());
          List<ODataEntity> entries = new ArrayList<ODataEntity>();
          entitySetEntries.setEntities(entries);
          // The related type's property lists are read once and shared by every recursive call for
          // this navigation property.
          EntityType relatedEntityType = relatedEntitySet.getEntityType();
          List<Property> childProperties = relatedEntityType.getProperties();
          List<ComplexTypeProperty> childComplexProperties = relatedEntityType.getComplexTypeProperties();
          List<NavigationProperty> childNavigationProperties = relatedEntityType.getNavigationProperties();

          // Each nested call gets the related type and set, so deeper inline levels resolve their
          // own association sets.
          for (EntityTypeInstance entryLoop3 : inlineEntities.getEntityTypeInstances()) {
            ODataEntity nestedEntry = convertToShimEntity(entryLoop3, container, relatedEntityType, relatedEntitySet, childProperties, childComplexProperties, childNavigationProperties, serviceRoot);
            assert (entitySetEntries != null);
            entries.add(nestedEntry);
          }
        } else {

          EntityTypeInstance inlineEntity = inlineEntities.getEntityTypeInstance();
          // When a single-valued inline holds no instance, the navigation content stays unset,
          // unlike the deferred case below, which always sets a path.
          if (inlineEntity != null) {

            EntityType relatedEntityType = relatedEntitySet.getEntityType();
            ret.setNavigationContent(convertToShimEntity(inlineEntity, container, relatedEntityType, relatedEntitySet,
                    relatedEntityType.getProperties(), relatedEntityType.getComplexTypeProperties(),
                    relatedEntityType.getNavigationProperties(), serviceRoot));
          }

        }
      } else {
        // Not in-lining, inserting a lazy navigation property.
        ret.setNavigationContent(resourcePath + "/" + property.getName());
      }
    }

    return to;
  }

  /**
   * Reverse of the per-property fillLODataEntity: maps a stored Value back to the Java type the
   * client model expects. A null Value means the property is absent and returns null so callers
   * skip it. A NULL_TYPE value returns a property on which setValue is never called.
   */
  public static ODataProperty convertToShimSimpleProperty(Property fromProperty, Value fromValue) {
    // No value for this property.
    if(fromValue == null) {
        return null;
    }
    
    Object toValue = null;
    ODataProperty to = new ODataPropertyDefaultImpl(fromProperty.getName());

    if(fromValue.getType() != ValueType.NULL_TYPE) {
        // The switch is on the declared property type, not the stored value type; the asserts
        // compare the two only when assertions are enabled.
        switch (fromProperty.getType()) {
            case BOOLEAN:
                assert (fromValue.getType() == ValueType.BOOLEAN_TYPE);
                to.setValue(fromValue.getBoolean());
                break;
            case INT64:
                assert (fromValue.getType() == ValueType.INT64_TYPE);
                to.setValue(fromValue.getInt64());
                break;
            case INT16:
                assert (fromValue.getType() == ValueType.INT16_TYPE);
                to.setValue(fromValue.getInt16());
                break;
            case SBYTE_POSITIVE:
            case SBYTE_NEGATIVE:
            case SBYTE:
            case BOOLEAN_BYTE:
                assert (fromValue.getType() == ValueType.INT8_TYPE);
                to.setValue(fromValue.getInt8());
                break;
            case BYTE:
                assert (fromValue.getType() == ValueType.BYTE_TYPE);
                to.setValue(fromValue.getByte());
                break;
            case INT32:
                assert (fromValue.getType() == ValueType.INT32_TYPE);
                to.setValue(fromValue.getInt32());
                break;
            case SINGLE:
                assert (fromValue.getType() == ValueType.FLOAT_TYPE);
                // Boxed explicitly so the property holds a Float or Double object.
                to.setValue(new Float(fromValue.getFloat()));
                break;
            case DOUBLE:
                assert (fromValue.getType() == ValueType.DOUBLE_TYPE);
                to.setValue(new Double(fromValue.getDouble()));
                break;
            case DECIMAL:
                assert (fromValue.getType() == ValueType.STRING_TYPE);
                String helper = fromValue.getString();
                // An empty stored decimal string reads as 0.0 instead of failing in the BigDecimal
                // constructor.
                if (helper.length() == 0) {
                    helper = "0.0";
                }
                to.setValue(new BigDecimal(helper));
                break;
            case GUID:
                assert (fromValue.getType() == ValueType.GUID_TYPE);
                String helper2 = fromValue.getGuid();
                // A GUID is always returned as an ODataGuid, even if it was written from a String.
                to.setValue(ODataGuidDefaultImpl.initWithString36(helper2));
                break;
            case STRING:
                assert (fromValue.getType() == ValueType.STRING_TYPE);
                to.setValue(fromValue.getString());
                break;
            case DATETIME:
                assert (fromValue.getType() == ValueType.DATETIME_TYPE);
                to.setValue(fromValue.getDatetime());
                break;
            case DATETIME_OFFSET:
                assert (fromValue.getType() == ValueType.STRING_TYPE);
                to.setValue(fromValue.getDatetimeOffset());
                break;
            case BINARY:
                assert (fromValue.getType() == ValueType.BINARY_TYPE);
                to.setValue(fromValue.getBinary());
                break;
            case TIME:
                // Parse the ISO 8601 duration string.
                assert (fromValue.getType() == ValueType.STRING_TYPE);
                // Example: "-P0Y0M1DT2H30M5.5S" sets negative, then years 0, months 0 and days 1,
                // and after T hours 2, minutes 30 and seconds 5.5. Digits and dots collect in temp
                // until a designator consumes and clears them, and 'M' means months before T and
                // minutes after it.
                String duration = fromValue.getString();
                ODataDuration t = new ODataDurationDefaultImpl();
                boolean timeFlag = false;
                StringBuilder temp = new StringBuilder();
                // An empty string skips parsing and returns a newly constructed ODataDuration with
                // none of its setters called.
                if (duration.length() > 0) {
                    for (int i = 0; i < duration.length(); i++) {
                        char value = duration.charAt(i);
                        switch (value) {
                            case '-':
                                t.setNegative(true);
                                break;
                            case 'P':
                                break;
                            case 'T':
                                timeFlag = true;
                                break;
                            case 'Y':
                                // A designator with no digits before it makes Integer.parseInt
                                // receive an empty string and throw NumberFormatException.
                                t.setYears(Integer.parseInt(temp.toString()));
                                temp.setLength(0);
                                break;
                            case 'M':
                                if (timeFlag) {
                                    t.setMinutes(Integer.parseInt(temp.toString()));
                                } else {
                                    t.setMonths(Integer.parseInt(temp.toString()));
                                }
                                temp.setLength(0);
                                break;
                            case 'D':
                                t.setDays(Integer.parseInt(temp.toString()));
                                temp.setLength(0);
                                break;
                            case 'H':
                                t.setHours(Integer.parseInt(temp.toString()));
                                temp.setLength(0);
                                break;
                            case 'S':
                                t.setSeconds(new BigDecimal(temp.toString()));
                                temp.setLength(0);
                                break;
                            case '.':
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                temp.append(value);
                                break;
                            // Any other character is only asserted against; with assertions
                            // disabled it is ignored and parsing continues.
                            default:
                                // Unexpected character
                                assert (false);
                        }
                    }
                }
                // The populated duration is stored even if no designators were found.
                toValue = t;
                to.setValue(toValue);
                break;
            case EDM_NULL:
                to.setValue(null);
                break;
        }
    }

    return to;
  }

  /**
   * Recursive mirror of the structural fillLODataEntity. A null instance means absent and returns
   * null, and a null-flagged instance yields a property with a null value. Otherwise a new
   * ODataPropMap is filled with nested complex properties, then simple ones, leaving out any that
   * convert to null.
   */
  public static ODataProperty convertToShimComplexProperty(ComplexTypeProperty fromProperty, ComplexTypeInstance fromComplexProperty) {
    ComplexType fromComplexType = fromProperty.getComplexType();
    ODataPropMap toNestedPropertiesMap = null;

    if (fromComplexProperty == null) {
      return null;
    }

    String toPropName = fromProperty.getName();
    ODataProperty to = new ODataPropertyDefaultImpl(toPropName);

    if (fromComplexProperty.isNull()) {
      to.setValue(null);
    } else {
        toNestedPropertiesMap = new ODataPropMapDefaultImpl();
        // The map is attached first and filled in place, so the returned property already holds
        // every nested entry.
        to.setValue(toNestedPropertiesMap);
        for (ComplexTypeProperty complexTypeProperty : fromComplexType.getComplexTypeProperties()) {
          ODataProperty n = convertToShimComplexProperty(complexTypeProperty, fromComplexProperty.getComplexProperty(complexTypeProperty));
          if (n != null) {
            toNestedPropertiesMap.put(n.getName(), n);
          }
        }
        for (Property loProp : fromComplexType.getProperties()) {
          ODataProperty n = convertToShimSimpleProperty(loProp, fromComplexProperty.getProperty(loProp));
          if (n != null) {
            toNestedPropertiesMap.put(n.getName(), n);
          }
        }
    }

    return to;
  }

  /**
   * SBYTE maps to SByte, while SBYTE_POSITIVE, SBYTE_NEGATIVE and BOOLEAN_BYTE are reported as
   * Byte together with BYTE. EDM_NULL and any unlisted constant fall back to Null.
   */
  private static EDMType convertToShimEdmType(EdmType type) {
    switch(type) {
      case BOOLEAN:
        return EDMType.Boolean;
      case INT64:
        return EDMType.Int64;
      case INT16:
        return EDMType.Int16;
      case SBYTE:
        return EDMType.SByte;
      case SBYTE_POSITIVE:
      case SBYTE_NEGATIVE:
      case BOOLEAN_BYTE:
      case BYTE:
        return EDMType.Byte;
      case INT32:
        return EDMType.Int32;
      case SINGLE:
        return EDMType.Single;
      case DOUBLE:
        return EDMType.Double;
      case DECIMAL:
        return EDMType.Decimal;
      case GUID:
        return EDMType.Guid;
      case STRING:
        return EDMType.String;
      case DATETIME:
        return EDMType.DateTime;
      case DATETIME_OFFSET:
        return EDMType.DateTimeOffset;
      case BINARY:
        return EDMType.Binary;
      case TIME:
        return EDMType.Time;
      case EDM_NULL:
      default:
        return EDMType.Null;
    }
  }

  /**
   * Follows the same grouping as convertToShimEdmType, with the "Edm."-prefixed name. EDM_NULL and
   * any unlisted constant return null, which becomes the property's type string.
   */
  private static String convertToShimEdmTypeString(EdmType type) {
    switch(type) {
      case BOOLEAN:
        return "Edm.Boolean";
      case INT64:
        return "Edm.Int64";
      case INT16:
        return "Edm.Int16";
      case SBYTE:
        return "Edm.SByte";
      case SBYTE_POSITIVE:
      case SBYTE_NEGATIVE:
      case BOOLEAN_BYTE:
      case BYTE:
        return "Edm.Byte";
      case INT32:
        return "Edm.Int32";
      case SINGLE:
        return "Edm.Single";
      case DOUBLE:
        return "Edm.Double";
      case DECIMAL:
        return "Edm.Decimal";
      case GUID:
        return "Edm.Guid";
      case STRING:
        return "Edm.String";
      case DATETIME:
        return "Edm.DateTime";
      case DATETIME_OFFSET:
        return "Edm.DateTimeOffset";
      case BINARY:
        return "Edm.Binary";
      case TIME:
        return "Edm.Time";
      case EDM_NULL:
      default:
        return null;
    }
  }



  /********************
   * DEEP INSERT HELPERS
   ********************/
  public static ODataEntity getDeepInsertChild(ODataEntity entity, String navPropName)
  {
    // Precondition: the navigation property exists and holds a single entity, as a result of 1
    // from hasDeepInsertChild confirms; otherwise this throws NullPointerException or
    // ClassCastException.
    return (ODataEntity)entity.getNavigationProperty(navPropName).getNavigationContent();
  }

  /**
   * Three-way result: 1 for a single-entity deep insert, -1 for an entity set, and 0 when the
   * property is absent or has any other navigation type, such as a resource path.
   */
  public static int hasDeepInsertChild(ODataEntity entity, String navPropName)
  {
      ODataNavigationProperty navProp = entity.getNavigationProperty(navPropName);
      if(navProp == null) {
        return 0;
      } else if(navProp.getNavigationType() == ODataNavigationProperty.Type.Entity) {
        return 1;
      } else if(navProp.getNavigationType() == ODataNavigationProperty.Type.EntitySet) {
        return -1;
      } else {
        return 0;
      }
  }
}
