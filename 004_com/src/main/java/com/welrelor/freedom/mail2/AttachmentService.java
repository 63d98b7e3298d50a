/*
 * Looks up a stored mail attachment by id for a user and lets callers read it, get its size, name
 * or local path, import it into a folder, or remove it. `init` must run before any other call: it
 * stores the host, takes the account service from `host.getServerConfig()`, publishes the static
 * `instance` and registers the service under its name. Every public method first turns the
 * `UserKey` into an account. It then goes through `findAttachment`, which runs the shared
 * `AttachmentSettings` query with the attachment id as parameter 1. That call rejects any row
 * whose `getId2()` differs from the account id.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.ShareProtocolFactory;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.ObjectResolver;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.query.ContactsFolder;
import com.welrelor.freedom.query.FileAttachmentHandler;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;

import java.io.InputStream;

public class AttachmentService implements ServiceLifecycle
{
   /**
    * Set only in `init`; the import and remove paths pass it on to attachment and tree-item calls.
    */
   ServerContext host;
   AccountService sessionManager;
   static String key;

   /**
    * This returns the same `strings[2]` name that `init` registers the service under in the host.
    */
   public String getServiceName()
   {
      return strings[2];
   }

   /**
    * A range query with fixed SQL (`allQuery`) over the store from `ShareProtocolFactory`.
    * `prepare()` is inherited, and both attachment lookups bind parameter 1 to the attachment id
    * before reading one row.
    */
   private class AttachmentSettings extends RangeQueryBase
   {
      private static final String allQuery = decode(toChars(""));

      protected String getQuery() throws Exception
      {
         return allQuery;
      }

      protected RecordRegistry getDefaultStore() throws Exception
      {
         return ShareProtocolFactory.getInstance();
      }

      /**
       * This copies the text to a char array. A one-character value also gets its first char XORed
       * with 49 here, so `decode` then applies a second XOR to it.
       */
      private static char[] toChars(String value)
      {
         char ret[] = value.toCharArray();
         if (ret.length < 2)
            ret[0] = (char) (ret[0] ^ 49);
         return ret;
      }

      /**
       * Each char is XORed in place with one of five constants, chosen by its index mod 5, so the
       * key repeats every five chars. The result is interned so equal strings share one instance.
       */
      private static String decode(char ret[])
      {
         for (int i = 0, x = ret.length; i < x; i++)
            ret[i] = (char) (ret[i] ^ ((i % 5) == 0 ? 54 : ((i % 5) == 1 ? 88 : ((i % 5) == 2 ? 50 : ((i % 5) == 3 ? 13 : 49)))));
         return new String(ret).intern();
      }
   }
   /**
    * One query holder per service instance, shared by `findAttachment` and
    * `findAttachmentChecked`.
    */
   private AttachmentSettings m_attachmentSettings = new AttachmentSettings();

   /**
    * A static field, overwritten by every `init` call, so the service initialized last is the one
    * found here.
    */
   public static AttachmentService instance;


   /**
    * Steps: store the host, get the account service, publish `instance`, register under
    * `strings[2]`, then set a system property only if config key `strings[1]` is true (missing
    * counts as true).
    */
   public void init(ServerContext host) throws Exception
   {
      this.host = host;
      sessionManager = host.getServerConfig();

      instance = this;

      host.setAttribute(strings[2], this);


      if (host.getConfigStore().getBoolean(strings[1], true))
      {
         System.setProperty(strings[3], strings[0]);
      }

   }


   /**
    * This imports an owned attachment as a new child of the tree item at `parentPath`. A contacts
    * folder that `ContactService` reports as the user directory or below it is refused. Any child
    * with the same name is replaced, and the datum of the new child is returned.
    */
   public Datum importAttachment(UserKey userKey, long attachmentId, long[] parentPath,
                                 int restoreFlags, int checkModify, int associationMode)
           throws Exception
   {
      UserAccount userAcct = sessionManager.findByKey(userKey);

      AttachmentPart item = findAttachment(userAcct, attachmentId);

      TreeItem parent = ObjectResolver.resolveObject(userAcct, parentPath, restoreFlags, checkModify, associationMode);


      // The directory check runs only when the resolved parent is a `ContactsFolder`; other tree
      // items skip it.
      if (parent instanceof ContactsFolder)
      {
         if (ContactService.instance.isUserDirectoryFolderOrSubfolder((ContactsFolder) parent))
         {
            // The detail message is `strings[6]`, then the user's display name, then `strings[5]`.
            throw new FreedomSecurityException(strings[7],
                    strings[6] + userAcct.getDisplayName() + strings[5]);
         }

      }


      // The child is built before the parent is changed, so a failure in `open` leaves the folder
      // as it was.
      TreeItem child = item.open(parent.fetch(), host);

      // The lookup is by the new child's name. If a child with that name exists, it is removed
      // before the add, so the parent ends up with one entry of that name, the new one.
      // `setState(2)` comes before these changes, as in the other write paths.
      TreeItem existing = parent.findChildByName(child.getName());
      host.setState(2);

      if (existing != null)
      {
         parent.removeChild(existing);

      }

      parent.addChild(child);

      return child.buildDatum(userAcct, host);
   }

   /**
    * The found attachment must be a `FileAttachmentHandler`, or the cast throws
    * `ClassCastException`; the handler then builds the file datum for `targetPath`.
    */
   public FileDatum importAttachment(UserKey userKey, long id, String targetPath)
           throws Exception
   {
      UserAccount userAcct = sessionManager.findByKey(userKey);

      return ((FileAttachmentHandler) findAttachment(userAcct, id)).loadFileDatum(userAcct, host, targetPath);
   }

   /**
    * Ownership check. A missing row and a row owned by someone else throw the same `strings[4]`
    * error, so callers can't tell them apart. Example: attachment 42 with `getId2()` 7, asked for
    * by user id 9, throws.
    */
   private AttachmentPart findAttachment(UserAccount userAcct, long attachmentId) throws Exception
   {
      QueryExecutor query = m_attachmentSettings.prepare();
      query.setLong(1, attachmentId);
      AttachmentPart result = (AttachmentPart) query.newRow();
      if (result == null || result.getId2() != userAcct.getId())
      {
         throw new FreedomException(strings[4]);
      }
      return result;
   }

   public long getAttachmentSize(UserKey userKey, long attachmentId) throws Exception
   {
      UserAccount userAcct = sessionManager.findByKey(userKey);

      AttachmentPart findAttachment = findAttachment(userAcct, attachmentId);
      return findAttachment.getSize();
   }

   public String getAttachmentname(UserKey userKey, long attachmentId) throws Exception
   {
      UserAccount userAcct = sessionManager.findByKey(userKey);

      AttachmentPart findAttachment = findAttachment(userAcct, attachmentId);
      return findAttachment.getName();
   }

   /**
    * The stream comes straight from `openContent()` on the owned attachment, with no wrapping
    * here.
    */
   public InputStream readAttachment(UserKey userKey, long attachmentId) throws Exception
   {
      UserAccount userAcc = sessionManager.findByKey(userKey);
      AttachmentPart findAttachment = findAttachment(userAcc, attachmentId);
      return findAttachment.openContent();
   }

   /**
    * This pairs the attachment context, turned into a `UserDatum`, with the attachment's local
    * file path.
    */
   public DatumExt getAttachmentFilePath(UserKey userKey, long attachmentId) throws Exception
   {
      UserAccount userAcc = sessionManager.findByKey(userKey);

      AttachmentPart findAttachment = findAttachment(userAcc, attachmentId);

      UserDatum udata = findAttachment.getContext().toUserDatum();

      return new DatumExt(udata, findAttachment.getLocalPath());
   }



   /**
    * Unlike `findAttachment`, this checks that the row's message id equals the id of the item
    * resolved from `parentPath`, not the owner id; a failure throws the same `strings[4]` error.
    */
   private AttachmentPart findAttachmentChecked(UserAccount userAcct, long[] parentPath, int restoreFlags, int checkModify, long attachmentId, int associationMode) throws Exception
   {
      TreeItem parent = ObjectResolver.resolveObject(userAcct, parentPath, restoreFlags, checkModify, associationMode);

      QueryExecutor query = m_attachmentSettings.prepare();
      query.setLong(1, attachmentId);
      AttachmentPart result = (AttachmentPart) query.newRow();
      if (result != null && result.getMessageId() == parent.getId())
      {
         return result;
      }

      throw new FreedomException(strings[4]);
   }

   public void removeAttachment(UserKey userKey, long attachmentId) throws Exception
   {

      UserAccount userAcct = sessionManager.findByKey(userKey);
      AttachmentPart mbits = findAttachment(userAcct, attachmentId);

      // `commit` runs with the account and host before `delete`, so the attachment is handed off
      // before its row goes away.
      mbits.commit(userAcct, host);

      mbits.delete();

   }

   public void destroy() throws Exception
   {


   }

   /**
    * Entries by use: 0 is the system property value, 1 the config key, 2 the service name, 3 the
    * system property name, 4 the not-found message, 5 and 6 the message parts around the display
    * name, and 7 the first security-exception argument.
    */
   private static String[] strings = {
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
           decode(toChars("")),
   };

   /**
    * Same scheme as the inner class, but the first-char XOR for one-character values is 24.
    */
   private static char[] toChars(String value)
   {
      char ret[] = value.toCharArray();
      if (ret.length < 2)
         ret[0] = (char) (ret[0] ^ 24);
      return ret;
   }

   /**
    * Same five-step repeating XOR as the inner class, with this class's own constants, followed by
    * interning.
    */
   private static String decode(char ret[])
   {
      for (int i = 0, x = ret.length; i < x; i++)
         ret[i] = (char) (ret[i] ^ ((i % 5) == 0 ? 102 : ((i % 5) == 1 ? 116 : ((i % 5) == 2 ? 57 : ((i % 5) == 3 ? 102 : 24)))));
      return new String(ret).intern();
   }

}
