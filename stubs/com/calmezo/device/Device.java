package com.calmezo.device;

/*
 * Stand-in for com.calmezo.device.Device of the SyncML server engine (com.calmezo), which no package registry serves.
 * The device (the server itself, as SyncML sees it) whose information the server reports.
 */
public interface Device {

    String getDeviceID();

    String getManufacturer();

    String getModel();

    String getOEM();

    String getFirmwareVersion();

    String getSoftwareVersion();

    String getHardwareVersion();

    String getTypeName();
}
