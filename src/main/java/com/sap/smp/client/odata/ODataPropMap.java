package com.sap.smp.client.odata;

import java.io.Serializable;
import java.util.Map;

/**
 * Properties by name: the properties of an entity, or the value of a complex property.
 */
public interface ODataPropMap extends Map<String, ODataProperty>, Serializable {
}
