package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFCTTypeElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A CTType element: one content type.
 */
public class DEVINFCTTypeElement {

    private final String type;

    public DEVINFCTTypeElement(String type) { this.type = type; }

    public String getType() { return type; }
}
