/*
 * Holds the facets of a type as boxed values so that null can mark a facet the metadata does not
 * give. Each getter returns exactly what its setter last stored, with no defaulting or checking
 * between them.
 */
package com.sap.xscript.data;

/**
 * The facets of a property, parameter or term type; a facet the metadata does not give is null.
 */
public class TypeFacets {
	/**
	 * Boxed Boolean rather than boolean, so callers must test for null before unboxing.
	 */
	private Boolean nullable, unicode;
	private Integer maxLength, precision, scale, srid;
	/**
	 * Stored as given; setDefaultValue does not compare the value's type with the other facets.
	 */
	private DataValue defaultValue;

	public Boolean isNullable() {
		return nullable;
	}

	public void setNullable(Boolean value) {
		nullable = value;
	}

	public Boolean isUnicode() {
		return unicode;
	}

	public void setUnicode(Boolean value) {
		unicode = value;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer value) {
		maxLength = value;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer value) {
		precision = value;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer value) {
		scale = value;
	}

	public Integer getSrid() {
		return srid;
	}

	public void setSrid(Integer value) {
		srid = value;
	}

	public DataValue getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(DataValue value) {
		defaultValue = value;
	}
}
