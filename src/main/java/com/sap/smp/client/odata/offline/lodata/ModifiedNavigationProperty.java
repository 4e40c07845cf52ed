package com.sap.smp.client.odata.offline.lodata;

import java.util.LinkedList;
import java.util.List;

/**
 * The ModifiedNavigationProperty Object represents an EDM 1.0 modified navigation property
 */
public class ModifiedNavigationProperty {

  /**
   * Returns the single deep-insert entity, or null when this navigation property has none.
   */
  private native ModifiedEntityTypeInstance jniGetDeepEntity();

  /**
   * Native pointer set by the package-private constructor.
   */
  private long handle;

  ModifiedNavigationProperty(long h) {
    handle = h;
  }

  /**
   * Get the type of this ModifiedNavigationProperty
   * @return the Type of this ModifiedNavigationProperty
   */
  public native ModifiedNavigationPropertyType getType();

  /**
   * Get the (List) of deep insert entities for this navigation property
   * @return the list of deep insert entities
   */
  List<ModifiedEntityTypeInstance> getDeepEntities() {
      // A new list is built on every call, so changing it does not affect the native object.
      List<ModifiedEntityTypeInstance> list = new LinkedList<ModifiedEntityTypeInstance>();
      // A null from native means no deep insert. The caller then gets an empty list, never null.
      if (jniGetDeepEntity() != null) {
        list.add(jniGetDeepEntity());
      }
      // The list holds zero or one element.
      return list;
  }

  /**
   * Get the list of URI's for entities associated with this navigation property
   * @return the entity bindings for the navigation property
   */
  public native List<String> getEntityBindings();
}
