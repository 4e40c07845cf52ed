package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class InternalUtils {

    /**
     * Returns null for null input. A header name must match an ODataResponse.Headers constant,
     * ignoring case; other names are dropped. Only the first value of each header is kept, and
     * a null or empty list stores null.
     */
    static Map<ODataResponse.Headers, String> convertResponseHeaderMap(Map<String, List<String>> respHeaders, int responseCode) {
        if (respHeaders == null) {
            return null;
        }
        Map<ODataResponse.Headers, String> results = new HashMap<ODataResponse.Headers, String>();
        for (Map.Entry<String, List<String>> e : respHeaders.entrySet()) {
            List<String> list = e.getValue();
            String key = e.getKey();
            try {
                if (key == null) {
                    continue;
                }
                ODataResponse.Headers h = Arrays.stream(ODataResponse.Headers.values()).filter(v -> v.name().equalsIgnoreCase(key)).findFirst().orElseThrow(IllegalArgumentException::new);
                results.put(h, list == null || list.isEmpty() ? null : list.get(0));
            } catch (IllegalArgumentException ex) {
                // header not known to ODataResponse.Headers: ignored
            }

        }

        // Falls back to the HTTP status when no header mapped to Code, e.g. responseCode 404
        // stores "404".
        if (results.get(ODataResponse.Headers.Code) == null) {
            results.put(ODataResponse.Headers.Code, String.valueOf(responseCode));
        }

        return results;
    }

    /**
     * Only Read requests may use the cache. For reads, any UseCache value other than exactly
     * "false" (including "FALSE") keeps the cache on.
     */
    static boolean useCacheForRequest(ODataRequestParamSingle req) {
        if (req.getMode() != ODataRequestParamSingle.Mode.Read) {
            // no caching for write operations
            return false;
        }

        Map<String, String> options = req.getOptions();
        if (options == null) {
            // default: use cache
            return true;
        }
        String useCacheStr = options.get("UseCache");
        if (useCacheStr == null) {
            // default: use cache
            return true;
        }
        if ("false".equals(useCacheStr)) {
            // do not use cache
            return false;
        }

        return true;
    }

}
