/*
 * Persists a shared calendar record. Three fields of its own (description, colour code, resource
 * id) are written after the SharedLink values in writeValues and read back in the same order in
 * onRead, so the two methods must change together. Getters call ensureLoaded before returning, and
 * setters call markDirty so that a change gets saved. initialize fills the fields from a
 * CalendarDatum, and createDatum goes the other way, also deriving access flags from the share
 * link record. Renaming and deleting are refused when isSecured reports true.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.share.AbstractShare;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.WrappedException2;

public class CalendarItem extends SharedLink {
   private String description = "";
   private long idResource;
   private String colorCode;
   /**
    * Child item types this record accepts, returned by getSupportedTypes; every instance shares
    * the one array.
    */
   private static final int[] codes = new int[]{10, 23};
   /**
    * Every calendar item shares one QueryInfo, which createQueryInfo hands out instead of building
    * one per call.
    */
   private static QueryInfo registry = new QueryInfo();
   public static final String TYPE_NAME = unmask(toChars(""));
   private static String[] strings11;

   @Override
   protected int getParentType() {
      return 8;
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
   protected void describe(MessageSink print) {
      super.describe(print);
      print.showMessage(strings11[5]);
      print.showMessage(strings11[6]);
      print.showMessage(strings11[4]);
   }

   @Override
   protected void writeValues(ValueWriter writer) throws Exception {
      super.writeValues(writer);
      writer.writeString(this.description);
      writer.writeString(this.colorCode);
      writer.writeLong(this.idResource);
   }

   @Override
   protected void onRead(ResultReader reader) throws Exception {
      super.onRead(reader);
      this.description = reader.readString();
      this.colorCode = reader.readString();
      this.idResource = reader.readLong();
   }

   @Override
   protected int schemaVersion() {
      return 9;
   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   private void setDescription(String description) {
      this.description = description;
      this.markDirty();
   }

   public String getDescription() {
      this.ensureLoaded();
      return this.description;
   }

   public void setResourceId(long idResource) {
      this.idResource = idResource;
      this.markDirty();
   }

   public long getResourceId() {
      this.ensureLoaded();
      return this.idResource;
   }

   public void setColorCode(String colorCode) {
      this.colorCode = colorCode;
      this.markDirty();
   }

   public String getColorCode() {
      this.ensureLoaded();
      return this.colorCode;
   }

   @Override
   public void setName(String name) {
      // Any runtime failure from isSecured is rethrown wrapped in WrappedException2.
      boolean secured;
      try {
         secured = this.isSecured();
      } catch (Exception e) {
         throw new WrappedException2(e);
      }

      // A secured item may only be given its current name. As isSecured is written in this class
      // it returns false, so here the name reaches super.setName.
      if (secured && !name.equals(this.getName())) {
         throw new WrappedException2(new FreedomSecurityException(strings11[2]));
      } else {
         super.setName(name);
      }
   }

   @Override
   protected void beforeDelete() throws Exception {
      // The parent's checks run first; a secured item then aborts the delete by throwing
      // FreedomSecurityException from this hook.
      super.beforeDelete();
      if (this.isSecured()) {
         throw new FreedomSecurityException(strings11[0]);
      }
   }

   public CalendarItem() throws Exception {
   }

   public CalendarItem(CalendarDatum datum, UserAccount user) throws Exception {
      super(datum, user);
   }

   @Override
   protected void initialize(Datum _datum, UserAccount user) throws Exception {
      super.initialize(_datum, user);
      CalendarDatum datum = (CalendarDatum)_datum;
      // Going through the setters marks the new item dirty, so the copied values are written on
      // the next save.
      this.setDescription(datum.description);
      this.setColorCode(datum.getColorCode());
      this.setResourceId(datum.idresource);
   }

   public boolean isSecured() {
      return false;
   }

   @Override
   public String getTableName2() {
      return strings11[3];
   }

   @Override
   public Datum createDatum(UserAccount user, ServerContext ctx) throws Exception {
      boolean serverResult = MailFolder.loopGuard;
      CalendarDatum datum = new CalendarDatum(this.getName());
      // Share data is attached only when the current user has a link to this item.
      if (this.hasLinkForUser()) {
         datum.getShareSettings().shareData = this.getShares();
      }

      AbstractShare link = this.getLinkRecord();
      int i;
      if (link != null) {
         LinkData ld = this.toLinkData();
         datum.getShareSettings().linkData = ld;

         // Each of the eight access flags asks the link record whether the sharing user, with the
         // link's password, holds right number i.
         for(i = 0; i < 8; ++i) {
            datum.getShareSettings().accessFlags[i] = link.isAllowedAt(this.getSharingUser(), ld.linkPassword, i);
            if (serverResult) {
               break;
            }
         }

         // Change and create both follow flag 2, and delete follows flag 4.
         datum.canChange = datum.canCreate = datum.getShareSettings().accessFlags[2];
         datum.canDelete = datum.getShareSettings().accessFlags[4];
      }

      // Without a link record nothing restricts access, so every flag and every permission is set
      // to true.
      if (link == null || serverResult) {
         for(i = 0; i < 8; ++i) {
            datum.getShareSettings().accessFlags[i] = true;
            datum.canChange = true;
            datum.canCreate = true;
            datum.canDelete = true;
            if (serverResult) {
               break;
            }
         }
      }

      // The getters used here call ensureLoaded, so an item that is not yet loaded is read before
      // its values are copied.
      datum.setId(this.getId());
      datum.description = this.getDescription();
      datum.setColorCode(this.getColorCode());
      datum.idresource = this.getResourceId();
      return datum;
   }

   @Override
   protected String getDatabaseName() {
      return strings11[1];
   }

   private static char[] toChars(String string) {
      char[] c = string.toCharArray();
      // A one-character string gets an extra XOR on its only character before unmask runs.
      if (c.length < 2) {
         c[0] = (char)(c[0] ^ 83);
      }

      return c;
   }

   // Reverses the per-class character masking of the string constants.
   private static String unmask(char[] c) {
      int n = c.length;

      // Each character is XORed with a key picked by its position modulo 5; position 7, for
      // example, uses the key for remainder 2. XOR with the same key undoes itself.
      for(int i = 0; n > i; ++i) {
         c[i] = (char)(c[i] ^ (i % 5 == 0 ? 20 : (i % 5 == 1 ? 125 : (i % 5 == 2 ? 57 : (i % 5 == 3 ? 35 : 83)))));
      }

      return (new String(c)).intern();
   }

   static {
      // Filled once at class initialisation; describe, setName, beforeDelete, getTableName2 and
      // getDatabaseName all index into this array.
      strings11 = new String[]{unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};
   }
}
