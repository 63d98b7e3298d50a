package com.welrelor.freedom.support;

import com.welrelor.freedom.api.ServerBootstrap;
import com.welrelor.util.LeveledLogger;

/**
 * Checks the support period of this installation when the server starts: an expiry time of 0
 * means none is set.
 */
public class StartupSupport {
    public static void initSupport() throws SupportException {
        long expiry = ServerBootstrap.getExpiryTime();
        if (expiry != 0 && expiry < System.currentTimeMillis()) {
            throw new SupportException("The support period of this installation has expired");
        }
        LeveledLogger.getInstance().log(1, "License: " + ServerBootstrap.getLicenseType());
    }
}
