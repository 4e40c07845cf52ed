package com.sap.smp.client.odata.offline.lodata;

/**
 * A ModifiedEntityTypeInstance is used when modifying entities on an entity set (POST, PUT, or PATCH).
 * In addition, when you modify an entity, you can cause modifications to associated (related)
 * entities (deep inserts).
 */
public class ModifiedEntityTypeInstance extends EntityTypeInstance {
  /**
   * Kept on the Java side so getEntityType can return it. It stays null when the instance was
   * wrapped from a native handle through the package constructor.
   */
  private EntityType eType;

  private native long jniAllocNew(EntityType d, ArenaAllocator wsa);
  public native void setEntityID(String id);
  public native void setEditLink(String link);
  public native void setETag(String tag);

  /* add a deep insert to a navigation property */
  public native void addDeepEntity(NavigationProperty np, ModifiedEntityTypeInstance t);

  /* add a link binding for an association (e.g. bind emp1 to the first employee) */
  public native void addEntityBinding(NavigationProperty np, String id);

  /**
   * Wraps an existing native instance. eType is not set here.
   */
  ModifiedEntityTypeInstance(long h) {
    super(h);
  }

  /**
   * The actual entity or entity instance that will be modified
   * @param d the entity type to represent
   * @param  wsa the work space allocator
   */
  public ModifiedEntityTypeInstance(EntityType d, ArenaAllocator wsa) {
    // Store the type before allocating, so getEntityType works as soon as the object exists.
    eType = d;
    // The implicit super() has already run EntityTypeInstance(). The memory lives in wsa, so there
    // is no fini.
    handle = jniAllocNew(d, wsa);
  }
 

  /**
   * Return the entity type of this entity type instance
   * @return Returns the entity type of the entity instance being modified
   */
  public EntityType getEntityType() { return eType; }
}
