/*
 * Keeps loaded language bundles by code and picks the default one. loadLanguages walks every
 * sub-prefix of the "Language" config subset. It loads each language from a .file path or, if
 * there is none, from a .webres path through loadWebBundle, which the base class refuses. It then
 * requires DefaultLanguage to name a loaded code. Before a successful run, defaultBundle is null,
 * so getBundle yields null for unknown codes.
 */
package com.welrelor.i18n;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

public class LanguageManager {
  private String defaultLanguage;
  private ResourceBundle defaultBundle;
  private HashMap bundles = new HashMap();

  /**
   * Each entry maps a code to its bundle, in HashMap order.
   */
  public Iterator iterateBundles() {
    return bundles.entrySet().iterator();
  }

  /**
   * Unknown codes fall back to the default bundle; for example, "xx" returns whatever bundle
   * DefaultLanguage named.
   */
  public ResourceBundle getBundle(String code) {
    ResourceBundle bundle = (ResourceBundle) bundles.get(code);
    if (bundle == null)
      bundle = getDefaultBundle();
    return bundle;
  }

  public String getDefaultLanguage() {
    return defaultLanguage;
  }

  public ResourceBundle getDefaultBundle() {
    return defaultBundle;
  }

  protected LanguageBundle loadFileBundle(String languageCode, String languageName, String filePath) throws Exception {
    LanguageBundle bundle = new LanguageBundle(languageCode, languageName);
    bundle.loadFile(filePath);
    return bundle;
  }

  protected LanguageBundle loadWebBundle(String languageCode, String languageName, String webPath) throws Exception {
    throw new Exception("Not supported");
  }

  public void loadLanguages(ConfigProperties config) throws Exception {
    ConfigProperties languagePrefixes = config.subset("Language");
    Enumeration en = languagePrefixes.subPrefixes();
    while (en.hasMoreElements()) {
      String code = (String) en.nextElement();

      String languageName = languagePrefixes.getString(code + ".name");
      String path = languagePrefixes.getRawString(code + ".file", false);
      LanguageBundle bundle = null;

      if (path != null)
        bundle = loadFileBundle(code, languageName, path);

      // loadFileBundle either returns a bundle or throws, so .webres is read only when no .file
      // key exists.
      if (bundle == null) {
        path = languagePrefixes.getRawString(code + ".webres", false);
        if (path != null)
          bundle = loadWebBundle(code, languageName, path);
      }

      if (bundle == null)
        throw new Exception("No definition for Language." + languageName);

      bundles.put(code, bundle);
      LeveledLogger.getInstance().log(6, "Language definition loaded: " + languageName);
    }

    defaultLanguage = config.getString("DefaultLanguage");
    // An exception from any step leaves the bundles loaded so far in the map, with no default set.
    if (!bundles.containsKey(defaultLanguage))
      throw new Exception("The default language specified (" + defaultLanguage + ") is not defined");
    defaultBundle = (ResourceBundle) bundles.get(defaultLanguage);
  }
}
