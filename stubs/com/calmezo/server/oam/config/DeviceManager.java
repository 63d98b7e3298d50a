package com.calmezo.server.oam.config;

import java.io.IOException;
import org.syncml.ext.devinf.dom.DEVINFDevInfElement;

/*
 * Stand-in for com.calmezo.server.oam.config.DeviceManager of the SyncML server engine (com.calmezo), which no package registry serves.
 * The component that describes the server to a device (SyncML device information).
 */
public interface DeviceManager {

    DEVINFDevInfElement getDeviceInformation(DeviceManagerSession session) throws IOException;
}
