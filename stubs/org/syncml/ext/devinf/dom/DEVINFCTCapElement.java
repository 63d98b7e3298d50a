package org.syncml.ext.devinf.dom;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFCTCapElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A CTCap element: the content types the device handles.
 */
public class DEVINFCTCapElement {

    private final List types = new ArrayList();

    public void addCTType(DEVINFCTTypeElement type) { types.add(type); }

    public List getCTTypes() { return types; }
}
