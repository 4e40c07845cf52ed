package com.sap.smp.client.odata.metadata;

import java.util.Map;
import java.util.Set;

public interface ODataMetaProperty extends ODataMetaAnnotable {

	public enum EDMType {
		Boolean, Byte, SByte, Int16, Int32, Int64, Single, Double, Decimal, Guid, String, Binary, DateTime, DateTimeOffset, Time, Complex, Null;

		/**
		 * The EDM name of the type, e.g. "Edm.Int32".
		 */
		public java.lang.String getText() {
			return "Edm." + name();
		}
	}

	public String getName();

	public EDMType getType();

	/**
	 * The EDM text of the type, or for a complex property the qualified name of its complex type.
	 */
	public String getTypeName();

	public boolean isKey();

	public Set<AnnotationName> getAnnotationNames();

	public String getAnnotation(AnnotationName name);

	public String getAnnotation(String namespace, String name);

	/**
	 * Facets by name (Nullable, MaxLength, Precision, ...), as text.
	 */
	public Map<String, String> getFacets();
}
