package com.sap.smp.client.odata;

import java.util.List;
import java.util.Set;

/**
 * A collection of entities, with its paging and delta links and the ids of deleted entries.
 */
public interface ODataEntitySet extends ODataPayload {

	/**
	 * The live list, so callers may change it.
	 */
	public List<ODataEntity> getEntities();

	public int getCount();

	/**
	 * The delta link of the collection; null when the server sent none.
	 */
	public String getDeltaPath();

	/**
	 * The live set of ids of the entries a delta response reports as deleted.
	 */
	public Set<String> getDeletedEntities();

	public String getResourcePath();

	/**
	 * The link to the next page; null on the last page.
	 */
	public String getNextResourcePath();
}
