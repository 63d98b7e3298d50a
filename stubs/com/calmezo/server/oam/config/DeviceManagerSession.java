package com.calmezo.server.oam.config;

import com.calmezo.server.oam.Application;
import java.util.Enumeration;
import org.syncml.ext.devinf.DEVINFToolkit;

/*
 * Stand-in for com.calmezo.server.oam.config.DeviceManagerSession of the SyncML server engine (com.calmezo), which no package registry serves.
 * A session in which a device asks for the device information.
 */
public interface DeviceManagerSession {

    Application getApplication();

    DEVINFToolkit getDeviceToolkit();

    /** The open data-store connections of the session. */
    Enumeration getDataStoreConnections();
}
