/*
 * Collects tree populators and builds a RootDatum for a user account by asking each populator for
 * its subtree. Populators are added with registerTreePopulator; getDatum runs all of them in
 * registration order, while getDatumWithFields runs only the named ones. A populator that throws
 * is logged and skipped, so one failure does not stop the rest of the tree. The static
 * userSettings string is shared state that LoginService.init writes and getUserSettings returns.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.DatumProvider;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.TypedProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TreeRegistry implements DatumProvider {

  /**
   * Keeps registration order for getDatum; nodesByName holds the same populators for lookup by
   * name.
   */
  Vector nodes = new Vector();

  HashMap nodesByName;

  TypedProperties config;

  protected CommunityManager session;

  protected AbstractLogger store;

  /**
   * Replaced with the decoded settings text by LoginService.init.
   */
  public static String userSettings = decodeString(xorChars(""));

  private static String missingNodeMessage = decodeString(xorChars(""));

  public TreeRegistry(TypedProperties config) throws Exception {
    nodesByName = new HashMap();
    this.config = config;
    session = DatabaseManager.getHandler();
    store = RuntimeState.getSettings();
  }

  /**
   * Fields are processed in the order given. An unknown name throws at once, discarding any
   * subtrees already built. With interruptFlag set, only the first field is processed.
   */
  public Datum getDatumWithFields(UserAccount user, String[] fields) throws Exception {
    boolean stopEarly = RuntimeState.interruptFlag != 0;
    if (fields == null) {
      return getDatum(user);
    }
    Datum root = new RootDatum("");
    int i = 0;
    while (i < fields.length) {
      TreePopulator n = (TreePopulator) nodesByName.get(fields[i]);
      if (n == null) {
        throw new FreedomException(missingNodeMessage);
      } else {
        // Errors from the populator are logged at level 0 and that field is skipped; the loop
        // still moves on to the next name.
        try {
          Datum f = (Datum) n.populateTree(user);
          root.insert(f);
        } catch (Exception e) {
          RuntimeState.getService().getErrorLogger().logErrorAt(0, e);
        }
        i++;
      }
      if (stopEarly) {
        break;
      }
    }
    return root;
  }

  /**
   * Subtrees are inserted in registration order, and a null subtree is left out.
   */
  public Datum getDatum(UserAccount user) throws Exception {
    boolean stopEarly = RuntimeState.interruptFlag != 0;
    Datum root = new RootDatum("");
    Iterator keys = nodes.iterator();
    while (keys.hasNext()) {
      TreePopulator n = (TreePopulator) keys.next();
      try {
        Datum f = (Datum) n.populateTree(user);
        if (f != null) {
          root.insert(f);
        }
      } catch (Exception e) {
        RuntimeState.getService().getErrorLogger().logErrorAt(0, e);
      }
      if (stopEarly) {
        break;
      }
    }
    return root;
  }

  public static String getUserSettings() {
    return userSettings;
  }

  /**
   * Registering a name twice adds both populators to nodes, so getDatum runs both, but nodesByName
   * keeps only the later one.
   */
  public void registerTreePopulator(String nodeName, TreePopulator pop) throws Exception {
    nodes.addElement(pop);
    nodesByName.put(nodeName, pop);
  }

  /**
   * Returns 0 both when the setting is absent (the given default) and when reading it throws.
   */
  public int readLimitSetting() {
    try {
      return DatabaseManager.getSettings().getInt(LongEncoder.encodeLowercase(5764607523053699426L), 0);
    } catch (Exception ex) {
      return 0;
    }
  }

  private static char[] xorChars(String encodedString) {
    char[] chars = encodedString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x10;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= (i % 5 == 0) ? '.' : ((i % 5 == 1) ? '[' : ((i % 5 == 2) ? 'l' : ((i % 5 == 3) ? '-' : 16)));
    }
    return new String(chars).intern();
  }
}
