/*
 * Builds a map from locale spec to PropertiesBundle out of one section of a TypedProperties
 * config, then picks a default bundle by name. load treats each section name as a locale spec and
 * reads a base name plus an optional filename or resource. A filename is handled first, by
 * buildBundle through newBundle and loadFile, and the resource key is only tried when that gave no
 * bundle. Each bundle is stored under its locale spec and logged. Until load has finished,
 * getDefaultBundle and getBundle return null.
 */
package com.welrelor.bundle;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

public class BundleManager {

	/**
	 * Locale spec -> PropertiesBundle, filled only by load; a second put under the same spec
	 * replaces the first bundle.
	 */
	private HashMap bundles = new HashMap();
	private ResourceBundle defaultBundle;
	private String defaultName;

	/**
	 * Factory hook used by buildBundle, so a subclass can supply its own PropertiesBundle type.
	 */
	protected PropertiesBundle newBundle(String localeSpec, String baseName) {			
		return new PropertiesBundle(localeSpec, baseName);
	}

	/**
	*Loads bundles according to properties from the given config.
	*/
	public void load(TypedProperties p) throws Exception {
		// If PropertyBundle.ot is set at entry, only the first section is loaded, and
		// TNode.enabled is flipped before the loop stops.
		boolean prevTaken = PropertyBundle.ot;
		TypedProperties bundles = p.getSection(strings[12]);
		Enumeration keys = bundles.sectionNames();
		while (keys.hasMoreElements()) {
			String localeSpec = (String) keys.nextElement();
			String baseName = bundles.getString(localeSpec+strings[3]);
			// The code treats a null result as "no such key", which makes the filename optional.
			String filename = bundles.getStringChecked(localeSpec+strings[8], false);
			PropertiesBundle bundle = null;
			if (filename != null) {
				AbstractLogger.getInstance().logMessageAt(6, strings[0]+filename);
				try {
					bundle = buildBundle(localeSpec, baseName, filename);
				}
				catch (RuntimeException re) {
					// Runtime failures are rewrapped with the filename attached; checked
					// exceptions from buildBundle pass out of load unchanged.
					throw new RuntimeException(strings[10]+filename, re);
				}
			}
			// Still null here when no filename was configured, so the resource key is the fallback
			// source.
			if (bundle == null) {
				String resource = bundles.getStringChecked(localeSpec+strings[2], false);
				if (resource != null) {
					AbstractLogger.getInstance().logMessageAt(6, strings[5]+resource);
					try {
						bundle = loadBundle(localeSpec, baseName, resource);
					}
					catch (RuntimeException re) {
						throw new RuntimeException(strings[7]+resource, re);
					}
				}
			}
			// An entry with neither source aborts load, and bundles stored for earlier sections
			// stay in the map.
			if (bundle == null)
				throw new Exception(strings[1]+baseName);
			this.bundles.put(localeSpec, bundle);
			AbstractLogger.getInstance().logMessageAt(6, strings[4]+baseName);	
			
			if (prevTaken) {
			TNode.enabled = !TNode.enabled;
			break;
		}
		}
		
		// The default name must equal one of the loaded locale specs, or else load fails after all
		// bundles are already stored.
		defaultName = p.getString(strings[11]);
		if (this.bundles.containsKey(defaultName))
			defaultBundle = (ResourceBundle) this.bundles.get(defaultName);
		else 
			throw new Exception(strings[6]+defaultName+strings[9]);
	}
	
	// only implemented by sub classes
	protected PropertiesBundle loadBundle(String localeSpec, String baseName, String filename) throws Exception {
		// In this class any entry that reaches loadBundle through the resource key fails;
		// ContextBundleManager overrides it.
		throw new Exception(strings[13]);
	}

	protected PropertiesBundle buildBundle(String localeSpec, String baseName, String filename) throws Exception {
		PropertiesBundle bundle = newBundle(localeSpec, baseName);
		bundle.loadFile(filename);
		return bundle;
	}

	/**
	*Returns the default bundle automatically loaded itself
	*/
	public ResourceBundle getDefaultBundle() {
		return defaultBundle;
	}

	/**
	*Returns the default bundle's name
	*/
	public String getDefaultName() {
		return defaultName;
	}

	/**
	*Returns the bundle for the specified locale.
	*If there is none for it then the default bundle is returned.
	*@see getDefaultBundle
	*/
	public ResourceBundle getBundle(String localeSpec) {
		ResourceBundle bundle = (ResourceBundle) bundles.get(localeSpec);
		if (bundle == null) {
			bundle = getDefaultBundle();
		}
		return bundle;
	}

	/**
	*Returns an iterator over bundles.
	*/
	public Iterator entries() {
		// Each entry is locale spec -> PropertiesBundle; the iterator walks the live map, so
		// remove() through it changes the manager.
		return bundles.entrySet().iterator();
	}
	
	// strings
	private static String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
	};


	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x54;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			// Same scheme as the other string helpers, with this class's own five constants chosen
			// by i modulo 5.
			a[i] ^= (i%5==0?0x3b:(i%5==1?0x3c:(i%5==2?0x14:(i%5==3?0x61:0x54))));
		}
		return new String(a).intern();
	}

}
