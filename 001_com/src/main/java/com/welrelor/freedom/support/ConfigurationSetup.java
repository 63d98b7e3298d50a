package com.welrelor.freedom.support;

import com.welrelor.freedom.server.util.PropertiesFileAdder;
import com.welrelor.util.ConfigProperties;

/**
 * Adds the configuration files of a feature (Messenger, International, Backup, SelfRegistration)
 * with their default settings to the cfg folder of a data directory, and includes each in its
 * Main.cfg, as the configuration wizard's PropertiesFileAdder does. A file that already exists
 * is left as it is. The running server reads the new settings when it next loads Main.cfg.
 */
public class ConfigurationSetup {
    private final PropertiesFileAdder adder;

    public ConfigurationSetup(String dataPath, ConfigProperties serverProperties) {
        adder = new PropertiesFileAdder(dataPath, null);
    }

    public boolean setupMessenger() throws Exception {
        return adder.addMessenger();
    }

    public boolean setupInternational() throws Exception {
        return adder.addInternational();
    }

    public boolean setupBackup() throws Exception {
        return adder.addBackup();
    }

    public boolean setupSelfRegistration() throws Exception {
        return adder.addSelfRegistration();
    }
}
