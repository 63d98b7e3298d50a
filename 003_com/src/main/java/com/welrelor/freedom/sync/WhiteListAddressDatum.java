/*
 * Shared item holding one white-list address, converted to and from WhiteListDatum. The model
 * constructor copies the address in, and createDatum builds a new WhiteListDatum from the stored
 * address with this item's id. The address is persisted as a single string after the base item's
 * values, and all instances share one static QueryInfo.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.share.Item;

public class WhiteListAddressDatum extends Item {
   private String address;
   private static QueryInfo sharedState;
   public static final String TYPE_NAME;
   private static String keyName;

   static {
      keyName = decode(toChars(""));
      TYPE_NAME = decode(toChars(""));
      sharedState = new QueryInfo();
   }

   public WhiteListAddressDatum() {
   }

   public WhiteListAddressDatum(WhiteListDatum model, UserAccount user) throws Exception {
      super(model, user);
      this.setAddress(model.getAddress());
   }

   @Override
   protected int getParentType() {
      return 22;
   }

   @Override
   protected void describe(MessageSink sink) {
      super.describe(sink);
      sink.showMessage(keyName);
   }

   @Override
   protected void writeValues(ValueWriter writer) throws Exception {
      super.writeValues(writer);
      writer.writeString(this.address);
   }

   @Override
   protected void onRead(ResultReader reader) throws Exception {
      super.onRead(reader);
      this.address = reader.readString();
   }

   @Override
   protected int schemaVersion() {
      return 21;
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return sharedState;
   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   public String getAddress() {
      this.ensureLoaded();
      return this.address;
   }

   public void setAddress(String address) {
      this.address = address;
      this.markDirty();
   }

   @Override
   public Datum createDatum(UserAccount user, ServerContext server) throws Exception {
      WhiteListDatum whiteAddress = new WhiteListDatum(this.getAddress());
      whiteAddress.setId(this.getId());
      return whiteAddress;
   }

   private static char[] toChars(String s) {
      char[] dbg = s.toCharArray();
      if (dbg.length < 2) {
         // For a one-character input the character is first XORed with 29.
         dbg[0] ^= 29;
      }

      return dbg;
   }

   // Reverses the XOR mask applied to the string literals
   private static String decode(char[] array) {
      int length = array.length;

      for(int index = 0; length > index; ++index) {
         char[] target = array;
         int position = index;
         char current = array[index];
         char key;
         // Keys cycle 18, 53, 85, 64, 29; for example, index 2 uses 85.
         switch(index % 5) {
         case 0:
            key = 18;
            break;
         case 1:
            key = 53;
            break;
         case 2:
            key = 85;
            break;
         case 3:
            key = 64;
            break;
         default:
            key = 29;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(array)).intern();
   }
}
