/*
 * Ensures the stored property id has a value, writing a fixed string through
 * StoredPropertiesService only when the lookup returns null. An existing value is left unchanged.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.services.StoredPropertiesService;

public class Patch20021202 implements Patch {
	public void destroy() {
	}

    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20021202...");
        String key = StoredPropertiesService.instance.getStoredProperty("id");
        if (key == null)
            StoredPropertiesService.instance.setStoredProperty("id", "126c69d2cc90f3a0");
    }
}
