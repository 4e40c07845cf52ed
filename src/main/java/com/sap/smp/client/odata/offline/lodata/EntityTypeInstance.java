package com.sap.smp.client.odata.offline.lodata;

/**
 * An EntityTypeInstance contains an actual entity.
 */
public class EntityTypeInstance extends TypeInstance {

  /**
   * Leaves the handle for a subclass to set. ModifiedEntityTypeInstance calls this implicitly,
   * then fills the handle from its arena allocation.
   */
  protected EntityTypeInstance() {
    // No handle is passed to the superclass at this point.
    super();
  }

  /**
   * Wraps an entity owned by native code, as returned by EntityTypeResult, EntitySetResult or
   * InlineEntities. The getServer media links give the URLs from before the stream was registered,
   * while the plain getters give the current ones.
   */
  EntityTypeInstance(long h) {
    // The handle is stored by TypeInstance, so all native getters on this class read it from
    // there.
    super(h);
  }

  /**
   * Returns Entity ID.
   * @return the the Entity ID.
   */
  public native String getEntityID();

  /**
   * Returns Entity Entag
   * @return Entity Entag
   */
  public native String getETag();

  /**
   * Returns link to edit the Entity
   * @return link to edit the Entity
   */
  public native String getEditLink();

  /**
   * Returns Link to Edit Media Entity
   * @return Link to Edit Media Entity
   */
  public native String getMediaEditLink();

  /**
   * Returns Url of Media Stream Entity
   * @return Url of Media Stream Entity
   */
  public native String getMediaReadLink();

  /**
   * Returns Content Type of the Media Stream
   * @return Content Type of the Media Stream
   */
  public native String getMediaContentType();

  /**
   * Returns Entity Tag of Media Stream Entity
   * @return Entity Tag of Media Stream Entity
   */
  public native String getMediaETag();

  /**
   * Tests if an Entity is local
   * @return True if the entity is local else false
   */
  public native boolean isLocal();

  /**
   * Tests if an Entity belongs to a locally created relationship
   * @return True if the entity belongs to a locally created relationship
   */
  public native boolean isFromLocalRelationship();

  /**
   * Tests if a Media Stream Entity is offline (cached on local storage).
   * @return True if the Media Stream Entity is offline
   */
  public native boolean isMediaStreamOffline();

  /**
   * Tests if the EntityTypeInstance is in an error state
   * @return True if the EntityTypeInstance is in an error state
   */
  public native boolean inErrorState();

  /**
   * Tests if this EntityTypeInstance encountered an error during a delete operation.
   * @return True if this EntityTypeInstance encountered an error during a delete operation.
   */
  public native boolean isDeleteError();

  /**
   * Returns Url of Media Stream Entity prior to registration
   * @return Url of Media Stream Entity prior to registration
   */
  public native String getServerMediaReadLink();

  /**
   * Returns Url of Media Stream Entity prior to registration
   * @return Url of Media Stream Entity prior to registration
   */
  public native String getServerMediaEditLink();

  /**
   * Returns related inline entity from expanded navigation property of this entity.
   * @param p, Navigation Property to get inline entities for
   * @return the entity that is related to this entity
   *
   */
  public native InlineEntities getInlineEntities(NavigationProperty p);
}
