package com.sap.xscript.data;

/**
 * A function or action; imported ones are the function/action imports of a container.
 */
public class DataMethod {
	private final String name;
	private final boolean imported;
	private DataType returnType;
	private ParameterList parameters = new ParameterList();
	private final AnnotationList annotations = new AnnotationList();
	private EntitySet entitySet;
	private String httpMethod;

	public DataMethod(String name, boolean imported, String httpMethod) {
		this.name = name;
		this.imported = imported;
		this.httpMethod = httpMethod;
	}

	public String getName() {
		return name;
	}

	public boolean isImported() {
		return imported;
	}

	/** The return type, or null for a method that returns nothing. */
	public DataType getReturnType() {
		return returnType;
	}

	public void setReturnType(DataType returnType) {
		this.returnType = returnType;
	}

	public ParameterList getParameters() {
		return parameters;
	}

	public void setParameters(ParameterList parameters) {
		this.parameters = parameters;
	}

	public AnnotationList getAnnotationList() {
		return annotations;
	}

	public EntitySet getEntitySet() {
		return entitySet;
	}

	public void setEntitySet(EntitySet entitySet) {
		this.entitySet = entitySet;
	}

	/** The HTTP method that calls it: GET or POST (V2 m:HttpMethod). */
	public String getHttpMethod() {
		return httpMethod;
	}
}
