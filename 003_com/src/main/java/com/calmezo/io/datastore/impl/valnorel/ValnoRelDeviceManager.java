/*
 * Lets the store's device information component be used as a DeviceManager, with all behaviour
 * inherited unchanged.
 */
package com.calmezo.io.datastore.impl.valnorel;

import com.calmezo.server.oam.config.DeviceManager;
import com.welrelor.freedom.element.DeviceInfoComponent;

public class ValnoRelDeviceManager extends DeviceInfoComponent 
	                              implements DeviceManager {

}
