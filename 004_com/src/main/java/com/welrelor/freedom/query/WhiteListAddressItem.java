/*
 * A whitelisted address stored as a tree item inside a white-list folder. Its parent type 22 is
 * the type code that WhiteListFolderItem reports. Its own type code 21 is the one that folder
 * lists as its only child type. The address is the single extra column: bindValues writes it after
 * the base columns, and readColumns reads it from the same place. buildDatum wraps the address in
 * a WhiteListDatum with the record key as its id, and the datum-based constructor copies the
 * address back.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.user.UserAccount;

public class WhiteListAddressItem extends TreeItem {

  /**
   * 22 matches WhiteListFolderItem.getTypeCode, which ties address items to a folder.
   */
  protected int getParentTypeId() {
    return 22;
  }

  protected void describe(MessageSink messageSink) {
    super.describe(messageSink);
    messageSink.log(LOOKUP_KEY);
  }

  protected void bindValues(ParamSetter paramSetter) throws Exception {
    super.bindValues(paramSetter);
    paramSetter.setString(address);
  }

  protected void readColumns(RowReader rowReader) throws Exception {
    super.readColumns(rowReader);
    address = rowReader.readString();
  }

  /**
   * 21 is the child type code that WhiteListFolderItem lists, so folders accept this item type.
   */
  protected int getTypeCode() {
    return 21;
  }

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  public String getTableName() {
    return TYPE_NAME;
  }

  public String getAddress() {
    ensureLoaded();
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
    requestUpdate();
  }

  /**
   * getAddress calls ensureLoaded, so a lazily loaded item is read before the datum is built.
   */
  public Datum buildDatum(UserAccount user, ServerContext server) throws Exception {
    WhiteListDatum result = new
        WhiteListDatum(getAddress());
    result.setId(getKey());
    return result;
  }

  public WhiteListAddressItem() {
  }

  public WhiteListAddressItem(WhiteListDatum datum, UserAccount user) throws Exception {
    super(datum, user);
    setAddress(datum.getAddress());
  }

  private String address;

  private static TableMetadata tableMetadata = new TableMetadata();

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toXorChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 15;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
   * the result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 64; break;
      case 1 : chars[i] ^= 58; break;
      case 2 : chars[i] ^= 3; break;
      case 3 : chars[i] ^= 84; break;
      default : chars[i] ^= 15; break;

}
    }
    return new String(chars).intern();
  }

  public final static String TYPE_NAME;
  private static String LOOKUP_KEY;

  static {
    // The column name logged by describe and the table name are built once, when the class loads.
    LOOKUP_KEY = decode(toXorChars(""));
    TYPE_NAME = decode(toXorChars(""));
  }
}
