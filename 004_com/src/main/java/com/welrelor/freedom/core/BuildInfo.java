package com.welrelor.freedom.core;

import java.io.IOException;
import java.net.URLConnection;

/**
 * When this build of the server was made: the time its classes were compiled, read from the
 * last change of this class's own class file (the time of the running server where that is not
 * known).
 */
public class BuildInfo {
    public static final long buildTime = classFileTime();

    private static long classFileTime() {
        try {
            URLConnection file = BuildInfo.class.getResource("BuildInfo.class").openConnection();
            long time = file.getLastModified();
            if (time != 0) {
                return time;
            }
        } catch (IOException e) {
            // not known: the time of the running server
        }
        return System.currentTimeMillis();
    }
}
