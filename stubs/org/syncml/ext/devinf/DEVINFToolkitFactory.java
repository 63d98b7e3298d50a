package org.syncml.ext.devinf;

/*
 * Stand-in for org.syncml.ext.devinf.DEVINFToolkitFactory of the SyncML toolkit (org.syncml), which no package registry serves.
 * Gives the device-information toolkit.
 */
public class DEVINFToolkitFactory {

    private static final DEVINFToolkit toolkit = new DEVINFToolkit("1.1");

    public static DEVINFToolkit getInstance() {
        return toolkit;
    }
}
