/*
 * Holds one page of an entity set result: the entities, a count, a delta path, ids of deleted
 * entities, and the paths of this page and of the next one. count, deltaPath and deletedEntities
 * are fixed at construction, while the entity list and both paths can be replaced through setters.
 */
package com.sap.smp.client.odata.impl;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ODataEntitySetDefaultImpl implements ODataEntitySet {

	private static final long serialVersionUID = 1L;
	private final int count;
	private final String deltaPath;
	private final Set<String> deletedEntities;
	/**
	 * getEntities returns this list itself, so callers may append to it; setEntities swaps in
	 * another list, and after setEntities(null) getEntities returns null.
	 */
	private List<ODataEntity> entities = new ArrayList<ODataEntity>();
	private String resourcePath;
	private String nextResourcePath;

	/**
	 * Starts with an empty, changeable entity list; a null set of deleted ids becomes an empty one.
	 */
	public ODataEntitySetDefaultImpl(int count, String deltaPath, Set<String> deletedEntities) {
		this.count = count;
		this.deltaPath = deltaPath;
		// Ensures getDeletedEntities never returns null, so callers can iterate without a check; a
		// non-null set is kept by reference.
		this.deletedEntities = (deletedEntities == null) ? new HashSet<String>() : deletedEntities;
	}

	@Override
	public List<ODataEntity> getEntities() {
		return entities;
	}

	public void setEntities(List<ODataEntity> entities) {
		this.entities = entities;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public String getDeltaPath() {
		return deltaPath;
	}

	@Override
	public Set<String> getDeletedEntities() {
		return deletedEntities;
	}

	@Override
	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public String getNextResourcePath() {
		return nextResourcePath;
	}

	public void setNextResourcePath(String nextResourcePath) {
		this.nextResourcePath = nextResourcePath;
	}
}
