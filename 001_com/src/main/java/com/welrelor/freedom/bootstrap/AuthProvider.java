/*
 * Checks a login and builds the context it returns. init stores the server, registers this object,
 * sets TreeManager's service name and reads the allowed codebases. refresh rejects any codebase
 * that fails those settings, resolves the user account and asks the folder provider for the user's
 * tree. On an updating login it records the login and logs it. refresh depends on the server and
 * codebase fields, so init must run first.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ContextEntry;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.util.LongEncoder;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class AuthProvider implements ModuleLifecycle
{
   /**
    * Set only when exactly one Security.AllowedCodebase entry is configured. When it is set, this
    * value alone decides isAllowedCodebase.
    */
   String allowedCodebase;
   /**
    * Built only when more than one entry is configured, and maps each codebase to itself. With no
    * entries this and allowedCodebase both stay null.
    */
   Map allowedCodebases;
   /**
    * A username with this suffix on an updating login is looked up without recording the login.
    */
   String noUpdateSuffix;
   public ServerContext server;

   public AuthProvider() {
      this.noUpdateSuffix = "__NOUP";
   }

   @Override
   public void destroy() throws Exception {
   }

   /**
    * A rejected codebase throws before any lookup. Example: with update true, "user1__NOUP" is cut
    * to "user1" and updateVcard turns false. The account is still found and the success line is
    * still logged, but recordLogin is skipped.
    */
   public ContextEntry refresh(final UserEntry entry, final boolean update, final String[] roles, final String java, final String client, final String system, final String codebase) throws Exception {
      if (!this.isAllowedCodebase(codebase)) {
         throw new LocalizedMessage("Unauthorized access", "Attempt to login from an applet loaded from a codebase not allowed: " + codebase);
      }
      boolean updateVcard = true;
      // A username ending in the suffix logs in without updating the account
      if (update && entry.username.endsWith(this.noUpdateSuffix)) {
         final int pos = entry.username.length();
         entry.username = entry.username.substring(0, pos - this.noUpdateSuffix.length());
         updateVcard = false;
         this.server.getLogger().log(133, "Login with no update for user '" + entry.username + "'");
      }
      UserAccount user;
      // If the file service's path mapper does not permit it, every login resolves to the manager
      // of the current community instead of the entry's own account.
      if (ServiceRegistry.getFileService().pathMapper.permitted) {
         user = this.server.getSecurityManager().findUserByInfo(entry);
      }
      else {
         user = this.server.getSecurityManager().findCommunity(Community.getCurrentId()).getManager();
      }
      final ContextEntry context = new ContextEntry();
      context.owner = this.server.getFolderProvider().findFolder(user, roles);
      context.value = TreeManager.getServiceName();
      context.id = System.currentTimeMillis();
      // Only an updating login without the suffix records the login on the account.
      if (update && updateVcard) {
         this.server.handleCode(2);
         user.recordLogin();
         this.server.shutdown();
      }
      if (update) {
         this.server.getLogger().log(134, "User '" + entry.username + "' successfully logged in (" + client + " java " + java + " on " + system + ")");
      }
      return context;
   }

   /**
    * Passes null roles, and the create flag is used as the update flag.
    */
   public ContextEntry refresh(final UserEntry entry, final boolean create, final String java, final String client, final String system, final String codebase) throws Exception {
      return this.refresh(entry, create, null, java, client, system, codebase);
   }

   /**
    * The checks run in order: DatabaseType.setName must accept the codebase, then a single
    * configured codebase must match it exactly, otherwise the configured map must contain it. With
    * nothing configured, any codebase that passes the first check is accepted.
    */
   private boolean isAllowedCodebase(final String codebase) {
      if (!DatabaseType.setName(codebase)) {
         return false;
      }
      if (this.allowedCodebase != null) {
         return this.allowedCodebase.equals(codebase);
      }
      return this.allowedCodebases == null || this.allowedCodebases.containsKey(codebase);
   }

   @Override
   public void init(final ServerContext context) throws Exception {
      this.server = context;
      this.server.setOption("TreeService", this);
      // Replaces TreeManager's static default. A missing property becomes the empty string instead
      // of null.
      TreeManager.serviceName = this.server.getProperties().getRawString(LongEncoder.encodeDefault(8070898716056810700L) + "." + LongEncoder.encodeLowercase(-9223371894503110389L), false);
      if (TreeManager.serviceName == null) {
         TreeManager.serviceName = "";
      }
      final Hashtable allowed = this.server.getProperties().subset("Security.AllowedCodebase");
      final int size = allowed.size();
      // With one entry the loop keeps the last string seen; with several it fills the map.
      if (size > 1) {
         this.allowedCodebases = new HashMap();
      }
      final Iterator iterator = allowed.values().iterator();
      while (iterator.hasNext()) {
         final String codebase = (String)iterator.next();
         if (size > 1) {
            this.allowedCodebases.put(codebase, codebase);
         }
         else {
            this.allowedCodebase = codebase;
         }
      }
   }
}
