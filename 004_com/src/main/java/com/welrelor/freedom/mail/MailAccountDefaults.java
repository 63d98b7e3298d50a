/*
 * Defines a record type with no fields of its own. Binding, reading and describing columns all
 * defer to AbstractRecord. It differs from its parent only in its table name and its own
 * TableMetadata instance, both set once when the class loads.
 */
package com.welrelor.freedom.mail;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.persistence.AbstractRecord;

public class MailAccountDefaults extends AbstractRecord {
  private static TableMetadata schema;
  private static String typeName;

  static {
    typeName = decode(toXorChars(""));
    schema = new TableMetadata();
  }

  protected void bindValues(ParamSetter ps) throws Exception {
    // Overrides only delegate, so any columns come entirely from AbstractRecord.
    super.bindValues(ps);
  }

  protected void readColumns(RowReader r) throws Exception {
    super.readColumns(r);
  }

  protected void describe(MessageSink ms) {
    super.describe(ms);
  }

  public String getTableName() {
    return typeName;
  }

  protected TableMetadata createPlan() {
    return schema;
  }

  public MailAccountDefaults() {
  }

  private static char[] toXorChars(String str) {
    char[] chars= str.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 118;
    return chars;
  }

  /**
   * Each character is XORed in place with one of five keys picked by index modulo 5, and the
   * interned string is returned.
   */
  private static String decode(char[] chars) {
    for (int i = 0, len = chars.length; i < len; ++i) {
      switch (i % 5) {
        case 0: chars[i] ^= 47; break;
        case 1: chars[i] ^= 54; break;
        case 2: chars[i] ^= 33; break;
        case 3: chars[i] ^= 103; break;
        default: chars[i] ^= 118;
      }
    }
    return new String(chars).intern();
  }
}
