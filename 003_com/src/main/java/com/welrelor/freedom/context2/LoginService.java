/*
 * Checks and prepares user logins for the server, and returns the data tree each session starts
 * with. init registers the service, decodes the shared user-settings text into
 * TreeRegistry.userSettings and reads the allowed-domain section. Each refresh call runs in this
 * order: check the domain, strip a configured suffix from the user name, find the user's account
 * and build a LoginInfo from the datum provider. For top-level calls it then records the login and
 * restarts services. init must run before refresh, because refresh depends on the context saved in
 * serviceManager.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LoginInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.util.LongEncoder;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LoginService implements Service {

  /**
   * Set by init; refresh uses it for settings lookup, the datum provider, logging and the state
   * change, so refresh cannot work before init.
   */
  public ServerContext serviceManager;

  /**
   * Static initialization finishes before any instance exists, so strings is already filled when
   * this instance field is set.
   */
  String domainSuffix = strings[0];

  /**
   * Created only when the allowed-domain section has more than one entry; each name is stored as
   * both key and value, and only the keys are checked.
   */
  Map allowedNames;

  /**
   * Set when the section has exactly one entry; it takes priority over allowedNames in
   * isAllowedUser.
   */
  String onlyAllowedName;

  private static String[] strings;

  static {
    strings = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))};
  }

  public String getServiceName() {
    return strings[1];
  }

  /**
   * With interruptFlag set, the settings text is still decoded when missing, and the
   * allowed-domain loop stops after its first entry.
   */
  public void init(ServerContext context) throws Exception {
    boolean stopEarly = RuntimeState.interruptFlag != 0;
    serviceManager = context;
    context.registerHandler(getServiceName(), this);
    // The decoded text goes into a static field on TreeRegistry, so it is shared by every instance
    // and returned by TreeRegistry.getUserSettings during refresh.
    TreeRegistry.userSettings = context.getTypedProperties().getStringChecked(LongEncoder.encodeDefault(8070898716056810700L) + '.'
        + LongEncoder.encodeLowercase(-9223371894503110389L), false);
    if (TreeRegistry.userSettings == null) {
      TreeRegistry.userSettings = "";
      if (stopEarly) {
        TreeRegistry.userSettings = StringUtils.unescapeNumericEntities(URLDecoder.decode(
            TreeRegistry.userSettings,
            strings[2]));
      }
    } else {
      // The raw value is first URL-decoded using the charset name in strings[2], then numeric
      // character entities are replaced.
      TreeRegistry.userSettings = StringUtils.unescapeNumericEntities(URLDecoder.decode(TreeRegistry.userSettings, strings[2]));
    }
    TypedProperties p = context.getTypedProperties().getSection(strings[3]);
    int sz = p.size();
    // Example: a section with entries a and b builds the map {a, b}; a section with only a sets
    // onlyAllowedName; an empty section sets neither, so any domain that passes
    // DatabaseType.setUrl is allowed.
    if (sz > 1) {
      allowedNames = new HashMap();
    }
    Iterator els = p.values().iterator();
    while (els.hasNext()) {
      String person = (String) els.next();
      if (sz > 1) {
        allowedNames.put(person, person);
        if (stopEarly) {
          onlyAllowedName = person;
        }
      } else {
        onlyAllowedName = person;
      }
      if (stopEarly) {
        break;
      }
    }
  }

  /**
   * DatabaseType.setUrl must accept the domain before any name check. After that, an exact match
   * with onlyAllowedName wins, then the map lookup; with neither set, every domain is accepted.
   */
  private boolean isAllowedUser(String domain) {
    if (!DatabaseType.setUrl(domain)) {
      return false;
    }
    if (onlyAllowedName != null) {
      return onlyAllowedName.equals(domain);
    } else {
      if (allowedNames != null) {
        return allowedNames.containsKey(domain);
      } else {
        return true;
      }
    }
  }

  /**
   * A null field list makes the provider build the full tree through getDatum.
   */
  public LoginInfo refresh(UserKey userKey, boolean toplevel, String p1, String p2, String p3, String p4) throws Exception {
    return refresh(userKey, toplevel, null, p1, p2, p3, p4);
  }

  public LoginInfo refresh(UserKey userKey, boolean topLevel, String[] fields, String p1, String p2, String p3, String p4) throws Exception {
    boolean stopEarly = RuntimeState.interruptFlag != 0;
    // p4 is the domain. The exception message includes the rejected value.
    if (!isAllowedUser(p4)) {
      throw new FreedomSecurityException(strings[8],
          strings[6] + p4);
    }
    // Cleared when the domain suffix was stripped from the user name.
    boolean recordLogin = true;
    // The caller's UserKey is changed in place. Example: a 10-character name ending in a
    // 4-character suffix becomes its first 6 characters, and this login is then not recorded.
    if (topLevel && userKey.username.endsWith(domainSuffix)) {
      int len = userKey.username.length();
      userKey.username = userKey.username.substring(0, len - domainSuffix.length());
      recordLogin = false;
      serviceManager.getErrorLogger().logMessageAt(133, strings[7] + userKey.username + "");
      if (stopEarly) {
        recordLogin = true;
      }
    }
    FileLocator systemState = RuntimeState.getStore().context;
    UserAccount handler = null;
    // Before FileLocator is initialized, the key is not looked up, and the active community's user
    // class is used instead.
    if (FileLocator.initialized) {
      handler = serviceManager.getSettings().getUserClassByKey(userKey);
      if (stopEarly) {
        handler = serviceManager.getSettings().getCommunityByUserClassId(Community.getActiveId()).getUserClass();
      }
    } else {
      handler = serviceManager.getSettings().getCommunityByUserClassId(Community.getActiveId()).getUserClass();
    }
    LoginInfo logInfo = new LoginInfo();
    logInfo.tree = serviceManager.getDatumProvider().getDatumWithFields(handler, fields);
    logInfo.userSettings = TreeRegistry.getUserSettings();
    logInfo.serverTime = System.currentTimeMillis();
    // Only top-level, recorded logins set state 2, update the account's last-update time and
    // restart services; nested refreshes just return the tree.
    if (topLevel) {
      if (recordLogin) {
        serviceManager.setState(2);
        handler.touchLastUpdate();
        serviceManager.restartServices();
      }
    }
    if (topLevel) {
      serviceManager.getErrorLogger().logMessageAt(134,
          strings[9] + userKey.username + strings[5] + p2 + strings[10] + p1 + strings[4] + p3);
    }
    return logInfo;
  }

  public void destroy() throws Exception {}

  private static char[] xorChars(String encodedString) {
    char[] chars = encodedString.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x6c;
    }
    return chars;
  }

  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      chars[i] ^= (i % 5 == 0) ? '8' : ((i % 5 == 1) ? 'C' : ((i % 5 == 2) ? 'T' : ((i % 5 == 3) ? 6 : 108)));
    }
    return new String(chars).intern();
  }
}
