/*
 * Persistent record of an S/MIME full certificate with a display name and a trusted flag.
 * writeValues stores the name, the flag, the certificate encrypted through a SecureBuffer, and the
 * certificate's unique id. onRead reads them back in that same order: it rebuilds the
 * FreedomSMIMEFullCert from the decrypted stream, copies the name and the record's version onto
 * it, and discards the stored unique id. setCertificate takes the record's name from the
 * certificate, and all instances share one static QueryInfo.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.calendar.ical.SecureBuffer;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.sql.RecordBase;

import java.io.InputStream;

public class FullCertDatum extends RecordBase {
   private FreedomSMIMEFullCert certificate;
   private String name;
   private boolean trusted;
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
      writer.writeString(this.name);
      writer.writeBoolean(this.trusted);
      SecureBuffer buff = new SecureBuffer();
      this.certificate.write(buff);
      buff.close();
      writer.writeString(buff.toEncryptedString());
      writer.writeString(this.certificate.getUniqueID());
   }

   public boolean isTrusted() {
      return this.trusted;
   }

   public void setTrusted(boolean trusted) {
      this.trusted = trusted;
   }

   @Override
   protected void onRead(ResultReader reader) throws Exception {
      super.onRead(reader);
      this.name = reader.readString();
      this.trusted = reader.readBoolean();
      InputStream in = SecureBuffer.openStream(reader.readString());
      this.certificate = new FreedomSMIMEFullCert(in);
      in.close();
      this.certificate.setName(this.name);
      this.certificate.setID(this.getVersion());
      // The stored unique id is skipped; the certificate provides it
      reader.readString();
   }

   @Override
   public String getTableName() {
      return TYPE_NAME;
   }

   @Override
   protected void describe(MessageSink sink) {
      super.describe(sink);
      sink.showMessage(fieldNames[2]);
      sink.showMessage(fieldNames[1]);
      sink.showMessage(fieldNames[0]);
      sink.showMessage(fieldNames[3]);
   }

   @Override
   protected QueryInfo createQueryInfo() {
      return sharedState;
   }

   public String getName9() {
      this.ensureLoaded();
      return this.name;
   }

   public FreedomSMIMEFullCert getCertificate() {
      this.ensureLoaded();
      return this.certificate;
   }

   /**
    * The unique id comes from the loaded certificate, not from the stored column, which onRead
    * skips.
    */
   public String getUniqueId() {
      this.ensureLoaded();
      return this.certificate.getUniqueID();
   }

   public void setName(String name) {
      this.name = name;
      this.markDirty();
   }

   /**
    * setName already marks the record dirty; the certificate must be non-null because its name is
    * read right away.
    */
   public void setCertificate(FreedomSMIMEFullCert cert) {
      this.certificate = cert;
      this.setName(this.certificate.getName());
      this.markDirty();
   }

   public FullCertDatum() {
   }

   public FullCertDatum(UserAccount user, FreedomSMIMEFullCert crt) throws Exception {
      // The base constructor is given the user before the certificate and its name are copied in.
      super(user);
      this.setCertificate(crt);
   }

   private static char[] toChars(String s) {
      char[] dbg = s.toCharArray();
      if (dbg.length < 2) {
         // For a one-character input the character is first XORed with 41.
         dbg[0] ^= 41;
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
         // Keys repeat every five characters as 23, 99, 28, 57, 41; for example, index 6 gives 6 %
         // 5 = 1 and uses key 99.
         switch(index % 5) {
         case 0:
            key = 23;
            break;
         case 1:
            key = 99;
            break;
         case 2:
            key = 28;
            break;
         case 3:
            key = 57;
            break;
         default:
            key = 41;
         }

         target[position] = (char)(current ^ key);
      }

      return (new String(array)).intern();
   }
}
