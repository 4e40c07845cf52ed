/*
 * Turns an HTTP response body into an ODataPayload, choosing the handler from the payload kind of
 * a parsed resource path and from the response content type. getHandler gives Raw results a
 * handler that wraps the body unchanged. For other kinds, an XML or JSON content type picks one of
 * five format-specific handlers for Entity, EntitySet, Property, Link or LinkList. Each handler's
 * constructor parses the resource path again against the CSDL metadata and keeps the resolved
 * entity set and entity type, which handle later uses as the expected type for the body. The two
 * format bases parse the text, create a fresh DataContext expecting that entity set and delegate
 * to doHandle, turning runtime failures into ODataParserException.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.atom.AtomValue;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.json.JsonObject;
import com.sap.xscript.json.JsonReader;
import com.sap.xscript.json.JsonValue;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.net.URL;
import java.util.Locale;

/**
 * Handler for response payload.
 */
class PayloadHandler {

    /**
     * {@link HandlerBase} is base class for all handlers used to wrap HTTP
     * response payload into {@link ODataPayload}.
     */
    abstract static class HandlerBase {

        /**
         * Parse result of the resource path, used to locate the
         * {@link EntitySet} and {@link EntityType} (and property, if any)
         * before parsing response payload.
         */
        protected final URLParser.URLParserResult urlParserResult;

        /**
         * Entity set URLParser resolved for the path; after navigation segments it is the set
         * reached by the last navigation, not necessarily the one named by the first segment.
         */
        protected final EntitySet entitySet;

        /**
         * Type of entitySet, taken once in the constructor; format handlers pass it as the target
         * type for the body, and the property handlers look the property name up in it.
         */
        protected final EntityType entityType;

        /**
         * The base URL handed to the created payload objects.
         */
        protected final URL baseURL;

        /**
         * Service metadata; every handle call builds its DataContext from it, and it is handed to
         * the bridge when entity and entity set payloads are created.
         */
        protected final CsdlDocument csdl;

        /**
         * Shared by every handler, RawHandler included, so even a raw value request goes through
         * the same path parse and entity set lookup before any body is read.
         */
        private HandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            try {
                // The path is parsed here again instead of reusing the result getHandler received;
                // mode only changes the payload kind chosen there, which the handlers do not read,
                // so the set and type come out the same.
                urlParserResult = URLParser.parseURL(csdl, resourcePath, mode);
            }
            catch (RuntimeException ex) {
                // The log entry is written only when the store logger's level admits ERROR, and
                // the message carries baseURL rather than the resource path; the exception is
                // thrown either way.
                if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logError("PayloadHandler.HandlerBase.HandlerBase Illegal URL:" + baseURL, ex); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Any runtime failure of the parser, including the IllegalStateException it throws
                // for a null path or a link path without a navigation, is reported as
                // DataDeserializationError, with the original exception kept as the cause.
                throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);
            }            
            // This runs outside the try above, so exceptions from this lookup propagate as they
            // are rather than as ODataParserException.
            entitySet = csdl.getEntitySet(urlParserResult.getEntitySetName());
            entityType = entitySet.getEntityType();
            this.baseURL = baseURL;
            this.csdl = csdl;
        }

        /**
         * Handle the HTTP response payload.
         * 
         * @param responseString
         *            The response payload.
         * @return a subclass of {@link ODataPayload}.
         */
        public abstract ODataPayload handle(final String responseString) throws ODataException;
    }

    /**
     * {@link ATOMHandlerBase} serves as base implementation for
     * {@link LinkATOMHandler}, {@link LinkListATOMHandler},
     * {@link EntitySetATOMHandler}, {@link PropertyATOMHandler}, etc.
     */
    abstract static class ATOMHandlerBase extends HandlerBase {

        private ATOMHandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        /**
         * Parses the body as XML, hands its root element and a new DataContext to the subclass,
         * and maps runtime failures from parsing or from doHandle: exceptions the bridge
         * recognizes as coming from the xscript library become DataDeserializationError, all
         * others InternalError.
         */
        @Override
        public ODataPayload handle(final String responseString) throws ODataException {
            try {                
                final XmlDocument atomDocument = XmlDocument.parseMixed(responseString, true);
                final XmlElement rootElement = atomDocument.getRootElement();
                // A new context is created on each call and told to expect the handler's entity
                // set, so nothing read from one response is carried into the next.
                final DataContext dataContext = new DataContext(csdl).withExpected(entitySet);
                return doHandle(rootElement, dataContext);
            }
            catch (RuntimeException ex) {
                if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logError("PayloadHandler.ATOMHandlerBase.handle payload parsing error", ex); //$NON-NLS-1$
                }
                if (ODataAPIBridge.isXScriptException(ex)) {
                    throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);
                }
                else {
                    throw new ODataParserException(ODataParserException.ErrorCode.InternalError, ex);
                }
            }
        }

        /**
         * Extract a subclass of {@link ODataPayload} from XML payload.
         * 
         * @param rootElement
         *            Root element of the ATOM document.
         * @param dataContext
         *            {@link DataContext} to be used for creating data objects
         *            during parsing.
         * @return a subclass of {@link ODataPayload}.
         */
        protected abstract ODataPayload doHandle(XmlElement rootElement, DataContext dataContext) throws ODataException;
    }

    /**
     * JSON hander for processing JSON payload.
     */
    private static abstract class JSONHandlerBase extends HandlerBase {

        private JSONHandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        /**
         * Same flow as the XML variant, except that the top-level JSON value is cast to an object;
         * an array or scalar body fails that cast, and the ClassCastException goes through the
         * same catch and mapping below.
         */
        @Override
        public ODataPayload handle(final String responseString) throws ODataException {
            
            try {                
                final JsonObject jsonDocument = (JsonObject) JsonReader.read(responseString);
                // Like the XML variant, a fresh context per call, set to expect the handler's
                // entity set.
                final DataContext dataContext = new DataContext(csdl).withExpected(entitySet);
                return doHandle(jsonDocument, dataContext);
            }
            catch (RuntimeException ex) {
                if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
                    OnlineODataStore.getLogger().logError("PayloadHandler.JSONHandlerBase.handlee payload parsing error", ex); //$NON-NLS-1$
                }
                if (ODataAPIBridge.isXScriptException(ex)) {
                    throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);
                }
                else {
                    throw new ODataParserException(ODataParserException.ErrorCode.InternalError, ex);
                }
            }
        }

        /**
         * Extract a subclass of {@link ODataPayload} from payload using JSON
         * parser.
         * 
         * @param jsonDocument
         *            The root element of the document.
         * @param dataContext
         *            {@link DataContext}to be used for creating data objects
         *            during parsing.
         * @return a subclass of {@link ODataPayload}.
         */
        protected abstract ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException;
    }

    private static class EntityATOMHandler extends ATOMHandlerBase {

        private EntityATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        /**
         * Reads one entity of the handler's type from the root element; the last createEntity
         * argument is false here and true in the JSON entity handler, the same split used for
         * createEntitySet.
         */
        @Override
        protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
                throws ODataException {
            final EntityValue entityValue = AtomValue.getEntity(rootElement, entityType, dataContext);
            return ODataAPIBridge.inst.createEntity(entityValue, csdl, dataContext, baseURL, false);
        }
    }

    private static class EntityJSONHandler extends JSONHandlerBase {

        private EntityJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException {
            // parseDocument is given the entity type, and the cast to EntityValue fails at run
            // time if the document does not hold a single entity; that failure is mapped in
            // handle.
            final EntityValue entityValue = (EntityValue) JsonValue.parseDocument(jsonDocument, entityType, dataContext);
            return ODataAPIBridge.inst.createEntity(entityValue, csdl, dataContext, baseURL, true);
        }
    }

    private static class EntitySetATOMHandler extends ATOMHandlerBase {

        private EntitySetATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
                throws ODataException {
            // The entity type is wrapped in a list type so the feed's entries are read as a list
            // of that type rather than as one entity.
            final EntityValueList entityList = AtomValue.getEntityList(rootElement, DataType.listOf(entityType),
                    dataContext);
            return ODataAPIBridge.inst.createEntitySet(entityList, csdl, baseURL, false);
        }
    }

    /**
     * JSON hander for processing JSON payload, which produces an entity set.
     */
    private static class EntitySetJSONHandler extends JSONHandlerBase {

        private EntitySetJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException {
            // Casting through Object lets the compiler accept the conversion from parseDocument's
            // declared return type; at run time the cast still fails if the document did not yield
            // a list.
            final EntityValueList entityValueList = (EntityValueList) (Object) JsonValue.parseDocument(jsonDocument,
                    DataType.listOf(entityType), dataContext);
            return ODataAPIBridge.inst.createEntitySet(entityValueList, csdl, baseURL, true);
        }
    }

    private static class PropertyATOMHandler extends ATOMHandlerBase {

        private PropertyATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
                throws ODataException {
            // The name is the last property segment URLParser saw; it is null for paths that ended
            // on a navigation, though such paths are not routed here by getHandler.
            final String propertyName = urlParserResult.getPropertyName();
            final PropertyInfo propertyInfo = entityType.getProperty(propertyName);
            // The property's declared data type tells the XML reader what to convert the element
            // content into.
            final DataValue value = AtomValue.getValue(rootElement, propertyInfo.getDataType(), dataContext);
            return ODataAPIBridge.inst.createProperty(propertyName, value);
        }
    }

    private static class PropertyJSONHandler extends JSONHandlerBase {

        private PropertyJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException {
            final String propertyName = urlParserResult.getPropertyName();
            final PropertyInfo propertyInfo = entityType.getProperty(propertyName);
            Object stringValue = null;
            // The value is wrapped in "d" if present; otherwise it is read
            // from "value". Any JSON kind is taken and converted to the property's type below.
            if (jsonDocument.getObject("d") != null) {
                // For a body {"d": {"Price": 5}} and property Price the value taken is 5; for
                // {"value": 5} it is also 5.
                stringValue = jsonDocument.getObject("d").get(propertyName);
            }
            else {
                stringValue = jsonDocument.get("value");
            }
            // The raw JSON item is converted to the property's declared type, with the per-call
            // context for any type lookups.
            final DataValue value = JsonValue.getValue(stringValue, propertyInfo.getDataType(), dataContext);
            return ODataAPIBridge.inst.createProperty(propertyName, value);
        }
    }

    private static class LinkATOMHandler extends ATOMHandlerBase {

        private LinkATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
                throws ODataException {
            // Reads a single link as an entity value of the handler's type, which for $links paths
            // is the type reached by the navigation segment before $links.
            final EntityValue link = AtomValue.parseLink(rootElement, entityType, dataContext);
            return ODataAPIBridge.inst.createLink(link);
        }
    }

    /**
     * JSON hander for processing JSON payload, which produces a link.
     */
    private static class LinkJSONHandler extends JSONHandlerBase {

        private LinkJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException {
            // JSON counterpart of the single link read; the result is wrapped by the same bridge
            // call as the XML version.
            final EntityValue link = JsonValue.parseLink(jsonDocument, entityType, dataContext);
            return ODataAPIBridge.inst.createLink(link);
        }
    }

    private static class LinkListATOMHandler extends ATOMHandlerBase {

        private LinkListATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
                throws ODataException {
            // Reads a list of links; unlike the entity set handler, the bare entity type is
            // passed, not one wrapped with DataType.listOf.
            final EntityValueList linkList = AtomValue.parseLinks(rootElement, entityType, dataContext);
            return ODataAPIBridge.inst.createLinkList(linkList);
        }
    }

    /**
     * JSON hander for processing JSON payload, which produces a link list.
     */
    private static class LinkListJSONHandler extends JSONHandlerBase {

        private LinkListJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
                throws ODataException {
            // JSON counterpart of the link list read, again given the bare entity type.
            final EntityValueList linkList = JsonValue.parseLinks(jsonDocument, entityType, dataContext);
            return ODataAPIBridge.inst.createLinkList(linkList);
        }
    }

    /**
     * Wraps the body text without any parsing, yet as a HandlerBase subclass its construction
     * still resolves the entity set from the path.
     */
    private static class RawHandler extends HandlerBase {

        private RawHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                final ODataRequestParamSingle.Mode mode) throws ODataParserException {
            super(resourcePath, baseURL, csdl, mode);
        }

        @Override
        public ODataPayload handle(final String responseString) throws ODataException {
            // The response string is passed through as it is; no content type or charset check
            // takes place.
            return new ODataRawValueDefaultImpl(responseString);
        }
    }

    /**
     * Factory method to create handler(s).
     * 
     * @param urlParserResult
     *            Parse result of URL.
     * @param baseURL
     *            Base URL handed to the created payload objects.
     * @param contentType
     *            Content type, determines what type of handler should be
     *            created.
     * @param csdl
     *            The {@link CsdlDocument} of the consuming service.
     * @return the created {@link HandlerBase} object if content type can be
     *         matched. Otherwise, {@code null} is returned.
     */
    static HandlerBase getHandler(final URLParser.URLParserResult urlParserResult, final String resourcePath,
            final URL baseURL, final String contentType, final CsdlDocument csdl, final ODataRequestParamSingle.Mode mode)
            throws ODataParserException {
        
        // The payload kind comes from the urlParserResult argument, while each created handler
        // gets its entity set and type by parsing resourcePath again in its constructor.
        final ODataPayload.Type responseType = urlParserResult.getType();
        // Raw is checked before the content type, so $value responses get a RawHandler whatever
        // content type the server sent.
        if (responseType == ODataPayload.Type.Raw) {
            return new RawHandler(resourcePath, baseURL, csdl, mode);
        }
        
        // Upper-casing with Locale.ROOT makes the match case-insensitive without locale-specific
        // letter mapping, and contains also accepts parameters, e.g.
        // application/atom+xml;type=entry matches APPLICATION/ATOM+XML; a null contentType would
        // throw here.
        final String uContentType = contentType.toUpperCase(Locale.ROOT);
        if (uContentType.contains("APPLICATION/ATOM+XML")
                || uContentType.contains("APPLICATION/XML")) {//$NON-NLS-1$ //$NON-NLS-2$
            switch (responseType) {
                case Entity:
                    return new EntityATOMHandler(resourcePath, baseURL, csdl, mode);
                case EntitySet:
                    return new EntitySetATOMHandler(resourcePath, baseURL, csdl, mode);
                case Property:
                    return new PropertyATOMHandler(resourcePath, baseURL, csdl, mode);
                case Link:
                    return new LinkATOMHandler(resourcePath, baseURL, csdl, mode);
                case LinkList:
                    return new LinkListATOMHandler(resourcePath, baseURL, csdl, mode);
                // Any other payload kind leaves the switch and ends in the null return below.
                default:
                    break;
            }
        }
        else if (uContentType.contains("JSON")) {//$NON-NLS-1$
            // Any content type containing JSON, e.g. application/json;odata=verbose, takes this
            // branch.
            switch (responseType) {
                case Entity:
                    return new EntityJSONHandler(resourcePath, baseURL, csdl, mode);
                case EntitySet:
                    return new EntitySetJSONHandler(resourcePath, baseURL, csdl, mode);
                case Property:
                    return new PropertyJSONHandler(resourcePath, baseURL, csdl, mode);
                case Link:
                    return new LinkJSONHandler(resourcePath, baseURL, csdl, mode);
                case LinkList:
                    return new LinkListJSONHandler(resourcePath, baseURL, csdl, mode);
                default:
                    break;
            }
        }
        // Reached for content types that are neither XML nor JSON or for payload kinds without a
        // case above; callers get null, not an exception.
        return null;
    }
}
