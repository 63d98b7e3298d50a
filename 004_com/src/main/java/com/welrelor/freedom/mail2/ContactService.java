/*
 * Keeps per-account trees of contact folders and contact records and serves them to callers
 * identified by a UserKey. init must run first: it stores the ServerContext, publishes the static
 * instance, registers datum handlers and builds the paging and search queries. A typical call
 * turns the key into a UserAccount, resolves an id path from the account root via getRoot and
 * resolvePath, follows links and checks access. It then reads or changes the tree and invalidates
 * caches. Each domain also has a shared personal folder of community subfolders holding users' own
 * contact cards; its id is created on demand and cached per domain.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.query.ContactRecord;
import com.welrelor.freedom.query.ContactSearchQuery;
import com.welrelor.freedom.query.ContactsFolder;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.QueryOnly;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.policy.MailSpooler;
import com.welrelor.freedom.folder.FreedomDataStore;
import com.welrelor.freedom.files.Exporter;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.contactimport.VcardExporter;
import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.AttachmentQuery;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * Serves as a lifecycle service (init, destroy, getServiceName) and as the TreePopulator for
 * contact datums. Throughout, type code 2 is passed wherever a ContactsFolder is expected and 1
 * wherever a ContactRecord is expected. Loops that climb via loadParent rely on the root having no
 * parent.
 */
public class ContactService implements ServiceLifecycle, TreePopulator{

	/**
	 * Set by init and read by nearly every method for the account directory, file system, config
	 * and service calls, so no public method works before init.
	 */
	ServerContext context;

	public String getServiceName() {
		// Returns the same table entry that init uses as the context attribute name, so lookups by
		// service name reach this object.
		return d_s(19);
	}

	/**
	 * Order matters here: the context is stored before any lookup. The query objects built here
	 * are the only ones getItemsByBlock and searchContacts use, so those fail on null fields
	 * without init. The closing cast requires the context's file system to be an Exporter, or init
	 * ends with a ClassCastException.
	 */
	public void init(ServerContext context) throws Exception {

		this.context = context;
		// The static instance is overwritten by every init, so a second init redirects callers of
		// ContactService.instance to the newer object.
		instance = this;
		userDirectory = context.getServerConfig();
		// Contact datums are routed to this object; a second key is routed to
		// PersonalTreeProvider, which returns only the caller's own card.
		context.getDatumProvider().setHandler(d_s(18), this);
		context.getDatumProvider().setHandler(d_s(12),
				new PersonalTreeProvider());

		context.setAttribute(d_s(19), this);
		MailSpooler.LICENSEaddKey(d_s(17));
		// The HMAC over MD5 is static and keyed from MailSpooler's secret key; each init replaces
		// it for all users of ContactService.mac.
		mac = new HMac(new MD5Digest());
		DESedeParameters key = new DESedeParameters(
				MailSpooler.LICENSEgetSecretKey());
		mac.init(key);
		// The same three field names feed the contact block index and the search index, so paging
		// and search index the same columns. Each names array needs a flag array of equal length.
		String[] indexFields = new String[] { d_s(14), d_s(13), d_s(16) };
		// Type code 1 makes this index page contact records, while folderBlockIndex below uses 2
		// to page folders on a single field.
		contactBlockIndex = new AttachmentQuery(1,
				indexFields, new boolean[] {
						true, true, true });
		folderBlockIndex = new AttachmentQuery(2,
				new String[] { d_s(15) }, new boolean[] { true });
		searchIndex = new ContactSearchQuery(indexFields);
		((Exporter) context.getFileSystem()).computeChecksum();
	}

	/**
	 * Looks the account up again on every call and defers to getRoot, so the root may be created
	 * as a side effect.
	 */
	private ContactsFolder getRootFolderForKey(UserKey key)
			throws Exception {
		AccountService directory = context.getServerConfig();
		UserAccount account = directory.findByKey(key);
		return getRoot(account);
	}
	
	/**
	 * Creates the domain's shared personal folder under the domain account's root and attaches a
	 * share whose ACL admits only that domain. A failing addShare is logged and the folder is
	 * still added, so the folder can exist without its share. It is called from
	 * getPersonalFolderId when the lookup by name finds nothing.
	 */
	private ContactsFolder createDomainFolder(long domainId)
			throws Exception {
		AccountService userDirectory = context
				.getServerConfig();
		UserAccount domainUser = userDirectory.findByRef(domainId);
		ContactsFolder root = getRoot(domainUser);
		ContactsFolderDatum domainDatum = new ContactsFolderDatum(
				personalFolderName);
		ContactsFolder domainFolder = new ContactsFolder(domainDatum,
				domainUser);
		ShareData share = new ShareData();
		share.shareName = personalFolderName;
		ACLDatum acl = new ACLDatum();
		acl.setAllowedDomain(domainId);
		// The ACL goes into slot 1 of the share and carries the domain id as its rule.
		share.setACL(1, acl);

		try {
			domainFolder.addShare(share);
		} catch (FreedomException ex1) {
			AbstractLogger.getInstance().logException(0, ex1);
		}

		root.addChild(domainFolder);
		// startup() follows the addChild here, as it does after the other tree creations in
		// getRoot and getOrCreateFolder.
		this.context.startup();

		return domainFolder;
	}

	/**
	 * Resolves the account's root folder, creating it on first use. The id is read from the
	 * account under rootFolderName, falling back to a second key, and a new root is made only when
	 * both are 0. Example: stored id 0 and fallback 0 lead to creation; stored 0 and fallback 55
	 * load folder 55. Either way the folder is registered with the engine settings before it is
	 * returned, and callers build every id path from this folder's id.
	 */
	public ContactsFolder getRoot(UserAccount user)
			throws Exception {
		long rootId = user.getLong(rootFolderName);
		if (rootId == 0) {
			rootId = user.getLong(d_s(17));
		}

		ContactsFolderDatum baseDatum = new ContactsFolderDatum(rootFolderName);
		ContactsFolder base = new ContactsFolder(baseDatum, user);
		// The root must have no parent: parent walks in move, copy and
		// isUserDirectoryFolderOrSubfolder stop when loadParent gives null.
		base.clearParent();

		if (rootId == 0) {
			// shareWith gets the same key the id was read from at the top of the method.
			user.shareWith(rootFolderName, base);
			// Only when this config flag (default false) is on is the new root id also written as
			// a user preference, as a decimal string.
			if (this.context.getConfigStore().getBoolean(d_s(57),
					false)) {
				PreferenceService.instance.setUserPreference(user.getUserKey(),
						d_s(56),
						Long.toString(base.getId()), d_s(58));
			}
			this.context.startup();
			if (MailManager.loopBreakFlag) {
				base.setId(rootId);
				base.ensureLoaded();
			}
		} else {
			base.setId(rootId);
			base.ensureLoaded();
		}

		ConnectionManager.getEngineSettings().register(base);
		return base;
	}

	/**
	 * The personal card id is stored on the account under contactFolderName; 0 yields null, which
	 * savePersonalContact and getPersonalContact treat as a request to create one.
	 */
	private ContactRecord findPersonalContact(UserAccount userAccount)
			throws Exception {
		long contactId = userAccount.getLong(contactFolderName);
		if (contactId != 0 || MailManager.loopBreakFlag) {
			return (ContactRecord) ConnectionManager.findObjectById(
					contactId, 1);
		}

		return null;
	}

	/**
	 * Returns the domain's personal folder id from personalFolderCache, keyed by the boxed domain
	 * id. On a miss it loads the domain account's root and looks for a child folder named
	 * personalFolderName. If none exists, it creates one via createDomainFolder, then caches the
	 * id. Entries are not expired here; getOrCreateFolder removes an entry when its id no longer
	 * loads.
	 */
	private long getPersonalFolderId(long domainId) throws Exception {
		Long domainKey = new Long(domainId);
		Long folderIdObject = (Long) this.personalFolderCache.get(domainKey);
		if (folderIdObject == null) {
			UserAccount domainAccount = context.getServerConfig()
					.findByRef(domainId);
			ContactsFolder root = getRoot(domainAccount);
			ContactsFolder personalFolder = (ContactsFolder) root
					.loadChildByName(personalFolderName, 2);
			if (personalFolder == null) {
				personalFolder = createDomainFolder(domainId);
			}
			folderIdObject = new Long(personalFolder.getId());
			this.personalFolderCache.put(domainKey, folderIdObject);
		}

		return folderIdObject.longValue();
	}

	/**
	 * Turns the key into an account with the directory saved by init and resolves the path as a
	 * folder at the given access level.
	 */
	public ContactsFolder getFolderPSE(
			UserKey userKey, long[] path, int accessRequired)
			throws Exception {
		return resolveFolder(
				userDirectory.findByKey(userKey), path, accessRequired);
	}

	/**
	 * resolveTo 2 makes resolvePath return a folder; access is passed as its pathIdx argument,
	 * which serves as both the followLink level and the checkAccess level.
	 */
	private ContactsFolder resolveFolder(
			UserAccount user, long[] path, int access) throws Exception {
		TreeItem item = resolvePath(user, path, access, 2);
		return (ContactsFolder) item;
	}

	/**
	 * Tells whether a folder is the domain's personal folder or lies under it. The folder is
	 * followed through its link first, so a link pointing into the personal tree counts too.
	 * Parents are then climbed to the root, comparing each id with the personal folder id for the
	 * domain of the folder's fetched record. Example: root 10, personal folder 20, community 30:
	 * starting at 30, the walk sees 30 and then 20, and returns true.
	 */
	public boolean isUserDirectoryFolderOrSubfolder(ContactsFolder folder)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		TreeItem current = folder.followLink(1);
		long personalFolderId = getPersonalFolderId(folder.fetch()
				.getDomainId());

		while (current != null) {
			if (current.getId() == personalFolderId) {
				return true;
			}

			current = current.loadParent();
			if (loopBreak) {
				break;
			}
		}

		return false;
	}

	/**
	 * Deletes one contact or folder and, for an unlinked folder, its whole subtree first,
	 * depth-first; it then detaches the node from its parent. A linked folder loses only the link,
	 * and the target's children are not visited. Log messages are built before removal because
	 * describeFolderPath reads the still-attached parent.
	 */
	private void deleteNode(TreeItem node) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;

		// The labelled block lets the contact branch skip the folder checks with a break.
		handled: {
			if (node instanceof ContactRecord) {
				ContactRecord record = (ContactRecord) node;
				// The record's open() content is updated with the owner record before the sync log
				// entry is written.
				record.open().updateAll(node.fetch(),
						this.context);
				// Records the removal in the sync metadata under the owner's key, with kind 3, the
				// parent id and the contact id.
				SyncMetaService.instance.addDeletedLog(
						node.fetch().getUserKey(), 3, node.getParentId(),
						node.getId());
				logInfo(d_s(33) + record.getDisplayName()
						+ d_s(32)
						+ describeFolderPath((ContactsFolder) record
								.loadParent()));

				if (!loopBreak) {
					break handled;
				}
			}

			if (node instanceof ContactsFolder) {
				ContactsFolder folder = (ContactsFolder) node;
				if (!folder.isLinked()) {
					Iterator children = node.iterateChildren();
					while (children.hasNext()) {
						deleteNode((TreeItem) children.next());
						if (loopBreak) {
							break;
						}
					}
				}

				// Invalidated with the folder's own tree id while the folder is still attached.
				FreedomDataStore.invalidateCache(folder.getTreeId());
				logInfo(d_s(31) + node.getName()
						+ d_s(32)
						+ describeFolderPath((ContactsFolder) node.loadParent()));
			}
		}

		// Detaching happens for both node kinds and only after the subtree, so children are gone
		// before the parent link is cut.
		TreeItem parent = node.loadParent();
		if (parent != null) {
			parent.removeChild(node);
		}
	}

	/**
	 * Loads a contact by id for sync callers and checks the caller's access on its parent folder.
	 * A contact with no parent must instead be owned by the caller.
	 */
	ContactRecord getContactForSync(UserKey userKey,
			long contactId, int accessRequired) throws Exception {
		UserAccount user = userDirectory.findByKey(userKey);

		ContactRecord contact = (ContactRecord) ConnectionManager
				.requireObjectById(contactId, 1);
		ContactsFolder folder = (ContactsFolder) contact.loadParent();
		if (folder != null) {
			folder.checkAccess(user, accessRequired);
		} else {
			ConnectionManager.requireOwnedObject(user, contactId, 1);
		}

		return contact;
	}

	/**
	 * Deletes the listed contacts or folders inside one folder. The folder needs access 4 and,
	 * after its link is followed, must not lie in the domain personal tree; the personal folder
	 * itself is refused by id. Items are handled in order, so ids before a missing or refused one
	 * have already been deleted when the exception is thrown.
	 */
	public void delete(UserKey userKey, long[] folderPath,
			long[] objectIds) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		AccountService accountService = context.getServerConfig();
		UserAccount user = accountService.findByKey(userKey);
		ContactsFolder folderAccess = getFolderPSE(userKey,
				folderPath, 4);
		ContactsFolder folder = (ContactsFolder) folderAccess
				.followLink(4);
		if (isUserDirectoryFolderOrSubfolder(folder)) {
			throw new FreedomSecurityException(
					d_s(22), d_s(6)
							+ userKey.username
							+ d_s(20));
		}

		UserAccount rootAccount = folder.getAccount();
		// setState(2) runs before any change, as it does before the other writes in this class.
		context.setState(2);
		long personalFolderId = getPersonalFolderId(user
				.getDomainId());

		for (int i = 0; i < objectIds.length; i++) {
			// Codes 1 and 2 accept either a contact or a folder with this id directly in the
			// folder.
			TreeItem item = folder.loadObject(objectIds[i],
					1, 2);
			if (item == null) {
				throw new FreedomObjectNotFoundException(objectIds[i]);
			}

			if (item.getId() == personalFolderId) {
				throw new FreedomException(d_s(21));
			}

			deleteNode(item);
			if (loopBreak) {
				throw new FreedomObjectNotFoundException(objectIds[i]);
			}
		}
	}

	/**
	 * Its only effect is clearing the cached contact list for the caller's domain.
	 */
	public void renameContactDomain(UserKey userKey,
			String oldName, String newName) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		clearContactCache(user.getDomainId());
	}

	/**
	 * Renames the community folder named oldName under the domain personal folder, reached from
	 * the caller's root by the cached id. A missing community is ignored, and the domain cache is
	 * cleared in both cases.
	 */
	public void renameCommunityFolder(UserKey userKey,
			String oldName, String newName) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		ContactsFolder root = getRoot(user);
		ContactsFolder personalFolder = (ContactsFolder) root
				.loadObject(getPersonalFolderId(user.getDomainId()),
						2);
		ContactsFolder community = (ContactsFolder) personalFolder
				.loadChildByName(oldName, 2);
		if (community != null) {
			community.setName(newName);
		}

		clearContactCache(user.getDomainId());
	}

	/**
	 * Returns the named community folder of the caller's domain as a datum built for the caller,
	 * creating the folder when it is absent.
	 */
	public ContactsFolderDatum getCommunityFolder(UserKey userKey,
			String folderName) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		long domainId = user.getDomainId();
		ContactsFolder folder = getOrCreateFolder(folderName,
				domainId);
		return (ContactsFolderDatum) folder.buildDatum(user,
				this.context);
	}

	/**
	 * Delegates to getOrCreateFolder, taking the community name and the domain from the
	 * CommunityManager.
	 */
	private ContactsFolder getPersonalFolderByKey(CommunityManager key)
			throws Exception {
		return getOrCreateFolder(key.getName(), key
				.getDomainId());
	}

	/**
	 * Finds or creates a community folder under the domain personal folder. If the cached personal
	 * folder id no longer loads, the cache entry is dropped and getPersonalFolderId runs once
	 * more, finding the folder by name or creating it. A new community folder is owned by the
	 * domain account, and creating one clears the domain contact cache.
	 */
	private ContactsFolder getOrCreateFolder(String folderName,
			long domainId) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount domainUser = userDirectory.findByRef(domainId);
		ContactsFolder root = getRoot(domainUser);
		ContactsFolder personalFolder = (ContactsFolder) root
				.loadObject(getPersonalFolderId(domainId), 2);
		if (personalFolder == null) {
			this.personalFolderCache.remove(new Long(domainId));
			personalFolder = (ContactsFolder) root
					.loadObject(getPersonalFolderId(domainId), 2);
		}

		ContactsFolder folder = (ContactsFolder) personalFolder
				.loadChildByName(folderName, 2);
		if (folder == null) {
			ContactsFolderDatum baseDatum = new ContactsFolderDatum(folderName);
			folder = new ContactsFolder(baseDatum, domainUser);
			personalFolder.addChild(folder);
			this.context.startup();
			clearContactCache(domainId);
		}

		return folder;
	}

	/**
	 * Detaches a domain user's personal card from its parent folder; the card record itself is not
	 * deleted here. The target is looked up by login name within the caller's domain. It is
	 * skipped when absent or when isNotPasswordExpired() is false. With no card on record, the
	 * case is logged and the cache cleared.
	 */
	public void removePersonalContact(UserKey userKey,
			String loginName) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		UserAccount targetUser = userDirectory.loadByNameAndId(
				loginName, user.getDomainId());

		if (targetUser != null && targetUser.isNotPasswordExpired()) {
			ContactRecord personalContact = this
					.findPersonalContact(targetUser);
			if (personalContact == null) {
				this.context
						.getRegistry()
						.log(2,
								d_s(46)
										+ targetUser
												.getDisplayName());
				if (!MailManager.loopBreakFlag) {
					clearContactCache(user.getDomainId());
					return;
				}
			}

			if (!personalContact.isParentless()) {
				TreeItem parent = personalContact
						.loadParent();
				parent.removeChild(personalContact);
			}
		}

		clearContactCache(user.getDomainId());
	}

	/**
	 * Asks another service, through table-held service and method names, to drop its cache for the
	 * domain; the id is passed boxed as a Long.
	 */
	private void clearContactCache(long domainId) throws Exception {
		this.context
				.invokeService(d_s(34),
						d_s(35),
						new Long(domainId));
	}

	/**
	 * Removes the named community folder from the domain personal folder if present, then clears
	 * the domain cache.
	 */
	public void removeCommunityDirList(UserKey userKey,
			String communityName) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		ContactsFolder root = getRoot(user);
		ContactsFolder personalFolder = (ContactsFolder) root
				.loadObject(getPersonalFolderId(user.getDomainId()),
						2);
		ContactsFolder folder = (ContactsFolder) personalFolder
				.loadChildByName(communityName, 2);
		if (folder != null) {
			personalFolder.removeChild(folder);
		}
		clearContactCache(user.getDomainId());
	}

	/**
	 * Its only effect is clearing the cached contact list for the caller's domain.
	 */
	public void removeContactDomain(UserKey userKey,
			String name) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.loadByKey(userKey);
		clearContactCache(user.getDomainId());
	}

	/**
	 * Creates or updates the caller's own contact card. When isNotPasswordExpired() is false,
	 * nothing is stored and a login-only datum comes back. A new card is built, placed under the
	 * caller's root, and its id is stored on the account under contactFolderName. An existing card
	 * that is parentless or sits in another folder is put back under the root. Finally the names
	 * are copied onto the account, the card is saved and another service is notified with the user
	 * key.
	 */
	public ContactDatum savePersonalContact(UserKey userKey,
			ContactDatum contactData) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);

		if (!user.isNotPasswordExpired()) {
			return toPersonalDatum(user);
		}

		ContactsFolder root = getRootFolderForKey(user
				.getUserKey());
		ContactRecord contact = findPersonalContact(user);
		if (contact == null) {
			// The account is passed as both the main and the secondary account, so the card
			// belongs to the caller.
			contact = new ContactRecord(contactData, user, user,
					this.context);
			if (user.isNotPasswordExpired()) {
				root.addChild(contact);
			}

			user.shareWith(contactFolderName, contact);
			if (user.isNotPasswordExpired()) {
				root.addChild(contact);
			}

			clearContactCache(user.getDomainId());
			return (ContactDatum) contact.buildDatum(user,
					this.context);
		}

		// Compares with equals against the root just loaded; a card found anywhere else is
		// re-added under the root.
		TreeItem parent = contact.loadParent();
		if (parent == null || !parent.equals(root)) {
			if (parent != null) {
				clearContactCache(user.getDomainId());
			}

			if (user.isNotPasswordExpired()) {
				root.addChild(contact);
			}
		}

		clearContactCache(user.getDomainId());
		// Account names follow the datum, so the account and the card agree after each save.
		user.setFirstName(contactData.getField(d_s(14)));
		user.setMiddleName(contactData
				.getField(d_s(39)));
		user.setLastName(contactData.getField(d_s(13)));
		ContactDatum savedContact = saveContactRecord(user,
				user, contact, contactData);
		this.context
				.invokeService(d_s(41), d_s(40), userKey);
		return savedContact;
	}

	/**
	 * Fallback card carrying only the login name in one field; nothing is stored.
	 */
	private ContactDatum toPersonalDatum(UserAccount user) {
		ContactDatum datum = new ContactDatum();
		datum.setField(d_s(14), user.getLoginName());
		return datum;
	}

	/**
	 * Returns the caller's own card, creating it on first request. The seed datum holds the login
	 * name in two fields and login@domain in a third, where domain is the name of the domain
	 * summary; login ann in domain d gives ann@d. Creation goes through savePersonalContact, whose
	 * result is returned directly. An existing card without a parent is first re-attached under
	 * the caller's root.
	 */
	public ContactDatum getPersonalContact(UserKey userKey)
			throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		if (!user.isNotPasswordExpired()) {
			return this.toPersonalDatum(user);
		}

		ContactRecord contact = this.findPersonalContact(user);
		if (contact == null) {
			ContactDatum tempDatum = new ContactDatum();
			tempDatum.setField(d_s(14), user.getLoginName());
			tempDatum.setField(d_s(9), user.getLoginName());
			tempDatum.setField(d_s(60),
					new StringBuffer().append(user.getLoginName())
							.append('@').append(
									this.userDirectory.getSummaryById(
											user.getDomainId()).getName())
							.toString());
			ContactDatum personalDatum = savePersonalContact(userKey,
					tempDatum);
			this.context.startup();
			if (!MailManager.loopBreakFlag) {
				return personalDatum;
			}
		}

		if (contact.isParentless()) {
			ContactsFolder root = getRootFolderForKey(user
					.getUserKey());
			root.addChild(contact);
		}

		return (ContactDatum) contact.buildDatum(user,
				this.context);
	}

	/**
	 * Updates a contact addressed by a full id path, using resolveTo 1. The save uses the caller
	 * as the main account and the parent folder's owner as the secondary account. When the result
	 * is a personal card, the cache is cleared for the domain of the user named in its login
	 * field.
	 */
	public ContactDatum saveContact(UserKey userKey,
			ContactDatum contactDatum, long[] objectPath) throws Exception {
		UserAccount user = userDirectory.findByKey(userKey);

		ContactRecord contact = (ContactRecord) resolvePath(
				user, objectPath, 1, 1);

		ContactDatum savedDatum = saveContactRecord(
				user,
				((ContactsFolder) contact.loadParent())
						.getAccount(), contact, contactDatum);

		if (savedDatum.isPersonalContact()) {
			String loginName = savedDatum
					.getField(d_s(9));
			UserAccount targetUser = context.getServerConfig()
					.findByNameAndAccount(loginName, user);
			clearContactCache(targetUser.getDomainId());
		}

		return savedDatum;
	}

	/**
	 * Sync write path that needs access 2 through getContactForSync. A contact with a remote id is
	 * left untouched and the incoming datum is returned. A security failure is reported to the
	 * context and also returns the incoming datum.
	 */
	public ContactDatum saveContactDirectForSyncML(
			UserKey userKey, ContactDatum contactDatum, long contactId)
			throws Exception {
		UserAccount user = userDirectory.findByKey(userKey);

		try {
			ContactRecord contact = getContactForSync(userKey,
					contactId, 2);
			if (contact.hasRemoteId()) {
				return contactDatum;
			} else
			{
				return saveContactRecord(user, contact.fetch(),
					contact, contactDatum);
			}
		} catch (FreedomSecurityException ex) {
			context.reportError(ex);
		}

		return contactDatum;
	}

	/**
	 * Adds a contact to a folder given by plain id rather than by path. folderId 0 means the
	 * caller's root. Any other id is loaded, followed through its link, checked for access 3, and
	 * refused if it lies in the personal tree. The new record is owned by the folder's account and
	 * logged with its folder path.
	 */
	public ContactDatum insertContactDirect(UserKey key,
			ContactDatum contactDatum, long folderId) throws Exception {
		UserAccount accountOwner = userDirectory.findByKey(key);
		ContactsFolder folder = null;

		if (folderId == 0) {
			folder = getRoot(accountOwner);
		}

		if (folderId != 0 || MailManager.loopBreakFlag) {
			folder = (ContactsFolder) ConnectionManager
					.requireObjectById(folderId, 2);

			folder = (ContactsFolder) folder.followLink(3);
			folder.checkAccess(accountOwner, 3);
			folder.getPathIds();
			if (isUserDirectoryFolderOrSubfolder(folder)) {
				throw new FreedomException(
						d_s(61));
			}
		}

		ContactRecord contact = new ContactRecord(contactDatum,
				accountOwner, folder.getAccount(), this.context);
		folder.addChild(contact);

		ContactDatum resultDatum = (ContactDatum) contact.buildDatum(
				accountOwner, this.context);
		logInfo(d_s(45) + resultDatum.getFullName()
				+ d_s(32)
				+ describeFolderPath(folder));

		return resultDatum;
	}

	/**
	 * Sync read path: access 1 is checked on the parent folder, and the datum is built for the
	 * caller.
	 */
	public ContactDatum getContactDirect(UserKey key,
			long contactId) throws Exception {
		UserAccount accountOwner = userDirectory.findByKey(key);

		ContactRecord contact = getContactForSync(key,
				contactId, 1);
		return (ContactDatum) contact.buildDatum(accountOwner, this.context);
	}

	/**
	 * Sync delete that needs access 4; a contact with a remote id is kept. A missing contact is
	 * logged and a security failure is reported, and neither reaches the caller.
	 */
	public void deleteContactDirectForSyncML(UserKey userKey,
			long contactId) throws Exception {
		try {
			ContactRecord contact = this.getContactForSync(
					userKey, contactId, 4);
			if (!contact.hasRemoteId()) {
				deleteNode(contact);
			}
		} catch (FreedomObjectNotFoundException ex) {
			LogFacade.logError(2, ex);
		} catch (FreedomSecurityException ex1) {
			context.reportError(ex1);
		}
	}

	/**
	 * Builds a log label: a leading quote, the folder names joined by '/', then a table suffix and
	 * the owner's display name. Example: names Contacts and Work give 'Contacts/Work, followed by
	 * the suffix and the name. A null folder, as for a parentless contact, gives a fixed table
	 * string. The names come from getFolderNamePath, which loads each id on the path.
	 */
	private String describeFolderPath(ContactsFolder endFolder)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;

		if (endFolder == null) {
			return d_s(11);
		} else {
			UserAccount userAcc = endFolder.getAccount();
			long[] pathIdArr = endFolder.getPathIds();
			String[] pathNames = getFolderNamePath(userAcc
					.getUserKey(), pathIdArr);

			StringBuffer sb = new StringBuffer();
			sb.append('\'');

			for (int i = 0; i < pathNames.length; ++i) {
				if (i > 0) {
					sb.append('/');
				}

				sb.append(pathNames[i]);
				if (loopBreak) {
					break;
				}
			}

			sb.append(d_s(10));
			sb.append(userAcc.getDisplayName());
			return sb.toString();
		}
	}

	/**
	 * All info messages use log level 33; saveContactRecord checks that level first to avoid
	 * building messages that would be dropped.
	 */
	private void logInfo(String message) throws Exception {
		LogFacade.log(33, message);
	}

	/**
	 * Applies a datum to an existing record and returns the stored state as a datum for the main
	 * account. The log message's folder path is computed only when level 33 is on, since
	 * describeFolderPath loads every folder on the path.
	 */
	private ContactDatum saveContactRecord(UserAccount mainAccount,
			UserAccount secondaryAccount, ContactRecord contact,
			ContactDatum contactDatum) throws Exception {
		this.context.setState(2);
		contact.load(contactDatum, mainAccount, secondaryAccount,
				this.context);

		if (LogFacade.isEnabled(33)) {
			ContactsFolder folder = (ContactsFolder) contact
					.loadParent();
			logInfo(d_s(38) + contact.getDisplayName()
					+ d_s(37)
					+ contactDatum.getFullName()
					+ d_s(32)
					+ describeFolderPath(folder));
		}

		return (ContactDatum) contact.buildDatum(mainAccount,
				this.context);
	}

	/**
	 * Inserts a new contact under a folder path, or under the caller's root when the path is null.
	 * The target needs access 3 after its link is followed. The contact's name is checked only
	 * against child folders (type 2), and a clash throws with the name as argument. The record is
	 * owned by the caller, with the folder's account as secondary.
	 */
	public ContactDatum insertContact(UserKey userKey,
			long[] folderPath, ContactDatum contactData) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder parentFolder;
		if (folderPath == null) {
			parentFolder = getRoot(user);
			if (MailManager.loopBreakFlag) {
				parentFolder = (ContactsFolder) resolveFolder(
						user, folderPath, 3).followLink(3);
			}
		} else {
			parentFolder = (ContactsFolder) resolveFolder(
					user, folderPath, 3).followLink(3);
		}

		String contactName = contactData.getName();
		UserAccount folderAccount = parentFolder.getAccount();
		this.context.setState(2);
		ContactsFolder checkFolder = (ContactsFolder) parentFolder
				.loadChildByName(contactName, 2);
		if (checkFolder != null) {
			throw new FreedomException(d_s(44),
					new Object[] { contactName });
		}

		ContactRecord contact = new ContactRecord(contactData,
				user, folderAccount, this.context);
		parentFolder.addChild(contact);

		ContactDatum resultDatum = (ContactDatum) contact.buildDatum(
				user, this.context);
		logInfo(d_s(45) + resultDatum.getFullName()
				+ d_s(32)
				+ describeFolderPath(parentFolder));
		return resultDatum;
	}

	/**
	 * Creates the folder as insertFolder does and returns its datum tree one level deep, built for
	 * the folder owner rather than the caller.
	 */
	public ContactsFolderDatum linkToFolder(UserKey userKey,
			long[] path, ContactsFolderDatum datum) throws Exception {
		ContactsFolder newFolder = this.createLinkedFolder(userKey, path, datum);
		return (ContactsFolderDatum) newFolder.buildDatumTreeIgnoringDepth(
				newFolder.getAccount(), this.context,1);
	}

	/**
	 * Creates a folder under a parent path. A datum whose share settings are not linked needs an
	 * extra permission from the caller. The parent needs access 3 after its link is followed, and
	 * the name must be free among both its folders and its contacts. The new folder belongs to the
	 * parent's account, and the caller's tree cache is invalidated afterwards.
	 */
	private ContactsFolder createLinkedFolder(UserKey userKey,
			long[] parentPath, ContactsFolderDatum datum) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		if (!datum.getShareSettings().isLinked()) {
			user.checkPermission(d_s(42));
		}
		ContactsFolder parent = (ContactsFolder) getFolderPSE(
				userKey, parentPath, 3).followLink(3);
		UserAccount parentAccount = parent.getAccount();
		if (parent.loadChildByName(datum.getName(), 2) != null) {
			throw new FreedomException(d_s(43));
		}

		if (parent.loadChildByName(datum.getName(), 1) != null) {
			throw new FreedomException(d_s(43));
		}

		ContactsFolder folder = new ContactsFolder(datum, parentAccount);
		this.context.setState(2);
		parent.addChild(folder);
		FreedomDataStore.invalidateCache(user.getTreeId());
		return folder;
	}

	/**
	 * Returns only the new folder's id.
	 */
	public long insertFolder(UserKey userKey, long[] parentFolderId,
			ContactsFolderDatum folderDatum) throws Exception {
		ContactsFolder newFolder = createLinkedFolder(
				userKey, parentFolderId, folderDatum);
		return newFolder.getId();
	}

	/**
	 * Moves contacts and folders between two of the caller's folders. The source needs access 4
	 * and the target access 3, both after link following, and neither may lie in the domain
	 * personal tree. A first pass refuses any move that would put a folder inside itself; a second
	 * pass moves each item. Linked items and the personal folder are refused, and items moved
	 * before a refusal stay moved. The caller's tree cache is invalidated at the end.
	 */
	public void move(UserKey userKey, long[] sourceFolderIdPath,
			long[] targetFolderIdPath, long[] objectIds) throws Exception {

		boolean loopBreak = MailManager.loopBreakFlag;

		AccountService acctSvc = context.getServerConfig();
		UserAccount userAcc = acctSvc.findByKey(userKey);
		ContactsFolder sourceFolder = (ContactsFolder) this
				.resolveFolder(userAcc, sourceFolderIdPath, 4).followLink(4);
		ContactsFolder targetFolder = (ContactsFolder) this
				.resolveFolder(userAcc, targetFolderIdPath, 3).followLink(3);
		if (isUserDirectoryFolderOrSubfolder(sourceFolder)) {
			throw new FreedomSecurityException(
					d_s(66), d_s(6)
							+ userKey.username
							+ d_s(62));
		}

		if (isUserDirectoryFolderOrSubfolder(targetFolder)) {
			throw new FreedomSecurityException(
					d_s(7), d_s(6)
							+ userKey.username
							+ d_s(64));
		}

		int index;
		// Cycle check: climbs from the target through its parents and refuses the move if any id
		// equals a moved id. Example: moving folder 20 into folder 30, whose parent is 20, visits
		// 30 and then 20, and throws.
		for (index = 0; index < objectIds.length; ++index) {
			TreeItem tempTarget = targetFolder;

			while (tempTarget != null) {
				if (tempTarget.getId() == objectIds[index]) {
					throw new FreedomException(
							d_s(29));
				}

				tempTarget = tempTarget.loadParent();

				if (loopBreak) {
					break;
				}

			}

			if (loopBreak) {
				break;
			}
		}

		UserAccount sourceAcctOwner = sourceFolder.getAccount();
		UserAccount targetAcctOwner = targetFolder.getAccount();
		this.context.setState(2);
		long personalFolderId = this.getPersonalFolderId(userAcc
				.getDomainId());
		index = 0;

		while (index < objectIds.length) {
			TreeItem objItem = sourceFolder.loadObject(
					objectIds[index], 1, 2);
			if (objItem == null) {
				throw new FreedomObjectNotFoundException(
						objectIds[index]);
			}

			if (objItem.getId() == personalFolderId) {
				throw new FreedomException(
						d_s(67));
			}

			if (objItem instanceof ShareableDatum) {
				ShareableDatum share = (ShareableDatum) objItem;
				if (share.isLinked()) {
					throw new FreedomException(
							d_s(26),
							new Object[] { share.getName() });
				}
			}

			// Removal comes first so the item is no longer under the source. detachSharedItem then
			// clears any same-named child of the target, so the add does not leave two items with
			// one name.
			sourceFolder.removeChild(objItem);
			detachSharedItem(targetFolder, objItem);
			targetFolder.addChild(objItem);

			logged: {
				if (objItem instanceof ContactRecord) {
					logInfo(d_s(65)
							+ ((ContactRecord) objItem).getDisplayName()
							+ d_s(23)
							+ this.describeFolderPath(sourceFolder)
							+ d_s(25)
							+ this.describeFolderPath(targetFolder));
					// The sync log records the contact as gone from the source folder, under the
					// source owner's key.
					SyncMetaService.instance.addDeletedLog(
							sourceAcctOwner.getUserKey(), 3,
							sourceFolder.getId(), objItem.getId());
					((ContactRecord) objItem).setCreatedTime(System
							.currentTimeMillis());
					// the moved contact is replaced by a fresh copy under the same parent
					TreeItem copied = (ContactRecord) objItem.copyTree(objItem
							.loadParent());
					// The original record is deleted after copying, so the moved contact ends up
					// with a new id and the creation time set just above.
					objItem.delete();
					objItem = copied;

					if (!loopBreak) {
						break logged;
					}
				}

				if (objItem instanceof ContactsFolder) {
					logInfo(d_s(63) + objItem.getName()
							+ d_s(23)
							+ this.describeFolderPath(sourceFolder)
							+ d_s(25)
							+ this.describeFolderPath(targetFolder));
				}
			}

			// Tree ids are rewritten down the whole subtree, so invalidation by tree id reaches
			// the moved items.
			this.updateTreeIds(objItem, targetFolder.getTreeId());
			if (loopBreak) {
				throw new FreedomObjectNotFoundException(
						objectIds[index]);
			}
			++index;
		}

		FreedomDataStore.invalidateCache(userAcc.getTreeId());
	}

	/**
	 * Sets the tree id on a node and, for a folder, recursively on its subfolders and on its
	 * direct contacts.
	 */
	private void updateTreeIds(TreeItem node, long newTreeId)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;

		node.setTreeId(newTreeId);
		if (node instanceof ContactsFolder) {
			Iterator subFolders = node.getChildrenOfType(2);

			while (subFolders.hasNext()) {
				ContactsFolder subFolder = (ContactsFolder) subFolders
						.next();
				updateTreeIds(subFolder, newTreeId);
				if (loopBreak) {
					break;
				}
			}

			Iterator contacts = node.getChildrenOfType(1);

			while (contacts.hasNext()) {
				ContactRecord contact = (ContactRecord) contacts.next();
				contact.setTreeId(newTreeId);
				if (loopBreak) {
					break;
				}
			}
		}

	}

	/**
	 * Clears the way for an incoming item by name. A contact (type 1) with that name is updated
	 * with the folder owner and removed, and a folder (type 2) with that name is removed; both can
	 * go in one call. move and copy use this, so an incoming item replaces existing items of the
	 * same name.
	 */
	private void detachSharedItem(ContactsFolder folder, TreeItem object)
			throws Exception {
		String shareName = object.getName();
		TreeItem shareItem = folder.loadChildByName(shareName, 1);
		if (shareItem != null) {
			ContactRecord shareRecord = (ContactRecord) shareItem;
			shareRecord.open().updateAll(folder.getAccount(),
					this.context);
			folder.removeChild(shareItem);
		}

		TreeItem linkItem = folder.loadChildByName(shareName, 2);
		if (linkItem != null) {
			folder.removeChild(linkItem);
		}
	}

	/**
	 * Copies contacts and folders into a target folder and returns one datum per id, in order. The
	 * source needs access 1 and the target access 3, and only the target is checked against the
	 * domain personal tree. The same cycle check as in move runs first. Each item is logged,
	 * same-named items in the target are removed, and copyTree makes the copy; datums are built
	 * for the account found by the caller's username.
	 */
	public Datum[] copy(UserKey userKey, long[] sourceFolderIdPath,
			long[] targetFolderIdPath, long[] objectIds) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		AccountService userDirectory = context
				.getServerConfig();
		UserAccount mainAccount = userDirectory.findByKey(userKey);

		ContactsFolder sourceFolder = (ContactsFolder) resolveFolder(
				mainAccount, sourceFolderIdPath, 1).followLink(1);

		ContactsFolder targetFolder = (ContactsFolder) resolveFolder(
				mainAccount, targetFolderIdPath, 3).followLink(3);

		Datum[] results;
		int index;
		for (index = 0; index < objectIds.length; ++index) {
			TreeItem temp = targetFolder;

			while (temp != null) {
				if (temp.getId() == objectIds[index]) {
					throw new FreedomException(
							d_s(29));
				}

				temp = temp.loadParent();
				if (loopBreak) {
					break;
				}
			}

			if (loopBreak) {
				break;
			}
		}

		if (isUserDirectoryFolderOrSubfolder(targetFolder)) {
			throw new FreedomSecurityException(
					d_s(7), d_s(6)
							+ userKey.username
							+ d_s(27));
		} else {
			// Sized to the id count; an exception part-way leaves the earlier copies in place and
			// returns no array.
			results = new Datum[objectIds.length];
			this.context.setState(2);
			UserAccount targetMainAcct = context.getServerConfig()
					.findByNameAndAccount(userKey.username,
							mainAccount);
			int i = 0;

			while (i < objectIds.length) {
				TreeItem sharedObject = sourceFolder.loadObject(
						objectIds[i], 1, 2);
				if (sharedObject == null) {
					throw new FreedomObjectNotFoundException();
				}

				if (sharedObject instanceof ShareableDatum) {
					ShareableDatum share = (ShareableDatum) sharedObject;
					if (share.isLinked()) {
						throw new FreedomException(
								d_s(26),
								new Object[] { share
										.getName() });
					}
				}

				logged: {
					if (sharedObject instanceof ContactRecord) {
						logInfo(d_s(24)
								+ ((ContactRecord) sharedObject)
										.getDisplayName()
								+ d_s(23)
								+ this.describeFolderPath(sourceFolder)
								+ d_s(25)
								+ this.describeFolderPath(targetFolder));
						if (!loopBreak) {
							break logged;
						}
					}

					if (sharedObject instanceof ContactsFolder) {
						logInfo(d_s(28)
								+ sharedObject.getName() + d_s(23)
								+ this.describeFolderPath(sourceFolder)
								+ d_s(25)
								+ this.describeFolderPath(targetFolder));
					}
				}

				detachSharedItem(targetFolder, sharedObject);
				TreeItem copy = sharedObject.copyTree(targetFolder);
				Datum tempResult = copy.buildDatumTreeIgnoringDepth(
						targetMainAcct, this.context, 1);
				results[i] = tempResult;
				if (loopBreak) {
					throw new FreedomObjectNotFoundException();
				}
				++i;
			}

			FreedomDataStore.invalidateCache(mainAccount.getTreeId());
			return results;
		}
	}

	/**
	 * Resolves an id path; entry 0 is not read, because the root comes from getRoot. Length 1
	 * gives the root, and length 2 with resolveTo 1 gives a contact owned by the user. Otherwise
	 * the second id must be a folder under the root, followed at level pathIdx, and length 2
	 * returns it. Longer paths then read only the last id. Example: [10, 20, 30, 40] loads 20,
	 * follows its link, and requires 40 to be owned by 20.
	 */
	private TreeItem resolvePath(UserAccount userAcc, long[] pathIdArray,
			int pathIdx, int resolveTo) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolder root = this.getRoot(userAcc);
		TreeItem object;
		if (pathIdArray.length == 1) {
			object = root;
			if (!loopBreak) {
				return object;
			}
		}

		if (pathIdArray.length == 2 && resolveTo == 1) {

			object = ConnectionManager.requireOwnedObject(
					userAcc, pathIdArray[1], resolveTo);

			if (!loopBreak) {
				return object;
			}
		}

		ContactsFolder folderObj = (ContactsFolder) root
				.loadObject(pathIdArray[1], 2);
		if (folderObj == null) {
			throw new FreedomObjectNotFoundException(pathIdArray[1]);
		}

		folderObj = (ContactsFolder) folderObj.followLink(pathIdx);

		if (pathIdArray.length == 2) {
			object = folderObj;
			if (!loopBreak) {
				return object;
			}
		}

		// The last id must be owned by the folder's fetched record. Access pathIdx is then checked
		// on the contact's parent folder, or on the folder itself when resolving a folder.
		object = ConnectionManager.requireOwnedObject(
				folderObj.fetch(), pathIdArray[pathIdArray.length - 1], resolveTo);
		((ContactsFolder) (resolveTo == 1 ? object.loadParent() : object)).checkAccess(userAcc, pathIdx);
		return object;

	}

	/**
	 * Renames a folder given by path and refuses a root-only path. A two-entry path loads the
	 * folder directly under the root without following links; longer paths go through resolvePath
	 * with access 2. An unchanged name returns at once, and the personal tree is refused. Any
	 * other folder or contact with the new name under the same parent causes a throw. On success
	 * the caller's tree cache is invalidated.
	 */
	public void renameFolder(UserKey userKey, long[] folderPath,
			String newName) throws Exception {
		AccountService userDirectory = context
				.getServerConfig();

		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder folder;
		if (folderPath.length == 1) {
			throw new FreedomException(d_s(55),
					d_s(52));
		} else {
			if (folderPath.length == 2) {
				folder = (ContactsFolder) this.getRoot(user).loadObject(
						folderPath[1], 2);
				if (folder == null) {
					throw new FreedomObjectNotFoundException(folderPath[1]);
				}

				if (MailManager.loopBreakFlag) {
					folder = (ContactsFolder) this.resolvePath(
							user, folderPath, 2, 2);
				}

			} else {
				folder = (ContactsFolder) this.resolvePath(
						user, folderPath, 2, 2);
			}

			if (folder.getName().equals(newName)) {
				return;
			} else if (this.isUserDirectoryFolderOrSubfolder(folder)) {
				throw new FreedomSecurityException(
						d_s(53), d_s(6)
								+ userKey.username
								+ d_s(54));
			} else {
				ContactsFolder parent = (ContactsFolder) folder
						.loadParent();
				TreeItem folderCollision = parent
						.findChildByName(newName, 2, 1);
				// The identity test skips the folder itself, so only another item with that name
				// counts as a clash.
				if (folderCollision != null
						&& folderCollision != folder) {
					throw new FreedomException(
							d_s(43));
				} else {
					context.setState(2);
					folder.setName(newName);
					FreedomDataStore.invalidateCache(user.getTreeId());
				}
			}
		}
	}

	/**
	 * Returns a file path for one attachment of a contact given by path, scanning the attachments
	 * for the id. If the attachment's context account is the same object as the caller (compared
	 * with ==), its stored path is returned. Otherwise the file is copied into the caller's file
	 * space under a new name, and that name is returned. Example: photo.jpg becomes a table prefix
	 * plus the current millis plus .jpg. No match throws not-found naming the contact and
	 * attachment ids.
	 */
	public String getAttachmentFile(UserKey userKey,
			long[] objectIds, long attachmentId) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		AccountService userDirectory = context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);

		ContactRecord object = (ContactRecord) resolvePath(user,
				objectIds, 1, 1);
		if (object == null) {
			StringBuffer sb = new StringBuffer(d_s(48));

			for (int i = 0; i < objectIds.length; ++i) {
				sb.append(objectIds[i]);
				sb.append('.');
				if (loopBreak) {
					break;
				}
			}

			throw new FreedomObjectNotFoundException();
		} else {
			Iterator attachments = object.open().iterator2();
			UserAccount attachUser;

			do {
				if (!attachments.hasNext()) {
					throw new FreedomObjectNotFoundException(
							attachmentId,
							d_s(47),
							d_s(50)
									+ object.getId()
									+ d_s(51)
									+ attachmentId);
				}

				AttachmentPart attachment = (AttachmentPart) attachments
						.next();

				if (attachment.getId() == attachmentId) {
					attachUser = attachment.getContext();
					String attachPath = attachment
							.getLocalPath();
					if (user == attachUser) {
						return attachPath;
					}

					String ext = FileUtils.getExtension(attachPath);
					String tempName = d_s(49)
							+ System.currentTimeMillis();
					if (ext != null) {
						tempName = tempName + '.' + ext;
					}

					context.getFileSystem().copy(attachUser,
							attachPath, user, tempName);
					return "" + tempName;
				}
			} while (!loopBreak);

			throw new FreedomObjectNotFoundException(
					attachmentId,
					d_s(47),
					d_s(50) + object.getId()
							+ d_s(51) + attachmentId);
		}
	}

	/**
	 * Writes one datum per list item starting at offset; the caller sizes the array to fit.
	 */
	private void fillDatums(UserAccount user, List dbResult,
			Datum[] results, int offset) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		Iterator dbRecords = dbResult.iterator();

		while (dbRecords.hasNext()) {
			TreeItem item = (TreeItem) dbRecords.next();
			Datum datum = item.buildDatum(user, this.context);
			results[offset++] = datum;
			if (loopBreak) {
				break;
			}
		}

	}

	/**
	 * A plain query is matched against first, middle and last name (mode 3), only in the given
	 * folder and not below it.
	 */
	private ContactSearchParameters buildSearchParameters(
			long[] path, String query) {
		ContactSearchParameters model = new ContactSearchParameters();
		model.firstMiddleLast = new StringSearchParameter(query, 3);
		model.baseFolderIdPath = path;
		model.recursive = false;
		return model;
	}

	/**
	 * Pages through a folder's children with one offset covering folders first, then contacts.
	 * Without a query, folders are paged first and contacts fill the rest of the page. The contact
	 * offset is the page offset minus the folder count, floored at 0. Example: 5 subfolders,
	 * offset 3, page 10: folders 3 and 4, then 8 contacts from 0; offset 7: 10 contacts from 2.
	 * With a query, searchContacts runs and its datums are unwrapped.
	 */
	public Datum[] getItemsByBlock(UserKey userKey, long[] folderPath,
			int folderOffset, int folderPageSize, int blockSize,
			int blockRange, String query) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		if (query == null || query.length() <= 0) {
			AccountService userDirectory = this.context
					.getServerConfig();
			UserAccount user = userDirectory.findByKey(userKey);
			ContactsFolder folder = (ContactsFolder) this
					.resolveFolder(user, folderPath, 1).followLink(1);
			int foldersCount = folder.countChildrenOfType(2);
			List subFolders = null;
			int subFoldersCount = 0;
			if (foldersCount > folderOffset) {
				subFolders = this.folderBlockIndex.query(0, blockRange,
						folder.getId(), folderOffset, folderPageSize);
				subFoldersCount = subFolders.size();
				if (loopBreak) {
					subFolders = null;
					subFoldersCount = 0;
				}
			}

			List contacts = null;
			int contactsCount = folderPageSize - subFoldersCount;
			if (contactsCount > 0) {
				int contactOffset = folderOffset - foldersCount;
				if (contactOffset < 0) {
					contactOffset = 0;
				}

				contacts = this.contactBlockIndex.query(blockSize,
						blockRange, folder.getId(), contactOffset,
						contactsCount);
				contactsCount = contacts.size();
			} else {
				contactsCount = 0;
			}

			Datum[] results;
			// Past the folders, only contacts are returned; at offset equal to foldersCount the
			// else branch also works, because subFoldersCount is 0.
			if (folderOffset > foldersCount) {
				results = new Datum[contactsCount];
				if (contacts != null) {
					this.fillDatums(user, contacts, results, 0);
				}
			} else {
				results = new Datum[subFoldersCount + contactsCount];
				if (subFolders != null) {
					this.fillDatums(user, subFolders, results, 0);
				}

				if (contacts != null) {
					this.fillDatums(user, contacts, results,
							subFoldersCount);
				}
			}

			long personalFolderId = this.getPersonalFolderId(user
					.getDomainId());

			// The domain personal folder's datum gets the fixed access flags from accessFlags.
			for (int i = 0; i < results.length; ++i) {

				Datum datum = results[i];
				if (datum.getId() == personalFolderId) {
					((ContactsFolderDatum) datum)
							.setAccessFlags(this.accessFlags());
				}
				if (loopBreak) {
					break;
				}
			}

			return results;
		} else {
			DatumExt[] searchResults = this.searchContacts(userKey, this
					.buildSearchParameters(folderPath, query),
					folderOffset, folderPageSize, blockSize, blockRange);
			Datum[] results = new Datum[searchResults.length];

			for (int i = 0; i < searchResults.length; ++i) {
				results[i] = searchResults[i].getDatum();
				if (loopBreak) {
					break;
				}
			}

			return results;
		}
	}

	/**
	 * Fixed flag array for the personal folder's datum: eight entries, with positions 1 and 2 set.
	 */
	private boolean[] accessFlags() {
		boolean[] access = new boolean[8];
		access[1] = true;
		access[2] = true;
		return access;
	}

	/**
	 * Counts only the direct contacts of the folder, after following its link; subfolders are not
	 * counted.
	 */
	public int getNumContacts(UserKey userKey, long[] folderPath)
			throws Exception {
		ContactsFolder folderAccess = this.getFolderPSE(userKey,
				folderPath, 1);
		ContactsFolder folder = (ContactsFolder) folderAccess
				.followLink(1);
		return folder.countChildrenOfType(1);
	}

	/**
	 * Without a query, counts all direct children; with one, counts the search hits through
	 * getNumSearchContacts.
	 */
	public int getNumItems(UserKey userKey, long[] folderPath, String query)
			throws Exception {
		if (query != null && query.length() > 0) {
			ContactSearchParameters model = this.buildSearchParameters(
					folderPath, query);
			return this.getNumSearchContacts(userKey, model);
		} else {
			ContactsFolder folderAccess = this.getFolderPSE(userKey,
					folderPath, 1);
			ContactsFolder folder = (ContactsFolder) folderAccess
					.followLink(1);
			return folder.countChildren();
		}
	}

	/**
	 * TreePopulator entry that builds the caller's tree one level deep after findSharedItems has
	 * run on the root. An account with a nonzero admin count gets sync status 1 first.
	 */
	public Datum populateTree(UserAccount user) throws Exception {
		ContactsFolder base = getRoot(user);
		if (user.getAdminCount() != 0) {
			user.setSyncStatus(1);
		}

		base.findSharedItems(rootFolderName, 2);
		return base.buildDatumTreeIgnoringDepth(
				user, context,1);
	}

	/**
	 * Adds subfolder datums of root to datum: none at level 0, direct subfolders at level 1, all
	 * descendants at level 2. A link whose followLink fails is deleted and skipped; any other
	 * failure propagates. resolve picks the link target's datum over the link's own. For system
	 * users, the personal folder gets the fixed access flags. Recursion always descends into the
	 * link target.
	 */
	private void fillTree(UserAccount user, ContactsFolder root,
			ContactsFolderDatum datum, int resolveLevel, boolean resolve)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;

		long userDomainId = this.getPersonalFolderId(user
				.getDomainId());

		if (resolveLevel != 0) {
			Iterator subFolders = root.iterateLevelTwo();

			while (subFolders.hasNext()) {
				ContactsFolder tempFolder = (ContactsFolder) subFolders
						.next();

				ContactsFolder resolvedTempFolder;
				try {
					resolvedTempFolder = (ContactsFolder) tempFolder
							.followLink(1);
				} catch (Exception ex1) {
					if (tempFolder.isLinked()) {
						tempFolder.delete();
						if (!loopBreak) {
							continue;
						}
					}

					throw ex1;
				}

				ContactsFolderDatum tempFolderDatum;
				if (resolve) {
					tempFolderDatum = (ContactsFolderDatum) resolvedTempFolder
							.buildDatum(user, this.context);

					if (loopBreak) {
						tempFolderDatum = (ContactsFolderDatum) tempFolder
								.buildDatum(user,
										this.context);
					}
				} else {
					tempFolderDatum = (ContactsFolderDatum) tempFolder
							.buildDatum(user, this.context);
				}

				if (user.isSystemUser()
						&& tempFolderDatum.getId() == userDomainId) {
					tempFolderDatum
							.setAccessFlags(this.accessFlags());
				}

				if (resolveLevel == 2) {
					fillTree(user, resolvedTempFolder,
							tempFolderDatum, resolveLevel, resolve);

				}

				datum.insert(tempFolderDatum);
				if (loopBreak) {
					break;
				}
			}
		}
	}

	/**
	 * Returns a folder's datum with every descendant folder and contact, built by fillFolder at
	 * level 2.
	 */
	public ContactsFolderDatum getFullBranch(UserKey userKey,
			long[] path) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder folderAccess = this.getFolderPSE(userKey,
				path, 1);
		ContactsFolder folder = (ContactsFolder) folderAccess
				.followLink(1);
		ContactsFolderDatum datum = (ContactsFolderDatum) folder
				.buildDatum(user, this.context);
		this.fillFolder(user, folder, datum, 2);
		return datum;
	}

	/**
	 * All contacts under the caller's root, at any depth.
	 */
	public ContactDatum[] getAllContacts(UserKey userKey)
			throws Exception {
		ContactsFolder base = this.getRootFolderForKey(userKey);
		return this.getAllContacts(userKey, new long[] { base
				.getId() });
	}

	/**
	 * Flattens the full branch in pre-order and keeps only the contact datums.
	 */
	public ContactDatum[] getAllContacts(UserKey userKey,
			long[] path) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolderDatum baseDatum = this.getFullBranch(userKey, path);
		ArrayList everything = new ArrayList();
		this.collectDatums(baseDatum, everything);
		ArrayList contacts = new ArrayList();
		Iterator listIt = everything.iterator();

		while (listIt.hasNext()) {
			Object datum = listIt.next();
			if (datum instanceof ContactDatum) {
				contacts.add(datum);
			}

			if (loopBreak) {
				break;
			}
		}

		return (ContactDatum[]) contacts
				.toArray(new ContactDatum[contacts.size()]);
	}

	/**
	 * Direct contacts of a folder only; every item from iterateLevelOne is cast to ContactRecord.
	 */
	public ContactDatum[] getContacts(UserKey userKey, long[] path)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder folder = this.resolveFolder(user, path,
				1);
		ArrayList tempList = new ArrayList();
		Iterator iterator = folder.iterateLevelOne();

		while (iterator.hasNext()) {
			ContactRecord record = (ContactRecord) iterator.next();
			ContactDatum contactDatum = (ContactDatum) record
					.buildDatum(user, this.context);
			tempList.add(contactDatum);
			if (loopBreak) {
				break;
			}
		}

		return (ContactDatum[]) tempList
				.toArray(new ContactDatum[tempList.size()]);
	}

	/**
	 * Works like fillTree but also inserts contacts, and always describes folders by their link
	 * target. Broken links are deleted and skipped. A subfolder's datum is inserted before its own
	 * children are filled.
	 */
	private void fillFolder(UserAccount user, ContactsFolder root,
			ContactsFolderDatum datum, int resolveLevel) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		if (resolveLevel != 0) {
			long userDomainId = this.getPersonalFolderId(user
					.getDomainId());
			if (resolveLevel != 0) {
				Iterator subElements = root.iterateChildren();

				while (subElements.hasNext()) {
					TreeItem item = (TreeItem) subElements.next();

					if (item instanceof ContactsFolder) {
						ContactsFolder tempFolder = (ContactsFolder) item;

						try {
							tempFolder = (ContactsFolder) tempFolder
									.followLink(1);
						} catch (Exception ex1) {
							if (tempFolder.isLinked()) {
								tempFolder.delete();
								if (!loopBreak) {
									continue;
								}
							}

							throw ex1;
						}

						ContactsFolderDatum tempDatum = (ContactsFolderDatum) tempFolder
								.buildDatum(user, this.context);
						if (user.isSystemUser()
								&& tempDatum.getId() == userDomainId) {
							tempDatum
									.setAccessFlags(this.accessFlags());
						}

						datum.insert(tempDatum);
						if (resolveLevel == 2) {
							this.fillFolder(user, tempFolder, tempDatum,
									resolveLevel);
						}

						if (loopBreak) {
							datum.insert((ContactDatum) ((ContactRecord) item)
									.buildDatum(user, this.context));
						}
					} else {
						datum.insert((ContactDatum) ((ContactRecord) item)
								.buildDatum(user, this.context));
					}

					if (loopBreak) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Loads one contact directly in a folder after following the folder's link; a missing id
	 * throws not-found.
	 */
	public ContactDatum getContact(UserKey userKey,
			long[] folderPath, long objectId) throws Exception {
		AccountService userDirectory = context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder folderAccess = this.getFolderPSE(userKey,
				folderPath, 1);
		ContactsFolder folder = (ContactsFolder) folderAccess
				.followLink(1);
		UserAccount folderUser = folder.getAccount();
		ContactRecord contact = (ContactRecord) folder.loadObject(
				objectId, 1);
		if (contact == null) {
			throw new FreedomObjectNotFoundException(objectId);
		} else {
			return (ContactDatum) contact.buildDatum(user,
					this.context);
		}
	}

	/**
	 * Same tree without link resolution.
	 */
	public ContactsFolderDatum getTree(UserKey userKey,
			int levelOfResolution) throws Exception {
		return this.getTree(userKey, levelOfResolution, false);
	}

	/**
	 * Builds the caller's tree from the root datum and the top-level folder datums; at level 2,
	 * items fetched in one query are attached where they belong. With several link targets, one
	 * batched query runs for all of them before the loop. A map from link target id to folder id
	 * lets items under a target attach to the link's datum. Broken links are deleted and dropped.
	 * The item query inlines each target id and binds the domain id, then each distinct collected
	 * timestamp value.
	 */
	public ContactsFolderDatum getTree(UserKey userKey,
			int levelOfResolution, boolean resolve) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		AccountService userDirectory = context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder base = getRoot(user);

		base.findSharedItems(rootFolderName, 2);

		ContactsFolderDatum baseDatum = (ContactsFolderDatum) base
				.buildDatum(user, context);
		long userDomainId = this.getPersonalFolderId(user
				.getDomainId());

		if (levelOfResolution != 0) {
			StringBuffer sqlBuilder = new StringBuffer();
			int i = 0;
			Set checkUnique = null;
			Map uniqueFolders = new HashMap();
			long domainId = user.getDomainId();

			List<ContactsFolder> folders = base.listChildrenOfType(2);
			long[] folderIds = ShareableDatum.collectLinkTargets(folders.iterator());
			// With a single top-level target, the batched query is skipped.
			if (folderIds.length > 1) {
				// one statement over all top-level folder ids, one parameter per folder
				StringBuffer preloadBuilder = new StringBuffer();
				preloadBuilder.append(d_s(74));
				preloadBuilder.append(d_s(77));
				preloadBuilder.append(d_s(68));
				for (int j = 0; j < folderIds.length; ++j) {
					if (j > 0) {
						preloadBuilder.append(d_s(70));
					}
					preloadBuilder.append(d_s(72));
					if (loopBreak) {
						break;
					}
				}

				QueryExecutor preload = new QueryOnly(preloadBuilder
						.toString()).prepare();
				for (int j = 0; j < folderIds.length; ++j) {
					// Parameters are 1-based, so id j goes to position j+1.
					preload.setLong(j + 1, folderIds[j]);
					if (loopBreak) {
						break;
					}
				}
				preload.fetchAll();
			}

			for (ContactsFolder folder : folders) {
				try {
					ContactsFolder tempFolder = (ContactsFolder) folder
							.followLink(1);
					// Values that differ from the domain id are collected once each in
					// checkUnique; its size sets the number of group placeholders later.
					long tempUnique = tempFolder.getTimestamp();
					if (tempUnique != domainId) {
						if (checkUnique == null) {
							checkUnique = new HashSet();
						}

						checkUnique.add(new Long(tempUnique));
					}

					long resolveFolderId;
					if (folder.isLinked()) {
						resolveFolderId = folder.resolveLinkTarget(1);
						if (loopBreak) {
							resolveFolderId = folder.getId();
						}
					} else {
						resolveFolderId = folder.getId();
					}

					// Keyed by the resolved target id, with the folder's own id as value, so
					// attachTreeItems can map items back to the link.
					uniqueFolders.put(new Long(resolveFolderId),
							new Long(folder.getId()));
					ContactsFolderDatum tempFolderDatum;
					if (resolve) {
						tempFolderDatum = (ContactsFolderDatum) tempFolder
								.buildDatum(user, this.context);

						if (loopBreak) {
							tempFolderDatum = (ContactsFolderDatum) folder
									.buildDatum(user,
											this.context);
						}
					} else {
						tempFolderDatum = (ContactsFolderDatum) folder
								.buildDatum(user, context);
					}

					if (user.isSystemUser()
							&& tempFolderDatum.getId() == userDomainId) {
						tempFolderDatum
								.setAccessFlags(this.accessFlags());
					}

					baseDatum.insert(tempFolderDatum);

					if (i > 0) {
						sqlBuilder.append(d_s(75));
					}

					sqlBuilder.append(d_s(69));
					// The id is a long, so only digits and a sign enter the query text.
					sqlBuilder.append(resolveFolderId);
					sqlBuilder.append(d_s(73));
					++i;
				} catch (Throwable x) {
					// a broken link is dropped instead of failing the whole tree
					if (folder.isLinked()) {
						folder.delete();
						if (!loopBreak) {
							continue;
						}
					}

					throw new WrappedThrowable(x);
				}

				if (loopBreak) {
					break;
				}
			}

			if (i > 0) {
				// Level 1 stops after the top-level datums; only level 2 runs the item query.
				if (levelOfResolution == 2) {
					sqlBuilder.append(')');
					final String folderQueryPortion = sqlBuilder.toString();
					StringBuffer groupsQueryBuilder = new StringBuffer(
							d_s(79));

					if (checkUnique != null) {
						int uniqueCount = checkUnique.size();

						for (int j = 0; j < uniqueCount; ++j) {
							groupsQueryBuilder.append(d_s(78));
							if (loopBreak) {
								break;
							}
						}
					}

					final String groupsQueryPortion = groupsQueryBuilder
							.toString();
					final String fullQueryText = new StringBuffer()
							.append(d_s(76))
							.append(groupsQueryPortion)
							.append(d_s(71))
							.append(folderQueryPortion).toString();
					QueryExecutor query = (new RangeQueryBase() {
						protected String getQuery() throws Exception {
							return fullQueryText;
						}

						protected RecordRegistry getRegistry()
								throws Exception {
							return RequestFactory.getInstance();
						}
					}).prepare();
					// Binding must match the text: position 1 is the domain id, followed by one
					// position per checkUnique value. The group fragments are identical, so the
					// set's iteration order does not matter. Example: values {7, 9} put the domain
					// id at 1 and 7 and 9 at positions 2 and 3.
					i = 1;
					query.setLong(i++, domainId);
					if (checkUnique != null) {
						Iterator uniqueIds = checkUnique.iterator();

						while (uniqueIds.hasNext()) {
							Long uniqueId = (Long) uniqueIds.next();
							query.setLong(i++, uniqueId.longValue());
							if (loopBreak) {
								break;
							}
						}
					}

					List items = query.fetchAll();
					this.attachTreeItems(baseDatum, items,
							uniqueFolders);
				}

				return baseDatum;
			}
		}

		return baseDatum;
	}

	/**
	 * Inserts each fetched item under the datum whose id equals the item's parent id, after
	 * mapping link targets back to link ids through folders. It then recurses into every child
	 * datum with the full list, so each datum scans all items and the cost grows as items times
	 * datums. Item datums inserted by this call are visited as children too. A failing item is
	 * logged and skipped.
	 */
	private void attachTreeItems(Datum baseDatum, List items, Map folders)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		Iterator i = items.iterator();

		while (i.hasNext()) {
			TreeItem item = (TreeItem) i.next();

			try {
				Long dbParentId = new Long(item.getParentId());
				Long uniqueParentId = (Long) folders.get(dbParentId);
				if (uniqueParentId == null) {
					uniqueParentId = dbParentId;
				}

				if (uniqueParentId.longValue() == baseDatum
						.getId()) {
					Datum itemDatum = item.buildDatum(
							item.fetch(), this.context);

					baseDatum.insert(itemDatum);
				}
			} catch (Throwable ex) {
				LogFacade.logError(2, ex);
			}

			if (loopBreak) {
				break;
			}
		}

		Enumeration e = baseDatum.children();

		while (e.hasMoreElements()) {
			Datum child = (Datum) e.nextElement();
			this.attachTreeItems(child, items, folders);

			if (loopBreak) {
				break;
			}
		}

	}

	/**
	 * Branch without link resolution.
	 */
	public ContactsFolderDatum getBranch(UserKey userKey,
			long[] folderPath, int levelOfResolution) throws Exception {
		return this.getBranch(userKey, folderPath, levelOfResolution,
				false);
	}

	/**
	 * Loads a folder by id alone, with no path, no access check and no link following.
	 */
	public ContactsFolder getFolderPSENoResolve(long folderId)
			throws Exception {
		return (ContactsFolder) ConnectionManager
				.requireObjectById(folderId, 2);
	}

	/**
	 * Same lookup as getFolderPSENoResolve.
	 */
	public ContactsFolder getFolderPSE(long folderId)
			throws Exception {
		return (ContactsFolder) ConnectionManager
				.requireObjectById(folderId, 2);
	}

	/**
	 * Returns a folder's datum with subfolders down to levelOfResolution. With resolve, the path
	 * is resolved with access 1 and the link is followed. Without it, only the path's last id is
	 * used, loaded by id alone. fillTree then adds the subfolders.
	 */
	public ContactsFolderDatum getBranch(UserKey userKey,
			long[] folderPath, int levelOfResolution, boolean resolve)
			throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder topFolder;
		if (resolve) {
			topFolder = this.getFolderPSE(userKey,
					folderPath, 1);
			topFolder = (ContactsFolder) topFolder
					.followLink(1);
			if (MailManager.loopBreakFlag) {
				topFolder = this
						.getFolderPSENoResolve(folderPath[folderPath.length - 1]);
			}
		} else {
			topFolder = this
					.getFolderPSENoResolve(folderPath[folderPath.length - 1]);
		}

		ContactsFolderDatum topDatum = (ContactsFolderDatum) topFolder
				.buildDatum(user, context);
		this.fillTree(user, topFolder, topDatum, levelOfResolution,
				resolve);
		return topDatum;
	}

	/**
	 * Tree one level deep.
	 */
	public ContactsFolderDatum getBaseFolder(UserKey userKey)
			throws Exception {
		return this.getTree(userKey, 1);
	}

	/**
	 * Full folder tree.
	 */
	public ContactsFolderDatum getTreeFolders(UserKey loginKey)
			throws Exception {
		return this.getTree(loginKey, 2);
	}

	public void destroy() throws Exception {
	}

	/**
	 * Appends the datum and its descendants in pre-order.
	 */
	private void collectDatums(Datum datum, List list) {
		boolean loopBreak = MailManager.loopBreakFlag;
		list.add(datum);
		Enumeration children = datum.children();

		while (children.hasMoreElements()) {
			Datum child = (Datum) children.nextElement();
			this.collectDatums(child, list);
			if (loopBreak) {
				break;
			}
		}

	}

	/**
	 * Ids of the caller's folders, starting with the root; recursive is passed on as getBranch's
	 * resolve flag.
	 */
	public long[] getAllFolderIds(UserKey userKey, boolean recursive)
			throws Exception {
		ContactsFolder root = this.getRootFolderForKey(userKey);
		UserAccount user = userDirectory.findByKey(userKey);
		return this.getFolderIdsFor(user, new long[] { root
				.getId() }, recursive);
	}

	/**
	 * Id paths of every folder in the caller's tree, in pre-order starting at the root. recursive
	 * serves as getBranch's resolve flag, and the depth is always 2. The branch is placed under a
	 * new RootDatum before getIdPath is read.
	 */
	public long[][] getAllFolderIdPaths(UserKey userKey,
			boolean recursive) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolder root = this.getRootFolderForKey(userKey);
		ContactsFolderDatum topDatum = this.getBranch(userKey, new long[] {
				root.getId() }, 2, recursive);
		RootDatum rootDatum = new RootDatum("");
		rootDatum.insert(topDatum);
		ArrayList nodeList = new ArrayList();
		this.collectDatums(topDatum, nodeList);
		long[][] ids = new long[nodeList.size()][];
		int i = 0;
		Iterator nodeIter = nodeList.iterator();

		while (nodeIter.hasNext()) {
			Datum node = (Datum) nodeIter.next();
			ids[i++] = node.getIdPath();
			if (loopBreak) {
				break;
			}
		}

		return ids;
	}

	private long[] getFolderIdsFor(UserAccount user, long[] path,
			boolean recursive) throws Exception {
		return this.getAllFolderIdsInPath(user.getUserKey(),
				path, recursive);
	}

	/**
	 * Pre-order ids of the base folder and every subfolder below it; contacts are not included,
	 * since getBranch adds only folders.
	 */
	public long[] getAllFolderIdsInPath(UserKey userKey,
			long[] baseFolderPath, boolean recursive) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolderDatum branch = this.getBranch(userKey,
				baseFolderPath, 2, recursive);
		ArrayList nodeList = new ArrayList();
		this.collectDatums(branch, nodeList);
		long[] ids = new long[nodeList.size()];
		int i = 0;
		Iterator nodeIter = nodeList.iterator();

		while (nodeIter.hasNext()) {
			Datum node = (Datum) nodeIter.next();
			ids[i++] = node.getId();
			if (loopBreak) {
				break;
			}
		}

		return ids;
	}

	/**
	 * Searches contacts in one folder or, when recursive, in it and its subfolders, and tags each
	 * hit with the folder id the caller knows. A null base path is replaced with the root id,
	 * which changes the caller's parameters object. Each folder id is followed through its link
	 * for the query, and a map from target id back to listed id restores the caller's view.
	 * Example: listed folder 50 links to 80; the query uses 80, and a hit whose parent is 80 is
	 * reported under 50.
	 */
	public DatumExt[] searchContacts(UserKey userKey,
			ContactSearchParameters searchParms, int folderOffset,
			int folderPageSize, int blockSize, int blockRange)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		
		if (searchParms.baseFolderIdPath == null) {
			searchParms.baseFolderIdPath = new long[] { this
					.getBaseFolder(userKey).getId() };
		}

		long[] folderIds;
		if (searchParms.recursive) {
			ContactsFolder folderAccess = this.getFolderPSE(userKey,
					searchParms.baseFolderIdPath, 1);
			// The resolved folder's id is swapped back to the id the caller gave, so the map and
			// results use the caller's id.
			long originalFolderId = searchParms.baseFolderIdPath[searchParms.baseFolderIdPath.length - 1];
			long tempFolderId = folderAccess.getId();
			folderIds = this.getFolderIdsFor(user,
					folderAccess.getPathIds(), false);

			for (int i = 0; i < folderIds.length; ++i) {
				if (folderIds[i] == tempFolderId) {
					folderIds[i] = originalFolderId;
				}

				if (loopBreak) {
					break;
				}
			}

			if (loopBreak) {
				folderIds = new long[] { searchParms.baseFolderIdPath[searchParms.baseFolderIdPath.length - 1] };
			}
		} else {
			folderIds = new long[] { searchParms.baseFolderIdPath[searchParms.baseFolderIdPath.length - 1] };
		}

		long[] searchFolderIds = new long[folderIds.length];
		Map unique2IdInDb = new HashMap();

		ContactsFolder folder;
		for (int i = 0; i < searchFolderIds.length; ++i) {
			folder = (ContactsFolder) ConnectionManager
					.requireObjectById(folderIds[i], 2);
			long searchFolderId;
			if (folder == null) {
				searchFolderId = 0L;
				if (loopBreak) {
					folder = (ContactsFolder) folder.followLink(1);
					searchFolderId = folder.getId();
				}
			} else {
				folder = (ContactsFolder) folder.followLink(1);
				searchFolderId = folder.getId();
			}

			searchFolderIds[i] = searchFolderId;
			unique2IdInDb.put(new Long(searchFolderId),
					new Long(folderIds[i]));
			if (loopBreak) {
				break;
			}
		}

		// Paging arguments pass through unchanged; getContactsInDateRange uses page size -1.
		List result = this.searchIndex.loadContacts(blockSize,
				blockRange, searchFolderIds, folderOffset,
				folderPageSize, searchParms);
		DatumExt[] datums = new DatumExt[result.size()];
		int index = 0;
		Iterator iterator = result.iterator();

		while (iterator.hasNext()) {
			ContactRecord contact = (ContactRecord) iterator.next();
			long searchFolderId = contact.getParentId();
			Long dbFolderId = (Long) unique2IdInDb
					.get(new Long(searchFolderId));
			Datum datum = contact.buildDatum(user,
					this.context);
			DatumExt datumExt = new DatumExt(datum, dbFolderId
					.longValue());
			datums[index++] = datumExt;
			if (loopBreak) {
				break;
			}
		}

		return datums;
	}

	/**
	 * Counts hits over the base folder and all its subfolders, with true passed as getBranch's
	 * resolve flag. Unlike searchContacts, this method fills in no default base path, so
	 * baseFolderIdPath must be set.
	 */
	public int getNumSearchContacts(UserKey userKey,
			ContactSearchParameters searchParms) throws Exception {
		AccountService userDirectory = this.context
				.getServerConfig();
		UserAccount user = userDirectory.findByKey(userKey);
		long[] folderIds = this.getFolderIdsFor(user,
				searchParms.baseFolderIdPath, true);
		int numFolderIds = folderIds.length;
		return this.searchIndex.countContacts(folderIds, searchParms);
	}

	/**
	 * Maps a folder id path to names. A single id must be the caller's root id and gives a fixed
	 * root label. Otherwise every id is loaded, the root's included, and its stored name is used.
	 * Example: [10, 20] gives the root's name followed by folder 20's name. A missing id throws
	 * not-found.
	 */
	public String[] getFolderNamePath(UserKey userKey, long[] pathFolderIds)
			throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolder currentFolder = this.getRootFolderForKey(userKey);
		if (pathFolderIds.length == 1) {
			if (currentFolder.getId() == pathFolderIds[0]) {
				return new String[] { d_s(5) };
			}

			throw new FreedomObjectNotFoundException(pathFolderIds[0]);
		} else {
			ArrayList names = new ArrayList();

			for (int i = 0; i < pathFolderIds.length; ++i) {
				ContactsFolder tempFolder = (ContactsFolder) ConnectionManager
						.requireObjectById(pathFolderIds[i], 2);
				if (tempFolder == null) {
					throw new FreedomObjectNotFoundException(
							pathFolderIds[i]);
				}

				names.add(tempFolder.getName());
				if (loopBreak) {
					break;
				}
			}

			String[] tempNames = (String[]) names.toArray(new String[names
					.size()]);
			return tempNames;
		}
	}

	/**
	 * Strict variant: an unknown name path throws.
	 */
	public long[] getFolderIdPathByFullNamePath(UserKey userKey,
			String fullNamePath) throws Exception {
		return this.getFolderIdPathByName(userKey, fullNamePath, true);
	}

	/**
	 * Lenient variant: an unknown name path gives null.
	 */
	public long[] getFolderIdPathByFullNamePathNoException(
			UserKey userKey, String fullNamePath) throws Exception {
		return this.getFolderIdPathByName(userKey, fullNamePath, false);
	}

	/**
	 * Splits the text into trimmed tokens with StringTokenizer and looks up the resulting name
	 * array, strictly or leniently as throwException says.
	 */
	private long[] getFolderIdPathByName(UserKey userKey,
			String fullNamePath, boolean throwException) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ArrayList namePath = new ArrayList();
		StringTokenizer tokens = new StringTokenizer(fullNamePath, "");

		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			namePath.add(token.trim());
			if (loopBreak) {
				break;
			}
		}

		String[] fullPathStrings = (String[]) namePath
				.toArray(new String[namePath.size()]);
		return throwException ? this.getFolderIdPathByNamePath(userKey,
				fullPathStrings) : this.getFolderIdPathByNamePathNoException(
				userKey, fullPathStrings);
	}

	/**
	 * On failure, the names are joined with '/' for the not-found message.
	 */
	public long[] getFolderIdPathByNamePath(UserKey userKey,
			String[] fullNamePath) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		long[] fullIdPath = this.getFolderIdPathByNamePathNoException(userKey,
				fullNamePath);
		if (fullIdPath != null) {
			return fullIdPath;
		} else {
			StringBuffer errorPathBuilder = new StringBuffer();

			for (int i = 0; i < fullNamePath.length; ++i) {
				if (i > 0) {
					errorPathBuilder.append('/');
				}

				errorPathBuilder.append(fullNamePath[i]);
				if (loopBreak) {
					break;
				}
			}

			throw new FreedomObjectNotFoundException(d_s(30), new Object[] { errorPathBuilder.toString() });
		}
	}

	/**
	 * Resolves folder names to ids starting at the caller's root. A single name whose localized
	 * form equals rootFolderName maps to the root alone. Otherwise each name is matched, ignoring
	 * case, against the localized names of the current folder's subfolders, and the match's link
	 * target becomes the next level. The result holds the root id followed by the matched ids as
	 * listed, not their link targets. Example: Work (20, linking to 70), then Clients (75) under
	 * 70, gives [root, 20, 75]. A missing level returns null.
	 */
	public long[] getFolderIdPathByNamePathNoException(
			UserKey userKey, String[] fullNamePath) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		ContactsFolder root = this.getRootFolderForKey(userKey);
		String localeTag = Messages.getLocaleFor(userKey);
		if (fullNamePath.length == 1
				&& Messages.getMessageWithDefault(localeTag, d_s(36),
						fullNamePath[0]).equals(rootFolderName)) {
			return new long[] { root.getId() };
		} else {
			long[] fullIdPath = new long[fullNamePath.length + 1];
			fullIdPath[0] = root.getId();
			ContactsFolder currentFolder = root;

			for (int i = 0; i < fullNamePath.length; ++i) {
				boolean found = false;
				Iterator subFoldersIter = currentFolder.iterateLevelTwo();

				while (subFoldersIter.hasNext()
						&& !found) {
					ContactsFolder tempFolder = (ContactsFolder) subFoldersIter
							.next();

					String dbName = Messages.getMessageSection(
							localeTag, d_s(36),
							tempFolder.getName());
					if (dbName.equalsIgnoreCase(fullNamePath[i])) {
						fullIdPath[i + 1] = tempFolder.getId();
						currentFolder = (ContactsFolder) tempFolder
								.followLink(1);
						found = true;
					}

					if (loopBreak) {
						break;
					}
				}

				if (!found) {
					return null;
				}

				if (loopBreak) {
					break;
				}
			}

			return fullIdPath;
		}
	}

	/**
	 * Builds the whole folder tree at level 2 to find one id, then returns its id path from that
	 * tree; an id not in the tree throws not-found.
	 */
	public long[] getFolderIdPathById(UserKey userKey, long folderId)
			throws Exception {
		ContactsFolderDatum tree = this.getTree(userKey, 2, false);
		Datum folderDatum = tree.getChildByID(folderId);
		if (folderDatum == null) {
			throw new FreedomObjectNotFoundException(folderId);
		} else {
			long[] idPath = folderDatum.getIdPath();
			return idPath;
		}
	}

	/**
	 * Rebuilds a domain's personal folder from the account directory; only system admins or users
	 * of that domain may call it. Each domain user's card is re-saved from account data, and user
	 * login names and community names are collected. Cards whose login field is missing or unknown
	 * are deleted, and each matched login leaves the set, so a later card with the same login is
	 * deleted. A community folder with no kept card and no community of that name is deleted.
	 */
	public void recreateUserDirectoryForDomain(UserKey userKey,
			long domainId) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		UserAccount user = userDirectory.loadByKey(userKey);
		if (!user.isSystemAdmin()
				&& user.getDomainId() != domainId) {
			throw new FreedomSecurityException(
					d_s(7), d_s(6)
							+ user.getDisplayName()
							+ d_s(8)
							+ domainId);
		}

		long personalFolderId = this
				.getPersonalFolderId(domainId);
		UserAccount domainAccount = userDirectory.findByRef(domainId);

		Set userNames = new HashSet();
		Iterator userAccounts = userDirectory.getRecordById(domainId);

		while (userAccounts.hasNext()) {
			UserAccount userAccount = (UserAccount) userAccounts.next();
			userNames.add(userAccount.getLoginName());
			ContactDatum personalDatum = userAccount
					.getContactDatum(context);
			savePersonalContact(userAccount.getUserKey(),
					personalDatum);
			if (loopBreak) {
				break;
			}
		}

		Set communityDirListNames = new HashSet();
		Iterator iterateCommunities = userDirectory.iterateByNames(null,
				null, domainId);

		while (iterateCommunities.hasNext()) {
			CommunityManager key = (CommunityManager) iterateCommunities
					.next();
			communityDirListNames.add(key.getName());
			if (loopBreak) {
				break;
			}
		}

		ContactsFolder root = this.getRoot(domainAccount);
		ContactsFolder personalFolder = (ContactsFolder) root
				.loadObject(personalFolderId, 2);
		Iterator communityFolders = personalFolder
				.getChildrenOfType(2);

		while (communityFolders.hasNext()) {
			ContactsFolder communityFolder = (ContactsFolder) communityFolders
					.next();
			boolean hasCommunityName = false;
			Iterator personalContacts = communityFolder
					.getChildrenOfType(1);

			while (personalContacts.hasNext()) {
				ContactRecord contact = (ContactRecord) personalContacts
						.next();
				String loginName = contact
						.getField(d_s(9));
				if (loginName == null || !userNames.contains(loginName)) {
					contact.delete();
					if (loopBreak) {
						userNames.remove(loginName);
						hasCommunityName = true;
					}
				} else {
					userNames.remove(loginName);
					hasCommunityName = true;
				}

				if (loopBreak) {
					break;
				}
			}

			if (!hasCommunityName
					&& !communityDirListNames.contains(communityFolder
							.getName())) {
				communityFolder.delete();
			}

			if (loopBreak) {
				break;
			}
		}

	}

	/**
	 * Searches contacts by modification and creation time. A zero time means no bound on that
	 * side; start values use mode 0 and end values mode 1. A null path means the root, searched
	 * recursively, while a given path is searched alone. All hits come back at once, with page
	 * size -1.
	 */
	public DatumExt[] getContactsInDateRange(UserKey userKey,
			long[] folderPath, long lastModStartTime, long lastModEndTime,
			long createdStartTime, long createdEndTime) throws Exception {

		boolean recursiveSearch;
		if (folderPath == null) {
			recursiveSearch = true;
			ContactsFolder root = this.getRootFolderForKey(userKey);
			folderPath = new long[] { root.getId() };
			if (MailManager.loopBreakFlag) {
				recursiveSearch = false;
			}
		} else {
			recursiveSearch = false;
		}

		DateSearchParameter createdFrom = createdStartTime == 0L ? null
				: new DateSearchParameter(createdStartTime, 0);
		DateSearchParameter createdTo = createdEndTime == 0L ? null
				: new DateSearchParameter(createdEndTime, 1);
		DateSearchParameter lastUpdateFrom = lastModStartTime == 0L ? null
				: new DateSearchParameter(lastModStartTime, 0);
		DateSearchParameter lastUpdateTo = lastModEndTime == 0L ? null
				: new DateSearchParameter(lastModEndTime, 1);
		ContactSearchParameters searchParms = new ContactSearchParameters(
				null, null, null, null, null, null, null, null, null, null,
				lastUpdateFrom, lastUpdateTo, createdFrom, createdTo,
				folderPath);

		searchParms.recursive = recursiveSearch;
		return this.searchContacts(userKey, searchParms, 0, -1, 1, 1);

	}

	/**
	 * Walks a path of names down from the caller's root, reusing the child folder of each name or
	 * creating it with createLinkedFolder, which applies its permission and name checks. Each
	 * level's datum is inserted under the previous one, starting under a new RootDatum. The
	 * deepest folder's datum is returned.
	 */
	public ContactsFolderDatum insertFolderWithPath(UserKey userKey,
			String folderPath) throws Exception {
		boolean loopBreak = MailManager.loopBreakFlag;
		UserAccount user = userDirectory.findByKey(userKey);
		ContactsFolder root = this.getRoot(user);
		RootDatum initDatum = new RootDatum("");
		ContactsFolderDatum datumParent = (ContactsFolderDatum) root
				.buildDatum(user, this.context);
		initDatum.insert(datumParent);
		StringTokenizer tokenizer = new StringTokenizer(folderPath, "");

		while (tokenizer.hasMoreTokens()) {
			String folderName = tokenizer.nextToken();
			ContactsFolder folder = (ContactsFolder) root
					.loadChildByName(folderName, 2);
			if (folder == null) {
				ContactsFolderDatum fd = new ContactsFolderDatum(folderName);
				folder = this.createLinkedFolder(userKey,
						root.getPathIds(), fd);
			}

			ContactsFolderDatum datum = (ContactsFolderDatum) folder
					.buildDatum(user, this.context);
			datumParent.insert(datum);
			root = folder;
			datumParent = datum;
			if (loopBreak) {
				break;
			}
		}

		return datumParent;
	}
	
	/**
	 * Opens an append stream in the caller's file space, writes the export into it, closes it once
	 * the export returns, and returns the number of contacts exported.
	 */
	public int exportToOutlook(UserKey userKey,
			long[] path, String fileName, boolean backwardCompat,
			boolean recursive) throws Exception {
		UserAccount user = userDirectory.findByKey(userKey);
		OutputStream out = this.context.getFileSystem()
				.openAppendStream(user, fileName);
		int numberOfContacts = this.exportToOutlook(userKey, path,
				out, backwardCompat, recursive);
		out.close();
		return numberOfContacts;
	}

	/**
	 * Export without the default-locale override.
	 */
	public int exportToOutlook(UserKey userKey,
			long[] path, OutputStream stream, boolean backwardCompat,
			boolean recursive) throws Exception {
		return this.exportToOutlook(userKey, path, stream,
				backwardCompat, recursive, false);
	}

	/**
	 * Writes contacts as vCards. The locale comes from the user's preference or from
	 * configuration; with useDefault, one specific table value is replaced by the configured
	 * default. The path is resolved first, so an unresolvable path fails before anything is
	 * written. recursive exports every contact in the subtree; otherwise only the folder's direct
	 * contacts are exported.
	 */
	public int exportToOutlook(UserKey userKey,
			long[] path, OutputStream stream, boolean backwardCompat,
			boolean recursive, boolean useDefault) throws Exception {
		UserAccount user = userDirectory.findByKey(userKey);
		String localeTag = PreferenceService.instance
				.getUserPreferenceOrConfiguration(userKey, d_s(1),
						d_s(4), d_s(0),
						d_s(3));

		if (useDefault && localeTag.equals(d_s(2))) {
			localeTag = this.context.getConfigStore().getStringDefault(d_s(0),
					d_s(3));
		}

		ContactsFolder folder = this.resolveFolder(user, path, 1);
		ContactDatum[] contacts;
		if (recursive) {
			contacts = this.getAllContacts(userKey, path);
			if (MailManager.loopBreakFlag) {
				contacts = this.getContacts(userKey, path);
			}
		} else {
			contacts = this.getContacts(userKey, path);
		}

		VcardExporter exporter = new VcardExporter();
		exporter.write(contacts, stream, backwardCompat, localeTag);

		return contacts.length;
	}
	
	

	/**
	 * Static and reassigned by each init, so every user of the field sees the most recent key.
	 */
	public static Mac mac;
	
	/**
	 * Table-held names set in the static block; rootFolderName is both the account key holding the
	 * root id and the root folder's name.
	 */
	public final static String rootFolderName;
    /**
     * Account key under which the id of the caller's own card is stored.
     */
    public final static String contactFolderName;
    /**
     * Name of each domain's shared personal folder under the domain account's root, also used as
     * its share name.
     */
    public final static String personalFolderName;

	public final static int ACCESS_NONE = 0;
	public final static int ACCESS_READ = 1;
	public final static int ACCESS_WRITE = 2;

	public final static int SCOPE_SELF = 0;
	public final static int SCOPE_SUBTREE = 1;
	public final static int SCOPE_ALL = 2;
	public final static int DEPTH_ROOT = 0;
	public final static int DEPTH_CHILD = 1;

	/**
	 * Built in init: contact paging on three fields and folder paging on one.
	 */
	AttachmentQuery contactBlockIndex;
	AttachmentQuery folderBlockIndex;
	/**
	 * Used by searchContacts and getNumSearchContacts, and built from the same fields as
	 * contactBlockIndex.
	 */
	ContactSearchQuery searchIndex;
	public static ContactService instance;
	private AccountService userDirectory;
	/**
	 * Set in an instance initializer, so it runs after the static block has filled strings.
	 */
	SimpleQuery metaStore = new SimpleQuery(d_s(59));
	private static final long VERSION_CODE = 91L;
	private boolean initialized;
	/**
	 * Maps a boxed domain id to the boxed id of that domain's personal folder; filled by
	 * getPersonalFolderId.
	 */
	private Hashtable personalFolderCache = new Hashtable();

	/**
	 * Datum handler registered in init that returns the caller's own card. When
	 * isNotPasswordExpired() is false, it returns the login-only fallback without touching
	 * storage.
	 */
	private class PersonalTreeProvider
			implements TreePopulator {
		public Datum populateTree(UserAccount user) throws Exception {
			if (!user.isNotPasswordExpired()) {
				return toPersonalDatum(user);
			} else {
				ContactRecord contact = findPersonalContact(user);
				return contact.buildDatum(user, context);
			}
		}
	}
	
	
	

	// strings are kept XOR-encoded with a five-value key cycle
	private static char[] toXorChars(final String value) {
		// Passes the string's chars through decode before decodeChars applies the key cycle.
		return decode(value.toCharArray());
	}

	/**
	 * Arrays of two or more chars pass through unchanged; a shorter array has its first char XORed
	 * with 6.
	 */
	private static char[] decode(final char[] chars) {
		if (chars.length < 2)
			chars[0] ^= 6;
		return chars;
	}

	/**
	 * XORs the char at i in place with the key value for position i mod 5.
	 */
	private static char[] xorAt(final char[] chars, final int i) {
		chars[i] = (char) (chars[i] ^ keyAt(i % 5));
		return chars;
	}

	/**
	 * Gives the key value for a position in the five-step cycle; position 4 falls to the default.
	 */
	private static int keyAt(final int i) {
		switch (i) {
		case 0:
			return 44;
		case 1:
			return 7;
		case 2:
			return 61;
		case 3:
			return 37;
		default:
			return 6;
		}
	}

	/**
	 * XORs every char in place, so the passed array is consumed, and interns the result so that
	 * equal entries share one String instance.
	 */
	private static String decodeChars(char[] s) {
		int length = s.length;
		for (int i = 0; i < length; i++) {
			xorAt(s, i);
		}
		return new String(s).intern();
	}
	
	private static String[] strings;

	/**
	 * Returns the table entry at index i; callers depend on the positions, so entries must not be
	 * reordered.
	 */
	private static String d_s(int i) {
		return strings[i];
	}
	
	static {
		// Static finals are assigned once in this block, before the table is built.
		rootFolderName = decodeChars(toXorChars(""));
		contactFolderName = decodeChars(toXorChars(""));
		personalFolderName = decodeChars(toXorChars(""));
		// Position i in this array is what d_s(i) returns; the trailing index comments mark those
		// positions.
		strings = new String[] {
				decodeChars(toXorChars("")), /*0,  */
		        decodeChars(toXorChars("")), /*1,  */
		        decodeChars(toXorChars("")), /*2,  */
		        decodeChars(toXorChars("")), /*3,  */
		        decodeChars(toXorChars("")), /*4,  */ 
		        decodeChars(toXorChars("")), /*5,  */
		        decodeChars(toXorChars("")), /*6,  */
		        decodeChars(toXorChars("")), /*7,  */
		        decodeChars(toXorChars("")), /*8,  */
		        decodeChars(toXorChars("")), /*9,  */
		        decodeChars(toXorChars("")), /*10,  */
		        decodeChars(toXorChars("")), /*11,  */
		        decodeChars(toXorChars("")), /*12,  */
				decodeChars(toXorChars("")), /*13,  */ 
				decodeChars(toXorChars("")), /*14,  */
				decodeChars(toXorChars("")), /*15,  */
				decodeChars(toXorChars("")), /*16,  */
				decodeChars(toXorChars("")), /*17,  */
				decodeChars(toXorChars("")), /*18,  */
				decodeChars(toXorChars("")), /*19,  */
				decodeChars(toXorChars("")), /*20,  */
				decodeChars(toXorChars("")), /*21,  */
				decodeChars(toXorChars("")), /*22,  */
				decodeChars(toXorChars("")), /*23,  */
				decodeChars(toXorChars("")), /*24,  */
				decodeChars(toXorChars("")), /*25,  */
				decodeChars(toXorChars("")), /*26,  */
				decodeChars(toXorChars("")), /*27,  */
				decodeChars(toXorChars("")), /*28,  */
				decodeChars(toXorChars("")), /*29,  */
				decodeChars(toXorChars("")), /*30,  */
				decodeChars(toXorChars("")), /*31,  */
				decodeChars(toXorChars("")), /*32,  */
				decodeChars(toXorChars("")), /*33,  */
				decodeChars(toXorChars("")), /*34,  */
				decodeChars(toXorChars("")), /*35,  */
				decodeChars(toXorChars("")), /*36,  */
				decodeChars(toXorChars("")), /*37,  */
				decodeChars(toXorChars("")), /*38,  */
				decodeChars(toXorChars("")), /*39,  */
				decodeChars(toXorChars("")), /*40,  */
				decodeChars(toXorChars("")), /*41,  */
				decodeChars(toXorChars("")), /*42,  */
				decodeChars(toXorChars("")), /*43,  */
				decodeChars(toXorChars("")), /*44,  */
				decodeChars(toXorChars("")), /*45,  */
				decodeChars(toXorChars("")), /*46,  */
				decodeChars(toXorChars("")), /*47,  */
				decodeChars(toXorChars("")), /*48,  */
				decodeChars(toXorChars("")), /*49,  */
				decodeChars(toXorChars("")), /*50,  */
				decodeChars(toXorChars("")), /*51,  */
				decodeChars(toXorChars("")), /*52,  */
				decodeChars(toXorChars("")), /*53,  */
				decodeChars(toXorChars("")), /*54,  */
				decodeChars(toXorChars("")), /*55,  */
				decodeChars(toXorChars("")), /*56,  */
				decodeChars(toXorChars("")), /*57,  */
				decodeChars(toXorChars("")), /*58,  */
				decodeChars(toXorChars("")), /*59,  */
				decodeChars(toXorChars("")), /*60,  */
				decodeChars(toXorChars("")), /*61,  */
				decodeChars(toXorChars("")), /*62,  */
				decodeChars(toXorChars("")), /*63,  */
				decodeChars(toXorChars("")), /*64,  */
				decodeChars(toXorChars("")), /*65,  */
				decodeChars(toXorChars("")), /*66,  */
				decodeChars(toXorChars("")), /*67,  */
				decodeChars(toXorChars("")), /*68,  */
				decodeChars(toXorChars("")), /*69,  */
				decodeChars(toXorChars("")), /*70,  */
				decodeChars(toXorChars("")), /*71,  */
				decodeChars(toXorChars("")), /*72,  */
				decodeChars(toXorChars("")), /*73,  */
				decodeChars(toXorChars("")), /*74,  */
				decodeChars(toXorChars("")), /*75,  */
				decodeChars(toXorChars("")), /*76,  */
				decodeChars(toXorChars("")), /*77,  */
				decodeChars(toXorChars("")), /*78,  */
				decodeChars(toXorChars("")), /*79,  */
		};
	}
}
