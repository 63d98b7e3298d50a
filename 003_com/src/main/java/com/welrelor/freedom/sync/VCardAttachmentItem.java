/*
 * Carries a contact as a vCard attachment. save fills the temp file at prefix + id + suffix,
 * either by renaming an already stored file or by turning the referenced contact into a vCard and
 * writing it out. open goes the other way: it reads the stored bytes, picks a charset from the
 * text and parses a contact component into an item. toAttachment, getKind and getHeaders present
 * the attachment under the vCard suffix and a fixed content type.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.WrappedException2;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VCardComponent;
import com.welrelor.versit.VersitContactBuilder;
import com.welrelor.versit.VersitObject;
import com.welrelor.versit.VersitException;
import com.welrelor.versit.ContentLineReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class VCardAttachmentItem extends MessageAttachment {
   @Override
   protected int schemaVersion() {
      return 1;
   }

   public VCardAttachmentItem() {
   }

   public VCardAttachmentItem(ContactAttachment att, UserAccount user) throws Exception {
      super(att, user);
   }

   public VCardAttachmentItem(final String name, final String path, UserAccount user) throws Exception {
      super(name, path, user);
   }

   @Override
   public void save(final UserAccount user, final ServerContext ctx, final String pathPrefix) throws Exception {
      String contentId = getContentAsString();
      // getKind appends the same suffix and toAttachment strips it.
      String tempPath = pathPrefix + getId() + strings9[5];
      this.setTempPath(tempPath);
      // An existing stored file is renamed into place and its size is taken from the attachment
      // folder, which skips the conversion below.
      if (contentId != null) {
         ctx.getFileStore().renameFile(user, contentId, tempPath);
         if (!MailFolder.loopGuard) {
            this.setSize(ctx.getFileStore().getLength(this.getFolder(), tempPath));
            return;
         }
      }

      // Opens the linked contact record; a null result is reported together with the attachment
      // name.
      ContactSync cs = (ContactSync)this.openRange(user, 2, 1, 1);
      if (cs == null) {
         throw new FreedomException(strings9[4], new Object[]{this.getAttachmentName()});
      } else {
         // The contact goes from datum to VCardComponent, then through a LineWriter into a file in
         // the attachment folder. flush comes before getLength so that the size covers the written
         // card.
         VCardComponent card = VCardMapper.toCard((ContactDatum)cs.createDatum(user, ctx), user, ctx);
         Writer writer = ctx.getFileStore().openWriter(this.getFolder(), tempPath);
         LineWriter vcWriter = new LineWriter(writer);
         vcWriter.writeComponent(card);
         vcWriter.flush();
         this.setSize(ctx.getFileStore().getLength(this.getFolder(), tempPath));
      }
   }

   @Override
   public Item open(UserAccount user, ServerContext ctx) throws Exception {
      InputStream is = null;

      try {
         // Default charset, kept when the text names no usable one.
         String charset = strings9[9];
         is = ctx.getFileStore().openInputStream(this.getFolder(), this.getContentAsString());
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         StreamCopier.copyStream(is, baos);
         is.close();
         baos.close();
         // This first decode only serves to find the charset marker; the bytes are decoded again
         // below with the chosen charset.
         String body = new String(baos.toByteArray(), strings9[9]);
         int off = body.indexOf(strings9[7]);
         if (off == -1) {
            off = body.indexOf(strings9[8]);
         }

         // The value runs from the end of the marker to the next ';', or failing that ':'. It is
         // used only if it is under 12 characters long and holds no CR or LF; for example, '
         // utf-8' becomes UTF-8.
         if (off != -1) {
            int clo = off + strings9[7].length();
            int coc = body.indexOf(59, clo);
            if (coc == -1) {
               coc = body.indexOf(58, clo);
            }

            if (coc != -1 && coc - clo < 12) {
               String s = body.substring(clo, coc);
               if (s.indexOf(13) == -1 && s.indexOf(10) == -1) {
                  charset = s.trim().toUpperCase();
               }
            }
         }

         InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()), charset);
         ContentLineReader vr = new ContentLineReader(isr);

         VersitObject vc;
         try {
            // Parse errors are logged and reported as a FreedomException, and a component that is
            // not a contact is rejected.
            vc = vr.readComponent();
         } catch (VersitException e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new FreedomException(strings9[6]);
         }

         if (!(vc instanceof VersitContactBuilder)) {
            throw new FreedomException(strings9[10]);
         }

         return VCardMapper.loadFromDatum(vc, user, ctx);
      } finally {
         // Covers the exception paths; on success the stream was already closed above.
         StreamUtils.closeQuietly(is);
      }
   }

   @Override
   public Attachment toAttachment() throws Exception {
      // The display name is the lower-cased name cut at the last occurrence of the suffix; without
      // the suffix, the original name is used.
      String s = this.getAttachmentName().toLowerCase();
      int i = s.lastIndexOf(strings9[5]);
      String s2;
      if (i == -1) {
         s2 = this.getAttachmentName();
         if (MailFolder.loopGuard) {
            s2 = s.substring(0, i);
         }
      } else {
         s2 = s.substring(0, i);
      }

      return new ContactAttachment(this.getId(), this.getAttachmentName(), s2);
   }

   @Override
   public String getKind() {
      return this.getAttachmentName() + strings9[5];
   }

   @Override
   public Map getHeaders(String charset) {
      try {
         Map m = new HashMap();
         // The content type is built from a constant with one parameter added. ParseException is
         // wrapped because getHeaders declares no checked exception.
         ContentType ctype = new ContentType(strings9[2]);
         ctype.setParameter(strings9[1], strings9[3]);
         String s = ctype.toString();
         m.put(strings9[0], s);
         return m;
      } catch (ParseException e) {
         throw new WrappedException2(e);
      }
   }

   private static char[] toChars(String string) {
      char[] c = string.toCharArray();
      if (c.length < 2) {
         c[0] = (char)(c[0] ^ 113);
      }

      return c;
   }

   // Reverses the per-class character masking of the string constants.
   private static String unmask(char[] c) {
      int n = c.length;

      for(int i = 0; n > i; ++i) {
         c[i] = (char)(c[i] ^ (i % 5 == 0 ? 68 : (i % 5 == 1 ? 112 : (i % 5 == 2 ? 119 : (i % 5 == 3 ? 82 : 113)))));
      }

      return (new String(c)).intern();
   }

   private static String[] strings9;

   static {
      // Filled at class initialisation; the methods above all index into this array.
      strings9 = new String[]{unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};
   }
}
