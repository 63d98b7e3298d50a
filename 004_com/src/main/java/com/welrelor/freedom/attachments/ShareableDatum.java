package com.welrelor.freedom.attachments;

import com.welrelor.db.MessageSink;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.StatementBase;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.FreedomException2;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ShareableDatum extends TreeItem {
	private long iIDlinkTarget;
	private String iShareName;
	private String iLinkPassword;
	private long iIDshareOwner;
	
	public static boolean legacyFormat;
	
	private static final ShareData[] noShares = new ShareData[]{};
	
	protected void bindValues(com.welrelor.db.ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		paramSetter.setLong(iIDlinkTarget);
		paramSetter.setString(iShareName);
		paramSetter.setString(iLinkPassword);
		if (!legacyFormat) paramSetter.setLong(iIDshareOwner);
	}

	protected void readColumns(com.welrelor.db.RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		iIDlinkTarget = rowReader.readLong();
		iShareName = rowReader.readString();
		iLinkPassword = rowReader.readString();
		if (!legacyFormat) iIDshareOwner = rowReader.readLong();
	}

	protected void describe(com.welrelor.db.MessageSink messageSink) {
		super.describe(messageSink);
		messageSink.log(messages[33]);
		messageSink.log(messages[34]);
		messageSink.log(messages[31]);
		if (!legacyFormat) {
			messageSink.log(messages[32]);
		}
	}

	public static final long NO_LINK = 0;
	public static final long LINK_DETACHED = -1;
	
	public long resolveLinkTarget(int access) throws Exception {
		ensureLoaded();
		if (iIDlinkTarget == NO_LINK) {
			ShareableDatum l = followLink(access);
			iIDlinkTarget = l.getId();
		}
		return iIDlinkTarget;
	}
	public void setLinkTargetId(long linkTargetId) {
		iIDlinkTarget = linkTargetId;
		requestUpdate();
	}

	/** the name assigned to the linked folder */
	public String getShareName() {
		ensureLoaded();
		return iShareName;
	}
	public String getLinkPassword() {
		ensureLoaded();
		return iLinkPassword;
	}

	/** the account that owns the shared folder */
	private long getShareOwnerId() {
		ensureLoaded();
		return iIDshareOwner;
	}
	
	private void setShareName(String shareName) {
		iShareName = shareName;
		requestUpdate();
	}

	public void setLinkPassword(String linkPassword) {
		iLinkPassword = linkPassword;
		requestUpdate();
	}

	private void setShareOwnerId(long shareOwnerId) {
		iIDshareOwner = shareOwnerId;
		requestUpdate();
	}

	// Folder type under which shares of this datum are stored
	public abstract String getDatumType();
	
	/**
	 * All shares for this object
	 */
	private Iterator findShares() throws Exception {
		long id = getId();
		Iterator iShares = getAccount().getFolders(getDatumType());
		List retSet = null;
		// search all shares to see if refers to this
		for (; iShares.hasNext();) {
			SharedFile share = (SharedFile)iShares.next();
			if (share.getFolderId() == id) {
				// found a share to this datum, add to list
				if (retSet == null) retSet = new ArrayList(3);
				retSet.add(share);
			}
		}
		return (retSet != null) ? retSet.iterator() : EmptyIterator.getInstance();
	}
	
	/**
	 * Get a share by name
	 * @param shareName name of share
	 * @return object
	 */
	public SharedFile getShare(String shareName) throws Exception {
		SharedFile shrf = (SharedFile)
			fetch().getFolderByName(getDatumType(), shareName, getStoreName());
		if (shrf == null) {
			throw new FreedomException(messages[3], new Object[]{shareName});
		}
		return shrf;
	}
	
	/**
	 * Get the owner of the share target
	 * @throws Exception
	 */
	public UserAccount getOwnerAccount() throws Exception {
		long accountId = getShareOwnerId();
		AccountService connectionManager = ConnectionManager.getHandler();
		return connectionManager.findUser(accountId);
	}
	
	public LinkData toLinkData() throws Exception {
		LinkData d = new LinkData();
		d.shareName = getShareName();
		d.shareOwner = getOwnerName();
		d.IDlinkTarget = iIDlinkTarget;
		return d;
	}
	
	/** display name of the share owner, or null if there is none */
	private String getOwnerName() {
		long shareOwnerId = getShareOwnerId();
		if (shareOwnerId == 0) return null;
		try {
			AccountService connectionManager = ConnectionManager.getHandler();
			UserAccount a = connectionManager.findUser(shareOwnerId);
			return a.getDisplayName();
		}
		catch (Exception ignore) {
			return null;
		}
	}
	
	/**
	 * Add or modify a share for this object
	 * @param data share details
	 * @return the object corresponding to this share
	 */
	public SharedFile addShare(ShareData data) throws Exception {
		// disallow if folder itself is linked
		if (isLinked()) {
			throw new FreedomException(messages[2]);
		}
		String shareName = data.shareName;
		String folderType = getDatumType();
		UserAccount a = fetch();
		SharedItem existing = a.getFolderByName(folderType, shareName, getStoreName());
		if (existing != null && existing.getId() != data.ID) {
			throw new FreedomException(messages[1]);
		}
		RuntimeContext.getContext().setState(2);
		
		SharedFile shareF;
		if (data.ID == 0) {
			// add a new shared folder
			shareF = new SharedFile(this, data, folderType);
			a.addFolder(shareF, getStoreName());
		}
		else {
			// update existing shared folder
			shareF = (SharedFile)a.getFolderById(data.ID, 1);
			if (shareF == null) {
				throw new FreedomException(messages[0]);
			}
			String oldShareName = shareF.getLocation();
			shareF.fromShareData(data);
			
			// reindex if share name changed
			if (!oldShareName.equals(data.shareName)) {
				a.renameFolder(shareF.getName7(), oldShareName, shareF.getLocation(), getStoreName());
			}
		}

		return shareF;
	}
	
	/**
	 * Removes a share
	 * @param shareName name of share
	 */
	public void removeShare(String shareName) throws Exception {
		if (!isShared()) return;
		SharedFile f = getShare(shareName);
		RuntimeContext.getContext().setState(2);
		fetch().removeFolder(f.getName7(), shareName, getStoreName());
	}
	
	public void revokeAll() throws Exception {
		Iterator iShares = findShares();
		for (; iShares.hasNext();) {
			SharedFile f = (SharedFile)iShares.next();
			try {
				fetch().removeFolder(f.getName7(), f.getLocation(), getStoreName());
			}
			catch (Exception err) {
				AbstractLogger.getInstance().logMessage(0, 
						messages[28] + fetch() +
						messages[29] + getId() +
						messages[27] + f.getName7() +
						messages[4] + f.getLocation());
			}
		}
	}
	
	protected void beforeDelete() throws Exception {
		// Don't allow deletion of linked datum.
		if (isLinkedToOwner()) {
			UserAccount owner;
			try {
				owner = getOwnerAccount();
			}
			catch (Exception ignore) {
				owner = null;
			}
			UserAccount a = fetch();
			SharedItem f = owner.getFolderByName(getDatumType(), getShareName(), getStoreName());
			throw new FreedomException(messages[13], 
				new Object[]{f.getLocation()}, 
				messages[14] +
				a.getDisplayName() + messages[16] + 
				getDatumType() + messages[11] + 
				((owner != null) ? owner.getDisplayName() : messages[12]) + 
				messages[15] +
				f.getLocation() + messages[10] +
				getName());
		}
		// remove shares of this datum
		super.beforeDelete();
		revokeAll();
	}
	
	/**
	 * Check whether this datum is a link to a share held by a system account of the same
	 * domain, or by the account linked from the user record, and whether the current
	 * account can access that share.
	 * @return true if this item is a link to an accessible share of such an owner
	 */
	public boolean isLinkedToOwner() throws Exception {
		if (!isLinked()) return false;
		UserAccount owner;
		try {
			owner = getOwnerAccount();
		}
		catch (Exception err) {
			return false;
		}
		UserAccount a = fetch();
		CommunityManager b = a.getUserRecord();
		if (!(
			(owner.isSystemUser() && owner.getDomainId() == a.getDomainId()) ||
			(b.getLinkedDatum() != null && owner.equals(b.getLinkedDatum())
		))) {
			return false;
		}
		String folderType = getDatumType();
		String shareName = getShareName();
		String storeName = getStoreName();
		SharedItem f = owner.getFolderByName(folderType, shareName, storeName);
		if ((f != null) && f.canAccess(a)) {
			return true;
		}
		return false;
	}

	/**
	 * Disallow insertion of a child if this is a linked object
	 */
	public boolean addChild(TreeItem child) throws Exception {
		if (isLinked())
			throw new java.lang.Error(messages[30]);
		return super.addChild(child);
	}
	
	public ShareableDatum() {}
	
	/**
	 * Create a new datum and add any shares that were included
	 */
	public ShareableDatum(Datum from, UserAccount account) throws Exception {
		initialize(from, account);
	}
	
	/**
	 * Handle importing of share data
	 */
	protected void initialize(Datum from, UserAccount account) throws Exception {
		super.initialize(from, account);
		
		if (!(from instanceof Shareable)) {
			throw new Exception(messages[37]);
		}
		// Get shareable settings
		ShareSettings settings = ((Shareable)from).getShareSettings();
		if (settings.linkData != null && settings.shareData != null) {
			// cannot simultaneously link and share a datum
			throw new Exception(messages[35]);
		}
		else if (settings.linkData != null) {
			UserAccount owner = ConnectionManager.getHandler().resolveOwner(
				settings.linkData.shareOwner, 
				getAccount());
			if (getAccount().equals(owner)) {
				// cannot link to a share of the same account
				throw new FreedomSecurityException(
					messages[36], 
					messages[38]);
			}
			// setup
			setShareOwnerId(owner.getId());
			setShareName(settings.linkData.shareName);
			setLinkPassword(settings.linkData.linkPassword);
			// attempt to authenticate
			verifyLink();
		}
		else if (settings.shareData != null) {
			// share the datum
			for (int i = 0, n = settings.shareData.length; i < n; ++i) {
				ShareData shareData = settings.shareData[i];
				addShare(shareData);
			}
		}
	}
	
	public UserAccount getAccount() throws Exception {
		return fetch(); 
	}
	
	public boolean isShared() throws Exception {
		long id = getId();
		Iterator iShares = getAccount().getFolders(getDatumType());
		for (; iShares.hasNext();) {
			if (((SharedFile)iShares.next()).getFolderId() == id) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isLinked() throws Exception {
		long r = iIDlinkTarget;
		if (r == NO_LINK) {
			return getShareOwnerId() != NO_LINK;
		}
		return r != LINK_DETACHED;
	}
	
	public SharedFile getLinkedShare() throws Exception {
		if (!isLinked()) return null;
		UserAccount owner = getOwnerAccount();
		String folderType = getDatumType();
		String shareName = getShareName();
		String storeName = getStoreName();
		SharedFile f = (SharedFile)owner.getFolderByName(folderType, shareName, storeName);
		return f;
	}
	
	/**
	 * Verify that a link is in place
	 */
	public void verifyLink() throws Exception {
		if (!isLinked()) return;
		SharedFile f = getLinkedShare();
		if (f == null) {
			throw new FreedomSecurityException(messages[21],
				new Object[]{getShareName()},
				messages[20] + getAccount() + 
				messages[22] + getOwnerAccount() + 
				messages[24] + getDatumType() + 
				messages[26] + getShareName() + "");
		}
		try {
			f.checkAccess(getAccount(), getLinkPassword());
		}
		catch (FreedomException2 err) {
			throw new FreedomSecurityException(messages[21],
				new Object[]{err.getMessage()},
				messages[25] + err.getMessage() + 
				messages[23] + getAccount() + 
				messages[22] + getOwnerAccount() + 
				messages[24] + getDatumType() + 
				messages[26] + getShareName() + "");
		}
	}
	
	/**
	 * Verify that a link is in place. This method is looser than verifyLink, and will 
	 * not throw an exception
	 */
	public boolean checkLinkAccess() throws Exception {
		if (isLinked()) {
			SharedFile f = getLinkedShare();
			if (f == null) {
				return false;
			}
			return f.isAllowedBy(getAccount(), getLinkPassword());
		}
		return true;
	}
	
	/**
	 * Schedule this datum to be marked deleted in a later task
	 */
	private void scheduleCleanup() throws Exception {
		final long myId = getId();
		RuntimeContext.getContext().runTaskLater(
			2,
			new ThrowingRunnable() {
				public void run() throws Exception {
					ShareableDatum me = (ShareableDatum)ConnectionManager.findObjectById(myId, getTypeCode());
					if (me != null) me.markDeleted();
				}
			}, 
			false
		);
	}
	
	/**
	 * Access target of this link, or follow the real link to this object
	 */
	public ShareableDatum followLink(int access) throws Exception {
		if (iIDlinkTarget == LINK_DETACHED) return this;
		if (!isLinked()) {
			setLinkTargetId(LINK_DETACHED);
			return this;
		}
		UserAccount owner;
		try {
			owner = getOwnerAccount();
		}
		catch (LogicException err) {
			scheduleCleanup();
			throw err;
		}
		SharedFile f = (SharedFile)owner.getFolderByName(getDatumType(), getShareName(), getStoreName());
		if (f == null) {
			// shared folder is gone: mark this datum for cleanup
			scheduleCleanup();
			throw new FreedomSecurityException(messages[7],
				new Object[]{}, 
				messages[9] + getAccount() + 
				messages[8] + owner.getLoginName() + 
				messages[5] + getDatumType() + 
				messages[4] + getShareName());
		}
		ShareableDatum target = f.getAncestor(getTypeCode());
		if (target == null) {
			// shared datum is gone: mark this datum for cleanup
			scheduleCleanup();
			throw new FreedomSecurityException(messages[6],
				messages[9] + getAccount() + 
				messages[8] + owner.getLoginName() + 
				messages[5] + getDatumType() + 
				messages[4] + getShareName());
		}
		try {
			f.checkAccessAt(getAccount(), getLinkPassword(), access);
		}
		catch (FreedomException2 err) {
			if (access == 1) {
				// remove this link
				scheduleCleanup();
			}
			throw new FreedomSecurityException(err.getMessage(),
				messages[9] + getAccount() + 
				messages[8] + owner.getLoginName() + 
				messages[5] + getDatumType() + 
				messages[4] + getShareName());
		}
		
		if (iIDlinkTarget != target.getId()) {
			setLinkTargetId(target.getId());
		}
		
		return target;
	}
	
	/**
	 * Build the datum of this item together with the children of its link target.
	 * 
	 * @param syncAccount account synchronizing the datum
	 * @param rc runtime
	 * @return the contents of this folder
	 */
	public Datum buildDatumTreeIgnoringDepth(UserAccount syncAccount, ServerContext rc, int accessLevel) throws Exception {
		// follow the true link
		ShareableDatum physical = followLink(accessLevel);
		
		// build the datum
		Datum datum = buildDatum(fetch(), rc);
		
		// add in the rest of the tree
		physical.exportChildren(syncAccount, rc, datum, accessLevel);
		
		// done
		return datum;
	}

	private void exportChildren(UserAccount syncAccount, ServerContext rc, Datum result, int accessLevel) throws Exception {
		for (Iterator iChildren = iterateChildren(); iChildren.hasNext();) {
			TreeItem child = (TreeItem)iChildren.next();
			Datum subDatum;
			try {
				subDatum = child.buildDatumTreeIgnoringDepth(syncAccount, rc, accessLevel);
				result.insert(subDatum);
			}
			catch (FreedomSecurityException ignore) {
				rc.setState(2);
				iChildren.remove();
			}
		}
	}
	
	/**
	 * All shares for this object
	 */
	public ShareData[] getShares() throws Exception {
		List shareList = new ArrayList();
		Iterator iShares = findShares();
		for (; iShares.hasNext();) {
			SharedFile share = (SharedFile)iShares.next();
			shareList.add(share.toShareData());
		}	
		return (shareList.size() != 0) ? (ShareData[])shareList.toArray(noShares) : null;
	}

	/**
	 * Allow iteration to occur over child objects.
	 * If this object is linked, a warning and a stack trace are logged.
	 */
	public Iterator iterateChildren() throws Exception {
		if (isLinked()) {
			Thread.dumpStack();
			AbstractLogger.getInstance().logMessage(
				2,
				messages[17]);
		}
		return super.iterateChildren();
	}

	/**
	 * Get name of sharing file store
	 */
	protected abstract String getStoreName();
	
	public boolean supportsSharing() {
		return true;
	}

	public boolean isVisibleTo(UserAccount account, int accessLevel) throws Exception {
		// search all shares to see if any allow given access
		if (account.equals(getAccount())) return true;
		
		List acctShareNames = null;
		Iterator iShares = findShares();
		for (; iShares.hasNext();) {
			SharedFile share = (SharedFile)iShares.next();
			// test if anonymous is accessible
			if (share.isAllowed(account, null, accessLevel)) return true;
			// search for all share names
			if (acctShareNames == null) {
				acctShareNames = loadShareNames(account);
			}
			for (Iterator iAcctShareNames = acctShareNames.iterator(); iAcctShareNames.hasNext();) {
				String shareName = (String)iAcctShareNames.next();
				if (share.isAllowed(account, shareName, accessLevel)) return true;
			}
		}

		// Not shared. Now, check to see if the parent is shared
		TreeItem parent = null;
		try {
			parent = loadParent();
		}
		catch (Exception skip) {
			AbstractLogger.getInstance().logException(2, skip);
		}
		if (parent != null && parent instanceof ShareableDatum) {
			return ((ShareableDatum)parent).isVisibleTo(account, accessLevel);
		}
		// no folder and no access
		return false;
	}

	private List loadShareNames(UserAccount account) throws Exception {
		ResultSetSource accSource = new SimpleQuery(messages[19] + getTableName() + messages[18]).execute();
		accSource.setLong(1, account.getId());
		accSource.setLong(2, getId());
		ResultSet accShareNames = accSource.queryResults();
		
		// Make list of names
		List retSet = new ArrayList();
		while (accShareNames.next()) {
			retSet.add(accShareNames.getString(1));
		}
		return retSet;
	}

	public void checkAccess(UserAccount account, int accessLevel) throws Exception {
		if (!isVisibleTo(account, accessLevel)) {
			throw new FreedomSecurityException(messages[39],
				messages[14] + ((account == null) ? 
					messages[42] : 
					(account.getDisplayName() + messages[43] + 
						getName() + messages[41] + 
						fetch().getDisplayName() + messages[40])));
		}
	}

	public static long[] collectLinkTargets(Iterator it) {
		List<Long> shareLocs = null;
		while (it.hasNext()) {
			ShareableDatum datum = (ShareableDatum)it.next();
			long idLinkTarget = datum.iIDlinkTarget;
			if (idLinkTarget != NO_LINK && idLinkTarget != LINK_DETACHED) {
				if (shareLocs == null) {
					shareLocs = new ArrayList<Long>();
				}
				shareLocs.add(idLinkTarget);
			}
		}
		if (shareLocs == null) {
			return ArrayUtils.EMPTY_LONGS;
		}
		final int n = shareLocs.size();
		long[] result = new long[n];
		for (int i = 0; i < n; ++i) {
			result[i] = shareLocs.get(i).longValue();
		}
		return result;
	}

	private static String[] messages = {decode(toXorChars("")), //$NON-NLS-1$
		decode(toXorChars("")), //$NON-NLS-1$
		decode(toXorChars("")), //$NON-NLS-1$
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")), //$NON-NLS-1$ 
		decode(toXorChars("")) //$NON-NLS-1$ 
	};
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 95;
		}
		return chars;
	}

	private static String decode(final char[] chars) {
		for (int i = 0, length; i < (length = chars.length); ++i) {
			switch (i % 5) {
				case 0: chars[i] ^= 124; break;
				case 1: chars[i] ^= 26; break;
				case 2: chars[i] ^= 90; break;
				case 3: chars[i] ^= 26; break;
				default: chars[i] ^= 95;
			}
		}
		return new String(chars).intern();
	}
	
	private static ShareSchema schema = new ShareSchema();
	
	private static class ShareSchema extends StatementBase {
		private static String[] names = {decode(decodeChars("")),
			decode(decodeChars(""))
		};
		
		protected RecordRegistry getSchemaTable() throws Exception {
			return ShortRequestFactory.getInstance();
		}

		protected String getQuery() {
			return names[1];
		}

		protected void writeTableKey(MessageSink m) {
			m.log(names[0]);
		}
		
		private static char[] decodeChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2) {
				chars[0] ^= 98;
			}
			return chars;
		}

		private static String decode(final char[] chars) {
			for (int i = 0, length; i < (length = chars.length); ++i) {
				switch (i % 5) {
					case 0: chars[i] ^= 2; break;
					case 1: chars[i] ^= 49; break;
					case 2: chars[i] ^= 2; break;
					case 3: chars[i] ^= 89; break;
					default: chars[i] ^= 98;
				}
			}
			return new String(chars).intern();
		}
	}
}
