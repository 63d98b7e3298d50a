/*
 * Walks every label from CertListings and each key entry listed for that label. For each key it
 * creates the account's directory under MailService.storageDir and passes the key's folder tree
 * from MailService to exportFolder. exportFolder recurses depth-first: it makes one directory per
 * folder, renames the stored folder when its name had to change, and moves the files a SQL query
 * lists for that folder out of the key's message-store subdirectory. Calls to ctx.setState and
 * ctx.restartServices surround the steps, and the loops end early if PatchDbUtil.stopRequested was
 * set when the method began.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.certretrieval.listing.CertListings;
import com.welrelor.freedom.certretrieval.listing.KeyEntry;
import com.welrelor.freedom.certretrieval.listing.LabelledId;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.mail.delivery.FileCache;
import com.welrelor.mail.delivery.MailServer;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.io.File;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Moves stored mail files into a directory tree that mirrors each
 * user's mail folders.
 */
public class Patch20051026 implements Patch {
	
	/**
	 * Substring substitutions that uniqueName applies through StringUtils.replaceEach. The map is
	 * filled once in the static block and shared by all instances.
	 */
	private static HashMap replacements = new HashMap();
	
	static {
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
		replacements.put("","");
	}
	
	/**
	 * Message store of the running MailServer. It stays null when getInstance returns null, and in
	 * that case no files are moved.
	 */
	private FileCache mailStore;

	public void apply(ServerContext ctx) throws Exception {
		// Copied once here, so a stop requested while the patch is running is not seen by this
		// call.
		boolean stopRequested = PatchDbUtil.stopRequested;
		ctx.getErrorLogger().log(1, 
				strings[16] + getClass().getName() + strings[15]);
		
		MailServer server = MailServer.getInstance();
		if ( server != null )
			mailStore = server.messageStore;
		
		MailService svc     = MailService.instance;
		File        mailDir = MailService.storageDir;
		// Creates the root with any missing parents. If that fails, an exception naming the path
		// aborts the patch.
		if ( ! mailDir.exists() && ! mailDir.mkdirs() )
			throw new Exception( strings[7] + mailDir.getAbsolutePath());
		
		// Each label gets a directory named after the label
		Collection allLabels = CertListings.listLabels();
		for ( Iterator labelItr = allLabels.iterator(); labelItr.hasNext();) {
			
			LabelledId labelledId = (LabelledId)labelItr.next();
			
			File labelDir      = new File(mailDir, labelledId.getLabel());
			if ( ! labelDir.exists() && ! labelDir.mkdir() )
				throw new Exception( strings[7] + labelDir.getAbsolutePath());
			
			ctx.setState(1);
			List allKey  = CertListings.listKeysFor(labelledId.getId());
			ctx.restartServices();
			for ( Iterator keyItr = allKey.iterator(); keyItr.hasNext();) {
				
				KeyEntry key   = (KeyEntry)keyItr.next();
				ctx.setState(1);
				UserAccount acc = DatabaseManager.getHandler().getAccount(key.getKey().userID);
				key.getName();
				// Resolved from mailDir and the account, and created with any missing parents.
				File mailPartLimitedDir = DatabaseManager.getHandler().getUserDir(mailDir, acc);
				if ( ! mailPartLimitedDir.exists() && ! mailPartLimitedDir.mkdirs() )
					throw new Exception( strings[7] + mailPartLimitedDir.getAbsolutePath());
				
				// Key name, an underscore, then the label id in lowercase hex: name a with id 255
				// gives a_ff.
				String dbStore = key.getName() + '_' + Long.toHexString(labelledId.getId());
				File ls = mailStore == null ? null : mailStore.getSubdir(dbStore);
				
				MailFolderGroupDatum mailFolder = svc.getTree(key.getKey());
				
				ctx.restartServices();
				
				exportFolder(ctx, key, ls, mailFolder, mailPartLimitedDir);
				
				if ( stopRequested )
					break;
			}
			
			if ( stopRequested )
				break;
		}
	}
	
	/**
	 * Applies the replacements to the folder name and appends the id
	 * if anything was replaced.
	 */
	static String uniqueName(String folderName, long id) {
		String replaced = StringUtils.replaceEach(folderName, replacements);
		if ( !folderName.equals(replaced) ) {
			folderName = replaced + "" + id;
		}
		return folderName;
	}
	
	/**
	 * Shared by every exportFolder call of this instance. Parameter 1 is a folder id, and column 1
	 * of each row is a file name relative to the store directory.
	 */
	private SqlStatement dataSource = new SqlStatement(strings[17]);
	
	private void exportFolder(ServerContext ctx, KeyEntry key, File store, Datum root, File dst) throws Exception {
		boolean stopRequested = PatchDbUtil.stopRequested;
		boolean isFolder	  = root instanceof MailFolderDatum;
		
		if ( isFolder ) {
			MailFolderDatum mailFolderDatum = (MailFolderDatum)root;
			
			// Only folders directly under the group datum take part in the name mapping below.
			boolean isUnderscoreRoot = root.getParent() instanceof MailFolderGroupDatum;
			String folderName = uniqueName(mailFolderDatum.getName(), mailFolderDatum.getId());
			// Each match maps the name, and the break skips the later checks, so only one mapping
			// applies. When stopRequested is true the checks go on, and an already mapped name can
			// be mapped again.
			rename:
			if ( isUnderscoreRoot ) {
				if ( folderName.equals(strings[3] )) {
					folderName = strings[5];
					if ( !stopRequested )
						break rename;
				}
				if ( folderName.equals(strings[8] )) {
					folderName = strings[13];
					if ( !stopRequested )
						break rename;
				}
				if ( folderName.equals(strings[14] )) {
					folderName = strings[10];
					if ( !stopRequested )
						break rename;
				}
				if ( folderName.equals(strings[2] )) {
					folderName = strings[12];
					if ( !stopRequested )
						break rename;
				}
				if ( folderName.equals(strings[6] )) {
					folderName = strings[1];
				}
			}
			
			File dstFolder = new File (dst, folderName);
			// mkdir is enough here because dst was created either by the caller or by the
			// enclosing recursion step.
			if ( ! dstFolder.exists() && ! dstFolder.mkdir() )
				throw new Exception( strings[7] + dstFolder.getAbsolutePath());
			
			ctx.setState(2);
			
			dst = dstFolder;
			
			// When uniqueName or the mapping changed the name, the stored folder takes the new
			// name. A sibling that already holds that name is first renamed to the name plus its
			// own id.
			if ( ! mailFolderDatum.getName().equals(folderName) ) {
				MailFolder mailFolder = MailService.instance.getFolder(
						key.getKey(), 
						mailFolderDatum.getId(),
						1);
				Item parentItemChild = mailFolder.loadParent().queryNamedChild(folderName, 6);
				if ( parentItemChild != null ) {
					parentItemChild.setName(folderName + "" + parentItemChild.getId());
				}
				mailFolder.setName(folderName);
			}
			
			if ( store != null ) {
				ResultSetQuery q = dataSource.createQuery();
				q.setLong(1, mailFolderDatum.getId());
				ResultSet rs = q.executeQuery2();
				for ( ; rs.next(); ) {
					
					String s = rs.getString(1);
					// Blank names, and files no longer present in the store, are skipped, so rows
					// whose files were already moved cause no error.
					if ( StringUtils.blankToNull(s) != null ) {
						File f = new File(store, s);
						if ( f.exists() ) {
							File copy = new File(dstFolder, f.getName());
							Log.logLevel(2,
									strings[0] +
											f.getAbsolutePath() + 
											strings[9] + 
											copy.getAbsolutePath());
							// A failed rename is only logged, and the loop continues with the next
							// row.
							if ( !FileUtils.renameWithRetry(f, copy))
								Log.logLevel(2, strings[11]);
							
							Log.logLevel(2, strings[4]);
						}
					}
					
					if ( stopRequested )
						break;
				}
			}
			
			ctx.restartServices();
		}

		// Every datum recurses, whether or not it is a folder; a non-folder passes its dst on
		// unchanged to its children.
		for ( Enumeration children = root.children();children.hasMoreElements();) {
			exportFolder(ctx, key, store, (Datum)children.nextElement(), dst);
			
			if ( stopRequested )
				break;
		}
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 23;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=40; break;
		case 1: cc[i]^=52; break;
		case 2: cc[i]^=107; break;
		case 3: cc[i]^=125; break;
		default: cc[i]^=23;
		}
	}
	return new String(cc).intern();
}
}
