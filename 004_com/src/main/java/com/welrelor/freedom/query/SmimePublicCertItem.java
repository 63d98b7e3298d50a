/*
 * Stores an S/MIME public certificate as a database record linked to a contact. The subject, mail
 * identity and issuer are copied from the certificate into searchable columns, next to the
 * certificate's encoded bytes and a description. setCert fills all of these from the certificate
 * and marks the record for update. readColumns parses the certificate back and sets the stored
 * description, the record key and the contact id on it. Every getter calls ensureLoaded before it
 * returns a field.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.contactimport.EncodedBuffer;
import com.welrelor.freedom.persistence.AbstractRecord;

import java.io.InputStream;

public class SmimePublicCertItem extends AbstractRecord {

  /**
   * Values bind by call order after the superclass's: contact id, identity, subject, issuer, the
   * certificate bytes from a closed EncodedBuffer, then the description.
   */
  protected void bindValues(ParamSetter paramSetter) throws Exception {
    super.bindValues(paramSetter);
    paramSetter.setLong(contactId);
    paramSetter.setString(mailIdentity);
    paramSetter.setString(subject);
    paramSetter.setString(issuer);
    EncodedBuffer buffer = new EncodedBuffer();
    cert.write(buffer);
    buffer.close();
    paramSetter.setBytes(buffer.toByteArray());
    paramSetter.setString(description);
  }

  /**
   * Reads in the same order that bindValues writes. The certificate is parsed from the string
   * column between issuer and description, and its stream is closed before the description is
   * read.
   */
  protected void readColumns(RowReader rowReader) throws Exception {
    super.readColumns(rowReader);
    contactId = rowReader.readLong();
    mailIdentity = rowReader.readString();
    subject = rowReader.readString();
    issuer = rowReader.readString();
    InputStream is = EncodedBuffer.openEncodedStream(rowReader.readString());
    cert = new FreedomSMIMEPublicCert(is);
    is.close();
    description = rowReader.readString();
    cert.setDescription(description);
    // The parsed certificate gets this record's key as its id, along with the stored contact id.
    cert.setID(this.getKey());
    cert.setIDContact(contactId);
  }

  public String getTableName() {
    return TYPE_NAME;
  }

  protected void describe(MessageSink messageSink) {
    super.describe(messageSink);
    messageSink.log(strings[2]);
    messageSink.log(strings[1]);
    messageSink.log(strings[0]);
    messageSink.log(strings[4]);
    messageSink.log(strings[3]);
    messageSink.log(strings[5]);
  }

  protected TableMetadata createPlan() {
    return tableMetadata;
  }

  public long getContactId() {
    ensureLoaded();
    return contactId;
  }

  public String getMailIdentity() {
    ensureLoaded();
    return mailIdentity;
  }

  public String getSubject() {
    ensureLoaded();
    return subject;
  }

  public String getIssuer() {
    ensureLoaded();
    return issuer;
  }

  public String getDescription() {
    ensureLoaded();
    return description;
  }

  public FreedomSMIMEPublicCert getCert() {
    ensureLoaded();
    return cert;
  }

  /**
   * Package-private, so only classes in this package can re-link the record to another contact.
   */
  void setContactId(long contactId) {
    this.contactId = contactId;
    requestUpdate();
  }

  public void setDescription(String description) {
    this.description = description;
    requestUpdate();
  }

  /**
   * Subject, identity and issuer come from the certificate's DN, associated email address and
   * issuer, and are assigned directly. Contact id and description go through setters that also
   * call requestUpdate. The certificate must be non-null.
   */
  public void setCert(FreedomSMIMEPublicCert cert) {
    this.cert = cert;
    this.subject = this.cert.getDn();
    this.mailIdentity = this.cert.getAssociatedEmailAddress();
    this.issuer = this.cert.getIssuedBy();
    this.setContactId(cert.getIDContact());
    this.setDescription(cert.getDescription());
    requestUpdate();
  }

  private long contactId;
  private String mailIdentity;
  private String subject;
  private String issuer;
  private FreedomSMIMEPublicCert cert;
  private String description;

  private static TableMetadata tableMetadata = new TableMetadata();
  public final static String TYPE_NAME;

  public SmimePublicCertItem() {
  }

  /**
   * Builds a new record entirely from the certificate by way of setCert.
   */
  public SmimePublicCertItem(FreedomSMIMEPublicCert cert) throws Exception {
    setCert(cert);
  }

  /**
   * Returns the string's characters, XOR-ing the first one with a fixed key only when the string
   * is shorter than two characters.
   */
  private static char[] toXorChars(String string) {
    char[] result = string.toCharArray();
    if (result.length < 2) {
      result[0] ^= 57;
    }
    return result;
  }

  /**
   * XORs each character in place with one of five keys chosen by its index modulo 5, then interns
   * the result.
   */
  private static String decode(char[] chars) {
    for (int i = 0, l = chars.length; l > i; i++) {
      switch ((char) (i %5)) {case 0 : chars[i] ^= 17; break;
      case 1 : chars[i] ^= 55; break;
      case 2 : chars[i] ^= 75; break;
      case 3 : chars[i] ^= 118; break;
      default : chars[i] ^= 57; break;

}
    }
    return new String(chars).intern();
  }

  private static String[] strings;

  static {
    // The table name and the six strings logged by describe are built once, when the class loads.
    TYPE_NAME = decode(toXorChars(""));
    strings = new String[6];
    strings[0] = decode(toXorChars(""));
    strings[1] = decode(toXorChars(""));
    strings[2] = decode(toXorChars(""));
    strings[3] = decode(toXorChars(""));
    strings[4] = decode(toXorChars(""));
    strings[5] = decode(toXorChars(""));
  }
};
