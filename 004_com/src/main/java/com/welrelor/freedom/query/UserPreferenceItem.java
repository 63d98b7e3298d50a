/*
 * A user preference stored as a tree item, with a value column and a display-name column added
 * after the TreeItem base columns. It reports type code 15 and no parent type. buildDatum turns
 * the item into a UserPreferenceDatum made from getName5 and the value, with the record key as its
 * id. The datum-based constructor goes the other way: it hands the datum and user to TreeItem and
 * copies the datum's value.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.user.UserAccount;

public class UserPreferenceItem extends TreeItem {

  /**
   * Returns -1 rather than another item's type code, unlike WhiteListAddressItem, which returns
   * its folder's code 22.
   */
  protected int getParentTypeId() {
    return -1;
  }

  /**
   * Values bind by call order after the base columns, value first and display name second, and
   * readColumns reads them back in that order.
   */
  protected void bindValues(ParamSetter paramSetter) throws Exception {
    super.bindValues(paramSetter);
    paramSetter.setString(value);
    paramSetter.setString(displayName);
  }

  protected void readColumns(RowReader rowReader) throws Exception {
    super.readColumns(rowReader);
    value = rowReader.readString();
    displayName = rowReader.readString();
  }

  protected void describe(MessageSink messageSink) {
    super.describe(messageSink);
    messageSink.log(strings[1]);
    messageSink.log(strings[0]);
  }

  public String getValue() {
    ensureLoaded();
    return value;
  }

  public void setValue(String value) {
    this.value = value;
    requestUpdate();
  }

  public String getDisplayName() {
    ensureLoaded();
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
    requestUpdate();
  }

  private String value;
  private String displayName;

  private static TableMetadata tableMetadata = new TableMetadata();

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  protected int getTypeCode() {
    return 15;
  }

  public String getTableName() {
    return TYPE_NAME;
  }

  /**
   * getValue calls ensureLoaded, so the value is present before the datum is built.
   */
  public Datum buildDatum(UserAccount user, ServerContext server) throws Exception {
    UserPreferenceDatum result = new
        UserPreferenceDatum(getName5(), getValue());
    result.setId(getKey());
    return result;
  }

  public UserPreferenceItem() {
  }

  /**
   * Only the value is copied from the datum here, so displayName stays unset until setDisplayName
   * is called.
   */
  public UserPreferenceItem(UserAccount user, UserPreferenceDatum datum) throws Exception {
    super(datum, user);
    setValue(datum.getValue());
  }

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toXorChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 30;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
   * the result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 41; break;
      case 1 : chars[i] ^= 87; break;
      case 2 : chars[i] ^= 47; break;
      case 3 : chars[i] ^= 5; break;
      default : chars[i] ^= 30; break;

}
    }
    return new String(chars).intern();
  }

  private static String[] strings;
  public final static String TYPE_NAME;

  static {
    // The table name and the two strings logged by describe are built once, when the class loads.
    TYPE_NAME = decode(toXorChars(""));
    strings = new String[2];
    strings[0] = decode(toXorChars(""));
    strings[1] = decode(toXorChars(""));
  }
}
