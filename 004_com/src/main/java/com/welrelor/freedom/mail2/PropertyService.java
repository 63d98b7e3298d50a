/*
 * Applies configuration changes to both the live config store and the property file on disk.
 * Before that, every registered ConfigListener validates a copy of the resulting configuration.
 * setProperties is the common path: prefix removals come first, then new values, then listeners
 * are told the update is done. In a cluster, init also schedules a one-time PropertyReloadTask
 * that later syncs this node with the file.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.LogFacade;
import com.welrelor.util.MapDumper;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropertyService implements ServiceLifecycle {

    private ServerContext serviceManager;

    /**
     * Editor over the property file in the home directory, kept in step with the config store by
     * setProperties.
     */
    private ConfigFileEditor fileStore;

    /**
     * Key under which init registers this service in the ServerContext.
     */
    public static final String serviceName = xorDecode(xorToChars(""));

    public static PropertyService instance;

    /**
     * Static and synchronized, so listeners can register from any thread and before init. The
     * notification pass also locks it while iterating.
     */
    private static List propertyChangeListeners = Collections.synchronizedList(new ArrayList());

    /**
     * Log prefixes and a configuration key used by index, produced once at class load.
     */
    private static String[] strings = {xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),

    xorDecode(xorToChars("")),};

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serviceManager) throws Exception {
        this.serviceManager = serviceManager;
        instance = this;

        fileStore = new ConfigFileEditor(new File(FreedomServlet.getHomeDir()));
        serviceManager.setAttribute(serviceName, this);
        if (serviceManager.isClustered()) {
            // The delay is configured in seconds with a default of 300, so the reload runs once
            // after 300000 ms; schedule with a single delay does not repeat.
            long reloadTime = serviceManager.getConfigStore().getLongDefault(strings[3], 300L) * 1000;
            serviceManager.getTimer().schedule(new PropertyReloadTask(this), reloadTime);
        }
    }

    public void destroy() throws Exception {
    }

    /**
     * Wraps one name/value pair in a map and removes nothing.
     */
    public void setProperty(UserKey key, String name, String value) throws Exception {
        Map properties = new HashMap();
        properties.put(name, value);
        setProperties(key, properties);
    }

    public void setProperties(UserKey key, Map properties) throws Exception {
        setProperties(key, properties, null);
    }

    /**
     * If any listener's validate throws, nothing has been changed yet, because validation runs on
     * a clone. Removals run before puts, so a key matched by a removed prefix and also present in
     * newProperties ends up set. loopBreak is read once; when set, every loop here stops after its
     * first element.
     */
    public void setProperties(UserKey context, Map newProperties, Collection removePrefixes) throws Exception {
        boolean loopB = ConfigFlags.loopBreak;
        serviceManager.getServerConfig().fetchByKey(context);

        // Cloned so that validation sees the would-be configuration without altering the live
        // store.
        TypedProperties validationProperties = (TypedProperties) serviceManager.getConfigStore().clone();

        serviceManager.getRegistry().logMessage(2, strings[0]
                + MapDumper.dump(newProperties));

        if (removePrefixes != null) {
            Iterator prefixes = removePrefixes.iterator();
            while (prefixes.hasNext()) {
                String prefix = (String) prefixes.next();
                validationProperties.removeWithPrefix(prefix);
                if (loopB) {
                    break;
                }
            }
        }

        Iterator entries = newProperties.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            validationProperties.remove(key);
            validationProperties.put(key, value);
            if (loopB) {
                break;
            }
        }
        validationProperties.setRequired(true);

        // This validation pass iterates without locking the list, unlike the notification pass
        // below.
        Iterator listeners = getPropertyChangeListeners().iterator();

        while (listeners.hasNext()) {
            ConfigListener listener = (ConfigListener) listeners.next();
            listener.validate(validationProperties);
            if (loopB) {
                break;
            }
        }

        // From here on the changes are real: each prefix is removed from the file and from the
        // live store, then logged.
        if (removePrefixes != null) {
            Iterator prefixes = removePrefixes.iterator();
            while (prefixes.hasNext()) {
                String prefix = (String) prefixes.next();
                fileStore.removeEntry(prefix);
                serviceManager.getConfigStore().removeWithPrefix(prefix);
                LogFacade.log(33, strings[1] + prefix);
                if (loopB) {
                    break;
                }
            }
        }

        // Each value is written to the live store and the file, then logged with its key.
        entries = newProperties.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            serviceManager.getConfigStore().setProperty(key, value);
            fileStore.setEntry(key, value);
            LogFacade.log(33, strings[2] + key + " " + value);
            if (loopB) {
                break;
            }
        }

        // Listeners are notified while holding the list's lock, so a registration from another
        // thread waits until notification ends.
        List list = getPropertyChangeListeners();
        synchronized (list) {
            listeners = list.iterator();
            while (listeners.hasNext()) {
                ConfigListener listener = (ConfigListener) listeners.next();
                listener.propertiesUpdated();
                if (loopB) {
                    break;
                }
            }
        }
    }

    /**
     * Each entry of keys is treated as a prefix, so removing a key also removes any key beginning
     * with it; no values are set.
     */
    public void removeProperties(UserKey context, Collection keys) throws Exception {
        setProperties(context, new HashMap(), keys);
    }

    public static void registerPropertiesChangeListener(ConfigListener listener) {
        propertyChangeListeners.add(listener);
    }

    /**
     * Returns the propertyChangeListeners.
     *
     * @return List
     */
    private static List getPropertyChangeListeners() {
        return propertyChangeListeners;
    }

    /**
     * For a one-character input, that character is XORed with '5' here, in addition to the
     * position-based XOR in xorDecode.
     */
    private static char[] xorToChars(String input) {
        char[] inputChars = input.toCharArray();
        if (inputChars.length < 2) {
            inputChars[0] = (char) (inputChars[0] ^ '5');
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
                    c = (char) (c ^ '#');
                    break;
                case 1:
                    c = (char) (c ^ '|');
                    break;
                case 2:
                    c = (char) (c ^ '3');
                    break;
                case 3:
                    c = (char) (c ^ ';');
                    break;
                default:
                    c = (char) (c ^ '5');
                    break;
            }
            outputChars[i] = c;
        }
        return new String(outputChars).intern();
    }

}
