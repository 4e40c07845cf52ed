/*
 * Creates per-entity-set data contexts for parsing. forATOM and forJSON each build a fresh
 * ODataContext that holds the CSDL document, a format code and the document's version code, and
 * then narrow it with forEntity. Complex type, entity type and entity set lookups are answered
 * from the stored CSDL, so setCsdl must be called before any lookup. getDocument always returns
 * null.
 */
package com.sap.smp.client.odata.online;

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;

/**
 * {@link DataContext} that resolves types and entity sets from a {@link CsdlDocument}.
 */
class ODataContext extends DataContext {


    public ODataContext() {
        // Do nothing.
    }

    private CsdlDocument csdl;

    public CsdlDocument getCsdl() {
        return this.csdl;
    }

    public void setCsdl(CsdlDocument value) {
        this.csdl = value;
    }

    /**
     * 0 until set; the factories store 1 for ATOM and 2 for JSON.
     */
    private int format = 0;

    public int getFormat() {
        return this.format;
    }

    public void setFormat(int value) {
        this.format = value;
    }

    public static DataContext forATOM(CsdlDocument csdl, EntitySet entitySet) {
        // format 1: ATOM
        return getDataContext(csdl, 1, csdl.getVersionCode()).forEntity(entitySet);
    }


    public static DataContext forJSON(CsdlDocument csdl, EntitySet entitySet) {
        // format 2: JSON
        return getDataContext(csdl, 2, csdl.getVersionCode()).forEntity(entitySet);
    }

    @Override
    public Object getDocument(DataType dataType, String location) {
        // Do nothing.
        return null;
    }

    /**
     * Each lookup delegates by name to the CSDL set through setCsdl.
     */
    @Override
    public ComplexType getComplexType(String name) {
        return getCsdl().getComplexType(name);
    }

    @Override
    public EntityType getEntityType(String name) {
        return getCsdl().getEntityType(name);
    }

    @Override
    public EntitySet getEntitySet(String name) {
        return getCsdl().getEntitySet(name);
    }

    /**
     * Shared by both factories, so contexts differ only in their format code.
     */
    private static ODataContext getDataContext(CsdlDocument csdl, int format, int versionCode) {
        ODataContext dataContext = new ODataContext();
        dataContext.setCsdl(csdl);
        dataContext.setFormat(format);
        dataContext.setVersionCode(versionCode);
        return dataContext;
    }
}
