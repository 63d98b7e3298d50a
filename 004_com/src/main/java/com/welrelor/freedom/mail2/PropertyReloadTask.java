/*
 * One-shot timer job that rereads the property file from the home directory and compares it with
 * the live configuration. If anything differs, it applies changed and new entries and removes
 * in-memory-only keys through PropertyService, then shuts the server context down. Any failure is
 * logged and followed by a restart attempt, whose own failure is also logged.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.MapDifference;

import java.util.Map;
import java.util.TimerTask;

class PropertyReloadTask extends TimerTask {

    private final PropertyService propertyService;

    /**
     * Log message texts by index, produced once at class load.
     */
    private static String[] strings = {xorDecode(xorToChars("")),

    xorDecode(xorToChars(""))};

    PropertyReloadTask(PropertyService propertyService) {
        this.propertyService = propertyService;
    }

    public void run() {
        ServerContext serviceManager = RuntimeContext.getContext();
        boolean included = false;
        try {
            FileProperties newProperties = new FileProperties(FreedomServlet.getHomeDir());
            // The left side is the live config store and the right side is the file, so
            // getLeftOnly holds keys that exist only in memory.
            MapDifference preChanges = new MapDifference(serviceManager.getConfigStore(), newProperties);
            // True when at least one key was added, changed or dropped; for example, one changed
            // key plus one new key gives 2 > 0.
            included = preChanges.getRightOnly().size() + preChanges.getDiffering().size()
                    + preChanges.getLeftOnly().size() > 0;
            if (included) {
                // Changed and file-only entries are merged into one map of values to set. The
                // memory-only keys go in as removal prefixes, so any other key beginning with one
                // of them is removed too.
                Map combinedProperties = preChanges.getDiffering();
                combinedProperties.putAll(preChanges.getRightOnly());
                // Applied under the user key of the server config's current account, so the change
                // goes through listener validation like any other setProperties call.
                propertyService.setProperties(
                        serviceManager.getServerConfig().getCurrent().getUserKey(), combinedProperties,
                        preChanges.getLeftOnly().keySet());
                // Shutdown happens only after a successful apply; if setProperties throws, the
                // catch block attempts a restart instead.
                serviceManager.shutdown();
            }
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logMessageException(0, strings[1], ex);
            try {
                serviceManager.restart();
            } catch (Throwable ex1) {
                AbstractLogger.getInstance().logMessageException(0, strings[0], ex1);
            }
        }
    }

    /**
     * For a one-character input, that character is XORed with '\026' here, in addition to the
     * position-based XOR in xorDecode.
     */
    private static char[] xorToChars(String input) {
        char[] inputChars = input.toCharArray();
        if (inputChars.length < 2) {
            inputChars[0] = (char) (inputChars[0] ^ '\026');
        }
        return inputChars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5 and returns the
     * interned string.
     */
    private static String xorDecode(char[] input) {
        int outputInt = input.length;
        char[] outputChars = input;
        for (int i = 0; i < outputInt; i++) {
            char c = outputChars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ '\020');
                    break;
                case 1:
                    c = (char) (c ^ '/');
                    break;
                case 2:
                    c = (char) (c ^ 'L');
                    break;
                case 3:
                    c = (char) (c ^ '\u007F');
                    break;
                default:
                    c = (char) (c ^ '\026');
                    break;
            }
            outputChars[i] = c;
        }
        return new String(outputChars).intern();
    }
}
