package com.sap.xscript.data;

import com.sap.xscript.csdl.CsdlDocument;

/**
 * What a payload reader or writer needs beyond the payload: the metadata to look up types and
 * sets, the OData version (version code 200/300 for V2/V3, 400 and above for V4; 0 when not
 * known, the reader then tells by the payload) and the entity set expected at the top level.
 * Subclasses may resolve names their own way by overriding the lookups.
 */
public class DataContext {
	private CsdlDocument csdl;
	private int versionCode;
	private EntitySet expected;

	public DataContext() {
	}

	public DataContext(CsdlDocument csdl) {
		this.csdl = csdl;
		this.versionCode = csdl.getVersionCode();
	}

	public DataContext withExpected(EntitySet set) {
		expected = set;
		return this;
	}

	public DataContext forEntity(EntitySet set) {
		return withExpected(set);
	}

	public EntitySet getExpected() {
		return expected;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/** A document (such as referenced metadata) at a location; none by default. */
	public Object getDocument(DataType type, String location) {
		return null;
	}

	public ComplexType getComplexType(String name) {
		return csdl.getComplexType(name);
	}

	public EntityType getEntityType(String name) {
		return csdl.getEntityType(name);
	}

	public EntitySet getEntitySet(String name) {
		return csdl.getEntitySet(name);
	}
}
