package org.syncml.ext.devinf.dom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFDevInfElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * The DevInf element: the device and its data stores.
 */
public class DEVINFDevInfElement {

    private final Map values = new LinkedHashMap();

    private final List dataStores = new ArrayList();

    private final List ctCaps = new ArrayList();

    public void setVerDTD(String v) { values.put("VerDTD", v); }

    public void setMan(String v) { values.put("Man", v); }

    public void setMod(String v) { values.put("Mod", v); }

    public void setOEM(String v) { values.put("OEM", v); }

    public void setFwV(String v) { values.put("FwV", v); }

    public void setSwV(String v) { values.put("SwV", v); }

    public void setHwV(String v) { values.put("HwV", v); }

    public void setDevID(String v) { values.put("DevID", v); }

    public void setDevTyp(String v) { values.put("DevTyp", v); }

    public String getValue(String name) { return (String) values.get(name); }

    public void addDataStore(DEVINFDataStoreElement dataStore) { dataStores.add(dataStore); }

    public List getDataStores() { return dataStores; }

    public void addCTCap(DEVINFCTCapElement ctCap) { ctCaps.add(ctCap); }

    public List getCTCaps() { return ctCaps; }
}
