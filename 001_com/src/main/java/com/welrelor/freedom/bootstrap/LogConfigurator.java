/*
 * Maps each named flag of the Log configuration section to one numeric logger category through
 * LogSetup.applyFlag. ServerServlet calls configureLogCategories once during startup with the Log
 * subset. It then registers this object with the Configuration service, so propertiesUpdated
 * reapplies the same mapping to the registry logger whenever configuration changes.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LogSetup;

/**
 * Applies the Log section of the configuration file to the logger and
 * reapplies it when the configuration changes.
 */
public class LogConfigurator implements ConfigurationListener {
    /**
     * Applies the Log section of the configuration file to
     * the logger.
     */
    void configureLogCategories (ConfigProperties subset, LeveledLogger logger) throws Exception {
        // Flag names are relative to the subset passed in, and every category number in this list
        // is distinct, so each flag governs exactly one category.
        LogSetup.applyFlag (logger, subset, "Debug", 2);
        LogSetup.applyFlag (logger, subset, "Database", 4);
        LogSetup.applyFlag (logger, subset, "InternalError", 0);
        LogSetup.applyFlag (logger, subset, "Security", 3);
        LogSetup.applyFlag (logger, subset, "ExternalPOP3", 129);
        LogSetup.applyFlag (logger, subset, "ExternalPOP3Debug", 137);
        LogSetup.applyFlag (logger, subset, "Admin", 133);
        LogSetup.applyFlag (logger, subset, "Login", 134);
        LogSetup.applyFlag (logger, subset, "MailIngestion", 140);
        LogSetup.applyFlag (logger, subset, "MailIngestionDebug", 141);
        LogSetup.applyFlag (logger, subset, "POP3", 142);
        LogSetup.applyFlag (logger, subset, "POP3Debug", 148);
        LogSetup.applyFlag (logger, subset, "SMTPIn", 149);
        LogSetup.applyFlag (logger, subset, "SMTPInDebug", 150);
        LogSetup.applyFlag (logger, subset, "SMTPOut", 151);
        LogSetup.applyFlag (logger, subset, "SMTPOutDebug", 152);
        LogSetup.applyFlag (logger, subset, "Messenger", 15);
        LogSetup.applyFlag (logger, subset, "MessengerDebug", 16);
        LogSetup.applyFlag(logger, subset, "MessengerNIODebug", 17);
        LogSetup.applyFlag(logger, subset, "Internationalization", 6);
    }

    @Override 
    public void propertiesUpdated() throws Exception
	{
        // Rereads the whole Log subset from the current registry context and reapplies every flag,
        // not only the ones that changed.
        ConfigProperties subset = ServiceRegistry.getContext().getProperties().subset("Log");
        configureLogCategories (subset, ServiceRegistry.getLogger());
    }

    /**
     * Accepts any proposed values, so no Log setting can cause a configuration change to be
     * rejected here.
     */
    @Override 
    public void validate(ConfigProperties newValues) throws Exception
	{
        //do nothing
    }
}
