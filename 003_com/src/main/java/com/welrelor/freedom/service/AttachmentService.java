/*
 * Serves a user's saved message attachments. Each public method maps the user key to an account
 * through the community manager, then finds the attachment by id with findAttachment, which
 * rejects attachments whose record id is not the account id, before reading, copying or deleting
 * it. importAttachment copies an attachment into a resolved folder, but refuses folders that
 * ContactService reports as the user directory or one of its subfolders. Lookups run through the
 * AttachmentTable paged statement, whose rows become objects through ObjectFactory. init must run
 * first, since it sets the context, the manager and the static instance.
 */
package com.welrelor.freedom.service;

import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.ObjectResolver;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.sync.ContactsFolderItem;
import com.welrelor.freedom.sync.FileAttachmentItem;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;

import java.io.InputStream;

public class AttachmentService implements Service {
	
	/**
	 * Server context set in init and handed to attachments when they are opened, saved or have
	 * temporary data flushed.
	 */
	com.welrelor.freedom.api.ServerContext context;
	/**
	 * Account lookup taken from the context settings in init; every public method turns the user
	 * key into an account through it.
	 */
	CommunityManager userManager;
	
	public String getServiceName() {
		return strings[6];
	}

	public void init(com.welrelor.freedom.api.ServerContext ctx) throws Exception {
		context = ctx;
		userManager = ctx.getSettings();
		// The static instance field stays null until this line runs.
		instance = this;
		context.registerHandler(strings[6],this);
		// The system property is set when the boolean property is true or absent, since the
		// default passed is true.
		if (context.getProperties().getBoolean(strings[5], true)) {
			System.setProperty(strings[7], strings[4]);
		}
	}
	
	/**
	 * import saved attachment to folder, replacing a child of the same name
	 */
	public Datum importAttachment(UserKey userKey,long attachmentID,long[] path,int state,int vfat, int pos) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attach = findAttachment(userAccount,attachmentID);
		// The target folder is resolved from path, state, vfat and pos on its own, separately from
		// the attachment lookup above.
		Item folder = ObjectResolver.resolve(userAccount, path, state, vfat, pos);
		if (folder instanceof ContactsFolderItem) {
			if (ContactService.instance.isUserDirectoryFolderOrSubfolder((ContactsFolderItem) folder)) {
				throw new FreedomSecurityException(strings[2],strings[3] + userAccount.getQualifiedName() + strings[1]);
			}
		}
	
		// The new item is opened for the folder's owner, who need not be the calling account.
		Item item = attach.open(folder.getOwner(), context);
		// The match uses both name and type, so an existing child with the same name but another
		// type is kept beside the new item.
		Item old = folder.findChildByName(item.getName(), item.getType());
		context.setState(2);
		// Removing the matching child before adding the new one turns the import into a
		// replacement rather than a second child with the same name.
		if (old != null) {
			folder.removeChild(old);
		}
		folder.addChild(item);
		
		// The returned datum describes the new item as seen by the calling account.
		return item.createDatum(userAccount,context);
	}
	
	public com.welrelor.freedom.common.FileDatum importAttachment(UserKey userKey,long attachmentID,
			String destName) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attach = findAttachment(userAccount,attachmentID);
		// The cast assumes a file attachment; any other kind of attachment raises
		// ClassCastException here.
		FileAttachmentItem item = (FileAttachmentItem) attach;	
		
		return item.saveFileDatum(userAccount,context,destName);
	}
	
	/**
	 * find the user's attachment by id
	 * @throws FreedomException if the user has no such attachment
	 */
	private MessageAttachment findAttachment(UserAccount userAccount,long attachmentID) throws Exception {
		// Each call builds a fresh query, binds the id to its first parameter and keeps only the
		// first row.
		ListQuery att = attachmentTable.query();
		att.setLong(1, attachmentID);
		MessageAttachment attach = (MessageAttachment) att.first();
		// A missing attachment and one owned by another account raise the same FreedomException,
		// so callers cannot tell the two cases apart.
		if (attach == null || attach.getRecordId() != userAccount.getId()) {
			throw new FreedomException(strings[0]);
		}
		return attach;
	}
	
	/**
	 * return size of attachment
	 */
	public long getAttachmentSize(UserKey userKey,long attachmentID) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attachment = findAttachment(userAccount,attachmentID);
		return attachment.getSize();
	}
	
	/**
	 * return name of attachment
	 */
	public String getAttachmentname(UserKey userKey,long attachmentID) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attachment = findAttachment(userAccount,attachmentID);
		return attachment.getAttachmentName();
	}
	
	/**
	 * get access to attachment as a stream
	 */
	public InputStream readAttachment(UserKey userKey,long attachmentID) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attachment = findAttachment(userAccount,attachmentID);
		return attachment.openStream();
	}
	
	/**
	 * given an attachment get the path of the file and the datum of the folder
	 */
	public DatumExt getAttachmentFilePath(UserKey userKey,long attachmentID) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attachment = findAttachment(userAccount,attachmentID);
		// The folder is converted to a user datum and paired with the attachment content read as a
		// string.
		UserDatum folder = attachment.getFolder().toUserDatum();
		return new DatumExt(folder,attachment.getContentAsString());
	}
	
	/**
	 * resolve path to message and check that the attachment belongs to that message
	 */
	private MessageAttachment findAttachmentChecked(UserAccount userAccount,
			long[] path, int state,int vfat, long attachmentID,int pos) throws Exception {
		Item item = ObjectResolver.resolve(userAccount, path, state, vfat, pos);
		
		ListQuery attach = attachmentTable.query();
		attach.setLong(1, attachmentID);
		MessageAttachment attachment = (MessageAttachment) attach.first();
		if ((attachment != null) && (attachment.getMessageId() == item.getId())) {
			return attachment;
		}
		
		throw new FreedomException(strings[0]);	
	}
	

	public void removeAttachment(UserKey userKey,long attachmentID) throws Exception {
		UserAccount userAccount = userManager.getUserClassByKey(userKey);
		MessageAttachment attachment = findAttachment(userAccount,attachmentID);
		// Temporary data is flushed first; if that call throws, delete is never reached and the
		// record stays.
		attachment.flushTemp(userAccount,context);
		attachment.delete();	
	}

	/**
	 * Nothing is released on shutdown, and the static instance still refers to this object.
	 */
	public void destroy() throws Exception {
	}
	
	static String attachmentPath;
	public static AttachmentService instance;
	
	/**
	 * A single statement object per service, shared by every attachment lookup in this class.
	 */
	private AttachmentTable attachmentTable = new AttachmentTable();

	/**
	 * Paged statement whose SQL text is the static tableName string and whose rows are mapped to
	 * objects by ObjectFactory.
	 */
	private class AttachmentTable extends com.welrelor.freedom.sql.PagedStatementBase {

		/**
		 * name of table
		 */
		private static String tableName = decodeString(decodeChars(""));
		
		@Override
		protected String buildSql() throws Exception {
			return tableName;
		}

		@Override
		protected com.welrelor.data.RecordLoader getMapper() throws Exception {
			return ObjectFactory.getInstance();
		}
		
		private static char[] decodeChars(String source) {
			char[] chars = source.toCharArray();
			if (chars.length < 2) {
				chars[0] = (char) (chars[0] ^ '0');
			}
			return chars;
		}
			
		/**
		 * Each character is XORed with one of five keys picked by its index modulo 5; index 7, for
		 * example, uses the case 2 key. The result is interned, so equal strings share one
		 * instance.
		 */
		private static String decodeString(char[] chars) {
			for ( int i = 0; i < chars.length; i++) {
				int key = 0;
				switch (i % 5) {
					case 0 : key = 17; break;
					case 1 : key = 'a'; break;
					case 2 : key = 'D'; break;
					case 3 : key = 'M'; break;
					default :
					case 4 : key = '0'; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String (chars).intern();
		}
	}
	
	/**
	 * Messages, the service name and property keys used above, filled once by the static block
	 * before any instance is built.
	 */
	private static String[] strings;
	
	static {
		strings = new String[] {
			decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
		};
	}
	
	private static char[] toChars(String source) {
		char[] chars = source.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '3');
		}
		return chars;
	}
	
	/**
	 * Same scheme as the table's decoder but with other keys: index i is XORed with the key for i
	 * modulo 5, so index 6 takes the case 1 key, and the result is interned.
	 */
	private static String decodeIt(char[] chars) {
		for ( int i = 0; i < chars.length; i++) {
			int key = 0;
			switch (i % 5) {
				case 0 : key = 'N'; break;
				case 1 : key = '7'; break;
				case 2 : key = '_'; break;
				case 3 : key = 29; break;
				default :
				case 4 : key = '3'; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String (chars).intern();
	}
}
