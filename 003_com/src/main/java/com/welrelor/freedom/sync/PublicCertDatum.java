/*
 * Persistent record of an S/MIME public certificate tied to a contact and to a full-certificate
 * id. setPublicCert copies the distinguished name, unique id, e-mail address, contact id,
 * description and full-certificate id out of the certificate. writeValues and onRead use the same
 * column order, but where the unique id sits in that order depends on
 * DatabaseType.getDialectCode(). On read, the certificate is rebuilt from its encrypted
 * SecureBuffer form and the row's description, version, contact id and full-certificate id are
 * pushed back onto it.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.calendar.ical.SecureBuffer;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.sql.RecordBase;
import com.welrelor.util.StringUtils;

import java.io.InputStream;

public class PublicCertDatum extends RecordBase {
   private long contactId;
   private String uniqueId;
   private String dn;
   private String emailAddress;
   private FreedomSMIMEPublicCert publicCert;
   private String description;
   private long fullCertId;
   private static QueryInfo sharedState;
   public static final String TYPE_NAME;
   private static String[] fieldNames;

   static {
      String[] names = new String[7];
      TYPE_NAME = decode(toChars(""));
      names[0] = decode(toChars(""));
      names[1] = decode(toChars(""));
      names[2] = decode(toChars(""));
      names[3] = decode(toChars(""));
      names[4] = decode(toChars(""));
      names[5] = decode(toChars(""));
      names[6] = decode(toChars(""));
      fieldNames = names;
      sharedState = new QueryInfo();
   }

   @Override
   protected void writeValues(ValueWriter writer) throws Exception {
      super.writeValues(writer);
      writer.writeLong(this.contactId);
      // The position of the unique id column depends on the database dialect
      if (DatabaseType.getDialectCode() != 1) {
         writer.writeString(this.uniqueId);
      }

      writer.writeString(this.dn);
      // A null e-mail address is passed through nullToEmpty before it is written.
      writer.writeString(StringUtils.nullToEmpty(this.emailAddress));
      SecureBuffer buff = new SecureBuffer();
      this.publicCert.write(buff);
      buff.close();
      writer.writeString(buff.toEncryptedString());
      writer.writeString(this.description);
      writer.writeLong(this.fullCertId);
      if (DatabaseType.getDialectCode() == 1) {
         writer.writeString(this.uniqueId);
      }

   }

   @Override
   protected void onRead(ResultReader r) throws Exception {
      super.onRead(r);
      this.contactId = r.readLong();
      if (DatabaseType.getDialectCode() != 1) {
         this.uniqueId = r.readString();
      }

      this.dn = r.readString();
      this.emailAddress = r.readString();
      InputStream in = SecureBuffer.openStream(r.readString());
      this.publicCert = new FreedomSMIMEPublicCert(in);
      in.close();
      this.description = r.readString();
      this.fullCertId = r.readLong();
      // These setters run before a dialect-1 unique id is read, so they do not depend on it; the
      // record's version is used as the certificate's ID.
      this.publicCert.setDescription(this.description);
      this.publicCert.setID(this.getVersion());
      this.publicCert.setIDContact(this.contactId);
      this.publicCert.setIdFullCert(this.fullCertId);
      if (DatabaseType.getDialectCode() == 1) {
         this.uniqueId = r.readString();
      }

   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   @Override
   protected void describe(MessageSink sink) {
      super.describe(sink);
      sink.showMessage(fieldNames[1]);
      sink.showMessage(fieldNames[5]);
      sink.showMessage(fieldNames[3]);
      sink.showMessage(fieldNames[2]);
      sink.showMessage(fieldNames[6]);
      sink.showMessage(fieldNames[0]);
      sink.showMessage(fieldNames[4]);
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return sharedState;
   }

   public long getContactId() {
      this.ensureLoaded();
      return this.contactId;
   }

   public String getUniqueId() {
      this.ensureLoaded();
      return this.uniqueId;
   }

   public String getDn() {
      this.ensureLoaded();
      return this.dn;
   }

   public String getEmailAddress() {
      this.ensureLoaded();
      return this.emailAddress;
   }

   public String getDescription() {
      this.ensureLoaded();
      return this.description;
   }

   public FreedomSMIMEPublicCert getPublicCert() {
      this.ensureLoaded();
      return this.publicCert;
   }

   /**
    * Package-private and marks the record dirty.
    */
   void setContactId(long contactId) {
      this.contactId = contactId;
      this.markDirty();
   }

   public void setDescription(String description) {
      this.description = description;
      this.markDirty();
   }

   public void setPublicCert(FreedomSMIMEPublicCert cert) {
      // dn, uniqueId, emailAddress and fullCertId are assigned directly, while contact id and
      // description go through setters; the final markDirty covers all of them.
      this.publicCert = cert;
      this.dn = this.publicCert.getDn();
      this.uniqueId = this.publicCert.getUniqueID();
      this.emailAddress = this.publicCert.getAssociatedEmailAddress();
      this.setContactId(cert.getIDContact());
      this.setDescription(cert.getDescription());
      this.fullCertId = cert.getIdFullCert();
      this.markDirty();
   }

   public PublicCertDatum() {
   }

   public PublicCertDatum(UserAccount user, FreedomSMIMEPublicCert crt) throws Exception {
      // The base constructor is given the user before the certificate's values are copied in.
      super(user);
      this.setPublicCert(crt);
   }

   private static char[] toChars(String s) {
      char[] dbg = s.toCharArray();
      if (dbg.length < 2) {
         // For a one-character input the character is first XORed with 26.
         dbg[0] ^= 26;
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
         // Keys cycle 122, 68, 95, 92, 26; for example, index 4 uses 26 and index 9 also uses 26.
         switch(index % 5) {
         case 0:
            key = 122;
            break;
         case 1:
            key = 68;
            break;
         case 2:
            key = 95;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 26;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(array)).intern();
   }
}
