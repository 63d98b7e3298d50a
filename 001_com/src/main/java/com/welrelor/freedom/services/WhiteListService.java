package com.welrelor.freedom.services;

import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumFetcher;
import com.welrelor.freedom.model.NodeSnapshot;
import com.welrelor.freedom.model.SpecialFolder;
import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.WhiteListEntry;
import com.welrelor.freedom.datum2.ContactsFolder;
import com.welrelor.freedom.datum2.ListAddressItem;
import com.welrelor.freedom.datum2.TaggedDatum;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.mail.AddressParser;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

/**
 * A White List is a per-account set of e-mail addresses.
 */
public class WhiteListService implements ModuleLifecycle {
	public static final int MODE_NONE = 0;
	public static final int MODE_ACTIVE = 1;
	public static final int MODE_DEFAULT = MODE_NONE;

	private static SqlUpdate countQuery = new SqlUpdate(
		"SELECT COUNT(*) "
			+ "FROM WLISTADDRESS AS WD INNER JOIN DATUM AS D ON WD.ID=D.ID "
			+ "WHERE D.IDownerUser=? AND D.TYPE=21 AND WD.address=?");

	static final String ROOT_KEY = "WhiteListService.root";
	com.welrelor.freedom.datum.DatumFetcher addressIndex;

	DomainDao domains;
	ServerContext context;

	/** Deletes any addresses with matching IDs */
	public void deleteAddresses(UserEntry loggedInUser, long[] ids) throws Exception {
		if ( ids.length > 0 ) {
			PersistentObject user = domains.findUserByInfo(loggedInUser);
			context.handleCode(2);

			StringBuffer delete = new StringBuffer();
			delete.append("DELETE FROM DATUM WHERE IDownerUser=");
			delete.append(user.getId());
			delete.append(" AND TYPE=21 AND (ID=");
			boolean match = false;

			for ( int ii=0; ii<ids.length; ii++ ) {
				if ( ii > 0 )
					delete.append(" OR ID=");
				delete.append(ids[ii]);
				match = true;
				}
			delete.append(")");
			if ( match ) {
				String assembledDelete = delete.toString();
				new SqlQuery(assembledDelete).prepare().execute();
				}
			}
		}

	/**
	 * Checks the address against local users, then against the list entries by query, and if
	 * nothing is found, searches the contacts via <code>ContactsService.getNumSearchContacts</code>.
	 */
	public boolean hasAddress(UserEntry loggedInUser, String address) throws Exception {
		PersistentObject user = domains.findUserByInfo(loggedInUser);

		if ( ! address.startsWith("@") ) {
			// An address of a valid local user counts as listed
			String[] acctZone = AddressParser.split(address);
			if ( domains.isValidLogin(acctZone[0], acctZone[1]) )
				return true;
			}

		// Checks for presence of a list address entry
		ResultSetQuery q = countQuery.prepare();
		q.setParameter(1, user.getId());
		q.setString(2, address);
		ResultSet resultRs = q.executeQuery();
		resultRs.next();
		int numHits = resultRs.getInt(1);
		if ( numHits == 0 ) {
			// This only checks within the 'Contacts' root address book
			ContactsFolder root = (ContactsFolder)context.invokeService("ContactsService", "getRoot", user);
			StatusCode entry = new StatusCode(address, 4);
			NodeSnapshot filter = new NodeSnapshot(
					null, null, null, entry, null, null, null, null, null, null,
					new long[] {root.getId()});
			numHits = ((Integer)context.invokeService("ContactsService", "getNumSearchContacts", loggedInUser,
					filter)).intValue();
			}
		return (numHits > 0);
		}

	/**
	 * @see com.welrelor.freedom.api.ModuleLifecycle#init
	 */
	public void init(ServerContext context) throws Exception {
		this.context = context;

		//------ Get local references to the needed services
		domains = context.getSecurityManager();

		context.setOption("WhiteList", this);

		String[] addrFields = new String[]{"address"};
		boolean[] addrAsc = new boolean[] {true};
		addressIndex = new DatumFetcher(21, addrFields, addrAsc, false);
		}

	/**
	 * @see com.welrelor.freedom.api.ModuleLifecycle#destroy
	 */
	public void destroy() throws Exception {
		}

	/**
	 * Adds the entry unless its address is already allowed.
	 */
	public void addAddress(UserEntry loggedInUser, WhiteListEntry entry) throws Exception {
		if ( ! hasAddress(loggedInUser, entry.getListName()) ) {
			UserAccount user = domains.findUserByInfo(loggedInUser);
			Datum root = getRoot(user);
			context.handleCode(2);
			ListAddressItem item = new ListAddressItem(entry, user);
			root.declareIdField(item);
			}
		}

	/**
	 * Returns the total number of entries in the list.
	 */
	public Integer getNumWhiteList(UserEntry loggedInUser) throws Exception {
		return countAddresses(loggedInUser, getRootFor(loggedInUser));
		}

	/**
	 * Returns a paginated set of WhiteList entries.
	 *
	 * @param start starting index; zero== starting at the first one.
	 * @param navSize number to be returned
	 */
	public WhiteListEntry[] getListBlock(UserEntry loggedInUser,
																	int start,
																	int navSize,
																	int sortField, int sortOrder)
					throws Exception {

		return listAddresses(loggedInUser, getRootFor(loggedInUser), start, navSize, sortField, sortOrder);
		}

	/** Counts the addresses below the given whitelist root */
	private Integer countAddresses(UserEntry loggedInUser, TaggedDatum parent) throws Exception {
		return new Integer(parent.countChildren());
		}

	/** Returns a block of the addresses below the given whitelist root */
	private WhiteListEntry[] listAddresses(
				UserEntry loggedInUser,
				TaggedDatum parent,
				int start, int navSize,
				int sortField, int sortOrder)
					throws Exception {

		UserAccount user = context.getSecurityManager().findUserByInfo(loggedInUser);

		List l = addressIndex.fetch(sortField, sortOrder,
			parent.getId(),
			start, navSize);

		WhiteListEntry[] block = new WhiteListEntry[l.size()];
		int count = 0;
		for ( Iterator ii=l.iterator(); ii.hasNext(); ) {
			ListAddressItem item = (ListAddressItem)ii.next();
			WhiteListEntry entry = (WhiteListEntry)item.createView(user, context);
			block[count++] = entry;
			}
		return block;
		}

	private TaggedDatum getRootFor(UserEntry loggedInUser) throws Exception {
		return getRoot( context.getSecurityManager().findUserByInfo(loggedInUser) );
		}

	/**
	 * Returns the whitelist root of an account, creating it on first access.
	 *
	 * @return the data tree of the whitelist for an account.
	 */
	public static TaggedDatum getRoot(UserAccount user)
				throws Exception {
		TaggedDatum root = (TaggedDatum)user.getProperty(ROOT_KEY);
		if ( root == null ) {
			SpecialFolder folder = new SpecialFolder("WhiteList");
			root = new TaggedDatum(folder, user);
			ServiceRegistry.getContext().handleCode(2);
			user.setProperty(ROOT_KEY, root);
			}
		return root;
		}
	}
