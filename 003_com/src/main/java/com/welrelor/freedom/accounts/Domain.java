/*
 * Stores one domain's settings (name, description, quotas, user limits, trial fields and a
 * status-change timestamp) as a versioned record in the typeName table, and checks storage use
 * against its quotas. writeValues writes the field values in one fixed order, onRead reads them
 * back in that order, and describe lists the matching entries. All three include maxUsers only
 * when the patch tested by isFeatureEnabled is applied. Getters call onLoad before reading a
 * field, and setters call markDirty. checkQuota reads usage through the cached getDiskUsage and,
 * when a write first crosses the file quota, sendQuotaWarning schedules mail to the domain's user
 * and the admin.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.RecordSource;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.b.dao.LazyRecordMap;
import com.welrelor.b.dao.RecordFinder;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.WrappedException2;

import java.sql.ResultSet;
import java.util.Map;

public class Domain extends EntityRecord
{
	private String name;
	private String description;
	/**
	 * Holds the time in milliseconds of the last status change, stamped by applyStatus; the
	 * record's key comes from getId instead.
	 */
	private long domainId;
	private int status;
	private long quota;
	private long fileQuota;
	/**
	 * The constructor sets this to the creation time in milliseconds and it is stored with
	 * writeTime; the usage figure used by checkQuota comes from getDiskUsage instead.
	 */
	private long usage;
	/**
	 * Starts at -1, and stays at its current value on load when the feature is off, because onRead
	 * then skips it.
	 */
	private int maxUsers = -1;
	private int maxSyncMLUsers = -1;
	private long trialExpiration;
	private String friendlyDomainIDs;
	private long trialDeletion;
	private int trialCount;
	private boolean trialFlag;
	private boolean allowExternalAuthentication = true;

	/**
	 * One QueryInfo shared by every instance while the feature is enabled; see createQueryInfo.
	 */
	private static QueryInfo sharedState = new QueryInfo();
	/**
	 * Takes the domain's id as parameter 1, and its first result column is the usage read by
	 * getDiskUsage.
	 */
	SqlStatement domainQuery = new SqlStatement(strings[1]);
	private static final String cacheRegion = decode(toChars(""));
	/**
	 * A single finder shared by the ValueMap of every Domain.
	 */
	private static LengthCounterAdapter lookup = new LengthCounterAdapter();

	private Map lazyMap;

	public static final String typeName = decode(toChars(""));
	public static final int STATUS_ACTIVE = 1;
	public static final int STATUS_INACTIVE = 0;
	public static final int STATUS_PENDING = 2;

	/**
	 * Static, so it is shared by all instances; it only ever caches a true result.
	 */
	private static boolean featureEnabled;
	/**
	 * Filled by the static block, which runs at class load, before any instance field such as
	 * domainQuery reads strings[1].
	 */
	private static String[] strings = new String[21];

	static
	{
		strings[0] = decode(toChars(""));
		strings[1] = decode(toChars(""));
		strings[2] = decode(toChars(""));
		strings[3] = decode(toChars(""));
		strings[4] = decode(toChars(""));
		strings[5] = decode(toChars(""));
		strings[6] = decode(toChars(""));
		strings[7] = decode(toChars(""));
		strings[8] = decode(toChars(""));
		strings[9] = decode(toChars(""));
		strings[10] = decode(toChars(""));
		strings[11] = decode(toChars(""));
		strings[12] = decode(toChars(""));
		strings[13] = decode(toChars(""));
		strings[14] = decode(toChars(""));
		strings[15] = decode(toChars(""));
		strings[16] = decode(toChars(""));
		strings[17] = decode(toChars(""));
		strings[18] = decode(toChars(""));
		strings[19] = decode(toChars(""));
		strings[20] = decode(toChars(""));
	}

	/**
	 * Superclass values go first, then each field in an order that onRead must mirror exactly.
	 * maxUsers is written only when isFeatureEnabled is true, so writer and reader must get the
	 * same answer or every later field shifts.
	 */
	protected void writeValues(ValueWriter writer) throws Exception
	{
		super.writeValues(writer);
		writer.writeString(name);
		writer.writeString(description);
		writer.writeTime(domainId);
		writer.writeInt(status);
		writer.writeLong(quota);
		writer.writeLong(fileQuota);
		writer.writeTime(usage);
		if(isFeatureEnabled())
			writer.writeInt(maxUsers);
		writer.writeTime(trialExpiration);
		writer.writeTime(trialDeletion);
		writer.writeInt(trialCount);
		writer.writeBoolean(trialFlag);
		writer.writeInt(maxSyncMLUsers);
		writer.writeBoolean(allowExternalAuthentication);
		writer.writeString(friendlyDomainIDs);
	}

	/**
	 * Reads in the same order as writeValues; with the feature off, maxUsers is skipped and keeps
	 * its current value.
	 */
	protected void onRead(ResultReader reader) throws Exception
	{
		super.onRead(reader);
		name = reader.readString();
		description = reader.readString();
		domainId = reader.readTime();
		status = reader.readInt();
		quota = reader.readLong();		
		fileQuota = reader.readLong();
		usage = reader.readTime();
		if(isFeatureEnabled())
			maxUsers = reader.readInt();
		trialExpiration = reader.readTime();
		trialDeletion = reader.readTime();
		trialCount = reader.readInt();
		trialFlag = reader.readBoolean();
		maxSyncMLUsers = reader.readInt();
		allowExternalAuthentication = reader.readBoolean();
		friendlyDomainIDs = reader.readString();
	}

	/**
	 * Emits one entry per persisted field after the superclass's entries, and adds strings[19]
	 * under the same feature test that guards maxUsers.
	 */
	protected void describe(MessageSink sink)
	{
		super.describe(sink);
		sink.showMessage(strings[7]);
		sink.showMessage(strings[20]);
		sink.showMessage(strings[9]);
		sink.showMessage(strings[12]);
		sink.showMessage(strings[16]);
		sink.showMessage(strings[14]);
		sink.showMessage(strings[8]);
		if(isFeatureEnabled())
			sink.showMessage(strings[19]);
		sink.showMessage(strings[6]);
		sink.showMessage(strings[11]);
		sink.showMessage(strings[13]);
		sink.showMessage(strings[10]);		
		sink.showMessage(strings[18]);
		sink.showMessage(strings[15]);
		sink.showMessage(strings[17]);
	}

	protected QueryInfo createQueryInfo()
	{
		// With the feature on, every Domain uses the static sharedState; otherwise each call
		// builds a fresh QueryInfo.
		return (isFeatureEnabled()?sharedState:new QueryInfo());
	}

	public boolean isVersioned()
	{
		return true;
	}

	public String getTableName()
	{
		return typeName;
	}

	protected long nextId() throws Exception
	{
		return RuntimeState.getMonitor().next();
	}

	protected RecordSource getSession()
	{
		return DatabaseManager.getQueue();
	}

	public String getName()
	{
		// Like the other getters, this runs onLoad first so a lazily fetched record is filled
		// before the field is read; onLoad rethrows load failures unchecked.
		onLoad();
		return name;
	}

	public String getDescription()
	{
		onLoad();
		return description;
	}

	public long getDomainId()
	{
		onLoad();
		return domainId;
	}

	public long getDiskUsage() throws Exception
	{
		// Usage is cached per domain id in cacheRegion. On a miss, domainQuery runs with the id
		// and the result is cached; the value is the first column of the first row, or 0 when no
		// row comes back.
		String key = Long.toString(getId());
		Long howMany = (Long) RuntimeState.getService().getCached(cacheRegion, key);
		if(howMany == null)
		{
			ResultSetQuery query = domainQuery.prepare();
			query.setLong(1, getId());
			ResultSet rset = query.executeQuery2();
			long value = (rset.next() ? rset.getLong(1) : 0 );
			// Whenever UserAccount.loopGuard is nonzero, the queried value is replaced by 0 before
			// it is cached.
			if(UserAccount.loopGuard != 0)
				value = 0;
			howMany = new Long(value);
			RuntimeState.getService().putCached(cacheRegion, key, howMany, 1, 60000, 60000);
		}
		return howMany.longValue();
	}

	public long getQuota()
	{
		onLoad();
		return quota;
	}

	public long getFileQuota()
	{
		onLoad();
		return fileQuota;
	}

	public long getUsage()
	{
		onLoad();
		return usage;
	}

	public int getStatus()
	{
		onLoad();
		return status;
	}

	public int getMaxUsers()
	{
		onLoad();
		return maxUsers;
	}
	
	public int getMaxSyncMLUsers()
	{
		onLoad();
		return maxSyncMLUsers;
	}

	public void setName(String name) throws Exception
	{
		// The name is stored in lower case after AccountManager.checkNameCharacters accepts it; a
		// null name fails here at toLowerCase.
		String altName = name.toLowerCase();
		AccountManager.checkNameCharacters(altName);
		// Read before the new value is assigned, so oldName is the stored name.
		String oldName = this.getName();
		this.markDirty();
		int state = this.getState();
		// The store is renamed only when the state is neither 2 nor 0 and the lower-cased name
		// differs. The call comes before this.name changes, so the handler still sees the old name
		// on this object.
		if(state != 2
				&& state != 0
				&& ! altName.equals(oldName))
			((UserDirectory) DatabaseManager.getHandler()).renameDomainStore(this,altName);
		this.name = altName;
		((UserDirectory) DatabaseManager.getHandler()).uncacheDomain(this);
	}

	public void setDescription(String description)
	{
		// Null is stored as an empty string.
		this.description = StringUtils.nullToEmpty(description);
		this.markDirty();
	}

	private void setDomainId(long time)
	{
		this.domainId = time;
		this.markDirty();
	}

	public void setQuota(long quota)
	{
		this.quota = quota;
		this.markDirty();
	}

	public void setFileQuota(long fileQuota)
	{
		this.fileQuota = fileQuota;
		this.markDirty();
	}

	public void setUsage(long usage)
	{
		this.usage = usage;
		this.markDirty();
	}

	public void setFriendlyDomainIDs(String ids){
		this.friendlyDomainIDs = ids;
		this.markDirty();
	}
	
	private void applyStatus(int status)
	{
		this.status = status;
		// Every status change, even to the same value, also stamps domainId with the current time
		// and marks the record dirty.
		this.setDomainId(System.currentTimeMillis());
	}

	public void setMaxUsers(int maxUsers)
	{
		this.maxUsers = maxUsers;
		this.markDirty();
	}
	
	public void setMaxSyncMLUsers(int maxSyncMLUsers)
	{
		this.maxSyncMLUsers = maxSyncMLUsers;
		this.markDirty();
	}

	

	public Domain() {}

	/**
	 * New domains start active, with usage stamped with the creation time. setName runs first, so
	 * a rejected name fails before any other field is set.
	 */
	public Domain(String name, String description, long quota, long fileQuota)
			throws Exception
	{
		this.setName(name);
		this.setDescription(description);
		this.setQuota(quota);
		this.setFileQuota(fileQuota);
		this.setUsage(System.currentTimeMillis());
		this.applyStatus(STATUS_ACTIVE);
	}

	public void applyDatum(UserDomainDatum datum) throws Exception
	{
		this.setFileQuota(datum.getDiskQuota());
		// The file quota takes the datum's disk quota and the hard quota is set 20% above it: a
		// disk quota of 1000 gives fileQuota 1000 and quota 1200.
		this.setQuota( (long) ( datum.getDiskQuota() * 1.2));
		this.setDescription(datum.getDescription());
		this.setName(datum.getName());
		this.setMaxUsers(datum.getMaxusers());
		this.setMaxSyncMLUsers(datum.getMaxSyncMLUsers());
		this.setStatus(datum.getStatus());
		this.setTrialDeletion(datum.trialDeletion);
		// setTrialExpiration also resets trialCount to 0.
		this.setTrialExpiration(datum.trialExpiration);
		this.setAllowExternalAuthentication(datum.isAllowExternalAuthentication());
		this.setFriendlyDomainIDs(datum.getFriendlyDomainIDsSet());
	}

	public void setStatus(int status) throws Exception
	{
		this.applyStatus(status);
	}

	public void onLoad()
	{
		try
		{
			super.onLoad();
		} catch(Exception error)
		{
			// Wraps checked load failures so the getters need no throws clause.
			throw new WrappedException2(error);
		}
	}

	public Map getLazyMap() throws Exception
	{
		// Built on first use and then reused; entries are keyed by each Community's name through
		// ValueMap.keyOf.
		if(lazyMap == null)
			lazyMap = new ValueMap(lookup, this);
		return lazyMap;
	}

	public static long getDefaultDomainId()
	{
		return UserDomainDatum.getDefaultDomainId();
	}

	public static String getDefaultDomainName()
	{
		return UserDomainDatum.getDefaultDomainName();
	}

	public static Domain getDefaultDomain() throws Exception
	{
		long domainId  = getDefaultDomainId();
		return DatabaseManager.getHandler().findDomain(domainId);
	}

	public boolean isDefaultDomain()
	{
		try
		{
			return getId() == getDefaultDomainId();
		} catch (Exception e)
		{
			throw new WrappedException2(e);
		}
	}

	public UserDomainDatum toUserDomainDatum() throws Exception
	{
		UserDomainDatum datum = new UserDomainDatum(getId(),getName(),getDescription(),getDiskUsage(),getFileQuota(), getUserCount());
		datum.setMaxusers(getMaxUsers());
		datum.setMaxSyncMLUsers(getMaxSyncMLUsers());
		datum.setStatus(getStatus());
		datum.trialDeletion = getTrialDeletion();
		datum.trialExpiration = getTrialExpiration();
		datum.setNumSyncMLUsers(getSyncMLUserCount());
		datum.setAllowExternalAuthentication(this.allowExternalAuthentication);
		// Friendly domain ids are kept only when the antispam feature is on and
		// UserAccount.loopGuard is 0; every other path sets them to null.
		if(AntispamService.featureEnabled)
		{
		  datum.setFriendlyDomainIDs(this.friendlyDomainIDs );
		  if(UserAccount.loopGuard == 0)
			  return datum;
		}
		datum.setFriendlyDomainIDs((String) null);
		return datum;
	}
	public int getUserCount() throws Exception
	{
		return RuntimeState.getService().getSettings().countUsersInDomain(getId());
	}
	public int getSyncMLUserCount() throws Exception
	{		
		return SyncMetaService.instance.getNumberofSyncMLUSers(getId());
	}

	public long getLockTimeout()
	{
		// Clustered servers get a 5-minute lock timeout (300000 ms), others get 60 minutes
		// (3600000 ms).
		if (RuntimeState.getService().isClustered())
		{
			return 5 * 60 * 1000;
		} else
		{
			return 60 * 60 * 1000;
		}
	}

	private boolean isFeatureEnabled()
	{
		// Only a true result short-circuits, so a false result is checked again on the next call.
		if(featureEnabled)
	     return true;
	   
		try
		{
			FreedomServlet servlet = FreedomServlet.getInstance();
			featureEnabled = servlet.isPatchApplied(strings[0]);
		}
		catch (Throwable e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
			featureEnabled = false;
		}
		return featureEnabled;
	}

	public long getTrialExpiration()
	{
		onLoad();
		return trialExpiration;
	}

	public void setTrialExpiration(long timestamp)
	{
		trialExpiration = timestamp;
		// A new expiry restarts the trial count at 0.
		trialCount = 0;
		markDirty();
	}

	public long getTrialDeletion()
	{
		onLoad();
		return trialDeletion;
	}

	public void setTrialDeletion(long trialDeletion)
	{
	   this.trialDeletion = trialDeletion;
       markDirty();		
	}	
	
	
	public void incrementTrialCount()
	{
		trialCount++;
		markDirty();
	}
	
	

	public boolean getTrialFlag()
	{
		return trialFlag;
	}

	public void setTrialFlag(boolean flag)
	{
		trialFlag = flag;
		markDirty();
	}
	
	public boolean getAllowExternalAuthentication()
	{
		onLoad();
		return allowExternalAuthentication;
	}
	
	public void setAllowExternalAuthentication(boolean allowExternalAuthentication)
	{
		this.allowExternalAuthentication = allowExternalAuthentication;
		markDirty();
	}

	private class ValueMap extends LazyRecordMap
	{
		ValueMap(RecordFinder finder, BaseEntity owner)
		{
			super(finder, owner);
		}

		/**
		 * Records in the lazy map are Community objects keyed by their name.
		 */
		protected Object keyOf(Object record) throws Exception
		{
			Community grp = (Community) record;
			return grp.getName();
		}
	}

	/**
	 * Refuses a write of deltaBytes that would push usage above the hard quota, and warns when
	 * usage first crosses the file quota. With quota 1200 and file quota 1000: current 950 plus
	 * 100 gives 1050, which is allowed and sends a warning because 950 is not above 1000. From
	 * 1050, adding 100 gives 1150, allowed with no warning; adding 200 gives 1250, which throws.
	 */
	public void checkQuota(long deltaBytes)
	throws PathException
	{
		long current;
		try {
			// Usage comes from the cached getDiskUsage, so it can lag recent writes; a lookup
			// failure is logged and turned into a PathException carrying the domain name.
			current = getDiskUsage();
		} catch(Exception ex) {
			AbstractLogger.getInstance().logErrorAt(0, ex);
			throw new PathException(getName());
		}
		long newUsage = current + deltaBytes;
		long limit = getQuota();

		// A quota of -1 means no limit, and zero or negative deltas are never refused; usage is
		// still fetched first, so a lookup failure throws even then.
		if(limit == -1 || deltaBytes <= 0)
			return;
		else if(newUsage > limit) {
			Log.logLevel(3, strings[4]+getName()+strings[3]+limit+strings[2]+newUsage);
			throw new PathException(getName());
		}
		else if(newUsage > getFileQuota() && current <= getFileQuota())
			sendQuotaWarning();
	}

	/**
	 * Captures the id, the name and the file quota in whole megabytes (1048576000 bytes gives
	 * 1000), then schedules a task that formats the warning in the user's locale and mails it to
	 * that user and to the admin. Scheduling failures are logged with the domain name and not
	 * rethrown.
	 */
	private void sendQuotaWarning()
	{
	  try
		{
			final long domainId = getId();
			final String name = getName();
			final long fileQuotaMb = getFileQuota() / (1024 * 1024);
			RuntimeState.getService().scheduleTask(2, new Task()
			{
				public void execute() throws Exception
				{
					// The user is looked up by the domain's id.
					UserAccount user = DatabaseManager.getHandler().findUser(domainId);
					String message = MessageCatalog.formatMessage(
							MessageCatalog.getUserLocaleName(user.getId()), encodedText,
							new Object[]
							{ name, new Long(fileQuotaMb) });
					MailService.instance.sendSystemMail(user.getContactEmail(), message, "");
					UserAccount admin = DatabaseManager.getHandler().getAdmin();
					MessageCatalog.getUserLocaleName(admin.getId());
					MailService.instance.sendSystemMail(admin.getContactEmail(), message, "");
				}			
				// Decoded once when the task class loads; decodeString XORs each character with
				// one of five keys picked by its position modulo 5.
				private static final String encodedText = decodeString(
						decodeChars(""));  

				private static char[] decodeChars(String src)
				{
					char[] chrs = src.toCharArray();
					if(chrs.length < 2)
						chrs[0] = (char) (121 ^ chrs[0]);
					return chrs;
				}

				private static String decodeString(char[] chars)
				{
					char[] chrs = chars;
					for(int i = 0, len = chrs.length; i < len; i++)
					{
						char c = chrs[i];
						int keyval = 0;
						switch(i % 5)
						{
							case 0:
								keyval = 27;
								break;
							case 1:
								keyval = 93;
								break;
							case 2:
								keyval = 89;
								break;
							case 3:
								keyval = 21;
								break;
							default:
								keyval = 121;
								break;
						}
						chrs[i] = (char) ( c ^ (char) keyval);
					}
					String intern = new String(chrs);
					return intern.intern();
				}
			}, false);
		} catch(Throwable e)
		{
			AbstractLogger.getInstance().logErrorMessageAt(0, strings[5] + getName(), e);
		}
	}	
	
	 /**
	  * Turns a source into a char array for decode; a one-character source also has that character
	  * XORed with 44 first.
	  */
	 private static char[] toChars(String src)
	 {
	   char[] chrs = src.toCharArray();
	   if(chrs.length < 2)
	     chrs[0] = (char) (44 ^ chrs[0]);
	   return chrs;        
	 }
	 
	 /**
	  * XORs each character in place with a key picked by index modulo 5, cycling through five
	  * values, and returns the interned result so equal constants share one String.
	  */
	 private static String decode(char[] chars)
	 {
	    char[] chrs = chars;          
	    for(int i = 0, len = chrs.length; i < len; i++)
	     {
	      char c = chrs[i];
	      int keyval = 0;
	      switch(i % 5)
	       {
	        case 0: 
	          keyval = 85;
	          break;
	        case 1: 
	          keyval = 72;
	          break;
	        case 2: 
	          keyval = 7;
	          break;
	        case 3: 
	          keyval = 108;
	          break;          
	        default: 
	          keyval = 44;
	          break;
	       }
	      chrs[i] = (char) ( c ^ (char) keyval);
	     }
	    String intern = new String(chrs);
	    return intern.intern();        
	 }
}
