/*
 * Represents one community record whose twelve own fields are written by writeValues and read by
 * onRead in one fixed order, and every public getter calls onLoad first so the fields are filled
 * lazily before use. Setters store a value and then call the inherited delete(); setStatus also
 * stamps the status-change time. Lookups of user classes, usage records and the active community
 * go through DatabaseManager.getHandler(). Usage totals come from a SQL count cached in
 * RuntimeState's service under USAGE_CACHE_NAME. recordUsage combines the domain's quota check,
 * that cached total and this record's own limit to refuse a write.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.RecordSource;
import com.welrelor.data.MessageSink;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.b.dao.LazyRecordMap;
import com.welrelor.b.dao.RecordFinder;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.StringUtils;

import java.sql.ResultSet;
import java.util.Map;

public class Community extends EntityRecord
{
	private String name;
	private String description;
	private long userClassId;
	private long ownerId;
	private long statusChangedTime;
	private int status;
	private long usageLimit;
	private long warningThreshold;
	private long creationTime;
	/**
	 * Shared by every instance; set only through the package-private setActiveId and compared
	 * against getId() in toDatum.
	 */
	private static long activeId;

	private long trialExpiration;
	private long trialDeletion;

	private int failureCount;

	/**
	 * A single QueryInfo instance, returned by createQueryInfo for every Community.
	 */
	private static QueryInfo schema;

	/**
	 * Built on the first call to getDatumMap and reused by this instance after that.
	 */
	private Map datumMap;

	/**
	 * One finder shared by every CommunityMapView instance.
	 */
	private static CounterAdapter mapFactory;

	/**
	 * Instance initializers run after the static block, so stringTable is already filled when this
	 * reads entry 0.
	 */
	SqlStatement usageQuery = new SqlStatement(stringTable[0]);

	private static final String USAGE_CACHE_NAME;

	/**
	 * Run by countActiveItems with the community id and false as its two parameters.
	 */
	private static final StatementBase countQuery;

	public static final String TABLE_NAME;

	/**
	 * The constructor starts every new community at STATUS_ACTIVE.
	 */
	public static final int STATUS_ACTIVE = 1;

	public static final int STATUS_INACTIVE = 0;

	public static final int STATUS_PENDING = 2;

	private static String[] stringTable;

	/**
	 * Fills the string constants and the shared query helpers once, when the class loads;
	 * stringTable is assigned only after all 19 entries are set.
	 */
	static
	{
		String[] table = new String[19];

		USAGE_CACHE_NAME = decode(toChars(""));

		TABLE_NAME = decode(toChars(""));

		table[0] = decode(toChars(""));
		table[1] = decode(toChars(""));
		table[2] = decode(toChars(""));
		table[3] = decode(toChars(""));
		table[4] = decode(toChars(""));
		table[5] = decode(toChars(""));
		table[6] = decode(toChars(""));
		table[7] = decode(toChars(""));
		table[8] = decode(toChars(""));
		table[9] = decode(toChars(""));
		table[10] = decode(toChars(""));
		table[11] = decode(toChars(""));
		table[12] = decode(toChars(""));
		table[13] = decode(toChars(""));
		table[14] = decode(toChars(""));
		table[15] = decode(toChars(""));
		table[16] = decode(toChars(""));
		table[17] = decode(toChars(""));
		table[18] = decode(toChars(""));

		stringTable = table;

		schema = new QueryInfo();
		mapFactory = new CounterAdapter();
		countQuery = new SqlStatement(decode(toChars("")));
	}

	@Override
	public boolean isVersioned()
	{
		return true;
	}

	@Override
	protected void writeValues(final ValueWriter w) throws Exception
	{
		// The parent's fields are written first. The twelve fields below must keep exactly the
		// order used in onRead, because reading is positional and a mismatch puts values into the
		// wrong fields.
		super.writeValues(w);

		w.writeString(name);
		w.writeString(description);
		w.writeLong(userClassId);
		w.writeTime(statusChangedTime);
		w.writeInt(status);
		w.writeLong(usageLimit);
		w.writeLong(warningThreshold);
		w.writeTime(creationTime);
		w.writeLong(ownerId);
		w.writeTime(trialExpiration);
		w.writeTime(trialDeletion);
		w.writeInt(failureCount);
	}

	@Override
	protected void onRead(final ResultReader r) throws Exception
	{
		// Must mirror writeValues field for field, including the parent call first.
		super.onRead(r);

		name = r.readString();
		description = r.readString();
		userClassId = r.readLong();
		statusChangedTime = r.readTime();
		status = r.readInt();
		usageLimit = r.readLong();
		warningThreshold = r.readLong();
		creationTime = r.readTime();
		ownerId = r.readLong();
		trialExpiration = r.readTime();
		trialDeletion = r.readTime();
		failureCount = r.readInt();
	}

	@Override
	protected void describe(final MessageSink s)
	{
		// These messages follow the parent's, in a fixed order of table entries that differs from
		// their index order.
		super.describe(s);

		s.showMessage(stringTable[15]);
		s.showMessage(stringTable[7]);
		s.showMessage(stringTable[6]);
		s.showMessage(stringTable[16]);
		s.showMessage(stringTable[9]);
		s.showMessage(stringTable[5]);
		s.showMessage(stringTable[13]);
		s.showMessage(stringTable[12]);
		s.showMessage(stringTable[11]);
		s.showMessage(stringTable[14]);
		s.showMessage(stringTable[8]);
		s.showMessage(stringTable[10]);
	}

	@Override
	protected QueryInfo createQueryInfo()
	{
		return schema;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	protected long nextId() throws Exception
	{
		// Ids come from the runtime monitor's counter, not from the database.
		return RuntimeState.getMonitor().next();
	}

	@Override
	protected RecordSource getSession()
	{
		return DatabaseManager.getQueue();
	}

	public String getName()
	{
		// Forces the lazy load so the field below holds stored data; onLoad turns any checked
		// failure into WrappedException2.
		onLoad();
		return name;
	}

	public String getDescription()
	{
		onLoad();
		return description;
	}

	public long getOwnerId()
	{
		onLoad();
		return ownerId;
	}

	private long getUserClassId()
	{
		onLoad();
		return userClassId;
	}

	public long getStatusChangedTime()
	{
		onLoad();
		return statusChangedTime;
	}

	public long getUsageLimit()
	{
		onLoad();
		return usageLimit;
	}

	public long getWarningThreshold()
	{
		onLoad();
		return warningThreshold;
	}

	public long getCreationTime()
	{
		onLoad();
		return creationTime;
	}

	public int getStatus()
	{
		onLoad();
		return status;
	}

	public void setName(String a) throws Exception
	{
		// The name is validated before it is assigned, so a rejected name throws and leaves the
		// old value in place.
		AccountManager.checkLoginName(a);

		name = a;

		// As in every setter here, the field is changed first and the inherited delete() is called
		// afterwards.
		delete();
	}

	public void setDescription(String a)
	{
		description = StringUtils.nullToEmpty(a);

		delete();
	}

	private void setUserClassId(long a)
	{
		userClassId = a;

		delete();
	}

	public void setOwnerId(long a)
	{
		ownerId = a;

		delete();
	}

	private void setStatusChangedTimeInternal(final long i)
	{
		statusChangedTime = i;

		delete();
	}

	public void setUsageLimit(final long i)
	{
		usageLimit = i;

		delete();
	}

	public void setWarningThreshold(final long i)
	{
		warningThreshold = i;

		delete();
	}

	public void setCreationTime(final long i)
	{
		creationTime = i;

		delete();
	}

	private void setStatus(int i)
	{
		status = i;

		// Each status change also records the current wall-clock time in milliseconds as
		// statusChangedTime.
		setStatusChangedTimeInternal(System.currentTimeMillis());
	}

	public Community()
	{
	}

	public Community(
		String name,
		String description,
		long usageLimit,
		long warningThreshold,
		long ownerId) throws Exception
	{
		// setName runs first and can throw before any other field is set; creationTime and the
		// status timestamp both take the current time.
		setName(name);
		setDescription(description);
		setUsageLimit(usageLimit);
		setWarningThreshold(warningThreshold);
		setOwnerId(ownerId);
		setCreationTime(System.currentTimeMillis());
		setStatus(STATUS_ACTIVE);
	}

	/**
	 * Returns the linked user class, falling back to the owner's user class
	 * when the stored one cannot be loaded.
	 */
	public UserAccount getUserClass() throws Exception
	{
		// Zero means no user class is linked, so the method returns null without any lookup.
		long id = getUserClassId();

		if (id == 0)
		{
			return null;
		}

		try
		{
			// Any Throwable from this load is swallowed, and control falls through to the
			// owner-based lookup below.
			return DatabaseManager.getHandler().loadUserClassById(id);
		}
		catch (Throwable more)
		{
		}

		// Fallback: fetches the user class through the owner id and stores its id, so the next
		// call loads it directly.
		UserAccount uc = DatabaseManager.getHandler()
			.getUserClassByCommunityId(getOwnerId());
		setUserClassId(uc.getId());

		return uc;
	}

	public void refreshUserClass(UserAccount userClass) throws Exception
	{
		// A user class whose domain differs from the owner is refused with
		// FreedomSecurityException before anything changes.
		if (userClass.getDomainId() !=
			this.getOwnerId())
		{
			throw new FreedomSecurityException(stringTable[18],stringTable[17]);
		}

		// Only a differing id is written, so passing the class that is already linked leaves the
		// record untouched.
		if (getUserClassId() != userClass.getId())
		{
			getName();

			setUserClassId(userClass.getId());
		}
	}

	public static long getActiveId()
	{
		return activeId;
	}

	public static Community getActiveCommunity() throws Exception
	{
		// The active id is passed here as a user class id.
		return DatabaseManager.getHandler()
			.getCommunityByUserClassId(getActiveId());
	}

	static void setActiveId(long i)
	{
		activeId = i;
	}

	public Map getDatumMap() throws Exception
	{
		// Created lazily on the first call; later calls return the same view.
		if (datumMap == null)
		{
			datumMap = new CommunityMapView(mapFactory, this);
		}

		return datumMap;
	}

	public void changeStatus(int status) throws Exception
	{
		setStatus(status);
	}

	@Override
	public void onLoad()
	{
		try
		{
			super.onLoad();
		}
		catch (Exception ex)
		{
			throw new WrappedException2(ex);
		}

	}

	public Domain getUsageRecord() throws Exception
	{
		return DatabaseManager.getHandler().getUsageRecord(
			getOwnerId());
	}

	/**
	 * Returns the usage total, cached for one minute.
	 */
	public long getUsageTotal() throws Exception
	{
		// The cache key is the record id in decimal; for example, id 42 gives the key "42".
		String key = Long.toString(getId());

		Long v = (Long) RuntimeState.getService().get(USAGE_CACHE_NAME, key);

		if (v == null)
		{
			// Stays 0 when the query returns no row.
			long count = 0;
			ResultSetQuery q = usageQuery.createQuery();
			q.setLong(1, getId());

			ResultSet rs = q.executeQuery2();
			if (rs.next())
			{
				count = rs.getLong(1);

				// While UserAccount.loopGuard is non-zero, the total is forced to 0 even when a
				// row was found.
				if (UserAccount.loopGuard != 0)
				{
					count = 0;
				}
			}

			v = new Long(count);

			// Both durations are 1 * 60 * 1000 = 60000 ms, and the value is cached whether it came
			// from the query or was forced to 0.
			RuntimeState.getService().put(USAGE_CACHE_NAME, key,
					  v, 1L, (1L * 60 * 1000), (1L * 60 * 1000));
		}

		return v.longValue();
	}

	public void recordUsage(long bytes) throws PathException
	{
		Domain e;
		try
		{
			e = getUsageRecord();
		}
		catch (Exception ex)
		{
			throw new WrappedException2(ex);
		}

		// The domain's own quota check runs before this community's limit is considered.
		e.checkQuota(bytes);

		long before;
		try
		{
			before = getUsageTotal();
		}
		catch (Exception ex)
		{
			AbstractLogger.getInstance().logErrorAt(0, ex);
			// A failure to compute the total is logged and reported as a PathException that
			// carries the community name.
			throw new PathException(getName());
		}

		long after = before + bytes;

		long limit = getUsageLimit();

		// A limit of -1 turns the check off, and zero or negative byte counts are never refused
		// here. Example: limit 1000, before 900 and bytes 200 give after 1100 > 1000, so the call
		// logs and throws.
		if (limit != -1 && bytes > 0)
		{
			if (after > limit)
			{
				try
				{
					// Any failure while building or writing this log line is ignored, so the
					// PathException below is still thrown.
					Log.logLevel(3, stringTable[2] +
							  getName() +
							  stringTable[4] +
							  getUsageRecord().getName() +
							  stringTable[3] + limit + stringTable[1] + after);
				}
				catch (Exception inner)
				{
				}

				throw new PathException(getName());
			}
			else if (after > getWarningThreshold() &&
					 before <= getWarningThreshold())
			{

			}
		}
	}

	public CommunityManagerDatum toDatum() throws Exception
	{
		Community community = this;

		UserAccount userClass = community.getUserClass();
		// With no linked user class, the datum gets a null user name and an id of 0.
		String userStringName = userClass == null ? null : userClass.getUserName();
		long communityId = userClass == null ? 0L : userClass.getId();

		// The active flag is true when this record's id equals the static activeId.
		CommunityManagerDatum cmd = new CommunityManagerDatum(
			community.getName(),
			userStringName,
			community.getDescription(),
			community.getUsageTotal(),
			community.getWarningThreshold(),
			community.getId(),
			communityId,
			community.countActiveItems(),
			community.getId() == Community.getActiveId(),
			community.getOwnerId());

		cmd.setStatus(community.getStatus());
		// The trial fields are assigned directly after construction, because the constructor does
		// not take them.
		cmd.trialDeletion = community.getTrialDeletion();
		cmd.trialExpiration = community.getTrialExpiration();

		return cmd;
	}

	public int countActiveItems() throws Exception
	{
		ResultSetQuery rsq = countQuery.createQuery();
		rsq.setLong(1, getId());
		// The second parameter is bound to false. The count is read from the first column of the
		// first row, so the query has to return a row.
		rsq.setBoolean(2, false);

		ResultSet rs = rsq.executeQuery2();

		rs.next();

		return rs.getInt(1);
	}

	/**
	 * Map view over the records that mapFactory finds for this community, keyed by each
	 * UserAccount's user name.
	 */
	private class CommunityMapView extends LazyRecordMap
	{
		CommunityMapView(RecordFinder finder, BaseEntity parent)
		{
			super(finder, parent);
		}

		@Override
		protected Object keyOf(EntityRecord record) throws Exception
		{
			// Every record in this map is cast to UserAccount, so it must be one.
			return ((UserAccount)record).getUserName();
		}
	}

	@Override
	public long getLockTimeout()
	{
		// Safe mode gives 5 * 60 * 1000 = 300000 ms; otherwise the timeout is 1 * 60 * 60 * 1000 =
		// 3600000 ms.
		boolean safeMode = RuntimeState.getService().isSafeMode();

		if (safeMode)
		{
			return (5 * 60 * 1000);
		}
		else
		{
			return (1 * 60 * 60 * 1000);
		}
	}

	public long getTrialExpiration()
	{
		onLoad();
		return trialExpiration;
	}

	public void setTrialExpiration(long trialExpiration)
	{
		this.trialExpiration = trialExpiration;
		// Setting a new trial expiration resets failureCount to 0, and recordFailure counts up
		// from there.
		this.failureCount = 0;
		delete();
	}

	public long getTrialDeletion()
	{
		onLoad();
		return trialDeletion;
	}

	public void setTrialDeletion(long trialDeletion)
	{
		this.trialDeletion = trialDeletion;
		delete();
	}

	public void recordFailure()
	{
		// Adds one per call; the count is persisted through writeValues along with the other
		// fields.
		++failureCount;
		delete();
	}

	// First step of decoding the string constants.
	private static char[] toChars(String s)
	{
		char[] c = s.toCharArray();
		// A one-character input has that character XORed with 'a'; longer inputs pass through
		// unchanged.
		if (c.length < 2) c[0] = (char)(c[0] ^ 'a');
		return c;
	}

	// Second step: XOR with a repeating five-character key.
	private static String decode(char[] c)
	{
		for (int i = 0, k = c.length; i < k; i ++)
		{
			// Position i uses key entry i % 5, so positions 0, 5 and 10 share a key character;
			// because XOR is its own inverse, the same step both encodes and decodes.
			c[i] = (char)(c[i] ^ (i % 5 == 0 ? ' ' :
								  (i % 5 == 1 ? '0' :
								   (i % 5 == 2 ? 23 :
									(i % 5 == 3 ? 'u' : 'a')))));
		}
		// Interning makes equal decoded constants share one String instance.
		return new String(c).intern();
	}
}
