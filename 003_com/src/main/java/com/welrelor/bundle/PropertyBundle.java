/*
 * A ResourceBundle backed by two maps that subclasses fill in load: values answers getString and
 * getKeys, and aliases answers getValue. Bundles are ordered by base name. The Locale is built
 * lazily from the locale spec split at its first '_'.
 */
package com.welrelor.bundle;

import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public abstract class PropertyBundle extends ResourceBundle implements Comparable {
	
	// name = value
	protected Map values = new HashMap();
	
	// top key plus value -> sub key
	protected Map aliases = new HashMap();
	
	private String baseName;
	private String localeSpec;
	private Locale locale;
	
	/**
	 * The locale spec is not parsed until getLocale is first called.
	 */
	public PropertyBundle(String localeSpec, String baseName) {
		this.baseName = baseName;
		this.localeSpec = localeSpec;
	}
	
	public String getBaseName() {
		return baseName;
	}
	
	public String getLocaleSpec() {
		return localeSpec;
	}
	
	/**
	 * Reads aliases, not values, so it returns the sub key stored for a top key plus value, or
	 * null.
	 */
	public String getValue(String key) {
		return (String) aliases.get(key);
	}
	
	public abstract void load(InputStream input) throws IOException;

	/**
	 * The opened stream is closed only if load closes it; PropertiesBundle.load does.
	 */
	public void loadFile(String filename) throws IOException {
		load(new FileInputStream(filename));
	}
	
	/**
	 * ResourceBundle calls this from getString; a null here sends the lookup to a parent bundle,
	 * if any, and otherwise it throws MissingResourceException.
	 */
	@Override
	protected Object handleGetObject(String key) {
		return values.get(key);
	}
	
	@Override
	public Locale getLocale() {
		if (locale == null) {
			// When bits[1] is null, the spec becomes a language-only Locale, returned at once
			// unless ot is set; with ot set, the two-part constructor below replaces it.
			String[] bits = StringUtils.splitAtFirstIndex(localeSpec, '_');
			if (bits[1] == null) {
				locale = new Locale(localeSpec);
				if (!ot)
					return locale;
			}
			locale = new Locale(bits[0], bits[1]);
		}
		return locale;
	}
	
	@Override
	public Enumeration getKeys() {
		Iterator it = values.keySet().iterator();
		return new IteratorEnumeration(it);
	}
	
	/**
	 * A non-PropertyBundle argument throws ClassCastException; equal base names compare as 0
	 * whatever their locales.
	 */
	public int compareTo(Object obj) {
		PropertyBundle other = (PropertyBundle) obj;
		return getBaseName().compareTo(other.getBaseName());
	}
	
	/**
	 * Static flag read when dump, load and parse start, which then stop after one item, and by
	 * getLocale; ContextBundleManager rewrites it.
	 */
	public static boolean ot;
}
