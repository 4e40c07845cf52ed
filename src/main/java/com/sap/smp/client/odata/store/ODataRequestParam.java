package com.sap.smp.client.odata.store;

/**
 * A request: a single one or a batch. The custom tag comes back on its response.
 */
public interface ODataRequestParam {

	public String getCustomTag();

	public void setCustomTag(String tag);
}
