package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFPrefElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * What the Rx-Pref and Tx-Pref elements share: a preferred content type and its version.
 */
public abstract class DEVINFPrefElement {

    private String ctType;

    private String verCT;

    public void setCTType(String ctType) { this.ctType = ctType; }

    public String getCTType() { return ctType; }

    public void setVerCT(String verCT) { this.verCT = verCT; }

    public String getVerCT() { return verCT; }
}
