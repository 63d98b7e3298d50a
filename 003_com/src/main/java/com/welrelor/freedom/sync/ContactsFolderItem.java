/*
 * Persists a contacts folder within a tree of folders: the parent type and type codes let folders
 * (2) nest and hold contact items (1), which listFolders and listItems return. On write it stores
 * the chain of ancestor ids as one tagged list, plus a long that is 0 for a shared root and
 * otherwise the owner's domain id. On read the list is skipped and the long is kept as version2.
 * createDatum turns the folder into a ContactsFolderDatum whose access flags come from the share
 * link when the folder is linked.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.TaggedListCodec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ContactsFolderItem extends SharedLink {
   private long version2;
   /**
    * When true, writeValues stores 0 in place of the owner's domain id.
    */
   public boolean sharedRoot = false;
   /**
    * Child types that listFolders (2) and listItems (1) ask for; every instance shares this array.
    */
   private static final int[] codes = new int[]{2, 1};
   private static QueryInfo registry = new QueryInfo();
   public static final String TYPE_NAME = unmask(toChars(""));
   private static String[] strings12;

   @Override
   protected int getParentType() {
      return 2;
   }

   @Override
   protected void writeValues(ValueWriter writer) throws Exception {
      boolean serverResult = MailFolder.loopGuard;
      super.writeValues(writer);
      // Ids go in as strings, nearest parent first; a parent 9 under root 5 gives 9, then 5.
      List parents = new ArrayList();
      Item parent = this.loadParent();

      while(parent != null) {
         parents.add("" + parent.getId() + "");
         parent = parent.loadParent();
         if (serverResult) {
            break;
         }
      }

      writer.writeString(TaggedListCodec.addAll((String)null, parents, true));
      if (this.sharedRoot) {
         writer.writeLong(0L);
         if (!serverResult) {
            return;
         }
      }

      writer.writeLong(this.getUser().getDomainId());
   }

   @Override
   protected void onRead(ResultReader reader) throws Exception {
      super.onRead(reader);
      // The ancestor list is read only to move past it and is not kept.
      reader.readString();
      this.version2 = reader.readLong();
   }

   @Override
   protected void describe(MessageSink print) {
      super.describe(print);
      print.showMessage(strings12[1]);
      print.showMessage(strings12[0]);
   }

   @Override
   protected int[] getSupportedTypes() {
      return codes;
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return registry;
   }

   @Override
   protected int schemaVersion() {
      return 2;
   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   public ContactsFolderItem() {
   }

   public ContactsFolderItem(ContactsFolderDatum datum, UserAccount user) throws Exception {
      super(datum, user);
   }

   public long getVersion2() {
      this.ensureLoaded();
      return this.version2;
   }

   @Override
   public String getTableName2() {
      return strings12[3];
   }

   @Override
   public Datum createDatum(UserAccount user, ServerContext ctx) throws Exception {
      boolean serverResult = MailFolder.loopGuard;
      ContactsFolderDatum datum = new ContactsFolderDatum(this.getName());
      ShareSettings shareSettings = datum.getShareSettings();
      if (this.hasLinkForUser()) {
         shareSettings.shareData = this.getShares();
      }

      AbstractShare link;
      int i;
      // For a linked folder the flags come from the link record, checked against this folder's
      // user. If that record is missing the flags keep their defaults. Either way the datum
      // returns here with only its id added.
      if (this.isLinked()) {
         link = this.getLinkRecord();
         if (link != null) {
            LinkData ld = this.toLinkData();
            shareSettings.linkData = ld;
            UserAccount userAccount = this.getUser();

            for(i = 0; i < 8; ++i) {
               shareSettings.accessFlags[i] = link.isAllowedAt(userAccount, ld.linkPassword, i);
               if (serverResult) {
                  break;
               }
            }
         }

         if (!serverResult) {
            datum.setId(this.getId());
            return datum;
         }
      }

      // An unlinked folder gets all eight flags set to true.
      for(i = 0; i < 8; ++i) {
         shareSettings.accessFlags[i] = true;
         if (serverResult) {
            break;
         }
      }

      datum.setId(this.getId());
      return datum;
   }

   public Iterator listItems() throws Exception {
      return this.iterateChildrenOfType(1);
   }

   public Iterator listFolders() throws Exception {
      return this.iterateChildrenOfType(2);
   }

   /** The ids of the folders from the top of the tree down to this one (the path ContactService resolves). */
   public long[] getIdPath() throws Exception {
      LinkedList ids = new LinkedList();
      // Walking up with addFirst leaves the root at the front; root 5, child 9 and this folder 14
      // give [5, 9, 14].
      for (Item folder = this; folder != null; folder = folder.getParent())
         ids.addFirst(new Long(folder.getId()));
      long[] path = new long[ids.size()];
      for (int i = 0; i < path.length; i++)
         path[i] = ((Long) ids.get(i)).longValue();
      return path;
   }

   @Override
   protected String getDatabaseName() {
      return strings12[2];
   }

   private static char[] toChars(String string) {
      char[] c = string.toCharArray();
      if (c.length < 2) {
         c[0] = (char)(c[0] ^ 2);
      }

      return c;
   }

   // Reverses the per-class character masking of the string constants.
   private static String unmask(char[] c) {
      int n = c.length;

      // A key chosen by position modulo 5 is XORed onto each character; applying the same XOR
      // again restores it.
      for(int i = 0; n > i; ++i) {
         c[i] = (char)(c[i] ^ (i % 5 == 0 ? 122 : (i % 5 == 1 ? 45 : (i % 5 == 2 ? 66 : (i % 5 == 3 ? 8 : 2)))));
      }

      return (new String(c)).intern();
   }

   static {
      // Set once at class initialisation; describe, getTableName2 and getDatabaseName read from
      // it.
      strings12 = new String[]{unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};
   }
}
