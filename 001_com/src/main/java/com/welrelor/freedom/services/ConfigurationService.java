/*
 * Applies configuration changes in two phases. Removals and new values go first to a clone of the
 * live properties, which every listener registered in the shared static list validates. Only when
 * all listeners accept does the same change reach the live properties and the configuration file.
 * Listeners are then told the update finished. setProperty and removeProperties both route into
 * the three-argument setProperties.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.api.ConfigurationListener;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.MapDumper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Allows us to edit the platform's configuration through software */
public class ConfigurationService implements ModuleLifecycle {
  public void destroy() throws Exception {
  }

  public void init(final ServerContext ctx) throws Exception {
    context = ctx;
    propertiesStore = new ConfigFileEditor(new File(ServerServlet.getConfigPath()));
    ctx.setOption(SERVICE_NAME, this);
  }

  public void setProperty(final UserEntry ui, final String key, final String value)
      throws Exception {
    final HashMap map = new HashMap();
    map.put(key, value);
    setProperties(ui, map);
  }

  public void setProperties(
      final UserEntry ui,
      final Map newProperties)
          throws Exception {
    setProperties(ui, newProperties, null);
  }

  /**
   * The user is loaded through the security manager before anything is changed. A validator that
   * throws stops the update before the live properties or the file are touched. A null collection
   * means nothing is erased.
   */
  public void setProperties(
      final UserEntry ui,
      final Map newProperties,
      final Collection erasableProperties)
          throws Exception {
    context.getSecurityManager().loadUser(ui);
    final ConfigProperties newCfg = (ConfigProperties) context.getProperties().clone();
    context.getLogger().log(2,
        "Updating configuration settings:\n".concat(String.valueOf(MapDumper.dump(newProperties))));
    if (erasableProperties != null) {
      for (final Iterator key = erasableProperties.iterator(); key.hasNext();) {
        final String prefix = (String) key.next();
        // Erasing a prefix removes the key itself and every key under prefix + ".". For example,
        // "Mail.X" removes "Mail.X" and "Mail.X.a" but not "Mail.Xy". Erasures run before new
        // values, so a key that is both erased and set ends up set.
        newCfg.remove(prefix);
        newCfg.removeWithPrefix(prefix + ".");
      }
    }
    for (final Iterator i = newProperties.entrySet().iterator(); i.hasNext();) {
      final Map.Entry entry = (Map.Entry) i.next();
      final String key = (String) entry.getKey();
      final String val = (String) entry.getValue();
      newCfg.remove(key);
      newCfg.put(key, val);
    }
    // Applied to the copy only, before validation.
    newCfg.setRequireValues(true);
    for (final Iterator i = getListeners().iterator(); i.hasNext();) {
      final ConfigurationListener validator = (ConfigurationListener) i
          .next();
      validator.validate(newCfg);
    }
    // Past this point all validators accepted the copy, so the live properties and the
    // configuration file are updated in the same order that the copy was.
    if (erasableProperties != null) {
      for (final Iterator key = erasableProperties.iterator(); key.hasNext();) {
        final String prefix = (String) key.next();
        propertiesStore.removeEntry(prefix);
        context.getProperties().remove(prefix);
        context.getProperties().removeWithPrefix(prefix + ".");
      }
    }
    for (final Iterator i = newProperties.entrySet().iterator(); i.hasNext();) {
      final Map.Entry entry = (Map.Entry) i.next();
      final String key = (String) entry.getKey();
      final String val = (String) entry.getValue();
      context.getProperties().setProperty(key, val);
      propertiesStore.setEntry(key, val);
    }
    // Listeners are notified only after both the live properties and the file hold the new values.
    for (final Iterator i = getListeners().iterator(); i.hasNext();) {
      final ConfigurationListener validator = (ConfigurationListener) i
          .next();
      validator.propertiesUpdated();
    }
  }

  public void removeProperties(final UserEntry ui,
      final Collection erasableProperties)
          throws Exception {
    setProperties(ui, new HashMap(), erasableProperties);
  }

  private static Collection getListeners() {
    return propertiesListeners;
  }

  /**
   * The listener list is static and shared by all instances. Listeners are kept in registration
   * order and are not checked for duplicates.
   */
  public static void registerPropertiesChangeListener(final ConfigurationListener l) {
    propertiesListeners.add(l);
  }

  public static final String SERVICE_NAME = "Configuration";

  private static ArrayList propertiesListeners = new ArrayList();
  private ServerContext context;
  private ConfigFileEditor propertiesStore;
}
