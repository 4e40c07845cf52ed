/*
 * Describes one parameter of a data method: its name, type and mode code. Its type facets and
 * annotations start empty and are filled through the getters.
 */
package com.sap.xscript.data;

/**
 * A parameter of a data method. Modes: 1 = in, 2 = out, 3 = in/out.
 */
public class Parameter {
	/**
	 * IN_OUT equals IN + OUT, that is 1 + 2 = 3.
	 */
	public static final int IN = 1, OUT = 2, IN_OUT = 3;

	private final String name;
	private final DataType type;
	private final int mode;
	private final TypeFacets facets = new TypeFacets();
	private final AnnotationList annotations = new AnnotationList();

	public Parameter(String name, DataType type, int mode) {
		this.name = name;
		this.type = type;
		this.mode = mode;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public int getMode() {
		return mode;
	}

	public TypeFacets getTypeFacets() {
		return facets;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}
}
