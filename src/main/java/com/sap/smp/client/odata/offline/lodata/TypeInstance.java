package com.sap.smp.client.odata.offline.lodata;

public class TypeInstance
{
    protected TypeInstance()
    {
    }

    /**
     * Wraps an existing native handle. The protected no-argument constructor leaves the handle at
     * zero until a subclass assigns it.
     */
    TypeInstance(final long handle) {
        this.handle = handle;
    }

    protected long handle;

    /**
     * Returns the value of the passed property.
     *
     * @return The Value for the passed Property instance.
     */
    public native Value getProperty(final Property property);

    public native ComplexTypeInstance getComplexProperty(final ComplexTypeProperty property);

    public native void setProperty(final Property property, final Value value);

    public native void setComplexProperty(final ComplexTypeProperty property, final ComplexTypeInstance value);

}
