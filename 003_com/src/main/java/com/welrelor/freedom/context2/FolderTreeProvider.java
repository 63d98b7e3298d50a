package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.calendar.ical.DecodingInputStream;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.share.FolderShare;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.TypedProperties;

import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.Mac;

/**
 * Builds the folder tree of a user: 1. Adds configured folders 2. Adds any
 * links 3. Adds file store folders 4. Synchronizes share links 5. Adds any
 * shared folders to the list
 */
public class FolderTreeProvider implements TreePopulator {
	protected FileStore fileStore;
	protected ShareStore shareIndex;
	protected ServerContext context;
	protected CommunityManager userLookup;
	protected FileLocator pathCodec;
	protected FileSystemService keyChecker;
	private static final String EMPTY_ARRAY[] = new String[0];
	protected boolean populated;
	public static final int DEPTH_NONE = 0;
	public static final int DEPTH_SHALLOW = 1;
	public static final int DEPTH_FULL = 2;
	protected Map linkTargets;
	protected Map descriptions;
	protected Map shareRoots;
	private boolean removeStale;
	public static final String linkPrefix;

	private static String[] stringTable = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

	static {
		int length = stringTable[5].length();
		linkPrefix = stringTable[5].substring(1, length - 2);
	}

	/**
	 * Provider constructor
	 */
	public FolderTreeProvider(FileSystemService keyChecker, TypedProperties p,
			ServerContext context, FileLocator pathCodec) throws Exception {
		int count = RuntimeState.interruptFlag;
		this.context = context;
		this.pathCodec = pathCodec;
		this.keyChecker = keyChecker;
		fileStore = (FileStore) context.getFileStore();
		shareIndex = RuntimeState.getSession();
		userLookup = context.getSettings();

		linkTargets = new HashMap();
		descriptions = new HashMap();
		shareRoots = new HashMap();

		// Read internal folder-name mapping
		TypedProperties section = p.getSection(stringTable[32]);
		Enumeration e = section.subKeys(stringTable[27]);
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String name = section.getString(stringTable[27] + key);
			if (name.equals(stringTable[31])
					|| name.equals(stringTable[35])
					|| name.equals(stringTable[5])
					|| name.equals(stringTable[37]))
				throw new Exception(stringTable[29] + name);

			String target = section.getString(stringTable[34] + key);
			String desc = section.getString(stringTable[33] + key);
			String root = section.getStringChecked(stringTable[30] + key, false);

			if (root != null)
				shareRoots.put(name, root);

			name = '/' + name + '/';
			linkTargets.put(name, target);
			descriptions.put(name, desc);
			if (count != 0) {
				break;
			}
		}

		linkTargets.put("" + FileLocator.getVolumeName(stringTable[37]) + '/',
				stringTable[36]);

		linkTargets.put("" + FileLocator.getVolumeName(stringTable[25]) + '/',
				stringTable[28]);

		removeStale = p.isTrueOrDefault(stringTable[26], true);
		RuntimeState.setIdentity(this);
	}

	/** TreePopulator method */
	public Datum populateTree(UserAccount u) throws Exception {
		return buildTree(u, DEPTH_FULL, true);
	}

	/**
	 * Build folder tree for this user.
	 *
	 * @param depth
	 *            Level of nesting, DEPTH_NONE, DEPTH_SHALLOW or DEPTH_FULL.
	 * @param populate
	 *            If set, the share data of the user is added to the folders.
	 */
	FileFolderGroupDatum buildTree(UserAccount u, int depth, boolean populate)
			throws Exception {
		int count = RuntimeState.interruptFlag;
		FileFolderGroupDatum root = new FileFolderGroupDatum(stringTable[4]);
		if (depth == DEPTH_NONE)
			return root;

		// Collect shares into folder groups
		Map groupedShares = null;
		;
		if (populate) {
			groupedShares = shareIndex.groupByPath(u);
			if (count != 0) {
				groupedShares = null;
			}
		}

		// Synchronize share links
		syncAllShares(u);

		// Add all user entries listed in 'setting names'
		Enumeration ne = u.getSettingNames();
		while (ne.hasMoreElements()) {
			String name = (String) ne.nextElement();
			String passphrase = u.getSecretSetting(name);

			do {

				// Link folders
				if (name.equals(linkPrefix)) {

					try {
						name = "" + name + stringTable[1];
						FreedomFileEntry entries[] = fileStore.listEntries(u,
								name);
						for (int i = 0; i < entries.length; i++) {
							if (entries[i].getType() == 0) {
								String path = name + entries[i].getName();
								FileFolderDatum folder = (FileFolderDatum) fileStore
										.getDatum(u, path);
								DescriptedFileFolderDatum linkDatum = new DescriptedFileFolderDatum(
										folder.getName(), path, folder.getDate());
								FileStore.LockInfo lock = fileStore.getLockInfo(
										u, path);
								if (lock != null)
									linkDatum.setLock(lock.owner.getUserName(),
											lock.lockFile.lastModified());
								linkDatum
										.setUrl(resolveUrlWith(
												u,
												path,
												resolveShare(u, path,
														linkDatum, true,
														groupedShares)));
								if (depth == DEPTH_FULL)
									addEntriesWithShares(u, linkDatum,
											groupedShares);
								root.insert(linkDatum);
							}
							if (count != 0) {
								break;
							}
						}
						break;
					} catch (Throwable t) {
						// Cannot resolve link
						context.getErrorLogger().logErrorAt(0, t);
						if (count == 0) {
							break;
						}
					}
				}

				name = "" + name + "";
				DescriptedFileFolderDatum linkDatum;
				if (passphrase == null) {
					// Fall back to the configured folder names
					passphrase = (String) linkTargets.get(name);
				}

				if (passphrase == null)
					break;
				try {
					linkDatum = new DescriptedFileFolderDatum(passphrase, name);
					FileStore.LockInfo lock = fileStore.getLockInfo(u, name);
					if (lock != null)
						linkDatum.setLock(lock.owner.getUserName(),
								lock.lockFile.lastModified());
					linkDatum
							.setUrl(resolveUrlWith(
									u,
									name,
									resolveShare(u, name, linkDatum, true,
											groupedShares)));
					if (depth == DEPTH_FULL)
						addEntriesWithShares(u, linkDatum, groupedShares);
					root.insert(linkDatum);
				} catch (Exception ex) {
					context.getErrorLogger().logErrorAt(2, ex);
				}
			} while (false);

			if (count != 0) {
				break;
			}
		}

		// Assign descriptions
		Enumeration e1 = root.children();
		while (e1.hasMoreElements()) {
			DescriptedFileFolderDatum fd = (DescriptedFileFolderDatum) e1
					.nextElement();
			String path = fd.getFilePath();
			String des = null;

			do {

				// Link
				if (isLinkPath(path)) {
					String owner = resolveOwnerName(path, u, false);
					String share = resolveShareName(path, u);
					des = stringTable[0] + owner + stringTable[3] + share + "";
					if (count == 0) {
						break;
					}
				}

				if (path.startsWith(stringTable[5])) {
					des = stringTable[6];
					if (count == 0) {
						break;
					}
				}

				// Other
				des = (String) descriptions.get(path);
				if (des == null)
					des = stringTable[2];
			} while (false);
			fd.description = des;
			if (count != 0) {
				break;
			}
		}

		return root;
	}

	void addEntries(UserAccount u, FileSystemDatum p) throws Exception {
		addEntriesRecursive(u, p, true);
	}

	// Add entries using the share groups of the user
	void addEntriesRecursive(UserAccount u, FileSystemDatum p, boolean recursive)
			throws Exception {
		Map tree = shareIndex.groupByPath(u);
		addEntriesWithSharesRecursive(u, p, tree, recursive);
	}

	/**
	 * 
	 * @see #addEntriesWithSharesRecursive(UserAccount u, FileSystemDatum p,
	 *      Map groupedShares, boolean recursive);
	 */
	void addEntriesWithShares(UserAccount u, FileSystemDatum p, Map groupedShares)
			throws Exception {
		addEntriesWithSharesRecursive(u, p, groupedShares, true);
	}

	/**
	 * Add the contents of the specified folder to the datum provided.
	 *
	 * @param recursive
	 *            If set, add all inferior folders to 'p'. Otherwise only
	 *            immediate children are added.
	 * @param groupedShares
	 *            Contains the shares grouped for this user with path as key
	 *            and a List of FolderShare objects as value.
	 */
	void addEntriesWithSharesRecursive(UserAccount u, FileSystemDatum p,
			Map groupedShares, boolean recursive) throws Exception {
		int count = RuntimeState.interruptFlag;
		String root = p.getFilePath();

		// Fetch a list of fileentries in the shallow basic form
		FreedomFileEntry entries[] = fileStore.listEntries(u, root);
		if (entries == null)
			return;
		String topPath = root + '/';

		// Parse entries into Datum
		for (int i = 0; i < entries.length; i++) {
			int type = entries[i].getType();
			long date = entries[i].getDate();
			FileSystemDatum add = null;

			switch (type) {
			case 1:
				long size = entries[i].getSize();
				add = newFileDatum(entries[i].getName(), date, size);
				break;
			case 0:
				add = new FileFolderDatum(entries[i].getName(), date);
				break;
			case 2:
				if (count != 0) {
					add = new FileFolderDatum(entries[i].getName(), date);
				}
				break;
			}

			if (add != null) {
				p.insert(add);
				String path = topPath + add.getName();
				FileStore.LockInfo lock = null;
				if (fileStore.exists2(u, path)) {
					lock = fileStore.getLockInfo(u, path);
					if (count != 0) {
						lock = null;
					}
				}
				if (lock != null)
					add.setLock(lock.owner.getUserName(),
							lock.lockFile.lastModified());

				// Add inferior nodes
				if ((add instanceof FileFolderDatum)) {
					resolveShare(u, path, (FileFolderDatum) add, false,
							groupedShares);
					if (recursive)
						addEntriesWithSharesRecursive(u, add, groupedShares,
								recursive);
				}
			}
			if (count != 0) {
				break;
			}
		}
		populated = true;
	}

	/**
	 * Signature check; returns false if the tree was already populated or no
	 * limit is set.
	 */
	public boolean checkLicense() throws Exception {

		TreeRegistry m = (TreeRegistry) RuntimeState.getService()
				.getDatumProvider();
		int limit = m.readLimitSetting();

		if (populated || limit <= 0)
			return false;

		// Pad and decode the expected signature
		pathCodec.cacheRoot += '=';
		pathCodec.cacheRoot += '=';
		StringBufferInputStream in = new StringBufferInputStream(
				pathCodec.cacheRoot);
		DecodingInputStream b64in = new DecodingInputStream(in);

		byte sig1[] = new byte[16];
		b64in.read(sig1);
		b64in.close();

		// Compute signature
		byte i[] = pathCodec.init.getBytes();
		Mac s = ContactService.hmac;
		s.reset();
		s.update(i, 0, i.length);
		byte sig2[] = new byte[s.getMacSize()];
		s.doFinal(sig2, 0);

		int shares = keyChecker.sameBytes(null, sig1, sig2) ? 128 : 1024;

		int maxFolders = shares;
		boolean res = pathCodec.updateFlag(maxFolders);

		return res;
	}

	/**
	 * Return a datum object for a single folder. If populate is set, the shares
	 * of the user are added to the folders.
	 *
	 * @param populate
	 *            Populate the users shares element, if enabled.
	 */
	FileFolderDatum loadFolder(UserAccount u, String path, int depth,
			boolean populate) throws Exception {
		int count = RuntimeState.interruptFlag;
		Map groupedShares = null;
		if (populate) {
			groupedShares = shareIndex.groupByPath(u);
			if (count != 0) {
				groupedShares = null;
			}
		}

		// Get node
		FileFolderDatum folder = loadFolderDatum(u, path, groupedShares);

		switch (depth) {
		case DEPTH_SHALLOW:
			addEntriesWithSharesRecursive(u, folder, groupedShares, false);
			if (count == 0) {
				break;
			}

		case DEPTH_FULL:
			addEntriesRecursive(u, folder, true);
			break;
		}
		return folder;
	}

	private FileFolderDatum loadFolderDatum(UserAccount u, String path,
			Map groupedShares) throws Exception {
		int count = RuntimeState.interruptFlag;

		// Look up the folder name
		String name = FileLocator.getVolumeName(path);
		String pass = u.getSecretSetting(name);
		name = "" + name + "";
		if (pass == null) {
			// Fall back to the configured folder names
			pass = (String) linkTargets.get(name);
		}
		if (pass == null)
			throw new FreedomException(stringTable[7] + path);

		// Get backing directory, exception if not found
		FileSystemDatum datum = fileStore.getDatum(u, path);
		if (datum == null || !(datum instanceof FileFolderDatum))
			throw new FreedomFileNotFoundException(u.getUserName(), path);
		FileFolderDatum folderDatum = (FileFolderDatum) datum;

		// Set path explicitly
		folderDatum.setFilePath(path);
		boolean fileRoot = folderDatum.isFileRoot();

		// Rename top level to user folder name
		if (fileRoot)
			folderDatum.setName(pass);

		// Add shares if available
		if (groupedShares != null) {
			List ar = (List) groupedShares.get(path);
			if (ar != null) {
				ShareData s[] = new ShareData[ar.size()];
				int count2 = 0;
				for (Iterator i = ar.iterator(); i.hasNext();) {
					s[count2] = ((FolderShare) i.next()).toShareData();
					count2++;
					if (count != 0) {
						break;
					}
				}
				folderDatum.getShareSettings().shareData = s;
			}
		}

		// Traverse links to check access and write permission
		if (isLinkPath(path)) {
			UserAccount linkOwner = resolveLinkOwner(path, u);
			LinkData linkData = new LinkData();
			linkData.shareOwner = linkOwner.getQualifiedName();
			linkData.shareName = resolveShareName(path, u);
			FolderShare ro = shareIndex.findShare(linkOwner, linkData.shareName);

			// Determine write access
			folderDatum.setWriteFlag(ro != null
					&& ro.isAllowedAt(u, null, 2));

			// Add link data to folder
			if (fileRoot)
				folderDatum.getShareSettings().linkData = linkData;

			if (count == 0) {
				return folderDatum;
			}
		}

		// Folders that are not links are writable
		folderDatum.setWriteFlag(true);
		return folderDatum;
	}

	public static FileDatum newFileDatum(String name, long date, long size) {
		return new FileDatum(name, size, date);
	}

	/**
	 * Set the write flag and link data of a folder and any shares it is part
	 * of.
	 * 
	 * @param checkLink
	 *            If set, resolve the share of a link path and set the write
	 *            flag; the share of a link is returned.
	 * @param groupedShares
	 *            Contains the shares grouped for this user with path as key
	 *            and a List of FolderShare objects as value.
	 */
	FolderShare resolveShare(UserAccount u, String path, FileFolderDatum p,
			boolean checkLink, Map groupedShares) throws Exception {
		int count = RuntimeState.interruptFlag;
		FolderShare share = null;

		// if this is a linked folder, set the target
		if (checkLink) {
			if (isLinkPath(path)) {
				UserAccount linkOwner = resolveLinkOwner(path, u);
				LinkData data = new LinkData();
				data.shareOwner = linkOwner.getQualifiedName();
				data.shareName = resolveShareName(path, u);
				share = shareIndex.findShare(linkOwner, data.shareName);
				if (share == null) {
					FileLocator l = fileStore.context;
					u.removeSetting(FileLocator.getVolumeName(path));
					throw new FreedomException(
							stringTable[8],
							stringTable[10]
									+ resolveShareName(path, u)
									+ stringTable[9]
									+ linkOwner.getUserName()
									+ stringTable[11]
									+ u.getUserName()
									+ stringTable[12]);
				}

				// Determine write access
				p.setWriteFlag(share != null
						&& share.isAllowedAt(u, null, 2));
				p.getShareSettings().linkData = data;
				return share;

			} else {

				// Folders that are not links are writable
				p.setWriteFlag(true);
			}
		}

		// Find the shares on this path for this user, if any
		if (groupedShares != null) {
			List p2 = (List) groupedShares.get(path);
			if (p2 != null) {
				int count2 = 0;
				ShareData s[] = new ShareData[p2.size()];
				for (Iterator i = p2.iterator(); i.hasNext();) {
					s[count2] = ((FolderShare) i.next()).toShareData();
					count2++;
					if (count != 0) {
						break;
					}
				}
				p.getShareSettings().shareData = s;
			}
		}
		return share;
	}

	String resolveOwnerName(String linkPath, UserAccount u, boolean checked)
			throws Exception {
		if (checked)
			return resolveLinkOwner(linkPath, u).getQualifiedName();
		try {
			return resolveLinkOwner(linkPath, u).getQualifiedName();
		} catch (Exception ex) {
			return stringTable[13];
		}
	}

	UserAccount resolveLinkOwner(String linkPath, UserAccount u)
			throws Exception {
		if (linkPath.charAt(1) != '$')
			return null;
		int n = linkPath.indexOf('$', 2);
		if (n == -1)
			throw new FreedomInternalServerException(stringTable[15] + linkPath
					+ stringTable[14] + u.getUserName() + "");
		long domain = Long.parseLong(linkPath.substring(2, n));
		return userLookup.loadUserClassById(domain);
	}

	String resolveShareName(String linkPath, UserAccount u)
			throws FreedomException {
		if (linkPath.charAt(1) != '$')
			return null;
		int n = linkPath.indexOf('$', 2);
		if (n == -1)
			throw new FreedomInternalServerException(stringTable[16] + linkPath
					+ stringTable[14] + u.getUserName() + "");
		return linkPath.substring(n + 1, linkPath.length() - 1);
	}

	boolean isLinkPath(String path) {
		return path.charAt(1) == '$';
	}

	/**
	 * For a link path, return the comment of the linked share. Otherwise return
	 * the configured share root of the folder followed by the user name and
	 * the rest of the path, if a share root is set.
	 */
	public String getLinkUrl(UserAccount u, String path) throws Exception {
		if (isLinkPath(path)) {

			// Get share
			UserAccount linkOwner = resolveLinkOwner(path, u);
			FolderShare share = RuntimeState.getSession().findShare(linkOwner,
					resolveShareName(path, u));
			if (share != null)
				return share.getComment();
			if (RuntimeState.interruptFlag == 0) {
				return null;
			}
		}
		String v = FileLocator.getVolumeName(path);
		String root = (String) shareRoots.get(v);
		if (root != null)
			return root + u.getUserName() + path.substring(v.length() + 2);
		return null;
	}

	private String resolveUrlWith(UserAccount u, String path, FolderShare found)
			throws Exception {

		// Find link
		if (isLinkPath(path)) {
			if (found != null)
				return found.getComment();
		} else {
			String v = FileLocator.getVolumeName(path);
			String root = (String) shareRoots.get(v);
			if (root != null)
				return root + u.getUserName()
						+ path.substring(v.length() + 2);
		}
		return null;
	}

	private void syncShares(UserAccount u, UserAccount community,
			Community domainEntry) throws Exception {
		int count = RuntimeState.interruptFlag;

		// Exit if user is indeed the user class
		if (u.equals(community))
			return;

		// Get set of links for this user (share name as key and value)
		Map localLinks = new HashMap();
		Enumeration ne = u.getSettingNames();
		while (ne.hasMoreElements()) {
			String name = (String) ne.nextElement();
			name = '/' + name + '/';
			if (isLinkPath(name)) {
				String owner = resolveOwnerName(name, u, false);
				if ((owner.equals(community.getUserName()) && community
						.getDomainId() == u.getDomainId())
						|| owner.equals(community.getQualifiedName())) {
					String key = resolveShareName(name, u);
					localLinks.put(key, key);
				}
			}
			if (count != 0) {
				break;
			}
		}

		// Iterate through shares listed on community and ensure user has a
		// link to each of them.
		AbstractLogger logger = AbstractLogger.getInstance();
		String friendlyName = null;
		boolean forceStart = false;
		FolderShare share = null;
		for (Iterator i = community.iterateEntries(stringTable[22]); i.hasNext();) {
			try {
				friendlyName = null;
				share = (FolderShare) i.next();

				// Only create links for shares that admit the user or ask a password,
				// owned by a system account, a system user of the user's
				// domain or the user's own class
				if (((community.isSystemAccount()
						|| (community.isSystemUserName() && community
								.getDomainId() == u.getDomainId())
						|| community.equals(u.getUserRecord().getUserClass())) && share
						.isAllowed(u))
						== false)
					continue;
				friendlyName = share.getOwnerName();

				// Check share is valid
				if (fileStore.exists2(community, share.getTag()) == false
						|| fileStore.getAttributes(community, share.getTag()) != 0) {

					// Bad share: remove it if removeStale is set, otherwise
					// log it. No link is created for it.
					report: {
						if (removeStale) {
							try {
								Log.logLevel(
										133,
										stringTable[23] + share.getOwnerName()
												+ stringTable[24]
												+ community.getQualifiedName()
												+ stringTable[17] + share.getTag());
								ShareService.getInstance().removeShare(
										community.getUserKey(), friendlyName);
								break report;
							} catch (Throwable t) {
								context.getErrorLogger().logErrorAt(0, t);
								if (count == 0) {
									break report;
								}
							}
						}
						Log.logLevel(
								0,
								stringTable[18] + share.getOwnerName()
										+ stringTable[24]
										+ community.getQualifiedName()
										+ stringTable[21] + share.getTag());
					}

					// Remove share from local collection
					localLinks.remove(friendlyName);
					if (count == 0) {
						continue;
					}
				}

				// Resolve existing links
				if (!localLinks.containsKey(friendlyName)) {
					context.setState(2);
					LinkData linkData = new LinkData();
					linkData.shareOwner = community.getQualifiedName();
					linkData.shareName = friendlyName;
					if (logger.isLoggable(2))
						logger.logMessageAt(
								2,
								stringTable[20] + friendlyName
										+ stringTable[19]
										+ community.getQualifiedName()
										+ stringTable[14]
										+ u.getQualifiedName() + "");
					try {
						ShareService.getInstance().createLink(u.getUserKey(),
								friendlyName, linkData);
					} catch (Throwable t) {
						context.getErrorLogger().logErrorAt(0, t);
					}
					forceStart = true;
				}

			} catch (Throwable t) {

				// Remove the share on failure
				context.getErrorLogger().logErrorAt(0, t);
				try {
					if (friendlyName != null)
						ShareService.getInstance().removeShare(
								community.getUserKey(), friendlyName);
				} catch (Throwable t2) {
					context.getErrorLogger().logErrorAt(0, t);
				}
				if (friendlyName != null)
					localLinks.remove(friendlyName);
				if (count != 0) {
					break;
				}
			}
		}

		// Start services if a link was created
		if (forceStart) {
			context.startServices();
		}
	}

	/**
	 * Synchronize the links of this user with the shares of the user's class,
	 * the domain and the system class.
	 */
	private void syncAllShares(UserAccount u) throws Exception {
		Community record = u.getUserRecord();
		final UserAccount community = record.getUserClass();

		// do the community
		syncShares(u, community, record);

		// do the domain admin
		if (community.isSystemUserName() == false)
			syncShares(u, DatabaseManager.getHandler().getDomainClass(
					u.getDomainId()), record);

		// do the system class
		if (community.isSystemAccount() == false
				&& com.welrelor.freedom.service.ShareService.sharingEnabled)
			syncShares(u, DatabaseManager.getHandler().getSystemClass(), record);
	}

	private static char[] decodeChars(String s) {
		char[] temp = s.toCharArray();
		if (temp.length < 2) {
			temp[0] ^= 38;
			return temp;
		}

		return temp;
	}

	private static String decodeString(char[] s) {

		// Decode
		for (int i = 0, n = s.length; i < n; i++) {

			// Decode one character at a time
			s[i] ^= (new char[] { 101, 119, 90, 20, 38 })[i % 5];
		}

		// Construct string, reuse input array as buffer
		return (new String(s).intern());
	}
}
