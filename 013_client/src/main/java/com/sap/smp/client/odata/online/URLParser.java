/*
 * Maps an OData resource path to the entity set, entity type, property and payload kind that a
 * response to it should carry, using the service's CSDL metadata. parseURL masks quoted text, cuts
 * off the query and $ref, and splits the rest on '/'. It first tries the leading segment as a
 * function import; otherwise it looks the segment up as an entity set and walks later segments
 * through properties, following navigation properties into the lookup set of their target type.
 * The last property seen, whether the last segment carried a key in parentheses, and the request
 * mode then decide among Link, LinkList, Raw, Property, Entity and EntitySet. Several unresolvable
 * paths return null instead of throwing.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlException;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntityContainerMap;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.StringList;

import java.util.StringTokenizer;

/**
 * Simple URL parser.
 */
class URLParser {

    /**
     * Immutable result of parseURL; functionImportName is filled only by the function import
     * branch, and propertyName only when the last property segment was not a navigation property.
     */
    public static class URLParserResult {

        private final String entitySetName;

        private final String entityTypeName;

        /**
         * Payload kind; stays null when the last navigation's type is neither an entity nor an
         * entity list and no earlier rule applied.
         */
        private final ODataPayload.Type type;

        private final String propertyName;

        private final String functionImportName;

        public URLParserResult(final String entitySetName, final String entityTypeName, final ODataPayload.Type type,
                final String propertyName, final String functionImportName) {
            this.entitySetName = entitySetName;
            this.entityTypeName = entityTypeName;
            this.type = type;
            this.propertyName = propertyName;
            this.functionImportName = functionImportName;
        }

        public String getEntitySetName() {
            return entitySetName;
        }

        public String getEntityTypeName() {
            return entityTypeName;
        }

        public ODataPayload.Type getType() {
            return type;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public String getFunctionImportName() {
            return functionImportName;
        }
    }

    /**
     * Parse the given resource path.
     * 
     * @param csdl
     *            Metadata of consuming service, used for extracting info such
     *            as {@link EntitySet} and {@link EntityType}, and determine
     *            what data object will be returned by given resource path, so
     *            that correct {@code xSCRIPT} parser can be used for parsing
     *            HTTP response.
     * @param resourcePath
     *            Resource path.
     * @return the parsing result if given resource path can be parsed; otherwise
     *         {@code null} is returned.
     * @throws IllegalStateException
     *             if {@code resourcePath} is null.
     */
    public static URLParserResult parseURL(final CsdlDocument csdl, String resourcePath,
            final ODataRequestParamSingle.Mode mode) {
        if (resourcePath == null) {
            throw new IllegalStateException("Unable to parse URL, resourcePath:null."); //$NON-NLS-1$
        }

        // Replace the contents between double quotes in the resource path.
        resourcePath = resourcePath.replaceAll("(\".*\")", "0");

        /*
         * Assume the given resource path is non-null, non-empty and well
         * formed.
         */
        String resourcePathWithoutFilterTerm = resourcePath;

        // Quoted text is already masked, so e.g. Customers(Name="a/b")?$top=1 is now
        // Customers(Name=0)?$top=1 and the first '?' reliably starts the query.
        int indexOfQuery = resourcePath.indexOf("?");
        if (indexOfQuery != -1) {
            resourcePathWithoutFilterTerm = resourcePath.substring(0, indexOfQuery);
        }
        // The $ref cut is searched in the full path and applied after the query cut, so it wins;
        // e.g. Orders(1)/Items/$ref?$top=2 keeps Orders(1)/Items.
        int indefOfRef = resourcePath.indexOf("/$ref");
        if (indefOfRef != -1) {
            resourcePathWithoutFilterTerm = resourcePath.substring(0, indefOfRef);
        }

        // StringTokenizer skips empty segments, so leading or doubled slashes produce no tokens; a
        // path that is empty or only slashes returns null.
        final StringTokenizer tokenizer = new StringTokenizer(resourcePathWithoutFilterTerm, "/"); //$NON-NLS-1$
        if (!tokenizer.hasMoreTokens()) {
            return null;
        }        
        
        // If the path holds only a segment starting with '$', null is returned.
        String firstToken = tokenizer.nextToken();
        // skip a leading segment starting with '$'
        if ( firstToken.startsWith("$")) {
            if (!tokenizer.hasMoreTokens()) {
                return null;
            }
            firstToken = tokenizer.nextToken();
        }

        // e.g. Orders(1) gives Orders; a token without '(' is returned unchanged.
        final String firstTokenWOBrackets = removeBracketToken(firstToken);

        // Function imports are tried first, so a name that is both a function import and an entity
        // set resolves as the function import and the remaining segments are ignored.
        final URLParserResult functionImportUrl = parseFunctionImportURL(csdl, firstTokenWOBrackets);
        if (functionImportUrl != null) {
            return functionImportUrl;
        }

        // Either exception means the name is not a known entity set; both lead to a null result
        // rather than an error.
        EntitySet entitySet = null;
        try {
            entitySet = csdl.getEntitySet(firstTokenWOBrackets);            
        } catch (CsdlException e) {
            entitySet = null;
        } catch (UndefinedException e) {
            entitySet = null;
        }
        
        if (entitySet == null) {
            return null;
        }
        
        // A key is present when bracket removal changed the token, e.g. Orders(1) versus Orders.
        boolean containsKey = false;
        
        if (!firstToken.equals(firstTokenWOBrackets)) {
            containsKey = true;
        } else {
            containsKey = false;
        }

        PropertyInfo propInfo = null;
        DataType dataType = null;
        // Each segment is resolved against the current set's entity type, or against the previous
        // property's complex type when that property was not a navigation; $links and $value are
        // skipped, so they neither reset containsKey nor count as properties.
        while (tokenizer.hasMoreTokens()) {
            final String token = tokenizer.nextToken();
            if (token.equals("$links") || token.equals("$value")) {//$NON-NLS-1$ //$NON-NLS-2$
                continue;
            }
            
            final String tokenWOBrackets = removeBracketToken(token);
            // containsKey only reflects the latest property segment, so Orders(1)/Items counts as
            // key-less while Orders/Items(2) has a key.
            if ( !token.equals(tokenWOBrackets) ) {
                containsKey = true;
            } else {
                containsKey = false;
            }
                
            final EntityType entityType = entitySet.getEntityType();
            if (propInfo == null || propInfo.isNavigation()) {
                propInfo = entityType.getProperty(tokenWOBrackets);
            }
            else {
                // assume parent propInfo has already been handled as complex
                final ComplexType parentType = (ComplexType) (Object) propInfo.getType();
                propInfo = parentType.getProperty(tokenWOBrackets);
            }
            
            if (propInfo != null && propInfo.isNavigation()) {
                
                EntityType childType = null;
                // dataType is assigned only for navigation segments, so it stays null on paths
                // without navigation and otherwise holds the last navigation's type.
                dataType = propInfo.getType();
                // A single-valued navigation is typed as the entity itself; a collection
                // navigation is a list whose item type is the entity.
                if ( dataType.isEntity() ) {
                    childType = (EntityType) dataType;
                }
                else {
                    childType = (EntityType) dataType.getItemType();
                }
                
                // The walk continues in the set registered for the target type's name, so later
                // segments resolve against that type, and this is the set the result reports.
                entitySet = csdl.getLookupSets().get(childType.getName());
            }
        }

        ODataPayload.Type type = null;
        // URL: xxx/$links/xxx
        if (resourcePath.indexOf("/$links/") != -1 || resourcePath.indexOf("/$ref") != -1) {//$NON-NLS-1$
            // A link path must pass through a navigation property; e.g. Orders(1)/$links/Customer
            // gives Link for a single-valued Customer and LinkList for a collection. The exception
            // here reaches HandlerBase as DataDeserializationError.
            if ( dataType == null ) {
                throw new IllegalStateException("Unexpected case: data type is not available when parsing '$links/$ref' URL.");
            } else  if ( dataType.isEntity() ) {                
                type = ODataPayload.Type.Link;
            }
            else {
                type = ODataPayload.Type.LinkList;
            }
        }
        // URL: xxx/$value
        else if (resourcePath.indexOf("$value") != -1) {//$NON-NLS-1$
            // Like the link check, this searches the untrimmed path, so the text also matches
            // inside the query; links take priority when both appear.
            type = ODataPayload.Type.Raw;
        }
        // URL: xxx/PropertyInfo.Name
        else if (propInfo != null && !propInfo.isNavigation()) {
            // A path ending on a plain or complex property, e.g. Orders(1)/Name, gives Property.
            type = ODataPayload.Type.Property;
        }
        // URL: xxx
        else if ( dataType == null ) {
            // Without navigation, every mode except Read expects one entity; when reading,
            // Orders(1) gives Entity and Orders gives EntitySet.
            if ( mode != ODataRequestParamSingle.Mode.Read) {
                type = ODataPayload.Type.Entity;
            }
            else if ( containsKey ) {
                type = ODataPayload.Type.Entity;
            }
            else {
                type = ODataPayload.Type.EntitySet;
            }
        }
        else if ( dataType.isEntity() ) {
            type = ODataPayload.Type.Entity;                
        }        
        else if ( dataType.isEntityList() ) {
            // After a collection navigation only Create forces Entity; otherwise the last
            // segment's key decides, e.g. Orders(1)/Items(2) gives Entity and Orders(1)/Items
            // gives EntitySet.
            if ( mode == ODataRequestParamSingle.Mode.Create ) {  
                type = ODataPayload.Type.Entity;
            }
            else if ( containsKey ) {
                type = ODataPayload.Type.Entity;                
            }
            else {    
                type = ODataPayload.Type.EntitySet;
            }
        }

        String propertyName = null;
        
        if ( propInfo != null ) {
            // Navigation targets are reported through the entity set, not as a property name.
            propertyName = propInfo.isNavigation() ? null : propInfo.getName();
        }
        // Names come from the set reached last, so for Orders(1)/Customer the result names the
        // lookup set of the customer type and that set's qualified type name.
        final URLParserResult result = new URLParserResult(entitySet.getName(), entitySet.getEntityType()
                .getQualifiedName(), type, propertyName, null);
        return result;
    }

    /**
     * Searches the entity containers in key order and takes the first container that has a data
     * method with this name. A result is produced only when the return type converts to the
     * Complex EDM kind and is not listed among the metadata's complex types; the code reports such
     * returns as Entity or EntitySet of the method's entity set.
     */
    private static URLParserResult parseFunctionImportURL(final CsdlDocument csdl,
            final String functionImportName) {
        final EntityContainerMap entityContainers = csdl.getEntityContainers();
        final StringList keys = entityContainers.keys();
        DataMethod xsMethod = null;
        for (int i = 0; i < keys.length(); i++) {
            final EntityContainer entityContainer = entityContainers.get(keys.get(i));
            if (entityContainer.getDataMethods().has(functionImportName)) {
                xsMethod = entityContainer.getDataMethods().get(functionImportName);
                break;
            }
        }
        if (xsMethod == null) {
            return null;
        }
        final DataType xsReturnType = xsMethod.getReturnType();
        ODataMetaProperty.EDMType edmType;
        try {
            edmType = ODataAPIBridge.convertTypeFromXScript(xsReturnType);
        }
        catch (ODataParserException ex) {
            // A return type the bridge cannot convert yields null, and parseURL goes on to the
            // entity set lookup.
            return null;
        }
        if (!edmType.equals(ODataMetaProperty.EDMType.Complex)) {
            return null;
        }
        // a real complex type is not handled as entity result
        final ComplexType xsComplexType = csdl.getComplexTypes().get(xsReturnType.getName());
        if (xsComplexType != null) {
            return null;
        }
        ODataPayload.Type type = ODataPayload.Type.Entity;
        String entityTypeName = xsMethod.getReturnType().getName();
        if (xsMethod.getReturnType().isList()) {
            // The list type's name is shortened by one character to get the item type name, e.g.
            // Items becomes Item.
            entityTypeName = entityTypeName.substring(0, entityTypeName.length() - 1);
            type = ODataPayload.Type.EntitySet;
        }
        final String entitySetName = xsMethod.getEntitySet().getName();
        final URLParserResult result = new URLParserResult(entitySetName, entityTypeName, type, null, functionImportName);
        return result;
    }

    /**
     * Returns the text before the first '(' when a ')' also occurs, e.g. Orders(1) gives Orders;
     * without '(' the input is returned unchanged, which callers compare against to detect a key.
     */
    private static String removeBracketToken(final String text) {
        final int indexOfOpenBracket = text.indexOf("(");
        if ( indexOfOpenBracket == -1 ) {
            return text;
        }
        
        final int indexOfCloseBracket = text.indexOf(")");
        if ( indexOfCloseBracket == -1 ) {
            // no closing bracket: return the text from the opening bracket on
            return text.substring(indexOfOpenBracket);            
        }
        return text.substring(0, indexOfOpenBracket);
    }
}
