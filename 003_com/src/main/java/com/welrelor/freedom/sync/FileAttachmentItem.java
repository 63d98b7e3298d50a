/*
 * Ties a mail attachment to a file in the user's file store. save copies or moves the file named
 * by filePath into the attachment folder under the attachment's content key and records the size
 * and a temp path; saveFileDatum copies it back out to a user path. The content-disposition header
 * is kept as a tagged entry inside contentId. setDisposition writes that entry and getParamHeader
 * parses it, and the parsed header feeds toAttachment and isSaveable. Opening the attachment as an
 * item is not supported.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.ParamHeader;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.util.Task;
import com.welrelor.util.WrappedException2;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class FileAttachmentItem extends MessageAttachment {
   /**
    * Source path in the user's file store, taken from the FileAttachment in the first constructor.
    */
   String filePath;
   private static String[] strings10;

   @Override
   protected int schemaVersion() {
      return 2;
   }

   public FileAttachmentItem(FileAttachment file, UserAccount user) throws Exception {
      super(file, user);
      this.filePath = file.filePath;
   }

   @Override
   public void save(final UserAccount user, final ServerContext ctx, final String pathPrefix) throws Exception {
      final FileStore fileStore = ctx.getFileStore();
      // The temp path joins the prefix, the id and the attachment name, with characters replaced
      // by '_' through FileUtils.replaceChars.
      this.setTempPath(pathPrefix + "" + this.getId() + "" + FileUtils.replaceChars(this.getAttachmentName(), '_'));
      this.setSize(fileStore.getLength(user, this.filePath));
      // A path the store does not accept as valid is copied. A valid one is moved into the
      // attachment folder, and a task that moves it back to filePath is handed to ctx.pauseTask.
      if (!fileStore.isValidPath(this.filePath)) {
         fileStore.copyFile(user, this.filePath, this.getFolder(), this.getContentAsString());
      } else {
         final String contentId = this.getContentAsString();
         fileStore.moveFileTo(user, this.filePath, this.getFolder(), contentId);
         ctx.pauseTask(2, new Task() {
            public void execute() throws Exception {
               fileStore.moveFileTo(FileAttachmentItem.this.getFolder(), contentId, user, FileAttachmentItem.this.filePath);
            }
         }, false);
         if (!MailFolder.loopGuard) {
            return;
         }

         fileStore.copyFile(user, this.filePath, this.getFolder(), this.getContentAsString());
      }

   }

   @Override
   public Item open(UserAccount user, ServerContext ctx) throws Exception {
      // Plain files cannot be opened as items, so this always throws.
      throw new Exception(strings10[8]);
   }

   public FileDatum saveFileDatum(UserAccount user, ServerContext ctx, String filePath) throws Exception {
      // Copies from the attachment folder to filePath for the user, then returns the store's datum
      // for that path, cast to FileDatum.
      ctx.getFileStore().copyFile(this.getFolder(), this.getContentAsString(), user, filePath);
      return (FileDatum)ctx.getFileStore().getDatum(user, filePath);
   }

   public FileAttachmentItem() {
   }

   public FileAttachmentItem(String name, String filePath, UserAccount user) throws Exception {
      super(name, filePath, user);
   }

   @Override
   public Attachment toAttachment() throws Exception {
      String filePath = this.getTempPath();
      // The exported attachment points at the temp path set by save, not at filePath.
      FileAttachment fileAtt = new FileAttachment(this.getId(), this.getAttachmentName(), filePath, this.getSize());
      fileAtt.cid = this.getContentType();
      fileAtt.charset = this.getCharset();
      ParamHeader disposition = this.getParamHeader();
      if (disposition != null) {
         // The disposition type is lower-cased; when there is no parsable header it stays unset.
         fileAtt.contentDispositionType = disposition.getPrimary().toLowerCase();
      }

      return fileAtt;
   }

   @Override
   public String getKind() {
      return this.getAttachmentName();
   }

   @Override
   public Map getHeaders(String charset) {
      try {
         Map m = new HashMap();
         // MimeUtility.encodeText leaves plain ASCII unchanged and otherwise produces an encoded
         // word in the given charset.
         String filename = MimeUtility.encodeText(this.getKind(), charset, (String)null);
         m.put(strings10[2], strings10[5] + filename + "");
         m.put(strings10[4], strings10[3] + filename + "");
         return m;
      } catch (Exception e) {
         throw new WrappedException2(e);
      }
   }

   @Override
   public boolean isSaveable() {
      ParamHeader disposition = this.getParamHeader();
      // Not saveable when the name equals a reserved constant. Otherwise it is saveable when there
      // is no content type, no disposition, or a disposition whose primary value matches the given
      // constant.
      return !this.getAttachmentName().equals(strings10[7]) && (this.getContentType() == null || disposition == null || disposition.isPrimary(strings10[6]));
   }

   @Override
   public void setRecordId(long userId) {
      String filePath = this.getTempPath();
      // This runs only for temp paths under a given prefix and only when the owner really changes:
      // the file is moved from the old owner's store to the new owner's under the same path. It
      // must happen before super.setRecordId replaces the old id that getRecordId still returns.
      if (filePath != null && filePath.startsWith(strings10[1]) && userId != this.getRecordId()) {
         FileStore fileStore = RuntimeState.getStore();
         CommunityManager communityManager = RuntimeState.getService().getSettings();

         try {
            UserAccount user = communityManager.loadUserClassById(this.getRecordId());
            if (fileStore.exists2(user, filePath)) {
               fileStore.moveFileTo(user, filePath, communityManager.loadUserClassById(userId), filePath);
            }
         } catch (Exception e) {
            throw new WrappedException2(e);
         }
      }

      super.setRecordId(userId);
   }

   public ParamHeader getParamHeader() {
      String header = TaggedListCodec.get(this.contentId, strings10[0]);

      // A header that fails to parse is logged and yields null, which toAttachment and isSaveable
      // treat as no disposition.
      try {
         return new ParamHeader(header);
      } catch (ParseException e) {
         Log.logErrorAtLevel(0, e);
         return null;
      }
   }

   public void setDisposition(ParamHeader param) {
      // It is stored under the same tag that getParamHeader reads, so a later read returns this
      // header.
      this.contentId = TaggedListCodec.put(this.contentId, strings10[0], param.format());
   }

   private static char[] toChars(String string) {
      char[] c = string.toCharArray();
      if (c.length < 2) {
         c[0] = (char)(c[0] ^ 74);
      }

      return c;
   }

   // Reverses the per-class character masking of the string constants.
   private static String unmask(char[] c) {
      int n = c.length;

      for(int i = 0; n > i; ++i) {
         c[i] = (char)(c[i] ^ (i % 5 == 0 ? 124 : (i % 5 == 1 ? 22 : (i % 5 == 2 ? 38 : (i % 5 == 3 ? 126 : 74)))));
      }

      return (new String(c)).intern();
   }

   static {
      strings10 = new String[]{unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars(""))};
   }
}
