package com.calmezo.server.oam;

import com.calmezo.device.Device;

/*
 * Stand-in for com.calmezo.server.oam.Application of the SyncML server engine (com.calmezo), which no package registry serves.
 * The application that a device-manager session belongs to.
 */
public interface Application {

    Device getOwner();
}
