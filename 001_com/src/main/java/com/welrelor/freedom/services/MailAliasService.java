package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;

public class MailAliasService implements com.welrelor.freedom.api.ModuleLifecycle {
  /**
   * Deletes a mail domain alias
   */
  public void deleteDomainAlias(UserEntry a, String b) throws Exception {
    userService.loadUser(a);
    context.invokeService("UserPref", "deleteUserPreference", a, "maildomainaliases", b);
    // Keeps the in-memory map in step with the stored preference, building the map first if it is
    // absent.
    buildDomainAliasCache().remove(b);
  }

  /**
   * Saves a mail domain alias, from an alias name to an existing domain
   */
  public void saveDomainAlias(UserEntry a, ConfigNode b) throws Exception {
    userService.loadUser(a);
    // getValue holds the target domain and getName the alias name.
    String c = b.getValue();
    String d = b.getName();
    // The target must be an existing domain, and the alias name must not itself be a domain.
    if (userService.findUserDomainByName(c) == null) {
      throw new com.welrelor.freedom.model.LocalizedException("Domain '{0}' not found", new Object[] { c });
    }
    if (userService.findUserDomainByName(d) != null) {
      throw new com.welrelor.freedom.model.LocalizedException("Name '{0}' already in use", new Object[] { d });
    }

    // Make sure the name is not already configured for another alias
    try {
      ConfigNode f = (ConfigNode) context.invokeService("UserPref", "getPreferenceDatum", a, "maildomainaliases", b.getName());
      if (f.getValue() != b.getValue()) {
        throw new com.welrelor.freedom.model.LocalizedException("Name '{0}' already in use", new Object[] { d });
      }
    }
    catch (ObjectNotFoundException g) {
      // The name does not exist.
    }

    // Create / update user preference
    context.invokeService("UserPref", "setPreferenceDatum", a, "maildomainaliases", b);
    // The cache maps the alias name to its target domain.
    buildDomainAliasCache().put(d, c);
  }

  /**
   * Returns the domain to which a mail domain name is redirected,
   * or the same domain name if there is no redirection
   */
  public String resolveDomainAlias(String a) throws Exception {
    // A null domain returns Session2.getCurrentUser(), the same value the cache holds for local
    // domains.
    if (a == null) {
      return com.welrelor.freedom.model.Session2.getCurrentUser();
    }
    String b = (String) buildDomainAliasCache().get(a);
    // Names that are not in the cache resolve to themselves.
    if (b == null) {
      b = a;
    }
    return b;
  }

  /**
   * Lists the domain aliases / redirections available for a certain user
   */
  public com.welrelor.freedom.model.ShortcutItem listDomainAliases(UserEntry a) throws Exception {
    return (com.welrelor.freedom.model.ShortcutItem) context.invokeService("UserPref", "getGroup", a, "maildomainaliases");
  }

  /**
   * Lists the mail aliases / redirections available for a certain user
   */
  public com.welrelor.freedom.model.ShortcutItem listAliases(UserEntry a) throws Exception {
    return (com.welrelor.freedom.model.ShortcutItem) context.invokeService("UserPref", "getGroup", a, "mailaliases");
  }

  /**
   * Retrieves an alias configuration
   */
  public com.welrelor.freedom.model.ConfigNode getAlias(UserEntry a, long b) throws Exception {
    return (com.welrelor.freedom.model.ConfigNode) context.invokeService("UserPref", "getPreferenceDatum", a, "mailaliases", new Long(b));
  }

  /**
   * Resolves a target username for a given recipient in a given mail domain
   */
  public String resolveAlias(String a, String b) throws Exception {
    // An existing user in domain a is returned unchanged. Otherwise the domain's alias table is
    // tried, then its "*" catch-all. Returns null when neither matches.
    if (context.getSecurityManager().isValidLogin(b, a)) {
      return b;
    }
    Hashtable c = getUserAliases(context.getSecurityManager().getIdByName(a));
    String d = (String) c.get(b);
    if (d == null) {
      d = (String) c.get("*");
    }
    return d;
  }

  /**
   * Deletes a mail alias / redirection, from one local username to another
   */
  public void deleteAlias(UserEntry a, String b) throws Exception {
    UserAccount c = userService.storeUser(a);
    context.invokeService("UserPref", "deleteUserPreference", a, "mailaliases", b);
    // Also drops the alias from the cached table of the user's domain.
    Hashtable d = getUserAliases(c.getDomainId());
    d.remove(b);
  }

  /**
   * Saves and stores a mail alias / redirection details
   */
  public void saveAlias(UserEntry a, com.welrelor.freedom.model.ConfigNode b) throws Exception {
    UserAccount c = userService.storeUser(a);
    long d = c.getDomainId();
    // getValue holds the target username and getName the alias.
    String e = b.getValue();
    String f = b.getName();
    // The target must be a user in the same domain, and the alias must not be an existing
    // username there.
    if (userService.findUserByNameAndCommunity(e, d) == null) {
      throw new com.welrelor.freedom.model.LocalizedException("User '{0}' not found", new Object[] { e });
    }
    userService.findUserByNameAndCommunity(e, d);
    if (userService.findUserByNameAndCommunity(f, d) != null) {
      throw new com.welrelor.freedom.model.LocalizedException("Could not create the alias '{0}': there is already a user with that username", new Object[] { f });
    }

    // Make sure the alias is not already assigned to another user
    try {
      com.welrelor.freedom.model.ConfigNode h = (com.welrelor.freedom.model.ConfigNode) context.invokeService("UserPref", "getPreferenceDatum", a, "mailaliases", b.getName());
      if (!h.getValue().equals(b.getValue())) {
        String i = h.getValue();
        throw new com.welrelor.freedom.model.LocalizedException("This alias is already assigned to user '{0}'", new Object[] { i });
      }
    }
    catch (ObjectNotFoundException j) {
      // The name does not exist.
    }

    // Create / update user preference
    context.invokeService("UserPref", "setPreferenceDatum", a, "mailaliases", b);
    Hashtable k = getUserAliases(d);
    // The cached table maps the alias to its target username.
    k.put(b.getName(), b.getValue());
  }

  public void destroy() throws Exception {
  }

  public void init(com.welrelor.freedom.api.ServerContext a) throws Exception {
    context = a;
    userService = a.getSecurityManager();
    a.setOption("MailAlias", this);

    // The cache refresher is only started when the server is running
    if (!a.isRunning()) {
      return;
    }

    // The interval is configured in seconds. The default of 300 gives 300,000 ms between
    // refreshes.
    long b = a.getProperties().getLong("Enterprise.DomainCacheRefreshInterval", 300L) * 1000;
    Thread c = new Thread(new AliasCacheRefresher(this, b), "MailAliasCacheRefresh");
    // A daemon thread, so this endless refresher does not keep the JVM alive.
    c.setDaemon(true);
    c.start();
  }

  /**
   * Builds the domain map lazily; the refresher sets the field to null to force a rebuild. Local
   * domains, interface host names and localhost names map to the current user. Stored aliases are
   * added last and replace same-named entries.
   */
  private Hashtable buildDomainAliasCache() throws Exception {
    Hashtable a = domainAliasCache;
    if (a == null) {
      a = new Hashtable();
      String b = com.welrelor.freedom.model.Session2.getCurrentUser();

      // Add the configured local domains
      com.welrelor.util.ConfigProperties c = context.getProperties().subset("Mail.EmbeddedServer");
      for (Enumeration d = c.keysWithPrefix("localDomain"); d.hasMoreElements();) {
        String e = (String) d.nextElement();
        // Only the configured local domains are lowercased before they are stored.
        String f = c.getProperty("localDomain" + e).toLowerCase();
        a.put(f, b);
      }

      // Add the host names of all local network interfaces
      for (Enumeration g = NetworkInterface.getNetworkInterfaces(); g.hasMoreElements();) {
        Enumeration h = ((NetworkInterface) g.nextElement()).getInetAddresses();
        while (h.hasMoreElements()) {
          InetAddress i = (InetAddress) h.nextElement();
          a.put(i.getHostName(), b);
        }
      }

      // Add the localhost names
      a.put("localhost", b);
      a.put("localhost.localdomain", b);

      // And now load the user preference domain aliases
      ShortcutItem j = listDomainAliases(userService.newUser().getEntry());
      Enumeration k = j.children();
      while (k.hasMoreElements()) {
        ConfigNode l = (ConfigNode) k.nextElement();
        String m = l.getValue();
        a.put(l.getName(), m);
      }
      // The field is set only after the map is filled.
      domainAliasCache = a;
    }
    return a;
  }

  /**
   * Alias table for one domain, cached by domain id. On first use it holds postmaster plus
   * the stored aliases, and a stored alias named postmaster replaces the default.
   */
  private Hashtable getUserAliases(long a) throws Exception {
    Hashtable b = null;
    Long c = new Long(a);
    b = (Hashtable) aliasCache.get(c);
    if (b == null) {
      b = new Hashtable();
      b.put("postmaster", com.welrelor.freedom.accounts.UserAccount.getPostmasterName());
      UserAccount d = userService.findUserById(a);
      TreeNode e = listAliases(d.getEntry());
      // A null alias list leaves only the postmaster entry.
      if (e != null) {
        Enumeration f = e.children();
        while (f.hasMoreElements()) {
          com.welrelor.freedom.model.ConfigNode g = (com.welrelor.freedom.model.ConfigNode) f.nextElement();
          String h = g.getValue();
          b.put(g.getName(), h);
        }
      }
      aliasCache.put(c, b);
    }
    return b;
  }

  /**
   * Used by AliasCacheRefresher to drop the domain map so it is rebuilt on the next use.
   */
  static Hashtable setDomainAliasCache(MailAliasService a, Hashtable b) {
    a.domainAliasCache = b;
    return b;
  }

  /**
   * Returns the live table, so clearing it empties the per-domain cache.
   */
  static Hashtable getAliasCache(MailAliasService a) {
    return a.aliasCache;
  }

  private Hashtable domainAliasCache;

  public MailAliasService() {
  }

  private Hashtable aliasCache = new Hashtable();

  private com.welrelor.freedom.accounts.DomainDao userService;

  private com.welrelor.freedom.api.ServerContext context;
}
