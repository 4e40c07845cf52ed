package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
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
 * The Class URLParser.
 */
class URLParser {

    /**
     * The Class URLParserResult.
     */
    public static class URLParserResult {

        /** The entity set name. */
        private final String entitySetName;

        /** The entity type name. */
        private final String entityTypeName;

        /** The type. */
        private final ODataPayload.Type type;

        /** The property name. */
        private final String propertyName;

        private final String functionImportName;

        /**
         * Instantiates a new uRL parser result.
         *
         * @param entitySetName the entity set name
         * @param entityTypeName the entity type name
         * @param type the type
         * @param propertyName the property name
         * @param functionImportName the function import name
         */
        public URLParserResult(String entitySetName, String entityTypeName, ODataPayload.Type type, String propertyName,
                String functionImportName) {

            this.entitySetName = entitySetName;
            this.entityTypeName = entityTypeName;
            this.type = type;
            this.propertyName = propertyName;
            this.functionImportName = functionImportName;
        }

        /**
         * Gets the entity set name.
         *
         * @return the entity set name
         */
        public String getEntitySetName() {
            return this.entitySetName;
        }

        /**
         * Gets the entity type name.
         *
         * @return the entity type name
         */
        public String getEntityTypeName() {
            return this.entityTypeName;
        }

        /**
         * Gets the type.
         *
         * @return the type
         */
        public ODataPayload.Type getType() {
            return this.type;
        }

        /**
         * Gets the property name.
         *
         * @return the property name
         */
        public String getPropertyName() {
            return this.propertyName;
        }

        /**
         * Gets the function import name.
         *
         * @return the function import name
         */
        public String getFunctionImportName() {
            return this.functionImportName;
        }
    }

    /**
     * Parse URL.
     *
     * @param csdl the csdl
     * @param resourcePath the resource path
     * @param mode the mode
     * @return the uRL parser result
     */
    public static URLParserResult parseURL(CsdlDocument csdl, String resourcePath, ODataRequestParamSingle.Mode mode) {

        // A null path is a caller error and throws, but a path with no segments returns null
        // further down.
        if (resourcePath == null) {
            throw new IllegalStateException("Unable to parse URL, resourcePath:null.");
        }

        // Collapses quoted literals to 0 before splitting, so a '/' or '?' inside a quoted key is
        // not read as a separator. Each quoted literal is matched on its own, from its opening
        // quote to the next quote, so Products("a/b")/Name becomes Products(0)/Name.
        resourcePath = resourcePath.replaceAll("(\".*?\")", "0");

        String resourcePathWithoutFilterTerm = resourcePath;

        int indexOfQuery = resourcePath.indexOf("?");

        if (indexOfQuery != -1) {
            resourcePathWithoutFilterTerm = resourcePath.substring(0, indexOfQuery);
        }

        // Applied after the query cut and to the full path, so when both occur the part before
        // /$ref is kept.
        int indefOfRef = resourcePath.indexOf("/$ref");

        if (indefOfRef != -1) {
            resourcePathWithoutFilterTerm = resourcePath.substring(0, indefOfRef);
        }

        StringTokenizer tokenizer = new StringTokenizer(resourcePathWithoutFilterTerm, "/");

        // An empty path, or one made only of '/', has no entity set to resolve.
        if (!tokenizer.hasMoreTokens()) {
            return null;
        }

        String firstToken = tokenizer.nextToken();

        // A leading '$' segment is skipped and the next segment is taken as the resource. If no
        // segment follows, nextToken throws NoSuchElementException.
        if (firstToken.startsWith("$")) {
            firstToken = tokenizer.nextToken();
        }

        String firstTokenWOBrackets = removeBracketToken(firstToken);

        /*
         * Function import case
         */

        URLParserResult functionImportUrl = parseFunctionImportURL(csdl, firstTokenWOBrackets);

        if (functionImportUrl != null) {
            return functionImportUrl;
        }

        /*
         * Entity set case
         */

        EntitySet entitySet = null;
        // A lookup failure and an unknown name both end in a null result.
        try {
            entitySet = csdl.getEntitySet(firstTokenWOBrackets);
        } catch (CsdlException e) {
            entitySet = null;
        }

        if (entitySet == null) {
            return null;
        }

        // A key predicate in parentheses, as in Products(1), marks a single-entity address.
        boolean containsKey = false;
        if (!firstToken.equals(firstTokenWOBrackets)) {
            containsKey = true;
        } else {
            containsKey = false;
        }

        PropertyInfo propInfo = null;
        DataType dataType = null;
        // Only the last resolved segment decides containsKey. $links and $value are skipped before
        // the reset, so they keep the key flag of the segment before them.
        while (tokenizer.hasMoreTokens()) {

            String token = tokenizer.nextToken();

            if (token.equals("$links") || token.equals("$value")) {
                continue;
            }

            String tokenWOBrackets = removeBracketToken(token);

            if (!token.equals(tokenWOBrackets)) {
                containsKey = true;
            } else {
                containsKey = false;
            }

            EntityType entityType = entitySet.getEntityType();

            // After a non-navigation property, the next segment is looked up in that property's
            // complex type, as in Address/City.
            if ((propInfo != null) && !propInfo.isNavigation()) {
                propInfo = ((ComplexType) (Object) propInfo.getType()).getProperty(tokenWOBrackets);
            } else {
                propInfo = entityType.getProperty(tokenWOBrackets);
            }

            // Navigation switches entitySet to the target set, found by the entity type name.
            // dataType keeps the type of the last navigation, single or list.
            if ((propInfo != null) && propInfo.isNavigation()) {
                EntityType childType = null;
                dataType = propInfo.getType();
                if (dataType.isEntity()) {
                    childType = (EntityType) dataType;
                } else {
                    childType = (EntityType) dataType.getItemType();
                }
                entitySet = csdl.getLookupSets().get(childType.getName());
            }
        }

        ODataPayload.Type type = null;

        // Precedence is link, then $value, then plain property, then entity or set. Link and
        // LinkList depend on a navigation having been seen.
        if ((resourcePath.indexOf("/$links/") != -1) || (resourcePath.indexOf("/$ref") != -1)) {

            if (dataType == null) {
                throw new IllegalStateException("Unexpected case: data type is not available when parsing '$links/$ref' URL.");
            }

            if (dataType.isEntity()) {
                type = ODataPayload.Type.Link;
            } else {
                type = ODataPayload.Type.LinkList;
            }
        } else if (resourcePath.indexOf("$value") != -1) {
            type = ODataPayload.Type.Raw;
        } else if ((propInfo != null) && !propInfo.isNavigation()) {
            type = ODataPayload.Type.Property;
        } else if (dataType == null) {

            // dataType is null only when no navigation occurred, so the path addresses the root
            // set itself. Outside Read mode such a request always carries a single entity.
            if (mode != ODataRequestParamSingle.Mode.Read) {
                type = ODataPayload.Type.Entity;
            } else {
                if (containsKey) {
                    type = ODataPayload.Type.Entity;
                } else {
                    type = ODataPayload.Type.EntitySet;
                }
            }
        } else if (dataType.isEntity()) {
            type = ODataPayload.Type.Entity;
        } else if (dataType.isEntityList()) {
            // Creating through a collection navigation sends one entity, not a set.
            if (mode == ODataRequestParamSingle.Mode.Create) {
                type = ODataPayload.Type.Entity;
            } else {
                if (containsKey) {
                    type = ODataPayload.Type.Entity;
                } else {
                    type = ODataPayload.Type.EntitySet;
                }
            }
        }

        String propertyName = null;
        if (propInfo != null) {
            // The name is reported only when the last resolved segment is a structural property.
            propertyName = propInfo.isNavigation() ? null : propInfo.getName();
        }

        // The set and type names come from the set reached last, after any navigation.
        URLParserResult result = new URLParserResult(entitySet.getName(), entitySet.getEntityType().getQualifiedName(), type, propertyName,
            null);

        return result;
    }

    /**
     * Parses the function import url.
     *
     * @param csdl the csdl
     * @param functionImportName the function import name
     * @return the uRL parser result
     */
    private static URLParserResult parseFunctionImportURL(CsdlDocument csdl, String functionImportName) {

        /*
         * Find function import in any of the entity containers
         */

        EntityContainerMap entityContainers = csdl.getEntityContainers();
        StringList keys = entityContainers.keys();

        DataMethod xsMethod = null;

        // Containers are searched in key order, and the first one holding the name wins.
        for (int i = 0; i < keys.length(); i++) {
            EntityContainer entityContainer = entityContainers.get(keys.get(i));

            if (entityContainer.getDataMethods().has(functionImportName)) {
                xsMethod = entityContainer.getDataMethods().get(functionImportName);
                break;
            }
        }

        if (xsMethod == null) {
            return null;
        }

        /*
         * Verify return type of the function import is either an EntityType or collection of EntityType
         */

        DataType xsReturnType = xsMethod.getReturnType();

        ODataMetaProperty.EDMType edmType;

        try {
            // A return type that cannot be converted is not treated as a function import. The
            // caller then falls back to the entity set lookup.
            edmType = ODataAPIBridge.convertTypeFromXScript(xsReturnType);
        } catch (ODataParserException e) {
            return null;
        }

        // Only returns that convert to EDMType.Complex and are not registered in the complex type
        // map continue past the next check.
        if (!edmType.equals(ODataMetaProperty.EDMType.Complex)) {
            return null;
        }

        ComplexType xsComplexType = csdl.getComplexTypes().get(xsReturnType.getName());

        if (xsComplexType != null) {
            return null;
        }

        ODataPayload.Type type = ODataPayload.Type.Entity;
        String entityTypeName = xsMethod.getReturnType().getName();

        if (xsMethod.getReturnType().isList()) {
            entityTypeName = entityTypeName.substring(0, entityTypeName.length() - 1);
            type = ODataPayload.Type.EntitySet;

        }

        // The result's entity set is the one declared on the function import.
        String entitySetName = xsMethod.getEntitySet().getName();

        URLParserResult result = new URLParserResult(entitySetName, entityTypeName, type, null, functionImportName);

        return result;
    }

    /**
     * Removes the bracket token.
     *
     * @param text the text
     * @return the string
     */
    private static String removeBracketToken(String text) {

        // Strips the key predicate, e.g. Orders(1) becomes Orders. A segment with no '(' is
        // returned unchanged.
        int indexOfOpenBracket = text.indexOf("(");

        if (indexOfOpenBracket == -1) {
            return text;
        }

        int indexOfCloseBracket = text.indexOf(")");

        if (indexOfCloseBracket == -1) {
            /*
             * Note: this is a malformed URL
             */
            return text.substring(indexOfOpenBracket);
        }

        return text.substring(0, indexOfOpenBracket);
    }
}
