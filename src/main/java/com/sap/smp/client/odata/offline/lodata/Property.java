package com.sap.smp.client.odata.offline.lodata;

/**
 * The Property object represents an EDM 1.0 property contains EntityProperties.
 */

public class Property {

  /**
   * Raw EDM type ID. getType maps it through EdmType.fromID, which yields null for an ID with no
   * constant.
   */
  private native int jniGetType();

  /**
   * Native pointer set by the package-private constructor.
   */
  private long handle;

  /**
   * getKeyIndex returns -1 for a property that is not part of the key. For example, the second key
   * property has index 1.
   */
  Property(long h) {
    handle = h;
  }

  /**
   * Gets the name of Property.
   * @return the name of Property
   */
  public native String getName();

  /**
   * Gets the ID of Property.
   * @return the ID of Property
   */
  public native int getID();

  /**
   * Gets the maximum number of characters if it is a string or binary field
   * @return the maximum number of characters if it is a string or binary field
   */
  public native int getMaxLength();

  /**
   * Gets the precision if it is a time or double field
   * @return the precision if it is a time or double field
   */
  public native int getPrecision();

  /**
   * Gets the number of digits after the decimal.
   * @return the number of digits after the decimal.
   */
  public native int getScale();

  /**
   * Gets the index in the key property array if this property is a key.
   * @return the index in the key property array if this property is a key or
   * -1 if it is not contained in the key.
   */
  public native int getKeyIndex();

  /**
   *  Checks whether we have a nullable field or not
   * @return true if it is a nullable field, false otherwise
   */
  public native boolean isNullable();

  /**
   * Determines if the field is an Entity Key.
   * @return true if the field is a key, otherwise false
   */
  public native boolean isKeyProperty();

  /**
   * Determines if the field is a dependent property
   * @return true if the property is a dependent property, otherwise false
   */
  public native boolean isDependentProperty();

  /**
   * Gets the Edm type
   * @return the Edm type
   */
  public EdmType getType() { return EdmType.fromID(jniGetType()); }

}
