/*
 * A white-list folder that exists only as a tree node. Insert, update, load and delete are
 * overridden with empty bodies, and getTableName returns null, so no row of its own is ever
 * written or read. It reports type code 22 and no parent type, and lists 21, the address item
 * type, as its only child type. buildDatum builds a WhiteListFolderDatum from getName5 and the
 * record key.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.WhiteListFolderDatum;
import com.welrelor.freedom.user.UserAccount;

import java.sql.Connection;

public class WhiteListFolderItem extends TreeItem {

  protected void insert(Connection connection) throws Exception {
  }

  protected void update(Connection connection) throws Exception {
  }

  protected void load(Connection connection, long key) throws Exception {
  }

  protected void delete(Connection connection) throws Exception {
  }

  protected int getParentTypeId() {
    return -1;
  }

  protected int[] getChildTypes() {
    return typeCodes;
  }

  protected int getTypeCode() {
    return 22;
  }

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  public String getTableName() {
    return null;
  }

  public Datum buildDatum(UserAccount user, ServerContext server) throws Exception {
    WhiteListFolderDatum result = new
        WhiteListFolderDatum(getName5());
    result.setId(getKey());
    return result;
  }

  public WhiteListFolderItem() {
  }

  public WhiteListFolderItem(WhiteListFolderDatum datum, UserAccount user) throws Exception {
    super(datum, user);
  }

  /**
   * Shared by every instance and returned as is by getChildTypes, so callers must not modify the
   * array.
   */
  private static final int[] typeCodes = { 21 };

  private static TableMetadata tableMetadata = new TableMetadata();
}
