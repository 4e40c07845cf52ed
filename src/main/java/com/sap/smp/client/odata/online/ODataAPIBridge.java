package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataGuid;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataAnnotationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataAnnotationTermDefaultImpl;
import com.sap.smp.client.odata.impl.ODataComplexValueCollectionDefaultImpl;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEnumDefaultImpl;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkListDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyPathDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyPathDefaultImpl;
import com.sap.smp.client.odata.impl.ODataValueCollectionDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaFunctionImportDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaFunctionParameterDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.core.GUID;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.AnnotationList;
import com.sap.xscript.data.AnnotationTerm;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.CharValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexTypeMap;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataMethodMap;
import com.sap.xscript.data.DataPath;
import com.sap.xscript.data.DataSchemaMap;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntityContainerMap;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityTypeMap;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.EnumValue;
import com.sap.xscript.data.EnumValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.GuidValue;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.IntegerValue;
import com.sap.xscript.data.LocalDate;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LocalTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.Parameter;
import com.sap.xscript.data.ParameterList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringMap;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.TypeFacets;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.data.UrlConventions;
import com.sap.xscript.data.YearMonthDuration;
import com.sap.xscript.json.JsonException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Helper to convert between ODataAPI and the legacy XScript library.
 */
enum ODataAPIBridge {
    /**
     * The single enum constant; the instance conversion methods are called on it, while
     * convertTypeFromXScript and isXScriptException are static and need no instance.
     */
    inst;

    /**
     * Maps an XScript DataType to the EDM type enum by switching on its numeric code;
     * createODataMetaProperties, createFunctionImportMap, the annotation-term builder and the
     * value-list case of convertDataFromXScript all rely on this one table.
     */
    static ODataMetaProperty.EDMType convertTypeFromXScript(com.sap.xscript.data.DataType xstype)
    throws ODataParserException {
        try {
            // Two pairs of codes share a target: codes 1 and 4 both give String and codes 9 and 10
            // both give Decimal, so the EDM type alone does not tell which XScript code it came
            // from.
            switch (xstype.getCode()) {
                case 3:
                    return ODataMetaProperty.EDMType.Boolean;
                case 13:
                    return ODataMetaProperty.EDMType.Byte;
                case 5:
                    return ODataMetaProperty.EDMType.SByte;
                case 24:
                    return ODataMetaProperty.EDMType.DateTime;
                case 25:
                    return ODataMetaProperty.EDMType.DateTimeOffset;
                case 12:
                    return ODataMetaProperty.EDMType.Double;
                case 6:
                    return ODataMetaProperty.EDMType.Int16;
                case 7:
                    return ODataMetaProperty.EDMType.Int32;
                case 8:
                    return ODataMetaProperty.EDMType.Int64;
                case 1:
                    return ODataMetaProperty.EDMType.String;
                case 2:
                    return ODataMetaProperty.EDMType.Binary;
                case 10:
                    return ODataMetaProperty.EDMType.Decimal;
                case 11:
                    return ODataMetaProperty.EDMType.Single;
                case 18:
                    return ODataMetaProperty.EDMType.Guid;
                case 26:
                    return ODataMetaProperty.EDMType.Time;
                case 4:
                    return ODataMetaProperty.EDMType.String;
                case 9:
                    return ODataMetaProperty.EDMType.Decimal;
                // Any code not listed above falls here, so callers that need to tell a real
                // complex type apart check isComplex() themselves before calling, as
                // createODataMetaProperties and the term builder do.
                default:
                    return ODataMetaProperty.EDMType.Complex;
            }
        } catch (final RuntimeException e) {
            // Reached for example when xstype is null, since getCode() then throws a
            // NullPointerException; that class is outside com.sap.xscript, so it is rethrown as
            // InternalError rather than DataDeserializationError.
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge.convertTypeFromXScript was unable to convert :" + xstype, e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Static cache of converted annotation terms keyed by qualified name, shared by every call in
     * the process; nothing in this class removes entries, so a term seen once is reused by all
     * later metadata conversions that name it.
     */
    private static Map<String, ODataMetaAnnotationTerm> globalAnnotationTerms = new HashMap<String, ODataMetaAnnotationTerm>();

    /**
     * Looks only at the thrown object's own class name, not its cause, so any class in
     * com.sap.xscript or its subpackages counts; this decides between the format-specific error
     * code and InternalError in every catch block here.
     */
    public static boolean isXScriptException(final RuntimeException e) {
        return e.getClass().getName().startsWith("com.sap.xscript");
    }
    /**
     * Builds an ODataEntity from one XScript entity: structural properties first, then read/edit
     * links, then media links for media types, then navigation properties, recursing for inline
     * entities and sets. Returns null for a null entity; dataContext is only used when neither
     * link is present.
     */
    public ODataEntity createEntity(final EntityValue legacyEntity, final CsdlDocument csdl, final DataContext dataContext, final URL baseURL, final boolean isJson)
    throws ODataParserException {
        try {
            if (legacyEntity == null) {
                return null;
            }
            final EntityType legacyEntityType = legacyEntity.getEntityType();
            // The new entity is named after the XScript entity type's name, which is the name
            // createXScriptEntity later passes back to csdlMetadata.getEntityType.
            final ODataEntityDefaultImpl entity = new ODataEntityDefaultImpl(legacyEntityType.getName());

            entity.setEtag(legacyEntity.getEntityTag());

            // Only structural properties are walked here; navigation properties come from a
            // separate list further down.
            final PropertyInfoList legacyStructuralProperties = legacyEntityType.getStructuralProperties();

            for (int i = 0; i < legacyStructuralProperties.length(); i++) {
                final PropertyInfo propertyInfo = legacyStructuralProperties.get(i);
                // Complex properties are added without a null check, so handleComplexProperty
                // receives whatever value the entity holds and the property is always present in
                // the map.
                if (propertyInfo.getType().isComplex()) {

                    final DataValue value = legacyEntity.getValue(propertyInfo);
                    final ODataPropMap propertyMap = handleComplexProperty(value, propertyInfo.getType());
                    entity.getProperties().put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), propertyMap));
                } else {
                    final DataValue dataValue = legacyEntity.getValue(propertyInfo);
                    // A null scalar value leaves the property out of the map entirely instead of
                    // adding it with a null value, so readers of getProperties() see it as absent.
                    if (dataValue != null) {
                        final Object value = convertDataFromXScript(legacyEntity.getValue(propertyInfo));
                        final ODataProperty propMapDefaultImpl = new ODataPropertyDefaultImpl(propertyInfo.getName(), value);
                        entity.getProperties().put(propertyInfo.getName(), propMapDefaultImpl);
                    }
                }
            }

            // Link fallback: with both links set they are kept as is; with only an edit link the
            // read link copies it; with neither, both become the canonical URL; with only a read
            // link the edit link stays null.
            String readLink = legacyEntity.getReadLink();
            String editLink = legacyEntity.getEditLink();

            if (readLink == null && editLink != null) {
                readLink = editLink;
            } else if (readLink == null && editLink == null) {
                // formatCanonical builds the URL from the entity's key values and the expected set
                // carried by dataContext, which is why callers pass a context built with
                // withExpected(entitySet).
                readLink = editLink = UrlConventions.formatCanonical(legacyEntity, dataContext);
            }
            entity.setResourcePath(readLink);
            entity.setEditResourcePath(editLink);

            // Media links are built by appending the read or edit link and "/$value" to the base
            // URL; baseURL must be non-null here, otherwise the NullPointerException ends in the
            // outer catch as InternalError.
            if (legacyEntity.getEntityType().isMedia()) {
                try {
                    final URL mediaLink;
                    final URL editMediaLink;
                    final String bURL = baseURL.toString();
                    // Joins with exactly one slash: a base ending in "/" is used as is, otherwise
                    // "/" is inserted, so base S or S/ with read link Photos(1) both give
                    // S/Photos(1)/$value.
                    if (bURL.endsWith("/")) {
                        mediaLink = new URL(bURL + readLink + "/$value");
                        // The edit media link is null only when editLink is null, which after the
                        // fallback above happens only when the entity had a read link but no edit
                        // link.
                        editMediaLink = editLink == null ? null : new URL(bURL + editLink + "/$value");
                    } else {
                        mediaLink = new URL(bURL + "/" + readLink + "/$value");
                        editMediaLink = editLink == null ? null : new URL(bURL + "/" + editLink + "/$value");
                    }
                    final String mediaContentType = legacyEntity.getMediaType();

                    entity.setMediaLink(mediaContentType, mediaLink, editMediaLink);
                } catch (final MalformedURLException e) {
                    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert media Entity.", e);
                    throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
                }
            }

            //navigation properties
            final PropertyInfoList legacyNavigationProperties = legacyEntityType.getNavigationProperties();
            // Each navigation property with a value becomes one
            // ODataNavigationPropertyDefaultImpl; a fresh instance is created per loop pass and
            // only registered when the value is non-null.
            for (int i = 0; i < legacyNavigationProperties.length(); i++) {
                final ODataNavigationPropertyDefaultImpl nav = new ODataNavigationPropertyDefaultImpl();

                final PropertyInfo propertyInfo = legacyNavigationProperties.get(i);
                final DataValue propValue = legacyEntity.getValue(propertyInfo);
                // A null navigation value means the property is not set on the ODataEntity at all,
                // so getNavigationProperty returns nothing for it.
                if (propValue != null) {
                    final DataType propType = propertyInfo.getType();
                    if (propType.isEntity()) {
                        final EntityValue entityValue = (EntityValue) propValue;
                        // A deferred single navigation stores its read link as a String content,
                        // while an expanded one stores a full ODataEntity, so readers must check
                        // the content type.
                        if (entityValue.isDeferred() == true) {
                            nav.setNavigationContent(entityValue.getReadLink());
                        } else {
                            // The inline entity gets its own DataContext expecting its own entity
                            // set, so that the canonical-link fallback for it is computed against
                            // the right set rather than the parent's.
                            final DataContext context = new DataContext(csdl).withExpected(entityValue.getEntitySet());
                            nav.setNavigationContent(createEntity((EntityValue) propValue, csdl, context, baseURL, isJson));
                        }
                    } else if (propType.isEntityList()) {
                        // The cast passes through Object because the static types do not allow a
                        // direct cast from DataValue to EntityValueList.
                        final EntityValueList entityValueList = (EntityValueList) (Object) propValue;
                        if (entityValueList.isDeferred() == true) {
                            nav.setNavigationContent(entityValueList.getReadLink());
                        } else {
                            // Expanded collections go through createEntitySet, which builds a
                            // separate DataContext for each member and also collects deleted
                            // entries.
                            nav.setNavigationContent(createEntitySet(entityValueList, csdl, baseURL, isJson));
                        }
                    } else {
                        // Any navigation type that is neither entity nor entity list is rejected
                        // with a ValidationError after logging.
                        final ODataParserException e = new ODataParserException(ODataParserException.ErrorCode.ValidationError,
                                "Illegal Navigation PropertyType: " + propertyInfo.getName() + ", type: " + propType);
                        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                            OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to handle Illegal Navigation PropertyType", e);
                        throw e;
                    }
                    entity.setNavigationProperty(propertyInfo.getName(), nav);
                }
            }

            return entity;

        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge.createEntity was unable to convert Entity.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Converts an XScript entity list into an ODataEntitySet, splitting members into converted
     * entities and ids of deleted entries, and copying the delta, read and next links. Returns
     * null for a null list.
     */
    public ODataEntitySet createEntitySet(final EntityValueList entityValueList, final CsdlDocument csdl, final URL baseURL, final boolean isJson)
    throws ODataParserException {
        try {
            if (entityValueList == null) {
                return null;
            }

            final List<ODataEntity> entitites = new ArrayList<ODataEntity>();
            final Set<String> deletedEntities = new HashSet<String>();
            for (int i = 0; i < entityValueList.length(); i++) {
                final EntityValue entityValue = entityValueList.get(i);
                // Deleted entries are reported only by their entity id in the deleted set and are
                // never converted to entities. An id under the service root is kept relative to
                // it, the form of ODataEntity.getResourcePath() that a cached set is matched by.
                if (entityValue.isDeleted()) {
                    // The root always ends in exactly one slash, so for base S the root is S/ and
                    // an id S/Products(1) is stored as Products(1); an id not under the root is
                    // stored whole.
                    final String root = baseURL.toString().endsWith("/") ? baseURL.toString() : baseURL + "/";
                    final String id = entityValue.getEntityId();
                    deletedEntities.add(id.startsWith(root) ? id.substring(root.length()) : id);
                } else {
                    // Each live member gets a context expecting its own entity set, needed by
                    // createEntity when it has to build a canonical link.
                    final DataContext dataContext = new DataContext(csdl).withExpected(entityValue.getEntitySet());
                    entitites.add(createEntity(entityValue, csdl, dataContext, baseURL, isJson));
                }
            }
            // The count is the length of the whole XScript list, including deleted entries: a list
            // of 5 with 2 deleted gives 3 entities, 2 deleted ids and a count of 5.
            final int count = entityValueList.length();
            final String deltaPath = entityValueList.getDeltaLink();
            final ODataEntitySetDefaultImpl entitySet = new ODataEntitySetDefaultImpl(count, deltaPath, deletedEntities);
            entitySet.setEntities(entitites);
            // Read and next links are copied as given, including null, and createFeed copies them
            // back in the other direction only when non-null.
            entitySet.setResourcePath(entityValueList.getReadLink());
            entitySet.setNextResourcePath(entityValueList.getNextLink());

            return entitySet;

        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create EntitySet.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Converts one top-level property value; complex values become an ODataPropMap, everything
     * else goes through convertDataFromXScript. value must be non-null, since value.getDataType()
     * on null throws and is reported as InternalError.
     */
    public ODataProperty createProperty(final String propertyName, final com.sap.xscript.data.DataValue value)
    throws ODataParserException {
        try {
            final ODataProperty property = new ODataPropertyDefaultImpl(propertyName);
            if (value.getDataType().isComplex()) {
                property.setValue(handleComplexProperty(value, value.getDataType()));
            } else {
                property.setValue(convertDataFromXScript(value));
            }
            return property;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Property.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }
    /**
     * Turns an XScript entity reference into an ODataLink: a deferred entity yields its read link;
     * otherwise only a value whose type code is 1 is converted to a string link, and any other
     * type yields null.
     */
    public ODataLink createLink(final com.sap.xscript.data.EntityValue value)
    throws ODataParserException {
        try {
            if (value == null) {
                return null;
            }

            if (value.isDeferred()) {
                return new ODataLinkDefaultImpl(value.getReadLink());
            }

            // only string-typed values can be turned into a link
            if (value.getDataType().getCode() != 1) {
                return null;
            }

            return new ODataLinkDefaultImpl((String) convertDataFromXScript(value));
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Link.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Converts each entry with createLink, keeping list order; entries for which createLink
     * returns null are added as null, so the link list has exactly values.length() elements.
     */
    public ODataLinkList createLinkList(final com.sap.xscript.data.EntityValueList values)
    throws ODataParserException {
        try {
            final ArrayList<ODataLink> links = new ArrayList<ODataLink>();
            for (int i = 0; i < values.length(); i++) {
                links.add(createLink(values.get(i)));
            }
            return new ODataLinkListDefaultImpl(links);
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create LinkList.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Converts a complex value into an ODataPropMap by walking the complex type's structural
     * properties and recursing for nested complex properties; scalar members go through
     * convertDataFromXScript, so a null member value becomes a property with a null value.
     */
    private ODataPropMap handleComplexProperty(final com.sap.xscript.data.DataValue dataValue, final com.sap.xscript.data.DataType dataType)
    throws ODataParserException {
        try {
            final ODataPropMapDefaultImpl complex = new ODataPropMapDefaultImpl();
            // If the given type is not complex, no cast is tried and an empty map is returned.
            if (dataType.isComplex()) {
                final com.sap.xscript.data.ComplexValue complexValue = (com.sap.xscript.data.ComplexValue) dataValue;
                // The double cast through Object is needed because DataType and ComplexType are
                // not directly castable in the static types.
                final com.sap.xscript.data.ComplexType complexType = (com.sap.xscript.data.ComplexType) (Object) dataType;
                final com.sap.xscript.data.PropertyInfoList propertiesInfo = complexType.getStructuralProperties();
                for (int i = 0; i < propertiesInfo.length(); i++) {
                    final com.sap.xscript.data.PropertyInfo propertyInfo = propertiesInfo.get(i);
                    final com.sap.xscript.data.DataValue value = complexValue.getValue(propertyInfo);

                    // Nested complex members recurse with the member's declared type, so the depth
                    // of the result follows the depth of the type definition.
                    if (propertyInfo.getDataType().isComplex()) {
                        complex.put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), handleComplexProperty(value, propertyInfo.getType())));
                    } else {
                        complex.put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), convertDataFromXScript(value)));
                    }
                }
            }
            return complex;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge  was unable to handle ComplexProperty.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Maps one XScript value to a plain Java or ODataAPI object by switching on its type code and
     * casting to the matching XScript class. Returns null for null; codes not listed raise
     * DataDeserializationError. Recurses for complex values and for list elements.
     */
    public Object convertDataFromXScript(final com.sap.xscript.data.DataValue value)
    throws ODataParserException {
        try {
            if (value == null) {
                return null;
            }

            // The cast in each case must match the code; a value whose class does not fit its code
            // throws ClassCastException, which the outer catch turns into InternalError.
            switch (value.getDataType().getCode()) {
                case 1:
                    return ((StringValue) value).getValue();
                case 2:
                    return ((BinaryValue) value).getValue();
                case 3:
                    return ((BooleanValue) value).getValue();
                case 4:
                    return ((CharValue) value).getValue();
                case 5:
                    return ((ByteValue) value).getValue();
                case 13:
                    return ((UnsignedByte) value).getValue();
                case 10:
                    return ((DecimalValue) value).getValue();
                case 6:
                    return ((ShortValue) value).getValue();
                case 7:
                    return ((IntValue) value).getValue();
                case 8:
                    return ((LongValue) value).getValue();
                case 9:
                    return ((IntegerValue) value).getValue();
                case 12:
                    return ((DoubleValue) value).getValue();
                case 11:
                    return ((FloatValue) value).getValue();
                case 18:
                    // The GUID is passed as its binary form; convertDataToXScript goes back
                    // through GUID.fromBinary on guidAsBinary(), so both directions use the same
                    // byte form.
                    return ODataGuidDefaultImpl.initWithBinary(((GuidValue) value).getValue().toBinary());
                case 24: {
                    final LocalDateTime date = (LocalDateTime) value;
                    // getInstance() uses the default time zone, so the date-time fields are read
                    // as wall-clock time in that zone, not as an instant.
                    final Calendar calendar = Calendar.getInstance();
                    // clear() empties every field first so that nothing of the current time, such
                    // as milliseconds, leaks into the result.
                    calendar.clear();
                    calendar.set(Calendar.YEAR, date.getYear());
                    // Calendar months start at 0, so XScript month 3 is stored as 2;
                    // convertDataToXScript adds the 1 back.
                    calendar.set(Calendar.MONTH, date.getMonth() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                    calendar.set(Calendar.DAY_OF_WEEK, date.getDayOfWeek());
                    calendar.set(Calendar.DAY_OF_YEAR, date.getDayOfYear());
                    calendar.set(Calendar.HOUR_OF_DAY, date.getHour());
                    calendar.set(Calendar.MINUTE, date.getMinute());
                    calendar.set(Calendar.SECOND, date.getSecond());
                    // The nano field divided by 1000 becomes the millisecond field, the inverse of
                    // convertDataToXScript, which multiplies milliseconds by 1000: 123000 gives
                    // 123 and back.
                    calendar.set(Calendar.MILLISECOND, date.getNano() / 1000);
                    return calendar;
                }
                case 25: {
                    // The fields of a GlobalDateTime are in UTC, so they are set on a UTC calendar.
                    final GlobalDateTime date = (GlobalDateTime) value;
                    final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.clear();
                    calendar.set(Calendar.YEAR, date.getYear());
                    calendar.set(Calendar.MONTH, date.getMonth() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                    calendar.set(Calendar.DAY_OF_WEEK, date.getDayOfWeek());
                    calendar.set(Calendar.DAY_OF_YEAR, date.getDayOfYear());
                    calendar.set(Calendar.HOUR_OF_DAY, date.getHour());
                    calendar.set(Calendar.MINUTE, date.getMinute());
                    calendar.set(Calendar.SECOND, date.getSecond());
                    calendar.set(Calendar.MILLISECOND, date.getNano() / 1000);
                    return calendar;
                }
                // Only time fields are set; after clear() the date fields read back as the
                // calendar's defaults, 1 January 1970.
                case 23: {
                    final LocalTime date = (LocalTime) value;
                    final Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(Calendar.HOUR_OF_DAY, date.getHour());
                    calendar.set(Calendar.MINUTE, date.getMinute());
                    calendar.set(Calendar.SECOND, date.getSecond());
                    calendar.set(Calendar.MILLISECOND, date.getNano() / 1000);
                    return calendar;
                }
                // Only date fields are set; after clear() the time of day reads back as
                // 00:00:00.000.
                case 22: {
                    final LocalDate date = (LocalDate) value;
                    final Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    calendar.set(Calendar.YEAR, date.getYear());
                    calendar.set(Calendar.MONTH, date.getMonth() - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, date.getDay());
                    return calendar;
                }
                // Builds a day-time ODataDuration; days, hours and minutes are copied as is and
                // fractional seconds are folded into one BigDecimal.
                case 26: {
                    final DayTimeDuration date = (DayTimeDuration) value;
                    final ODataDuration duration = new ODataDurationDefaultImpl();
                    duration.setDays(date.getDays());
                    duration.setHours(date.getHours());
                    duration.setMinutes(date.getMinutes());
                    // The nanos value is read with scale 6, so seconds 5 and nanos 250000 give 5 +
                    // 0.250000 = 5.250000; convertDataToXScript splits this back into 5 and
                    // 250000.
                    duration.setSeconds(BigDecimal.valueOf(date.getSeconds()).add(BigDecimal.valueOf(date.getNanos(), 6)));
                    // Only a negative sign sets the flag; zero and positive signs leave the
                    // duration at its default.
                    if (date.getSign() < 0) {
                        duration.setNegative(true);
                    }
                    return duration;
                }
                // Year-month durations carry only years, months and the sign, handled as in the
                // day-time case.
                case 27: {
                    final YearMonthDuration date = (YearMonthDuration) value;
                    final ODataDuration duration = new ODataDurationDefaultImpl();
                    duration.setMonths(date.getMonths());
                    duration.setYears(date.getYears());
                    if (date.getSign() < 0) {
                        duration.setNegative(true);
                    }
                    return duration;
                }
                // Complex values reaching this generic path, for example as list elements or
                // annotation values, use the same converter as complex properties.
                case 51: {
                    final ComplexValue complexValue = (ComplexValue) value;
                    return handleComplexProperty(complexValue, complexValue.getDataType());
                }
                // An enum value becomes an ODataEnum holding its type's local and qualified names,
                // the chosen member name, every member name of the type in list order, and whether
                // the type is a flags enum.
                case 17: {
                    final EnumValue xScriptEnum = (EnumValue) (Object) value;
                    final EnumType enumType = (EnumType) (Object) xScriptEnum.getDataType();
                    final EnumValueList members = enumType.getMemberList();
                    final List<String> availableValues = new ArrayList<String>();
                    for (int i = 0; i < members.length(); i++) {
                        availableValues.add(members.get(i).getName());
                    }
                    return new ODataEnumDefaultImpl(enumType.getLocalName(), enumType.getQualifiedName(), xScriptEnum.getName(), availableValues, enumType.isFlags());
                }
                case 76: {
                    // ValueList
                    final DataValueList dataValueList = (DataValueList) (Object) value;
                    // The collection's EDM type comes from the list's item type through
                    // convertTypeFromXScript, so an item type missing from that table is reported
                    // as Complex.
                    final ODataMetaProperty.EDMType type = convertTypeFromXScript(dataValueList.getDataType().getItemType());
                    final List<Object> odataValues = new ArrayList<Object>();
                    // Each element is converted recursively, so nested collections and complex
                    // elements are handled by their own cases.
                    for (int i = 0; i < dataValueList.length(); i++) {
                        odataValues.add(convertDataFromXScript(dataValueList.get(i)));
                    }
                    return new ODataValueCollectionDefaultImpl(odataValues, type);
                }
                // Each element is converted by the generic path and cast to ODataPropMap, which
                // holds when elements arrive with the complex code handled above; other results
                // throw ClassCastException and end as InternalError.
                case 74: {
                    final ComplexValueList complexValueList = (ComplexValueList) (Object) value;
                    final List<ODataPropMap> odataComplexValues = new ArrayList<ODataPropMap>();
                    for (int i = 0; i < complexValueList.length(); i++) {
                        odataComplexValues.add((ODataPropMap) convertDataFromXScript(complexValueList.get(i)));
                    }
                    return new ODataComplexValueCollectionDefaultImpl(odataComplexValues);
                }
                // Navigation and structural property paths are both kept only as the path's string
                // form, in different wrapper types.
                case 84: {
                    final DataPath navigationPropertyPath = (DataPath) (Object) value;
                    return new ODataNavigationPropertyPathDefaultImpl(navigationPropertyPath.toString());
                }
                case 83: {
                    final DataPath structuralPropertyPath = (DataPath) (Object) value;
                    return new ODataPropertyPathDefaultImpl(structuralPropertyPath.toString());
                }
                // The exception is built, logged and thrown directly so that the message names the
                // unknown code.
                default: {
                    final ODataParserException e = new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError,
                            "Unrecognized data type: " + value.getDataType().getCode());
                    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                        OnlineODataStore.getLogger().logError("Unrecognized data type: " + value.getDataType().getCode(), e);
                    throw e;
                }
            }
        } catch (final RuntimeException e) {
            // Conversion failures from the XScript library become DataDeserializationError; any
            // other runtime failure, such as a bad cast, becomes InternalError.
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge DataValue conversion error.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }
    
    /**
     * Builds an XScript value from a Java or ODataAPI object for the given target type code, the
     * code of the property's declared type. Returns null for a null value. Only scalar, GUID,
     * date/time and duration codes are handled; others, including complex types, hit the default
     * branch, which is why callers route complex properties through convertComplexPropToXScript.
     */
    public DataValue convertDataToXScript(final Object value, final int xScriptTypeCode)
    throws ODataParserException {
        try {
            if (value == null) {
                return null;
            }

            // The value must already be the Java class each case casts to, for example String for
            // 1, byte[] for 2, BigDecimal for 10 and BigInteger for 9; a mismatch throws
            // ClassCastException and ends as InternalError.
            switch (xScriptTypeCode) {
                case 1:
                    return StringValue.of((String) value);
                case 2:
                    return BinaryValue.of((byte[]) value);
                case 3:
                    return BooleanValue.of((Boolean) value);
                case 4:
                    return CharValue.of((Character) value);
                case 5:
                    return ByteValue.of((Byte) value);
                // Code 13 expects a Short, not a Byte, and passes its short value on to
                // UnsignedByte.
                case 13:
                    return UnsignedByte.of(((Short) value).shortValue());
                case 10:
                    return DecimalValue.of((BigDecimal) value);
                case 6:
                    return ShortValue.of((Short) value);
                case 7:
                    return IntValue.of((Integer) value);
                case 8:
                    return LongValue.of((Long) value);
                case 9:
                    return IntegerValue.of((BigInteger) value);
                case 12:
                    return DoubleValue.of((Double) value);
                case 11:
                    return FloatValue.of((Float) value);
                case 26: {
                    final ODataDuration duration = (ODataDuration) value;
                    // The ODataDuration keeps a negative flag, while XScript wants a sign factor,
                    // so the flag is turned into -1 or 1.
                    int sign = 1;
                    if (duration.isNegative()) {
                        sign = -1;
                    }
                    // Seconds are split into a whole part and the fraction scaled by 10^6: 5.25
                    // gives intValue 5 and remainder 0.25, which moved six places right gives
                    // 250000.
                    return DayTimeDuration.of(sign, duration.getDays(), duration.getHours(), duration.getMinutes(), duration.getSeconds().intValue(), duration.getSeconds().remainder(BigDecimal.ONE).movePointRight(6).intValue());
                }

                case 27: {
                    final ODataDuration duration = (ODataDuration) value;
                    int sign = 1;
                    if (duration.isNegative()) {
                        sign = -1;
                    }
                    return YearMonthDuration.of(sign, duration.getYears(), duration.getMonths());
                }

                // Goes through the GUID's binary form, matching what convertDataFromXScript reads.
                case 18: {
                    final ODataGuid gui = (ODataGuid) value;
                    return GuidValue.of(GUID.fromBinary(gui.guidAsBinary()));
                }
                // The date-time fields are read in the calendar's own time zone, so the same
                // instant gives different local values for calendars in different zones.
                case 24: {
                    final Calendar date = (Calendar) value;
                    return LocalDateTime.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                            date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), date.get(Calendar.MILLISECOND) * 1000);
                }
                case 25: {
                    // The instant of the calendar, in UTC fields, whatever its own time zone.
                    final Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // Copying the instant into a fresh UTC calendar makes the fields UTC values; a
                    // calendar at 10:00 in a zone two hours ahead of UTC gives hour 8.
                    date.setTimeInMillis(((Calendar) value).getTimeInMillis());
                    return GlobalDateTime.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                            date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND), date.get(Calendar.MILLISECOND) * 1000);
                }
                // Only the time of day and milliseconds are read; the calendar's date is ignored.
                case 23: {
                    final Calendar date = (Calendar) value;
                    return LocalTime.of(date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE),
                            date.get(Calendar.SECOND), date.get(Calendar.MILLISECOND) * 1000);
                }
                // Only year, month and day are read; the month is shifted back from 0-based to
                // 1-based.
                case 22: {
                    final Calendar date = (Calendar) value;
                    return LocalDate.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                            date.get(Calendar.DAY_OF_MONTH));
                }
                // Unknown target codes raise DataSerializationError, the writing counterpart of
                // the read path's error code.
                default: {
                    final ODataParserException e = new ODataParserException(ODataParserException.ErrorCode.DataSerializationError,
                            "Unrecognized XScript type code: " + xScriptTypeCode);
                    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                        OnlineODataStore.getLogger().logError("Unrecognized XScript type code: " + xScriptTypeCode, e);
                    throw e;
                }
            }
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge DataValue conversion error.", e);

            // This direction reports library failures as DataSerializationError instead of
            // DataDeserializationError.
            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds an XScript EntityValue from an ODataEntity for sending: resolves the entity type by
     * name and the entity set from resourcePath, copies links, media data and etag, converts
     * inline navigation content recursively, then converts every non-null structural property
     * using the metadata property's type code. Returns null for a null entity.
     */
    public EntityValue createXScriptEntity(final ODataEntity oDataEntity, final String resourcePath, final CsdlDocument csdlMetadata, final DataContext dataContext)
    throws ODataParserException {
        try {
            if (oDataEntity == null) {
                return null;
            }
            // The entity type is looked up by the name the ODataEntity carries, the same name
            // createEntity set from the XScript type.
            final EntityType entityType = csdlMetadata.getEntityType(oDataEntity.getEntityType());
            // The resource path is parsed against the metadata only to learn the entity set name.
            final URLParser.URLParserResult urlParserResult = URLParser.parseURL(csdlMetadata, resourcePath, null);
            EntitySet set = null;
            final String entitySetName = urlParserResult.getEntitySetName();
            if (entitySetName != null) {
                set = csdlMetadata.getEntitySet(entitySetName);
            }
            // When no set can be found, a placeholder set with local name "unknown" is used so
            // that inSet always has a set to hold.
            if (set == null) {
                set = new EntitySet();
                set.setLocalName("unknown");
            }
            final EntityValue entityValue = EntityValue.ofType(entityType).inSet(set);
            // A fixed placeholder id is set on every entity built here.
            entityValue.setEntityId("unknown:");

            // Each link and media field is copied only when present, so absent values leave the
            // XScript defaults in place.
            if (oDataEntity.getResourcePath() != null) {
                entityValue.setReadLink(oDataEntity.getResourcePath());
            }
            if (oDataEntity.getEditResourcePath() != null) {
                entityValue.setEditLink(oDataEntity.getEditResourcePath());
            }
            if (oDataEntity.getMediaContentType() != null) {
                entityValue.setMediaType(oDataEntity.getMediaContentType());
            }
            if (oDataEntity.getMediaLink() != null) {
                entityValue.setMediaReadLink(oDataEntity.getMediaLink().toString());
            }
            if (oDataEntity.getEditMediaLink() != null) {
                entityValue.setMediaEditLink(oDataEntity.getEditMediaLink().toString());
            }
            // Navigation content is copied only when it is inline; deferred navigation properties
            // are skipped.
            if (!oDataEntity.getNavigationPropertyNames().isEmpty()) {
                for (final String navigationPropertyName : oDataEntity.getNavigationPropertyNames()) {
                    final ODataNavigationProperty navigationProperty = oDataEntity.getNavigationProperty(navigationPropertyName);
                    if (navigationProperty.hasNavigationInline()) {
                        switch (navigationProperty.getNavigationType()) {
                            case Entity:
                                final Object navigationContent = navigationProperty.getNavigationContent();
                                if (navigationContent != null && navigationContent instanceof ODataEntity) {
                                    final PropertyInfoList navigationProperties = entityType.getNavigationProperties();
                                    PropertyInfo propInfo = null;
                                    // Linear search for the navigation property of the same name
                                    // in the entity type; a name the type does not declare is
                                    // skipped without error.
                                    for (int i = 0; i < navigationProperties.length(); i++) {
                                        if (navigationProperties.get(i).getName().equals(navigationPropertyName)) {
                                            propInfo = navigationProperties.get(i);
                                            break;
                                        }
                                    }
                                    if (propInfo != null) {
                                        // The inline entity is parsed against its own resource
                                        // path, not the parent's, so its entity set is looked up
                                        // from that path.
                                        entityValue.setEntity(propInfo, createXScriptEntity((ODataEntity) navigationContent, ((ODataEntity) navigationContent).getResourcePath(), csdlMetadata, dataContext));
                                    }
                                }
                                break;
                            case EntitySet:
                                final Object navigationSetContent = navigationProperty.getNavigationContent();
                                if (navigationSetContent != null && navigationSetContent instanceof ODataEntitySet) {
                                    final PropertyInfoList navigationProperties = entityType.getNavigationProperties();
                                    PropertyInfo propInfo = null;
                                    for (int i = 0; i < navigationProperties.length(); i++) {
                                        if (navigationProperties.get(i).getName().equals(navigationPropertyName)) {
                                            propInfo = navigationProperties.get(i);
                                            break;
                                        }
                                    }

                                    if (propInfo != null) {
                                        // The inline set becomes a feed through createFeed and is
                                        // then given the navigation property's declared list type
                                        // with withType.
                                        final EntityValueList xsfeed = createFeed((ODataEntitySet) navigationSetContent, csdlMetadata, dataContext);
                                        entityValue.setEntityList(propInfo, xsfeed.withType(propInfo.getType()));
                                    }

                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // The etag is copied unconditionally, including null.
            entityValue.setEntityTag(oDataEntity.getEtag());

            final ODataPropMap oDataProperties = oDataEntity.getProperties();
            final Set<Map.Entry<String, ODataProperty>> propSet = oDataProperties.entrySet();
            // iterate properties
            for (final Map.Entry<String, ODataProperty> entry : propSet) {
                final String propertyName = entry.getKey();
                final ODataProperty oDataProperty = entry.getValue();
                final Object oDataValue = oDataProperty.getValue();

                // Properties with a null value are skipped, so they are not set on the XScript
                // entity at all.
                if (oDataValue != null) {
                    //handle dataType
                    final PropertyInfo propInfo = entityType.getProperty(propertyName);
                    // Complex properties need convertComplexPropToXScript because
                    // convertDataToXScript has no complex case.
                    if (propInfo.getType().isComplex()) {
                        final ComplexValue complexValue = convertComplexPropToXScript(oDataValue, propInfo.getType());
                        entityValue.setComplex(propInfo, complexValue);
                    } else {
                        final DataValue dataValue = convertDataToXScript(oDataValue, propInfo.getType().getCode());
                        entityValue.setValue(propInfo, dataValue);
                    }
                }
            }
            return entityValue;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert Entity.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds an XScript ComplexValue from an ODataPropMap, recursing for nested complex members
     * and converting scalars by the member type's code. Returns null for null input, and this
     * check sits outside the try since it needs no logging.
     */
    private ComplexValue convertComplexPropToXScript(final Object oDataValue, final DataType dataType)
    throws ODataParserException {
        if (oDataValue == null) {
            return null;
        }

        try {
            final ComplexType complexType = (ComplexType) (Object) dataType;
            final ComplexValue complexValue = ComplexValue.ofType(complexType);
            // The ODataAPI side must hold complex values as ODataPropMap; any other object throws
            // ClassCastException and ends as InternalError.
            final ODataPropMap oDataComplexValue = (ODataPropMap) oDataValue;
            final Set<Map.Entry<String, ODataProperty>> propSet = oDataComplexValue.entrySet();
            for (final Map.Entry<String, ODataProperty> prop : propSet) {
                final String prop_name = prop.getKey();
                final PropertyInfo propInfo = complexType.getProperty(prop_name);
                // The child is read through the map again by its key; a null child value gives
                // null from either converter and is set as null.
                final Object childValue = oDataComplexValue.get(prop_name).getValue();
                if (propInfo.getType().isComplex()) {
                    complexValue.setComplex(propInfo, convertComplexPropToXScript(childValue, propInfo.getType()));
                } else {
                    complexValue.setValue(propInfo, convertDataToXScript(childValue,
                            propInfo.getType().getCode()));
                }
            }
            return complexValue;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert Complex Property.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds an XScript entity list from an ODataEntitySet, copying read and next links when
     * present and converting each entity with createXScriptEntity. Returns null for a null set.
     */
    public EntityValueList createFeed(final ODataEntitySet entitySet, final CsdlDocument csdlMetadata, final DataContext dataContext)
    throws ODataParserException {
        try {
            if (entitySet == null) {
                return null;
            }
            final EntityValueList feed = new EntityValueList();
            final String resourcePath = entitySet.getResourcePath();
            if (resourcePath != null) {
                feed.setReadLink(resourcePath);
            }

            final String nextResourcePath = entitySet.getNextResourcePath();
            if (nextResourcePath != null) {
                feed.setNextLink(nextResourcePath);
            }

            final List<ODataEntity> entities = entitySet.getEntities();
            if (entities != null) {
                for (final ODataEntity entity : entities) {
                    // Every member is parsed against the set's resource path, so all members are
                    // placed in the entity set named by that path, or in the placeholder set when
                    // none is found.
                    feed.add(createXScriptEntity(entity, resourcePath, csdlMetadata, dataContext));
                }
            }
            // The total count is the number of entities converted here, not any server-side count
            // the ODataEntitySet may carry.
            feed.setTotalCount(feed.length());
            return feed;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Feed.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds the ODataMetadata tree from a parsed CSDL document: schema namespaces, entity types,
     * complex types and entity containers, plus the raw metadata XML. Returns null for a null
     * document or one with no schemas.
     */
    public ODataMetadata createMetadata(final CsdlDocument csdl, final String metadataXml)
    throws ODataParserException {
        try {
            if (csdl == null) {
                return null;
            }

            Set<String> metanamespaces = new HashSet<String>();

            final DataSchemaMap schemas = csdl.getDataSchemas();

            // A document without any data schema yields null rather than an empty metadata object.
            if (schemas.entries().length() == 0) {
                return null;
            }

            Map<String, ODataMetaEntityType> metaEntityTypeMap = new HashMap<String, ODataMetaEntityType>();
            Map<String, ODataMetaComplexType> metaComplexTypeMap = new HashMap<String, ODataMetaComplexType>();

            StringList keys = schemas.keys();

            // The namespace set holds the schema map's keys.
            for (int i = 0; i < keys.length(); i++) {
                metanamespaces.add(keys.get(i));
            }
            final EntityTypeMap entityTypes = csdl.getEntityTypes();

            keys = entityTypes.keys();
            for (int i = 0; i < keys.length(); i++) {

                // Entity types are keyed by the name returned from the built meta type, which is
                // the key of the CSDL entity type map passed in as its name.
                final ODataMetaEntityType metaEntityType = createMetaEntityType(keys.get(i), entityTypes.get(keys.get(i)), csdl.getXmlNamespaces());

                metaEntityTypeMap.put(metaEntityType.getName(), metaEntityType);
            }

            final ComplexTypeMap complexTypes = csdl.getComplexTypes();
            keys = complexTypes.keys();

            // Complex types are keyed by the fully-qualified name from the complex type map.
            for (int i = 0; i < keys.length(); i++) {
                String fqName = keys.get(i);
                final ComplexType complexType = complexTypes.get(fqName);
                final PropertyInfoList propertyInfoList = complexType.getPropertyList();
                final ArrayList<String> keyPropertyNames = new ArrayList<String>(propertyInfoList.length());

                for (int ii = 0; ii < propertyInfoList.length(); ii++) {
                    keyPropertyNames.add(propertyInfoList.get(ii).getName());
                }

                // Complex type members use the same property converter as entity types, so
                // navigation members are skipped there too.
                final Map<String, ODataMetaProperty> metaPropertyMap = createODataMetaProperties(propertyInfoList, csdl.getXmlNamespaces());
                final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(complexType.getAnnotationList());

                metaComplexTypeMap.put(fqName, new ODataMetaComplexTypeDefaultImpl(metaPropertyMap, v4Annotations));
            }

            // Containers carry function imports, entity sets and their annotations, each built by
            // its own helper below.
            final Map<String, ODataMetaEntityContainer> entityContainerMap = createEntityContainerMap(csdl.getEntityContainers(), csdl.getXmlNamespaces());

            final ODataMetadata result = new ODataMetadataDefaultImpl(metanamespaces, metaEntityTypeMap, metaComplexTypeMap, entityContainerMap, metadataXml);
            return result;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Metadata.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds one meta entity type: the full property list is passed to both property builders,
     * which each keep only their own kind, and the type's annotations are converted in both the
     * prefix-based string form and the V4 form.
     */
    private ODataMetaEntityType createMetaEntityType(final String entityTypeName, final EntityType entityType, final StringMap xmlNamespaces)
    throws ODataParserException {
        // getPropertyList holds structural and navigation properties together;
        // createODataMetaProperties keeps non-navigation ones and
        // createODataMetaNavigationProperties keeps navigation ones.
        final PropertyInfoList propertyInfoList = entityType.getPropertyList();
        final Map<String, ODataMetaProperty> properties = createODataMetaProperties(propertyInfoList, xmlNamespaces);
        final Map<String, ODataMetaNavigationProperty> navigationProperties = createODataMetaNavigationProperties(propertyInfoList);
        final Map<AnnotationName, String> annotations = createAnnotationsFromXS(entityType.getAnnotationList(), xmlNamespaces);
        final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(entityType.getAnnotationList());

        final ODataMetaEntityType metaEntityType = new ODataMetaEntityTypeDefaultImpl(properties, entityTypeName, entityType.isMedia(), navigationProperties, annotations, v4Annotations);
        return metaEntityType;
    }

    /**
     * Builds the meta entity sets of one container, keyed by set name, each with its entity type
     * name and both annotation forms.
     */
    private Map<String, ODataMetaEntitySet> createODataMetaEntitySetMap(final EntityContainer entityContainer, final StringMap xmlNamespaces)
    throws ODataParserException {
        try {
            // The map is presized to the number of entity sets in the container.
            final Map<String, ODataMetaEntitySet> result = new HashMap<String, ODataMetaEntitySet>(entityContainer.getEntitySets().entries().length());


            final StringList keys = entityContainer.getEntitySets().keys();
            for (int i = 0; i < keys.length(); i++) {
                final String key = keys.get(i);
                final EntitySet xsEntitySet = entityContainer.getEntitySets().get(key);
                final AnnotationList xsAnnotationList = xsEntitySet.getAnnotationList();
                final Map<AnnotationName, String> annotations = createAnnotationsFromXS(xsAnnotationList, xmlNamespaces);
                final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(xsAnnotationList);

                result.put(xsEntitySet.getName(), new ODataMetaEntitySetDefaultImpl(xsEntitySet.getName(), xsEntitySet.getEntityType().getName(), annotations, v4Annotations));
            }
            return result;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create MetaEntitySetMap.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds the string form of annotations, keyed by the XML namespace that the term's prefix
     * resolves to and the name after the prefix. Returns an empty map for a null list.
     */
    private Map<AnnotationName, String> createAnnotationsFromXS(final AnnotationList xsAnnotationList, final StringMap xmlNamespaces) {
        final Map<AnnotationName, String> result = new HashMap<AnnotationName, String>();
        if (xsAnnotationList == null) {
            return result;
        }

        for (int i = 0; i < xsAnnotationList.length(); i++) {
            final Annotation xsAnnotation = xsAnnotationList.get(i);
            final AnnotationTerm xsAnnotationTerm = xsAnnotation.getTerm();
            final String xsQualifiedName = xsAnnotationTerm.getQualifiedName();
            // The qualified name is split at the first dot: Core.Description gives prefix Core and
            // name Description; a name with no dot makes substring throw
            // StringIndexOutOfBoundsException.
            final String namespacePrefix = xsQualifiedName.substring(0, xsQualifiedName.indexOf('.'));
            final String name = xsQualifiedName.substring(xsQualifiedName.indexOf('.') + 1);
            // The prefix is resolved through the document's XML namespace map; a prefix absent
            // there gives whatever that map returns for a missing key.
            final String namespace = xmlNamespaces.get(namespacePrefix);
            String stringForm = "";
            try {
                // A value whose toString fails with JsonException still gets an entry, so every
                // annotation in the list produces a key.
                stringForm = xsAnnotation.getValue().toString();
            } catch (final JsonException e) {
                // keep the empty string form
            }
            result.put(new AnnotationNameDefaultImpl(namespace, name), stringForm);
        }
        return result;
    }

    /**
     * Builds the V4 annotation form, keyed by the namespace before the last dot of the term's
     * qualified name and the term's local name, with values built by createODataAnnotationFromXS.
     * Returns an empty map for a null list.
     */
    private Map<AnnotationName, ODataMetaAnnotation> createV4AnnotationsFromXS(final AnnotationList xsAnnotationList)
    throws ODataParserException {
        final Map<AnnotationName, ODataMetaAnnotation> result = new HashMap<AnnotationName, ODataMetaAnnotation>();
        if (xsAnnotationList == null) {
            return result;
        }

        for (int i = 0; i < xsAnnotationList.length(); i++) {
            final Annotation xsAnnotation = xsAnnotationList.get(i);
            final AnnotationTerm xsAnnotationTerm = xsAnnotation.getTerm();
            final String xsQualifiedName = xsAnnotationTerm.getQualifiedName();
            // Split at the last dot: Org.OData.Core.V1.Description gives namespace
            // Org.OData.Core.V1.
            final String namespace = xsQualifiedName.substring(0, xsQualifiedName.lastIndexOf('.'));
            result.put(new AnnotationNameDefaultImpl(namespace, xsAnnotationTerm.getLocalName()), createODataAnnotationFromXS(xsAnnotation));
        }
        return result;
    }

    /**
     * Wraps the annotation's term, its converted value and its qualifier; the term goes through
     * the shared cache.
     */
    private ODataMetaAnnotation createODataAnnotationFromXS(final Annotation xsAnnotation)
    throws ODataParserException {
        if (xsAnnotation == null) {
            return null;
        }
        return new ODataAnnotationDefaultImpl(createODataAnotationTermFromXS(xsAnnotation.getTerm()), createAnotationValueFromXS(xsAnnotation.getValue()), xsAnnotation.getQualifier());
    }

    /**
     * Annotation values use the same converter as data values, so any value type it does not
     * handle fails the whole metadata conversion.
     */
    private Object createAnotationValueFromXS(final DataValue xsValue)
    throws ODataParserException {
        if (xsValue == null) {
            return null;
        }
        return convertDataFromXScript(xsValue);
    }

    /**
     * Returns the cached term for a qualified name or builds, caches and initialises a new one,
     * including its base term, default value, applicable kinds, facets and its own annotations.
     * Returns null for a null term.
     */
    private ODataMetaAnnotationTerm createODataAnotationTermFromXS(final AnnotationTerm term)
    throws ODataParserException {
        if (term == null) {
            return null;
        }
        final String qualifiedName = term.getQualifiedName();
        // Because the cache is static, a term seen once keeps its first definition for later
        // documents that use the same qualified name.
        ODataMetaAnnotationTerm annotationTerm = globalAnnotationTerms.get(qualifiedName);
        if (annotationTerm != null) {
            return annotationTerm;
        }
        final ODataAnnotationTermDefaultImpl impl = new ODataAnnotationTermDefaultImpl();

        // registered before init so that recursive base terms resolve to this instance
        globalAnnotationTerms.put(qualifiedName, impl);

        ODataMetaProperty.EDMType edmType = null;
        String typeName = null;
        // Complex term types keep their own type name; other types use the EDM type's text.
        if (term.getType().isComplex()) {
            edmType = ODataMetaProperty.EDMType.Complex;
            typeName = term.getType().getName();
        } else {
            edmType = convertTypeFromXScript(term.getType());
            typeName = edmType.getText();
        }

        final List<String> appliesTo = new ArrayList<String>();
        final StringList xsAppliesTo = term.getAppliesTo();
        if (xsAppliesTo != null) {
            for (int i = 0; i < xsAppliesTo.length(); i++) {
                appliesTo.add(xsAppliesTo.get(i));
            }
        }
        // Annotations
        final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(term.getAnnotationList());

        // The base term is resolved recursively through this method, so a chain of base terms is
        // built once per qualified name and then shared.
        impl.init(term.getName(), term.getLocalName(), qualifiedName, edmType, typeName, createODataAnotationTermFromXS(term.getBaseTerm()), createAnotationValueFromXS(term.getDefaultValue()), appliesTo, createFacetsFromXS(term.getFacets()), v4Annotations);

        return impl;
    }

    /**
     * Builds one meta container per entry of the CSDL container map, keyed by the map key, with
     * its function imports, entity sets and annotations.
     */
    private Map<String, ODataMetaEntityContainer> createEntityContainerMap(final EntityContainerMap entityContainers, final StringMap xmlNamespaces)
    throws ODataParserException {
        try {
            final Map<String, ODataMetaEntityContainer> result = new HashMap<String, ODataMetaEntityContainer>(entityContainers.entries().length());
            final StringList keys = entityContainers.keys();
            for (int i = 0; i < keys.length(); i++) {
                final String containerName = keys.get(i);
                final EntityContainer entityContainer = entityContainers.get(containerName);
                final Map<String, ODataMetaFunctionImport> functionImportMap = createFunctionImportMap(entityContainer, xmlNamespaces);
                final Map<String, ODataMetaEntitySet> metaEntitySetMap = createODataMetaEntitySetMap(entityContainer, xmlNamespaces);
                final Map<AnnotationName, String> annotations = createAnnotationsFromXS(entityContainer.getAnnotationList(), xmlNamespaces);
                final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(entityContainer.getAnnotationList());

                result.put(containerName, new ODataMetaEntityContainerDefaultImpl(functionImportMap, metaEntitySetMap, annotations, v4Annotations));
            }
            return result;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create EntityContainerMap.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }
    
    /**
     * Builds function-import metadata for one container from its data methods, keeping only
     * methods marked as imported; each entry holds the return type text, a collection flag, the
     * bound entity set name, the HTTP method, parameters and annotations.
     */
    private Map<String, ODataMetaFunctionImport> createFunctionImportMap(final EntityContainer entityContainer, final StringMap xmlNamespaces)
    throws ODataParserException {
        try {
            final Map<String, ODataMetaFunctionImport> result = new HashMap<String, ODataMetaFunctionImport>();
            final DataMethodMap dataMethods = entityContainer.getDataMethods();
            final StringList keys = dataMethods.keys();
            for (int index = 0; index < keys.length(); index++) {
                final DataMethod dataMethod = dataMethods.get(keys.get(index));
                // Data methods that are not imported are left out of the map.
                if (dataMethod.isImported()) {
                    boolean isReturnCollection = false;
                    String returnType = null;

                    // A method without a return type keeps a null type name and a false collection
                    // flag.
                    final DataType xsReturnType = dataMethod.getReturnType();
                    if (xsReturnType != null) {
                        ODataMetaProperty.EDMType edmReturnType = null;

                        edmReturnType = convertTypeFromXScript(xsReturnType);
                        returnType = edmReturnType.getText();

                        // For a Complex result the EDM text is replaced by the XScript type's own
                        // name.
                        if (edmReturnType.equals(ODataMetaProperty.EDMType.Complex)) {
                            returnType = dataMethod.getReturnType().getName();
                        }

                        // For a list return type the collection flag is set and one trailing
                        // character is removed from the type text chosen above.
                        if (dataMethod.getReturnType().isList()) {
                            isReturnCollection = true;
                            returnType = returnType.substring(0, returnType.length() - 1);
                        }
                    }

                    // Parameters are keyed by name, so two parameters with the same name keep only
                    // the later one.
                    final Map<String, ODataMetaFunctionParameter> parameters = new HashMap<String, ODataMetaFunctionParameter>();
                    final ParameterList parameterList = dataMethod.getParameters();
                    for (int i = 0; i < parameterList.length(); i++) {
                        final Parameter xsParameter = parameterList.get(i);

                        // Parameter types follow the same rule as return types: EDM text for
                        // simple types, the XScript type name for Complex.
                        final ODataMetaProperty.EDMType edmType = convertTypeFromXScript(xsParameter.getType());
                        String parameterType = edmType.getText();
                        if (edmType.equals(ODataMetaProperty.EDMType.Complex)) {
                            parameterType = xsParameter.getType().getName();
                        }
                        // XScript parameter modes: 2 = out, 3 = in/out
                        ODataMetaFunctionParameter.ParameterMode mode = ODataMetaFunctionParameter.ParameterMode.IN;
                        if (xsParameter.getMode() == 3) {
                            mode = ODataMetaFunctionParameter.ParameterMode.INOUT;
                        } else if (xsParameter.getMode() == 2) {
                            mode = ODataMetaFunctionParameter.ParameterMode.OUT;
                        }
                        final Map<AnnotationName, String> annotations = createAnnotationsFromXS(xsParameter.getAnnotationList(), xmlNamespaces);
                        final Map<String, String> facets = createFacetsFromXS(xsParameter.getTypeFacets());
                        // The parameter's collection flag comes from its XScript type's isList().
                        final ODataMetaFunctionParameter functionImportParameter = new ODataMetaFunctionParameterDefaultImpl(xsParameter.getName(), parameterType, xsParameter.getType().isList(), mode, annotations, facets);
                        parameters.put(functionImportParameter.getName(), functionImportParameter);
                    }
                    final Map<AnnotationName, String> annotations = createAnnotationsFromXS(dataMethod.getAnnotationList(), xmlNamespaces);
                    final String name = dataMethod.getName();

                    // The entity set name stays null for methods not bound to an entity set.
                    String entitySetName = null;
                    if (dataMethod.getEntitySet() != null) {
                        entitySetName = dataMethod.getEntitySet().getName();
                    }

                    final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(dataMethod.getAnnotationList());

                    result.put(name, new ODataMetaFunctionImportDefaultImpl(name, returnType, isReturnCollection, entitySetName, dataMethod.getHttpMethod(), parameters, annotations, v4Annotations));
                }
            }
            return result;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create FunctionImportMap.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds the navigation part of a property list: for each navigation property, the target
     * entity type name, whether it is a collection, and its V4 annotations, keyed by property
     * name.
     */
    private Map<String, ODataMetaNavigationProperty> createODataMetaNavigationProperties(final PropertyInfoList properties)
    throws ODataParserException {
        final Map<String, ODataMetaNavigationProperty> metaNavigationProperties = new HashMap<String, ODataMetaNavigationProperty>();
        try {
            final int propertiesLength = properties.length();
            for (int i = 0; i < propertiesLength; i++) {
                final PropertyInfo propInfo = properties.get(i);
                if (propInfo.isNavigation()) {
                    // For a collection the target is the list's item type, otherwise the
                    // property's own type.
                    final String targetEntityTypeName = propInfo.getType().isEntityList() ? propInfo.getType().getItemType().getName() : propInfo.getType().getName();
                    final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(propInfo.getAnnotationList());
                    final ODataMetaNavigationProperty navigationProperty = new ODataMetaNavigationPropertyDefaultImpl(propInfo.getName(), targetEntityTypeName, propInfo.getType().isEntityList(), v4Annotations);
                    metaNavigationProperties.put(navigationProperty.getName(), navigationProperty);
                }
            }
            return metaNavigationProperties;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create MetaNavigationProperties.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Builds the structural part of a property list, keyed by property name, with EDM type, type
     * name, key flag, both annotation forms and the facet map.
     */
    private Map<String, ODataMetaProperty> createODataMetaProperties(final PropertyInfoList properties, final StringMap xmlNamespaces)
    throws ODataParserException {
        final Map<String, ODataMetaProperty> metaPropertyMap = new HashMap<String, ODataMetaProperty>();
        try {
            final int propertiesLength = properties.length();
            for (int i = 0; i < propertiesLength; i++) {
                final PropertyInfo propInfo = properties.get(i);
                if (!propInfo.isNavigation()) {
                    ODataMetaProperty.EDMType edmType = null;
                    String typeName = null;
                    // Complex properties are tested first because convertTypeFromXScript would
                    // also report Complex for unknown codes, but without the type's name.
                    if (propInfo.getType().isComplex()) {
                        edmType = ODataMetaProperty.EDMType.Complex;
                        typeName = propInfo.getType().getName();
                    } else {
                        edmType = convertTypeFromXScript(propInfo.getType());
                        typeName = edmType.getText();
                    }

                    final Map<AnnotationName, String> annotations = createAnnotationsFromXS(propInfo.getAnnotationList(), xmlNamespaces);
                    final Map<String, String> facets = createFacetsFromXS(propInfo.getTypeFacets());
                    final Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(propInfo.getAnnotationList());

                    final ODataMetaPropertyDefaultImpl impl = new ODataMetaPropertyDefaultImpl(propInfo.getName(), edmType, typeName, propInfo.isKey(), annotations, facets, v4Annotations);
                    metaPropertyMap.put(propInfo.getName(), impl);
                }
            }
            return metaPropertyMap;
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Metadata Properties.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }

    /**
     * Turns type facets into a string map holding only the facets that are set: Nullable false and
     * MaxLength 40 give the entries Nullable=false and MaxLength=40. Returns an empty map for null
     * facets.
     */
    private Map<String, String> createFacetsFromXS(final TypeFacets xsTypeFacets)
    {
        final Map<String, String> facets = new HashMap<String, String>();
        if (xsTypeFacets == null) {
            return facets;
        }

        final Boolean isNullable = xsTypeFacets.isNullable();
        if (isNullable != null) {
            facets.put("Nullable", String.valueOf(isNullable));
        }

        final Boolean isUnicode = xsTypeFacets.isUnicode();
        if (isUnicode != null) {
            facets.put("Unicode", String.valueOf(isUnicode));
        }

        final Integer maxLength = xsTypeFacets.getMaxLength();
        if (maxLength != null) {
            facets.put("MaxLength", String.valueOf(maxLength));
        }

        final Integer precision = xsTypeFacets.getPrecision();
        if (precision != null) {
            facets.put("Precision", String.valueOf(precision));
        }

        final Integer scale = xsTypeFacets.getScale();
        if (scale != null) {
            facets.put("Scale", String.valueOf(scale));
        }

        final Integer srid = xsTypeFacets.getSrid();
        if (srid != null) {
            facets.put("SRID", String.valueOf(srid));
        }

        // The default value is stored in its toString form, unlike annotation values, which go
        // through convertDataFromXScript.
        final DataValue defaultValue = xsTypeFacets.getDefaultValue();
        if (defaultValue != null) {
            facets.put("DefaultValue", defaultValue.toString());
        }

        return facets;
    }

    /**
     * Copies the code and message of an XScript error response; library failures are reported as
     * ODataErrorDeserializationError.
     */
    public ODataError createODataError(final ErrorResponse errorResponse)
    throws ODataParserException {
        try {
            return new ODataErrorDefaultImpl(errorResponse.getCode(), errorResponse.getMessage());
        } catch (final RuntimeException e) {
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel()))
                OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create ODataError.", e);

            if (isXScriptException(e))
                throw new ODataParserException(ODataParserException.ErrorCode.ODataErrorDeserializationError, e);
            throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }
    }
}
