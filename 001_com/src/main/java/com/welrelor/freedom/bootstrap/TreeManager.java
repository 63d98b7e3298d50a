/*
 * Builds the folder tree for a user from tree populators registered under namespaces.
 * registerPopulator adds each populator to an ordered list and to a map by name. getRootFolder
 * asks every listed populator in order; findFolder asks only the named ones. Both put each
 * non-null result under a new root node. The static serviceName and maxDepth are shared across
 * instances, and the constructor and refresh reload maxDepth from the database settings.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FolderProvider;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.TextNode;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LongEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TreeManager implements FolderProvider
{
   /**
    * Starts as TreeManagementService from the static block. AuthProvider.init overwrites it with a
    * configured value, or with the empty string when none is set.
    */
   public static String serviceName;
   /**
    * Static, so refresh on any instance changes the depth that every instance reports.
    */
   public static int maxDepth;
   protected LeveledLogger logger;
   protected DomainDao domainDao;
   ConfigProperties properties;
   Vector providers;
   HashMap providersByName;

   public int getMaxDepth() {
      return TreeManager.maxDepth;
   }

   /**
    * Registering a namespace twice replaces the map entry but appends to the list again, so
    * getRootFolder would then call both populators.
    */
   public void registerPopulator(final String namespace, final TreePopulator provider) throws Exception {
      this.providers.addElement(provider);
      this.providersByName.put(namespace, provider);
   }

   public static String getServiceName() {
      return TreeManager.serviceName;
   }

   /**
    * A failing populator is logged and skipped, so one failure never stops the rest. A null result
    * is skipped.
    */
   public TreeNode getRootFolder(final UserAccount user) throws Exception {
      final TreeNode root = new TextNode("f");
      TreeNode element = null;
      for (final Iterator i = this.providers.iterator(); i.hasNext();) {
         element = null;
         try {
            element = (TreeNode) ((TreePopulator)i.next()).populateTree(user);
            if (element == null) {
               continue;
            }
            root.addChild(element);
         }
         catch (Exception ex) {
            ServiceRegistry.getContext().getLogger().log(0, ex);
         }
      }
      return root;
   }

   /**
    * Null names give the full tree. A name with no populator throws at once and discards what was
    * already built, while a populator that fails is only logged and skipped.
    */
   public TreeNode findFolder(final UserAccount user, final String[] providerNames) throws Exception {
      if (providerNames == null) {
         return this.getRootFolder(user);
      }
      TreeNode root = new TextNode("f");
      for (int j = 0; j < providerNames.length; ++j) {
         final TreePopulator provider = (TreePopulator)this.providersByName.get(providerNames[j]);
         if (provider == null) {
            throw new LocalizedException("Provider not found");
         }
         TreeNode element = null;
         try {
            element = (TreeNode) provider.populateTree(user);
            if (element != null) {
               root.addChild(element);
            }
         }
         catch (Exception ex) {
            ServiceRegistry.getContext().getLogger().log(0, ex);
         }
      }
      return root;
   }

   /**
    * The collections are created before refresh, so registerPopulator can be called right after
    * construction.
    */
   public TreeManager(final ConfigProperties settings) throws Exception {
      this.providers = new Vector();
      this.providersByName = new HashMap();
      this.properties = settings;
      this.domainDao = EmbeddedDatabase.getSessionManager();
      this.logger = ServiceRegistry.getLogger();
      refresh();
   }

   /**
    * Reads the depth from the settings again (after a change of the sharing settings).
    */
   public void refresh() {
      TreeManager.maxDepth = EmbeddedDatabase.getSettings().getInt(LongEncoder.encodeLowercase(5764607523053699426L), false);
   }

   static {
      TreeManager.serviceName = "TreeManagementService";
   }
}
