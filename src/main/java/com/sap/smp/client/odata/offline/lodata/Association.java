package com.sap.smp.client.odata.offline.lodata;

/**
 * The Association object represents an EDM 1.0 association metadata Object
 */
public class Association {

  /**
   * End multiplicities and delete actions cross the native boundary as raw ints. The public getters
   * decode multiplicities with Multiplicity.fromID, which only accepts 0 to 2, and delete actions
   * by Action's declaration order.
   */
  private native int jniGetEnd1Multiplicity();
  private native int jniGetEnd2Multiplicity();
  private native int jniGetEnd1OnDeleteAction();
  private native int jniGetEnd2OnDeleteAction();

  /**
   * Opaque pointer to the native association. It is set only by the package-private constructor,
   * so instances come from native lookups such as Namespace.getAssociation.
   */
  private long handle;

  Association(long h) {
    handle = h;
  }

  /**
   * Get Namespace of this Association
   * @return the Namespace of the Association
   */
  public native Namespace getNamespace();
  
  /**
   * Get the name of this Association
   * @return the name of the Association
   */
  public native String getName();
  
  /**
   * Get the ID of this Association
   * @return the ID of the Association
   */
  public native int getID();
  
  /**
   * Get the Multiplicity of the first end of this Association
   * @return the Multiplicity of the first end of the Association
   */
  public Multiplicity getEnd1Multiplicity() { return Multiplicity.fromID(jniGetEnd1Multiplicity()); }
  
  /**
   * Get the Multiplicity of the second end of this Association
   * @return the Multiplicity of the second end of the Association
   */
  public Multiplicity getEnd2Multiplicity() { return Multiplicity.fromID(jniGetEnd2Multiplicity()); }
  
  /**
   * Get the Delete Action of the first end of this Association
   * @return the DeleteAction of the first end of the Association
   */
  public Action getEnd1OnDeleteAction() { return Action.values()[jniGetEnd1OnDeleteAction()]; }
  
  /**
   * Get the Delete Action of the second end of this Association
   * @return the DeleteAction of the second end of the Association
   */
  public Action getEnd2OnDeleteAction() { return Action.values()[jniGetEnd2OnDeleteAction()]; }
  
  /**
   * Get the Role of the first end of this Association
   * @return the Role of the first end of the Association
   */
  public native String getEnd1Role();
  
  /**
   * Get the Role of the second end of this Association
   * @return the Role of the second end of the Association
   */
  public native String getEnd2Role();

  /**
   * Try to get the Entity Type for the first end. 
   * An association in the offline store may not have entity types.
   * @return the Entity Type for the first end if it exists, otherwise null
   */
  public native EntityType getEnd1EntityType();

  /**
   * Try to get the Entity Type for the second end.
   * An association in the offline store may not have entity types.
   * @return the Entity Type for the second end if it exists, otherwise null
   */
  public native EntityType getEnd2EntityType();

  /** Get the Referential Constraint of this Association
   * @return the Referential Constraint of this Association
   */
  public native ReferentialConstraint jniGetReferentialConstraint();

}
