package com.welrelor.freedom.share;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.welrelor.data.MessageSink;
import com.welrelor.data.Record;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.ShareSettings;
import com.welrelor.freedom.common.Shareable;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.sql.TrackedRecordBase;

/**
 * A record that stands in a user's tree of folders and items (mail folders and messages,
 * calendars and events, contact folders and contacts, ...): it holds its parent's id and its
 * name, and finds its parent and children through ObjectFactory, by their type codes. The
 * owning account's id is the record id of TrackedRecordBase.
 */
public abstract class Item extends TrackedRecordBase {
	/** Control-flow flag, always false. */
	public static boolean loopGuard;
	/** Control-flow flag, always 0. */
	public static int loopMode;
	protected long parentId;
	protected String name;
	protected long createdTime;
	protected long modifiedTime;
	private transient Item parent;

	public Item() {
	}

	public Item(UserAccount account) throws Exception {
		super(account);
	}

	public Item(Datum datum, UserAccount account) throws Exception {
		initialize(datum, account);
	}

	/** Takes the owner and the name of the datum that the item stores. */
	protected void initialize(Datum datum, UserAccount account) throws Exception {
		setRecordId(account.getId());
		createdTime = System.currentTimeMillis();
		setName(datum.getName());
	}

	/** The type code of the parent's records. */
	protected abstract int getParentType();

	/** The type codes of the children's records; none for a record that holds no children. */
	protected int[] getSupportedTypes() {
		return null;
	}

	/** The datum that shows this item to the pages. */
	public abstract Datum createDatum(UserAccount account, ServerContext context) throws Exception;

	@Override
	protected void writeValues(ValueWriter writer) throws Exception {
		super.writeValues(writer);
		writer.writeLong(parentId);
		writer.writeString(name);
		writer.writeLong(createdTime);
		writer.writeLong(modifiedTime);
	}

	@Override
	protected void onRead(ResultReader reader) throws Exception {
		super.onRead(reader);
		parentId = reader.readLong();
		name = reader.readString();
		createdTime = reader.readLong();
		modifiedTime = reader.readLong();
	}

	@Override
	protected void describe(MessageSink sink) {
		super.describe(sink);
		sink.showMessage("parentid");
		sink.showMessage("name");
		sink.showMessage("created");
		sink.showMessage("modified");
	}

	@Override
	public void markChanged() {
		modifiedTime = System.currentTimeMillis();
		super.markChanged();
	}

	/** Public: a child item asks whether its parent is dirty (CalendarReminderSync). */
	@Override
	public boolean isDirty() throws Exception {
		return super.isDirty();
	}

	/** The type code of this record (ObjectFactory): its schema version. */
	public int getType() {
		return schemaVersion();
	}

	public String getName() {
		onLoad();
		return name;
	}

	public String getName4() {
		return getName();
	}

	public void setName(String name) {
		this.name = name;
		markChanged();
	}

	public long getParentId() {
		onLoad();
		return parentId;
	}

	protected void setParentId(long parentId) {
		this.parentId = parentId;
		parent = null;
		markChanged();
	}

	/** Makes this item a root: its parent id is the root marker (DatabaseManager.getVersion). */
	public void resetParentId() throws Exception {
		setParentId(DatabaseManager.getVersion());
	}

	public long getCreatedTime() {
		onLoad();
		return createdTime;
	}

	public void setCreatedTime(long time) {
		createdTime = time;
		markChanged();
	}

	public long getLastModified() {
		onLoad();
		return modifiedTime;
	}

	public void setModifiedTime(long time) {
		modifiedTime = time;
		super.markChanged();
	}

	// ---- owner

	public long getOwnerId() {
		return getRecordId();
	}

	public UserAccount getOwner() throws Exception {
		return resolve();
	}

	public UserAccount getAccount() throws Exception {
		return resolve();
	}

	public UserAccount getUser() throws Exception {
		return resolve();
	}

	public UserAccount getUserAccount() throws Exception {
		return resolve();
	}

	// ---- parent

	/** The parent record, of the parent type; null at the top of the tree. */
	public Item loadParent() throws Exception {
		if (parent == null && getParentId() != 0 && getParentId() != DatabaseManager.getVersion())
			parent = (Item) ObjectFactory.getInstance().loadRecord(getParentId(), getParentType());
		return parent;
	}

	public Item getParent() throws Exception {
		return loadParent();
	}

	public boolean addChild(Item item) throws Exception {
		item.setParentId(getId());
		item.parent = this;
		return true;
	}

	public boolean removeChild(Item item) throws Exception {
		if (item.getParentId() != getId())
			return false;
		item.setParentId(0);
		return true;
	}

	// ---- children

	/** The children of one type, read from that type's table by their parent id. */
	public List listChildrenOfType(int typeId) throws Exception {
		ObjectFactory factory = ObjectFactory.getInstance();
		String table = factory.createRecord(typeId).getTableName();
		List result = new ArrayList();
		Connection conn = DatabaseManager.getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement("SELECT * FROM " + table + " WHERE parentid = ?");
			try {
				stmt.setLong(1, getId());
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					Record record = factory.readRecord(rs);
					if (record != null)
						result.add(record);
				}
			} finally {
				stmt.close();
			}
		} finally {
			DatabaseManager.releaseConnection(conn);
		}
		return result;
	}

	public List listChildren(int typeId) throws Exception {
		return listChildrenOfType(typeId);
	}

	public Iterator iterateChildrenOfType(int typeId) throws Exception {
		return listChildrenOfType(typeId).iterator();
	}

	public Iterator iterateChildren(int typeId) throws Exception {
		return iterateChildrenOfType(typeId);
	}

	/** All children, of every supported type. */
	public Iterator iterateChildren() throws Exception {
		List all = new ArrayList();
		int[] types = getSupportedTypes();
		if (types != null)
			for (int i = 0; i < types.length; i++)
				all.addAll(listChildrenOfType(types[i]));
		return all.iterator();
	}

	public Iterator getChildren() throws Exception {
		return iterateChildren();
	}

	public int countChildren(int typeId) throws Exception {
		return listChildrenOfType(typeId).size();
	}

	public Item findChild(long id, int typeId) throws Exception {
		Iterator i = iterateChildrenOfType(typeId);
		while (i.hasNext()) {
			Item child = (Item) i.next();
			if (child.getId() == id)
				return child;
		}
		return null;
	}

	public Item findChildOfTypes(long id, int typeId, int otherTypeId) throws Exception {
		Item child = findChild(id, typeId);
		return child != null ? child : findChild(id, otherTypeId);
	}

	public Item findChildByName(String name, int typeId) throws Exception {
		Iterator i = iterateChildrenOfType(typeId);
		while (i.hasNext()) {
			Item child = (Item) i.next();
			if (name.equals(child.getName()))
				return child;
		}
		return null;
	}

	public Item findChildByNameOfTypes(String name, int typeId, int otherTypeId) throws Exception {
		Item child = findChildByName(name, typeId);
		return child != null ? child : findChildByName(name, otherTypeId);
	}

	public Item queryNamedChild(String name, int typeId) throws Exception {
		return findChildByName(name, typeId);
	}

	/**
	 * Links in this item, as children of type typeId, the shares of the group shareGroup that the
	 * owner's community account, the domain's account and (where sharing is on) the system account
	 * open to the owner and that the owner has no link to yet. Returns the new links, or null.
	 */
	public SharedLink[] findSharedLinks(String shareGroup, int typeId) throws Exception {
		UserAccount account = getUserAccount();
		Community record = account.getUserRecord();
		UserAccount community = record.getUserClass();
		List links = new ArrayList();
		if (community != null)
			linkShares(account, community, record, shareGroup, typeId, links);
		if (community == null || !community.isSystemUserName())
			linkShares(account, DatabaseManager.getHandler().getDomainClass(account.getDomainId()), record, shareGroup, typeId, links);
		if (ShareService.sharingEnabled) {
			UserAccount system = DatabaseManager.getHandler().getSystemClass();
			if (community == null || !system.equals(community))
				linkShares(account, system, record, shareGroup, typeId, links);
		}
		return links.isEmpty() ? null : (SharedLink[]) links.toArray(new SharedLink[links.size()]);
	}

	/**
	 * Adds to links a new link for each share of sharingAccount that account may reach (shares of a
	 * system account, of a system user of account's domain, or of account's community) and has no
	 * link to yet; a share whose item is gone is removed.
	 */
	private void linkShares(UserAccount account, UserAccount sharingAccount, Community record, String shareGroup,
			int typeId, List links) throws Exception {
		if (sharingAccount == null || account.equals(sharingAccount))
			return;
		Set linked = new HashSet();
		Iterator children = iterateChildrenOfType(typeId);
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SharedLink && ((SharedLink) child).isLinked()) {
				SharedLink link = (SharedLink) child;
				try {
					if (link.getOwnerAccount().equals(sharingAccount))
						linked.add(link.getShareName());
				} catch (Exception e) {
					link.remove2();
				}
			}
		}
		if (!(sharingAccount.isSystemAccount()
				|| (sharingAccount.isSystemUserName() && sharingAccount.getDomainId() == account.getDomainId())
				|| sharingAccount.equals(record.getUserClass())))
			return;
		ServerContext context = RuntimeState.getService();
		boolean added = false;
		Iterator shares = sharingAccount.iterateEntries(shareGroup);
		while (shares.hasNext()) {
			SimpleShare share = (SimpleShare) shares.next();
			String shareName = share.getOwnerName();
			if (!share.isAllowed(account) || linked.contains(shareName))
				continue;
			context.setState(2);
			added = true;
			SharedLink target = share.getItem(typeId);
			if (target == null) {
				share.remove2();
				continue;
			}
			Datum datum = target.createDatum(sharingAccount, context);
			ShareSettings settings = ((Shareable) datum).getShareSettings();
			LinkData linkData = new LinkData();
			linkData.shareOwner = sharingAccount.getQualifiedName();
			linkData.shareName = shareName;
			settings.shareData = null;
			settings.linkData = linkData;
			SharedLink link = (SharedLink) target.getClass().newInstance();
			link.initialize(datum, account);
			link.setName(shareName);
			addChild(link);
			links.add(link);
		}
		if (added)
			context.startServices();
	}

	// ---- copies and data for the pages

	/** A copy of this item (a new record) under the new parent. */
	protected Item copyItem(Item newParent) throws Exception {
		Item copy = (Item) super.clone();
		copy.setId(0);
		copy.markChanged();
		newParent.addChild(copy);
		return copy;
	}

	/** Copies this item and all below it under the new parent. */
	public Item copyTree(Item newParent) throws Exception {
		Item copy = copyItem(newParent);
		Iterator children = iterateChildren();
		while (children.hasNext())
			((Item) children.next()).copyTree(copy);
		return copy;
	}

	/** The datum of this item with those of its children to the given depth (-1: all). */
	public Datum buildTreeAtDepth(UserAccount account, ServerContext context, int depth) throws Exception {
		Datum result = createDatum(account, context);
		if (depth > 0 || depth == -1) {
			Iterator children = iterateChildren();
			while (children.hasNext())
				result.insert(((Item) children.next()).buildTreeAtDepth(account, context,
						depth == -1 ? -1 : depth - 1));
		}
		return result;
	}

	/** Deletes the children with this item. */
	@Override
	protected void beforeDelete() throws Exception {
		super.beforeDelete();
		Iterator children = iterateChildren();
		while (children.hasNext())
			((Item) children.next()).delete();
	}

	/** Called after this item is marked deleted. */
	protected void afterDelete() throws Exception {
	}

	@Override
	public void delete() {
		super.delete();
		try {
			afterDelete();
		} catch (Exception e) {
			throw new com.welrelor.util.WrappedRuntimeException(e);
		}
	}
}
