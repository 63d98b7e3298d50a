/*
 * Persistent record holding a PGP public key bundle for an owner, together with the bundle's first
 * key id as a serial number and the e-mail addresses of its user ids as one comma-separated
 * string. setCertificate derives the serial number and the addresses from the bundle, so a record
 * should receive its bundle through that setter or the two-argument constructor. writeValues
 * appends owner id, serial, addresses and the bundle, encrypted through a SecureBuffer, after the
 * base values. onRead restores owner id, serial and the bundle. All instances share one static
 * QueryInfo.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.calendar.ical.SecureBuffer;
import com.welrelor.freedom.sql.RecordBase;
import com.welrelor.mail.crypto.pgp.PublicKeyBundle;
import com.welrelor.mail.crypto.pgp.UserIdentity;

import java.io.InputStream;
import java.util.Iterator;

public class CertificateDatum extends RecordBase {
   private long ownerId;
   private long serialNumber;
   private String emailAddresses;
   private PublicKeyBundle certificate;
   private static QueryInfo sharedState;
   public static final String TYPE_NAME;
   private static String[] fieldNames;

   static {
      String[] names = new String[4];
      TYPE_NAME = decode(toChars(""));
      names[0] = decode(toChars(""));
      names[1] = decode(toChars(""));
      names[2] = decode(toChars(""));
      names[3] = decode(toChars(""));
      fieldNames = names;
      sharedState = new QueryInfo();
   }

   @Override
   protected void writeValues(ValueWriter writer) throws Exception {
      super.writeValues(writer);
      writer.writeLong(this.ownerId);
      writer.writeLong(this.serialNumber);
      writer.writeString(this.emailAddresses);
      SecureBuffer buff = new SecureBuffer();
      this.certificate.writeTo(buff);
      buff.close();
      writer.writeString(buff.toEncryptedString());
   }

   @Override
   protected void onRead(ResultReader reader) throws Exception {
      super.onRead(reader);
      this.ownerId = reader.readLong();
      this.serialNumber = reader.readLong();
      InputStream in = SecureBuffer.openStream(reader.readString());
      this.certificate = PublicKeyBundle.readFrom(in);
   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   @Override
   protected void describe(MessageSink sink) {
      super.describe(sink);
      sink.showMessage(fieldNames[1]);
      sink.showMessage(fieldNames[0]);
      sink.showMessage(fieldNames[3]);
      sink.showMessage(fieldNames[2]);
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return sharedState;
   }

   public long getOwnerId() {
      this.ensureLoaded();
      return this.ownerId;
   }

   public long getSerialNumber() {
      this.ensureLoaded();
      return this.serialNumber;
   }

   public String getEmailAddresses() {
      this.ensureLoaded();
      return this.emailAddresses;
   }

   public PublicKeyBundle getCertificate() {
      this.ensureLoaded();
      return this.certificate;
   }

   /**
    * Package-private, so only code in this package can reassign the owner; it marks the record
    * dirty so the change is persisted.
    */
   void setOwnerId(long ownerId) {
      this.ownerId = ownerId;
      this.markDirty();
   }

   public void setCertificate(PublicKeyBundle bundle) {
      // When loopGuard is set, the loop stops after the first user id.
      boolean earlyExit = MailFolder.loopGuard;
      this.certificate = bundle;
      this.serialNumber = this.certificate.getFirstKeyId();
      StringBuffer addrs = new StringBuffer();
      Iterator i = this.certificate.userIds();

      // Collects the comma-separated e-mail addresses of all user identities
      while(i.hasNext()) {
         UserIdentity user = (UserIdentity)i.next();
         if (addrs.length() > 0) {
            addrs.append(',');
         }

         addrs.append(user.email);
         if (earlyExit) {
            break;
         }
      }

      this.emailAddresses = addrs.toString();
      this.markDirty();
   }

   public CertificateDatum() {
   }

   public CertificateDatum(long ownerId, PublicKeyBundle bundle) throws Exception {
      super();
      // The certificate is set before the owner id; both setters mark the record dirty.
      this.setCertificate(bundle);
      this.setOwnerId(ownerId);
   }

   private static char[] toChars(String s) {
      char[] dbg = s.toCharArray();
      if (dbg.length < 2) {
         // For a one-character input the character is first XORed with 119.
         dbg[0] ^= 119;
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
         // The key cycles 31, 13, 126, 8, 119 by index; for example, index 3 uses 8 and index 5
         // starts again at 31.
         switch(index % 5) {
         case 0:
            key = 31;
            break;
         case 1:
            key = 13;
            break;
         case 2:
            key = 126;
            break;
         case 3:
            key = 8;
            break;
         default:
            key = 119;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(array)).intern();
   }
}
