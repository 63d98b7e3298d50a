/*
 * Persists a PGP public key bundle as a database record, together with a starting id, a count and
 * a comma-separated list of the bundle's user id emails. buildPlan derives the count and email
 * list from a bundle, and the two-argument constructor then sets the starting id. Both steps call
 * requestUpdate to mark the record for writing. bindValues writes the scalar values and the
 * bundle, serialized through an EncodedBuffer. readColumns reads the scalars and rebuilds the
 * bundle from a string column via EncodedBuffer.openEncodedStream. Every getter calls ensureLoaded
 * first, so fields are filled before they are returned.
 */
package com.welrelor.freedom.query;

import com.welrelor.a.a.pgp.PgpPublicKeyBundle;
import com.welrelor.a.a.pgp.UserId;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.contactimport.EncodedBuffer;
import com.welrelor.freedom.persistence.AbstractRecord;

import java.util.Iterator;

public class ItemCollectionRecord extends AbstractRecord {

  /**
   * ParamSetter takes no column index, so values bind by call order after the superclass's own:
   * starting id, count, email list, then the bundle bytes. The buffer is closed before its byte
   * array is taken.
   */
  protected void bindValues(ParamSetter paramSetter) throws Exception {
    super.bindValues(paramSetter);
    paramSetter.setLong(firstId);
    paramSetter.setLong(count);
    paramSetter.setString(itemList);
    EncodedBuffer buffer = new EncodedBuffer();
    items.save(buffer);
    buffer.close();
    paramSetter.setBytes(buffer.toByteArray());
  }

  /**
   * Values are read by position after the superclass's columns: starting id, then count, then a
   * string column that is opened as an encoded stream and loaded as the bundle.
   */
  protected void readColumns(RowReader rowReader) throws Exception {
    super.readColumns(rowReader);
    firstId = rowReader.readLong();
    count = rowReader.readLong();
    items = PgpPublicKeyBundle.load(EncodedBuffer.openEncodedStream(rowReader.readString()));
  }

  public String getTableName() {
    return TYPE_NAME;
  }

  protected void describe(MessageSink messageSink) {
    super.describe(messageSink);
    messageSink.log(strings[0]);
    messageSink.log(strings[1]);
    messageSink.log(strings[3]);
    messageSink.log(strings[2]);
  }

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  public long getFirstId() {
    ensureLoaded();
    return firstId;
  }

  public long getCount() {
    ensureLoaded();
    return count;
  }

  public String getItemList() {
    ensureLoaded();
    return itemList;
  }

  public PgpPublicKeyBundle getItems() {
    ensureLoaded();
    return items;
  }

  void setFirstId(long firstId) {
    this.firstId = firstId;
    requestUpdate();
  }

  /**
   * The count comes from the bundle's getKeyId, and the emails of its user ids are joined with
   * commas. For example, ids with a@x and b@y give "a@x,b@y". When LocalMailFolder.verbose is set,
   * the loop stops after the first email.
   */
  public void buildPlan(PgpPublicKeyBundle items) {
    boolean verbose = LocalMailFolder.verbose;
    this.items = items;
    count = this.items.getKeyId();
    StringBuffer sb = new StringBuffer();
    for (Iterator iter = this.items.getUserIds(); iter.hasNext(); ) {
      UserId userId = (UserId) iter.next();
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(userId.email);
      if (verbose) {
        break;
      }
    }
    itemList = sb.toString();
    requestUpdate();
  }

  private long firstId;
  private long count;
  private String itemList;
  private PgpPublicKeyBundle items;

  private static TableMetadata tableMetadata = new TableMetadata();
  public final static String TYPE_NAME;

  public ItemCollectionRecord() {
  }

  /**
   * buildPlan runs before setFirstId, and each of them calls requestUpdate.
   */
  public ItemCollectionRecord(long firstId, PgpPublicKeyBundle items) throws Exception {
    buildPlan(items);
    setFirstId(firstId);
  }

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toXorChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 60;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5. It then
   * interns the result, so equal strings share one instance.
   */
  private static String decode(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 28; break;
      case 1 : chars[i] ^= 82; break;
      case 2 : chars[i] ^= 86; break;
      case 3 : chars[i] ^= 59; break;
      default : chars[i] ^= 60; break;

}
    }
    return new String(chars).intern();
  }

  private static String[] strings;

  static {
    // The table name and the four strings logged by describe are built once, when the class loads.
    TYPE_NAME = decode(toXorChars(""));
    strings = new String[4];
    strings[0] = decode(toXorChars(""));
    strings[1] = decode(toXorChars(""));
    strings[2] = decode(toXorChars(""));
    strings[3] = decode(toXorChars(""));
  }
}
