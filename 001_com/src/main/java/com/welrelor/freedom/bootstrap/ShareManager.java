/*
 * Reads and changes a user's file shares by virtual path. It groups them, finds those on one path,
 * renames or deletes them, and checks a share's name before saving. The methods that change paths
 * or save first open a transaction through EmbeddedDatabase. The path lookups walk the account's
 * file share iterator, so they see the shares the account holds at call time.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.freedom.model.LocalizedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShareManager
{
   private DomainDao domainDao = EmbeddedDatabase.getSessionManager();

   /**
    * Each virtual path maps to a list of its shares in iteration order, so two shares on one path
    * end up in the same list.
    */
   Map getSharesByVroot(final UserAccount user) throws Exception {
      final Map result = new HashMap();
      for (final Iterator i = user.getShares("file"); i.hasNext();) {
         final FileShareData data = (FileShareData)i.next();
         final String name = data.getVpath();
         List list = (List)result.get(name);
         boolean mapIt = false;
         if (list == null) {
            list = new ArrayList();
            mapIt = true;
         }
         list.add(data);
         if (mapIt) {
            result.put(name, list);
         }
      }
      return result;
   }

   /**
    * Only shares whose path equals oldName exactly are renamed; shares on deeper paths are not
    * matched.
    */
   void movePath(final UserAccount user, final String oldName, final String newName) throws Exception {
      EmbeddedDatabase.beginTransaction(2);
      final FileShareData[] datas = this.getSharesNamed(user, oldName);
      for (int i = 0; i < datas.length; ++i) {
         datas[i].setVpath(newName);
      }
   }

   /**
    * Deletes only shares whose path equals folder exactly. When no share matches, nothing changes.
    */
   void removePath(final UserAccount user, final String folder) throws Exception {
      EmbeddedDatabase.beginTransaction(2);
      final FileShareData[] datas = this.getSharesNamed(user, folder);
      for (int i = 0; i < datas.length; ++i) {
         datas[i].delete();
      }
   }

   /**
    * Throws when the owner already has a share with this name in the same group on a different
    * path. A match on the same path, such as the share itself, passes, and the share is marked
    * modified.
    */
   public void saveShare(final FileShareData share) throws Exception {
      EmbeddedDatabase.beginTransaction(2);
      final UserAccount user = share.getOwner();
      final String key = share.getShareGroup();
      final String id = share.getShareName();
      share.getVpath();
      final FileShareData existingShare = (FileShareData)user.findShare(key, id, "filefolder");
      if (existingShare != null && !existingShare.getVpath().equals(share.getVpath())) {
         throw new LocalizedException("A share with the name '{0}' already exists", new Object[] { id });
      }
      share.markModified();
   }

   /**
    * Exact, case-sensitive path match. The array is empty when no share matches.
    */
   public FileShareData[] getSharesNamed(final UserAccount account, final String folder) throws Exception {
      final ArrayList list = new ArrayList();
      for (final Iterator i = account.getShares("file"); i.hasNext();) {
         final FileShareData share = (FileShareData)i.next();
         if (folder.equals(share.getVpath())) {
            list.add(share);
         }
      }
      return (FileShareData[])list.toArray(new FileShareData[list.size()]);
   }

   public FileShareData findShare(final UserAccount account, final String name) throws Exception {
      return (FileShareData)account.findShare("file", name, "filefolder");
   }
}
