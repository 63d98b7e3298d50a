package org.syncml.ext.devinf.dom;

/*
 * Stand-in for org.syncml.ext.devinf.dom.DEVINFRxPrefElement of the SyncML toolkit (org.syncml), which no package registry serves.
 * An Rx-Pref element: the content type a data store prefers to receive.
 */
public class DEVINFRxPrefElement extends DEVINFPrefElement {
}
