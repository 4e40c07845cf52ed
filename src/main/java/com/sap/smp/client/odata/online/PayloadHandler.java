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
 * Deserializes the response string into an ODataPayload objects
 * based on the resourcePath as part of the OData URI
 */
class PayloadHandler {

	/**
	 * Common state for every handler. The constructor parses resourcePath itself and resolves the
	 * entity set and entity type from that result, so any handler, raw included, fails to
	 * construct when the path does not parse against the metadata.
	 */
	abstract static class HandlerBase {
		protected final EntitySet entitySet;
		protected final EntityType entityType;
		protected final URL baseURL;
		protected final CsdlDocument csdl;
		protected final URLParser.URLParserResult urlParserResult;

		/**
		 * @param resourcePath    - The resource path part of the OData URI
		 * @param baseURL         -  The base url
		 * @param csdl            - The csdl document representing the entire metadata
		 * @param httpVerb        - The request mode
		 * @throws ODataParserException
		 */
		private HandlerBase(final String resourcePath, final URL baseURL,
						    final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			try {
				// Any RuntimeException from URL parsing is rethrown as an ODataParserException
				// with DataDeserializationError, so the constructors only ever fail with the
				// declared checked exception.
				urlParserResult = URLParser.parseURL(csdl, resourcePath, httpVerb);
			} catch (final RuntimeException ex) {
				// The level check comes first so the message with baseURL is only built when error
				// logging is enabled.
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("PayloadHandler.HandlerBase.HandlerBase Illegal URL:"
							+ baseURL, ex);
				}
				throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);
			}

			// The set name comes from this parse, not from the result passed to getHandler, though
			// both are derived from the same resourcePath.
			this.entitySet = csdl.getEntitySet(urlParserResult.getEntitySetName());
			this.entityType = entitySet.getEntityType();
			this.baseURL = baseURL;
			this.csdl = csdl;
		}

		/**
		 * Deserializes the response string into an ODataPayload objects
		 * based on the resourcePath as part of the OData URI. The method gets
		 * overridden by the concrete implementation or base implementations
		 *
		 * @param responseString
		 * @return
		 * @throws ODataException
		 */
		public abstract ODataPayload handle(final String responseString) throws ODataException;
	}

	/**
	 * Shared ATOM/XML path: parse the string, obtain an ATOM data context for the entity set, then
	 * let the subclass map the root element to a payload.
	 */
	abstract static class ATOMHandlerBase extends HandlerBase {
		private ATOMHandlerBase(final String resourcePath, final URL baseURL,
								final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the response string into an ODataPayload objects
		 * based on the resourcePath as part of the OData URI. The method implementation here is
		 * generic for ATOM based resource path  the and calls the virtual method doHandle for
		 * the concrete implementation
		 *
		 * @param responseString The string which has been read from the XML output stream
		 * @return   ODataPayload
		 * @throws ODataException
		 */
		public ODataPayload handle(final String responseString) throws ODataException	{
			final XmlDocument atomDocument;
			final DataContext m_context;
			try {
				atomDocument = XmlDocument.parseMixed(responseString, true);
				final XmlElement rootElement = atomDocument.getRootElement();

				// The context is obtained inside the try, so a failure while building it is
				// reported the same way as a parse failure.
				m_context = ODataContext.forATOM(csdl, entitySet);
				return doHandle(rootElement, m_context);
			} catch (final RuntimeException ex) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("PayloadHandler.ATOMHandlerBase.handle payload parsing error", ex);
				}
				// Only RuntimeExceptions are translated here. Library errors recognised by
				// isXScriptException become DataDeserializationError; any other runtime failure,
				// such as a failed cast in a subclass, becomes InternalError.
				if (ODataAPIBridge.isXScriptException(ex))
					throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);

				throw new ODataParserException(ODataParserException.ErrorCode.InternalError, ex);
			}
		}

		/**
		 * Deserializes the response XML document into an ODataPayload objects.
		 * This method shall be overriden by a derived class to provide concrete implementation
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             The output ODataPayload object - the result of deserialization
		 * @throws ODataException
		 */
		protected abstract ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException;
	}

	/**
	 * JSON counterpart of ATOMHandlerBase. It is private, so only the JSON handlers in this class
	 * extend it.
	 */
	private abstract static class JSONHandlerBase extends HandlerBase {
		private JSONHandlerBase(final String resourcePath, final URL baseURL,
								final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * @param responseString    The string which has been read from the JSON output stream
		 * @return ODataPayload
		 * @throws ODataException
		 */
		public ODataPayload handle(final String responseString) throws ODataException 	{
			final JsonObject json;
			final DataContext m_context;
			try {
				// The response must be a JSON object at top level. An array or scalar fails this
				// cast and is reported through the catch below.
				json = (JsonObject) JsonReader.read(responseString);
				m_context = ODataContext.forJSON(csdl, entitySet);
				return doHandle(json, m_context);
			} catch (final RuntimeException ex) {
				if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
					OnlineODataStore.getLogger().logError("PayloadHandler.JSONHandlerBase.handlee payload parsing error", ex);
				}
				// Same split as the ATOM path: library errors map to DataDeserializationError and
				// other runtime failures to InternalError.
				if (ODataAPIBridge.isXScriptException(ex))
					throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, ex);

				throw new ODataParserException(ODataParserException.ErrorCode.InternalError, ex);
			}
		}

		/**
		 * Deserializes the response JSON document into an ODataPayload objects.
		 * This method shall be overriden by a derived class to provide concrete implementation
		 *
		 * @param jsonDocument The JSON document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             The output ODataPayload object - the result of deserialization
		 * @throws ODataException
		 */
		protected abstract ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException;
	}

	private static class EntityATOMHandler extends ATOMHandlerBase {
		private EntityATOMHandler(final String resourcePath, final URL baseURL,
								  final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the response XML document into an EntityValue corresponding to
		 * entityType which is set in the constructor of the base class
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - a EntityValue else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException	{
			final EntityValue  entityValue = AtomValue.getEntity(rootElement, entityType, m_context);
			// The final argument is false on every ATOM path and true on every JSON path. Keep it
			// matching the format when adding handlers.
			return ODataAPIBridge.inst.createEntity(entityValue, csdl, m_context, baseURL, false);
		}
	}

	private static class EntityJSONHandler extends JSONHandlerBase {
		private EntityJSONHandler(final String resourcePath, final URL baseURL,
								  final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the response JSON document into an EntityValue corresponding to
		 * entityType which is set in the constructor of the base class
		 *
		 * @param jsonDocument The JSON document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - a EntityValue else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException	{
			final EntityValue entityValue = (EntityValue) JsonValue.parseDocument(jsonDocument, entityType, m_context);
			return ODataAPIBridge.inst.createEntity(entityValue, csdl, m_context, baseURL, true);
		}
	}

	private static class EntitySetATOMHandler extends ATOMHandlerBase {
		private EntitySetATOMHandler(final String resourcePath, final URL baseURL,
									 final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the XML document into an EntityValueList
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValueList else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException	{
			final EntityValueList entityList = AtomValue.getEntityList(rootElement, DataType.listOf(entityType), m_context);
			// The list type is built from the set's entity type. The trailing flag is false here,
			// as on the other ATOM paths.
			return ODataAPIBridge.inst.createEntitySet(entityList, csdl, baseURL, false);
		}
	}

	private static class EntitySetJSONHandler extends JSONHandlerBase {
		private EntitySetJSONHandler(final String resourcePath, final URL baseURL,
									 final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the JSON document into an EntityValueList
		 *
		 * @param jsonDocument The JSON document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValueList else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException	{
			// The result is cast through Object before becoming an EntityValueList. A payload that
			// does not yield a list fails at runtime, and handle catches that failure.
			final EntityValueList entityValueList = (EntityValueList) (Object) JsonValue.parseDocument(jsonDocument, DataType.listOf(entityType), m_context);
			return ODataAPIBridge.inst.createEntitySet(entityValueList, csdl, baseURL, true);
		}
	}

	private static class PropertyATOMHandler extends ATOMHandlerBase	{
		private PropertyATOMHandler(final String resourcePath, final URL baseURL,
									final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the XML document into a Property
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - a PropertyValue  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException	{
			final String propertyName;
			final  PropertyInfo propertyInfo;
			// The property name comes from the parsed URL, not from the payload. Its declared data
			// type decides how the element is read.
			propertyName = urlParserResult.getPropertyName();
			propertyInfo = entityType.getProperty(propertyName);
			final DataValue dataValue = AtomValue.getValue(rootElement, propertyInfo.getDataType(), m_context);

			return ODataAPIBridge.inst.createProperty(propertyName, dataValue);
		}
	}

	private static class PropertyJSONHandler extends JSONHandlerBase	{
		private PropertyJSONHandler(final String resourcePath, final URL baseURL,
									final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the JSON document into a Property
		 *
		 * @param jsonDocument  The JSON document
		 * @param m_context     The datacontext representing metadata and the dataobjects representing data
		 * @return              On successful deserialization - a PropertyValue  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException	{
			final String colName;
			final  PropertyInfo pi;
			colName = urlParserResult.getPropertyName();
			pi = entityType.getProperty(colName);
			Object jsonString=null;

			// Two JSON shapes are accepted. One is a "d" wrapper object keyed by the property
			// name, as in OData V2 verbose JSON. The other is a top-level "value" member. When "d"
			// is present, "value" is never consulted.
			if (jsonDocument.getObject("d") != null){
				// Any JSON value is accepted (string, number, boolean, null or object); it is
				// converted to the property's declared type below.
				jsonString = jsonDocument.getObject("d").get(colName);
			}else{
				jsonString = jsonDocument.get("value");
			}

			final DataValue d = JsonValue.getValue(jsonString, pi.getDataType(), m_context);

			return ODataAPIBridge.inst.createProperty(colName, d);
		}
	}

	private static class LinkATOMHandler extends ATOMHandlerBase
	{
		private LinkATOMHandler(final String resourcePath, final URL baseURL,
								final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the XML document into a Link (= EntityValue)
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValue  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException	{
			// The link is parsed against the entity type of the set named in the URL, not a type
			// taken from the payload.
			final EntityValue link = AtomValue.parseLink(rootElement, entityType, m_context);
			return ODataAPIBridge.inst.createLink(link);
		}
	}    // LinkATOMHandler

	private static class LinkJSONHandler extends JSONHandlerBase
	{
		private LinkJSONHandler(final String resourcePath, final URL baseURL,
								final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb) throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the JSON document into a Link (= EntityValue)
		 *
		 * @param jsonDocument  The JSON document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValue  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException	{
			final EntityValue link = JsonValue.parseLink(jsonDocument, entityType, m_context);
			return ODataAPIBridge.inst.createLink(link);
		}
	}    // LinkJSONHandler

	private static class LinkListATOMHandler extends ATOMHandlerBase {
		private LinkListATOMHandler(final String resourcePath, final URL baseURL,
									final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * Deserializes the XML document into an EntityValueList
		 *
		 * @param rootElement  The root element of the XML document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValueList  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final XmlElement rootElement, final DataContext m_context) throws ODataException	{
			final EntityValueList linkList = AtomValue.parseLinks(rootElement, entityType, m_context);
			return ODataAPIBridge.inst.createLinkList(linkList);
		}
	}    // LinkListATOMHandler

	private static class LinkListJSONHandler extends JSONHandlerBase {
		private LinkListJSONHandler(final String resourcePath, final URL baseURL,
									final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 *
		 * Deserializes the JSON document into an EntityValueList
		 *
		 * @param jsonDocument  The JSON document
		 * @param m_context    The datacontext representing metadata and the dataobjects representing data
		 * @return             On successful deserialization - an EntityValueList  else null
		 * @throws ODataException
		 */
		protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext m_context) throws ODataException	{
			final EntityValueList linkList = JsonValue.parseLinks(jsonDocument, entityType, m_context);
			return ODataAPIBridge.inst.createLinkList(linkList);
		}
	}    // LinkListJSONHandler

	/**
	 * Raw responses skip format parsing. The string is wrapped as-is and the content type is never
	 * examined. Because this class extends HandlerBase directly, the URL still has to parse in the
	 * constructor.
	 */
	private static class RawHandler extends HandlerBase {
		private RawHandler(final String resourcePath, final URL baseURL,
						   final CsdlDocument csdl, final ODataRequestParamSingle.Mode httpVerb)
				throws ODataParserException {
			super(resourcePath, baseURL, csdl, httpVerb);
		}

		/**
		 * @param responseString  the raw string
		 * @return                a raw value wrapping the input string
		 * @throws ODataException
		 */
		public ODataPayload handle(final String responseString) throws ODataException {
			return new ODataRawValueDefaultImpl(responseString);
		}
	}    // RawHandler

	/**
	 * Gets the correct handler based on the data from the URL parsing result and contentType
	 *
	 * @param urlParserResult The result of the parsing of the resourcePath as part of the OData URI
	 * @param resourcePath    The resource path of the OData URI
	 * @param baseURL         The baseurl
	 * @param contentType     The contenttype from the HTTP header
	 * @param csdl            The CSDL docuemnt representing the entiore metadata
	 * @param mode            The request mode
	 * @return The correct handler, or null for an unsupported content type
	 * @throws ODataParserException
	 */
	static HandlerBase getHandler(final URLParser.URLParserResult urlParserResult,
								 final String resourcePath, final URL baseURL,
								 final String contentType, final CsdlDocument csdl,
								 final ODataRequestParamSingle.Mode mode) throws ODataParserException {
		// Raw is decided before the content type is read. contentType may therefore be null only
		// for raw results, since every other type calls toUpperCase on it.
		final ODataPayload.Type responseType = urlParserResult.getType();
		if (responseType == ODataPayload.Type.Raw)
			return new RawHandler(resourcePath, baseURL, csdl, mode);
		else {
			// Upper-casing makes the match case-insensitive, and contains() tolerates parameters.
			// For example, "application/json;odata=verbose" matches "JSON" and
			// "application/atom+xml;type=entry" matches the ATOM test.
			final String uContentType = contentType.toUpperCase(Locale.ROOT);
			// XML is tested first, so a header mentioning both XML and JSON gets an ATOM handler.
			if (uContentType.contains("APPLICATION/ATOM+XML") || uContentType.contains("APPLICATION/XML")){
				switch (responseType) {
					case Entity:
						return new EntityATOMHandler(resourcePath, baseURL, csdl, mode);
					case EntitySet:
						return new EntitySetATOMHandler(resourcePath, baseURL, csdl, mode);
					case Property:
						return new PropertyATOMHandler(resourcePath, baseURL, csdl, mode);
					case Link:
						return new LinkATOMHandler(resourcePath,baseURL, csdl, mode);
					case LinkList:
						return new LinkListATOMHandler(resourcePath,baseURL, csdl, mode);
					// Payload types other than these five fall through to the null return below.
					default:
						break;
				}
			} else if (uContentType.contains("JSON")) {
				switch (responseType) {
					case Entity:
						return new EntityJSONHandler(resourcePath, baseURL, csdl, mode);
					case EntitySet:
						return new EntitySetJSONHandler(resourcePath, baseURL, csdl, mode);
					case Property:
						return new PropertyJSONHandler(resourcePath,baseURL, csdl, mode);
					case Link:
						return new LinkJSONHandler(resourcePath, baseURL, csdl, mode);
					case LinkList:
						return new LinkListJSONHandler(resourcePath, baseURL, csdl, mode);
					default:
						break;
				}
			}
		}
		// Null means no handler exists for this combination of content type and payload type.
		// Callers must check for it before calling handle.
		return null;
	 }
}
