/*
 * Item representing a white-list folder that has no table of its own. Its insert, update, load and
 * delete hooks do nothing, and getTableName returns null. It lists type 21 as its only supported
 * type, which matches WhiteListAddressDatum's schemaVersion. Its schemaVersion of 22 matches the
 * parent type that the address item reports, and createDatum builds a WhiteListFolderDatum from
 * the item's name and id.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.QueryInfo;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.WhiteListFolderDatum;
import com.welrelor.freedom.share.Item;

import java.sql.Connection;

public class WhiteListFolderItemDatum extends Item {
   /**
    * Single-entry list of supported types returned by getSupportedTypes.
    */
   private static final int[] TYPE_IDS;
   private static QueryInfo sharedState;

   static {
      int[] tempConst = new int[]{21};
      TYPE_IDS = tempConst;
      sharedState = new QueryInfo();
   }

   /**
    * Empty persistence hooks mean that saving, loading or deleting this item issues no database
    * work on the given connection.
    */
   @Override
   protected void insert(Connection connection) throws Exception {
   }

   @Override
   protected void update(Connection connection) throws Exception {
   }

   @Override
   protected void load(Connection connection, long docId) throws Exception {
   }

   @Override
   protected void delete(Connection connection) throws Exception {
   }

   public WhiteListFolderItemDatum() {
   }

   public WhiteListFolderItemDatum(WhiteListFolderDatum model, UserAccount user) throws Exception {
      super(model, user);
   }

   @Override
   protected int getParentType() {
      return -1;
   }

   @Override
   protected int[] getSupportedTypes() {
      return TYPE_IDS;
   }

   @Override
   protected int schemaVersion() {
      return 22;
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return sharedState;
   }

   @Override
   public String getTableName() {
      return null;
   }

   @Override
   public Datum createDatum(UserAccount user, ServerContext server) throws Exception {
      WhiteListFolderDatum whiteFolder = new WhiteListFolderDatum(this.getName());
      whiteFolder.setId(this.getId());
      return whiteFolder;
   }
}
