package com.sap.smp.client.odata.offline.lodata;

/**
 * The AssociationSet object represents an EDM 1.0 association set metadata Object
 */
public class AssociationSet {

  /**
   * Opaque native pointer, set once at construction. The end roles of this set are int IDs, while
   * Association reports its roles as Strings.
   */
  public long handle;

  /**
   * Package-private, so instances are produced by native code, for example
   * EntityContainer.getAssociationSet or getAssociationSets.
   */
  AssociationSet(long h) {
    handle = h;
  }

  /**
   * Get the Association for this AssociationSet
   * @return the Association for this AssociationSet
   */
  public native Association getAssociation();
  
  /**
   * Get the EntityContainer for this AssociationSet
   * @return the EntityContainer for this AssociationSet
   */
  public native EntityContainer getEntityContainer();
  
  /**
   * Get the Name for this AssociationSet
   * @return the Name for this AssociationSet
   */
  public native String getName();
  
  /**
   * Get the EntitySet of the first end of this AssociationSet
   * @return the EntitySet of the first end of this AssociationSet
   */
  public native EntitySet getEnd1EntitySet();
  
  /**
   * Get the EntitySet of the second end of this AssociationSet
   * @return the EntitySet of the second end of this AssociationSet
   */
  public native EntitySet getEnd2EntitySet();
  
  /**
   * Get the Role of the first end of this AssociationSet
   * @return the Role (ID) of the first end of this AssociationSet
   */
  public native int getEnd1Role();
  
  /**
   * Get the Role of the second end of this AssociationSet
   * @return the Role (ID) of the second end of this AssociationSet
   */
  public native int getEnd2Role();

}
