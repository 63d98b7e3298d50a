package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFTxPrefElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A Tx-Pref element: the content type a data store prefers to send.
 */
public class DEVINFTxPrefElement {

    private String ctType;

    private String verCT;

    public void setCTType(String ctType) { this.ctType = ctType; }

    public String getCTType() { return ctType; }

    public void setVerCT(String verCT) { this.verCT = verCT; }

    public String getVerCT() { return verCT; }
}
