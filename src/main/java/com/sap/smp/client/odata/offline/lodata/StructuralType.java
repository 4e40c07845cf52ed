package com.sap.smp.client.odata.offline.lodata;

import java.util.List;

/**
 * This class is internal to the odata stack, and only to be used by generated entitites.
 */

public class StructuralType {
    /**
     * Handle to the native object
     */
    private long handle;

    /**
     * Constructor wrapping a native handle
     */
    StructuralType(long handle){
        // Native methods read this handle, and only code in this package can construct one.
        this.handle = handle;
    }

    /**
     * Accessor for id
     */
    public native int getID();

    /**
     * Accessor for name
     */
    public native String getName();

    /**
     * Accessor for namespace
     */
    public native Namespace getNamespace();

    /**
     * Accessor for Propery, by name
     */
    public native Property getProperty(String name);

    /**
     * Accessor for property, by id
     */
    public native Property getProperty(int propID);    


    /**
     * Accessor for complex type property, by name
     */
    public native ComplexTypeProperty getComplexTypeProperty(String name);

    /**
     * Accessor for complex type property, by id
     */
    public native ComplexTypeProperty getComplexTypeProperty(int propID);    

    /**
     * Accesor for property count
     */
    public native int getNumberOfProperties();

    /**
     * Accesor for complex type property count
     */
    public native int getNumberOfComplexTypeProperties();

    /**
     * Accessor for Properties
     */
    public native List<Property> getProperties();

    /**
     * Accessor for Complex Type Properties 
     */
    public native List<ComplexTypeProperty> getComplexTypeProperties();
}
