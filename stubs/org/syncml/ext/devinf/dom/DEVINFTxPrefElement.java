package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFTxPrefElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * A Tx-Pref element: the content type a data store prefers to send.
 */
public class DEVINFTxPrefElement extends DEVINFPrefElement {
}
