/*
 * Stores an S/MIME full certificate as a database record, keeping its mail identity and
 * description in columns of their own. setCert copies the identity and description from the
 * certificate and marks the record for update. bindValues writes those two strings and the
 * certificate's encoded bytes. readColumns parses the certificate from its column and then sets
 * the stored description, identity and this record's key on it. A certificate loaded from the
 * database therefore carries the row's id.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.contactimport.EncodedBuffer;
import com.welrelor.freedom.persistence.AbstractRecord;

import java.io.InputStream;

public class SmimeFullCertItem extends AbstractRecord {

  /**
   * Parameters bind by call order after the superclass's: identity, description, then the
   * certificate. The certificate is written into an EncodedBuffer, which is closed before its
   * bytes are taken.
   */
  protected void bindValues(ParamSetter paramSetter) throws Exception {
    super.bindValues(paramSetter);
    paramSetter.setString(mailIdentity);
    paramSetter.setString(description);
    EncodedBuffer buffer = new EncodedBuffer();
    cert.write(buffer);
    buffer.close();
    paramSetter.setBytes(buffer.toByteArray());
  }

  /**
   * The stream is closed as soon as the certificate has been parsed. The description and identity
   * read from their own columns are then set on the certificate, and setID gives it this record's
   * key.
   */
  protected void readColumns(RowReader rowReader) throws Exception {
    super.readColumns(rowReader);
    mailIdentity = rowReader.readString();
    description = rowReader.readString();
    InputStream is = EncodedBuffer.openEncodedStream(rowReader.readString());
    cert = new FreedomSMIMEFullCert(is);
    is.close();
    cert.setDescription(description);
    cert.setMailIdentity(mailIdentity);
    cert.setID(this.getKey());
  }

  public String getTableName() {
    return TYPE_NAME;
  }

  protected void describe(MessageSink messageSink) {
    super.describe(messageSink);
    messageSink.log(strings[0]);
    messageSink.log(strings[1]);
    messageSink.log(strings[2]);
  }

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  public String getMailIdentity() {
    ensureLoaded();
    return mailIdentity;
  }

  public String getDescription() {
    ensureLoaded();
    return description;
  }

  public FreedomSMIMEFullCert getCert() {
    ensureLoaded();
    return cert;
  }

  public void setMailIdentity(String mailIdentity) {
    this.mailIdentity = mailIdentity;
    requestUpdate();
  }

  public void setDescription(String description) {
    this.description = description;
    requestUpdate();
  }

  /**
   * The certificate must be non-null, because its getters are called right away. Each setter also
   * calls requestUpdate, as does the final line.
   */
  public void setCert(FreedomSMIMEFullCert cert) {
    this.cert = cert;
    this.setMailIdentity(cert.getMailIdentity());
    this.setDescription(cert.getDescription());
    requestUpdate();
  }

  private String mailIdentity;
  private FreedomSMIMEFullCert cert;
  private String description;

  private static TableMetadata tableMetadata = new TableMetadata();
  public final static String TYPE_NAME;

  public SmimeFullCertItem() {
  }

  /**
   * Builds a new record entirely from the certificate by way of setCert.
   */
  public SmimeFullCertItem(FreedomSMIMEFullCert cert) throws Exception {
    setCert(cert);
  }

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toXorChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 74;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
   * the result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 101; break;
      case 1 : chars[i] ^= 67; break;
      case 2 : chars[i] ^= 41; break;
      case 3 : chars[i] ^= 110; break;
      default : chars[i] ^= 74; break;

}
    }
    return new String(chars).intern();
  }

  private static String[] strings;

  static {
    // The table name and the three strings logged by describe are built once, when the class
    // loads.
    TYPE_NAME = decode(toXorChars(""));
    strings = new String[3];
    strings[0] = decode(toXorChars(""));
    strings[1] = decode(toXorChars(""));
    strings[2] = decode(toXorChars(""));
  }
}
