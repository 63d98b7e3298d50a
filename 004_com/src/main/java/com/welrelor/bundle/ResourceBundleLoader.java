/*
 * Builds a set of PropertiesBundle objects from configuration and picks one of them as the
 * default. For each top-level prefix of a configuration subset, load first tries a file path
 * through createPropertiesBundle, then a second path through the overridable createBundle, and
 * stores the result under its prefix key. After the loop, the configured default key must name a
 * stored bundle or load fails. getBundle falls back to that default for unknown keys. load must
 * run before the getters, which return null or an empty iteration until then.
 */
package com.welrelor.bundle;

import com.welrelor.util.SharedCounters;
import com.welrelor.util.TypedProperties;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

public class ResourceBundleLoader {
    /**
     * Maps each module prefix key to its loaded PropertiesBundle; filled only by load.
     */
    private HashMap bundles = new HashMap();
    private String defaultName;
    /**
     * Cached default bundle, set at the end of a successful load.
     */
    private ResourceBundle bundle;

    public void load(TypedProperties props) throws Exception {
        // Read once so the whole loop sees one value; when set, only the first module is loaded.
        boolean stop = PropertiesBundle.stopAfterFirst;

        TypedProperties moduleProps = props.subset(strings[8]);
        for (Enumeration e = moduleProps.topLevelPrefixes(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            // Property names are built by appending a fixed suffix to the module prefix, for
            // example the prefix plus the name suffix.
            String name = moduleProps.getString(key + strings[1]);

            String path = moduleProps.getStringChecked(key + strings[0], false);
            PropertiesBundle bundle = null;

            if (path != null) {
                bundle = createPropertiesBundle(key, name, path);
            }

            // The second path is tried only when the first gave no bundle, so a module with both
            // paths uses the file path.
            if (bundle == null) {
                path = moduleProps.getStringChecked(key + strings[5], false);
                if (path != null) {
                    bundle = createBundle(key, name, path);
                }
            }

            // A module whose paths yield no bundle aborts the whole load, and modules stored
            // before it stay in the map.
            if (bundle == null) {
                throw new Exception(strings[7] + name);
            }

            bundles.put(key, bundle);
            SharedCounters.getLogger().log(6, strings[6] + name);
            if (stop) {
                // Raising the shared level here is what makes ServletBundleLoader flip
                // stopAfterFirst on later loads.
                SharedCounters.level++;
                break;
            }
        }
        defaultName = props.getString(strings[4]);
        // The default is checked against the map keys, the prefixes, not the display names.
        if (!bundles.containsKey(defaultName)) {
            throw new Exception(strings[2] + defaultName + strings[3]);
        }
        bundle = (ResourceBundle) bundles.get(defaultName);
    }

    // Method used by subclasses
    protected PropertiesBundle createBundle(String key, String name, String path) throws Exception {
        // The base class has no second loading method and always throws, so the second path works
        // only in a subclass that overrides this.
        throw new Exception(strings[9]);
    }

    /**
     * Reads the file at path through PropertiesBundle.loadFile; an I/O failure propagates and
     * stops load.
     */
    protected PropertiesBundle createPropertiesBundle(String key, String name, String path) throws Exception {
        PropertiesBundle bundle = new PropertiesBundle(key, name);
        bundle.loadFile(path);
        return bundle;
    }

    // Methods used by client
    public ResourceBundle getDefaultBundle() {
        return bundle;
    }

    public String getDefaultName() {
        return defaultName;
    }

    /**
     * Unknown or null keys silently get the default bundle instead of null.
     */
    public ResourceBundle getBundle(String key) {
        ResourceBundle rBundle = (ResourceBundle) bundles.get(key);
        if (rBundle == null) {
            rBundle = getDefaultBundle();
        }
        return rBundle;
    }

    /**
     * Iterates the live map entries (prefix key to bundle), in HashMap order, not sorted.
     */
    public Iterator iterateBundles() {
        return bundles.entrySet().iterator();
    }

    // Encoded strings
    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };

    private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= '9';
        return cs;
    }

    private static String decodeString(char[] cs) {
        int mask;
        for (int i = 0, l = cs.length; i < l; i++) {
            mask = '-';
            switch (i % 5) {
                case 0:
                    mask = '-';
                    break;
                case 1:
                    mask = ']';
                    break;
                case 2:
                    mask = 'D';
                    break;
                case 3:
                    mask = 'R';
                    break;
                case 4:
                    mask = '9';
                    break;
            }
            cs[i] ^= mask;
        }
        return new String(cs).intern();
    }
}
