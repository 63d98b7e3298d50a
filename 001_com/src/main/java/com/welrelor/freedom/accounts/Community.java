/*
 * A stored community record in the COMMUNITY table, with name, description, manager, quotas,
 * status and trial dates. collectFieldNames, readFields and writeFields must list the same columns
 * in the same order for the mapping to hold. Setters mark the object modified; getters call
 * checkSession, which rethrows any failure unchecked. Disk usage is the sum over USERS rows of
 * this community and is cached per community for two minutes. checkQuota checks the owning domain
 * before this community's own hard quota. A static current id, shared by all instances, marks the
 * current community for toFolder, toDatum and getCurrent.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.bootstrap.QuotaExceededException;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.ExpiringCache;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedRuntimeException;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

public class Community extends SqlPersistentObject
{
  public static final int STATUS_ACTIVE = 2;
  public static final int STATUS_NONE = 0;
  public static final int STATUS_LOCKED = 1;
  public static final String TABLE_NAME="COMMUNITY";

  /**
   * Each instance builds its own statement; its only parameter is the community id.
   */
  SqlUpdate diskUsageQuery= new SqlUpdate("SELECT SUM(diskUsage) FROM USERS WHERE IDcommunity=?");

  /**
   * Static and shared by all communities, keyed by community id as a Long. An entry lives 120000
   * ms, so a change in usage may take up to two minutes to show in getDiskUsage.
   */
  private static ExpiringCache userCache;
  private static UserTable communityQuery;
  /**
   * Static counter shared by all instances; it counts the members in countUsers and loads the lazy
   * map in getUserMap.
   */
  private static UserKeyTable communityCounter = new UserKeyTable();
  /**
   * Built on first use by getUserMap and reused afterwards.
   */
  private Map userMap;
  private static TableInfo mapper;
  /**
   * Static, so all instances share one current community; it stays 0 until setCurrentId runs.
   */
  private static long currentId;

  private long creationDate;
  private long diskQuotaSoft;
  private long diskQuota;
  private int status;
  private long lastStatusChangeDate;
  private long domainId;

  private long managerId;
  private String description;
  private String name;


  public int countUsers() throws Exception
  {
    return communityCounter.count(this);
  }

  /**
   * With no manager, the folder gets a null label and manager id 0. The local managerId hides the
   * field of the same name.
   */
  public CommunityFolder toFolder() throws Exception
  {
    UserAccount user = getManager();
    String managerLabel = (user == null)? null : user.getUserName();
    long managerId = (user == null)? 0 : user.getId();

    return new CommunityFolder(
        getName5(),
        managerLabel,
        getDescription(),
        getDiskUsage(),
        getDiskQuotaSoft(),
        getId(),
        managerId,
        countUsers(),
        getId() ==  getCurrentId(),
        getDomainId()
        );
  }

  /**
   * Order matters: the domain's quota is checked first and may throw before this community is
   * looked at. A failed domain lookup is rethrown unchecked, while a failed usage lookup is logged
   * and reported as quota exceeded.
   */
  public void checkQuota(long delta) throws QuotaExceededException
  {
    UserDomain domain;
    try
    {
      domain = getDomain();
    } 
    catch (Exception ex)
    {
      throw new WrappedRuntimeException(ex);
    }

    domain.checkQuota(delta);

    long pendingDiskUsage, diskUsage;

    try
    {
      diskUsage = getDiskUsage();
    }
    catch (Exception ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new QuotaExceededException(getName5());
    }

    // Example: usage 900 plus delta 200 gives 1100. With quota 1000 that throws; with quota 1200
    // and soft quota 1000 it passes, since crossing the soft quota does not fail.
    pendingDiskUsage = diskUsage+delta;
    long quota = getDiskQuota();

    // A quota of -1 means no limit, and a delta of zero or less is never refused here.
    if (quota != -1 && delta > 0)	
      if ((pendingDiskUsage) > quota)
		  {
        throw new QuotaExceededException(getName5());
      }
		  else if (pendingDiskUsage > getDiskQuotaSoft())
		  {
        if (diskUsage <= getDiskQuotaSoft())
        {
          // crossing the soft quota is tolerated
        }
		  }
  }

  /**
   * On a cache miss it runs the SUM query for this id and caches the result. With no rows, or a
   * SUM over no users, the value is 0, because JDBC getLong returns 0 for SQL NULL.
   */
  public long getDiskUsage() throws Exception
  {
    Long k = new Long(getId());

    Long ret = (Long) userCache.get(k);

    if (ret == null) {
      ResultSetQuery query = diskUsageQuery.prepare();

      query.setLong(1, getId());

      ResultSet rs = query.executeQuery2();
      long val;

      if (rs.next()) 
        val = rs.getLong(1);
      else
        val = 0;
      rs.close();

      ret = new Long(val);
      
      userCache.put(k, ret, 0, 2 * 60 * 1000); //2 minutes
    }

    return ret.longValue();
  }

  public UserDomain getDomain() throws Exception
  {
    return EmbeddedDatabase.getSessionManager().getDomain(getDomainId());
  }

  /**
   * Wraps the checked exception so that the getters below need no throws clause.
   */
  public void checkSession()
  {
    try
    {
      super.checkSession();
    }
    catch (Exception ex)
    {
      throw new WrappedRuntimeException(ex);
    }
  }
  
  /**
   * Goes through updateStatus, so every status change also stamps lastStatusChangeDate. That
   * setter is what marks the object modified.
   */
  public void setStatus(int status) throws Exception
  {
    updateStatus(status);
  }

  public void changeStatus(int status) throws Exception { setStatus(status); }

  /**
   * Parameter 1 is this community's id and parameter 2 the order passed by the caller.
   */
  public Iterator listUsers(int order) throws Exception
  {
    Query query = communityQuery.createQuery();

    query.setLong(1, getId());
    query.setInt(2, order);

    return query.iterator();
  }

  /**
   * The map is keyed by user name, as CommunityUserMap.keyOf gives it.
   */
  public Map getUserMap() throws Exception
  {
    if (userMap == null)
      userMap = new CommunityUserMap(this, communityCounter, this);

    return userMap;
  }

  /** 003's name for the members of the community. */
  public Map getDatumMap() throws Exception { return getUserMap(); }

  public void remove2() throws Exception { delete(); }

  /**
   * Package-private, so only this package can move the current community; setActiveId is the same
   * call.
   */
  static void setCurrentId(long communityId)
  {
    currentId = communityId;
  }

  static void setActiveId(long communityId) { setCurrentId(communityId); }

  public static Community getCurrent() throws Exception
  {
    return EmbeddedDatabase.getSessionManager().getCommunity(getCurrentId());
  }

  public static long getCurrentId()
  {
    return currentId;
  }

  /**
   * A manager from another domain is refused with a LocalizedMessage. Setting the same manager
   * again changes nothing and leaves the object unmarked.
   */
  public void setManager(UserAccount manager) throws Exception
  {
    // check managerDomain is the communityDomain
    if (manager.getDomainId() != getDomainId())
      throw new LocalizedMessage(
          "Wrong domain",
          "The domain of the manager must be the same of the community");

    if (getManagerId() != manager.getId())
    {
      // The result is unused; the call runs checkSession before the id changes.
      this.getName5();
      setManagerId(manager.getId());
    }
  }

  /** 003's name for setting the manager (its user class). */
  public void writeValues(UserAccount manager) throws Exception { setManager(manager); }


  /**
   * Id 0 means no manager and returns null. If the lookup throws anything, the domain's default
   * manager is used instead and its id is stored, which marks the record modified.
   */
  public UserAccount getManager() throws Exception
  {
    long managerId = getManagerId();
    if (managerId != 0)
    {
      try
      {
        return EmbeddedDatabase.getSessionManager().getUser(managerId);
      }
      catch (Throwable t)
      {
        UserAccount defaultManager =
          EmbeddedDatabase.getSessionManager().getDefaultManager(getDomainId());
        setManagerId(defaultManager.getId());

        return defaultManager;
      }
    }
    else
      return null;
  }

  /**
   * setName checks the name through Registrar first and can throw. A new community gets the
   * current time as creation date and starts LOCKED.
   */
  public Community(
      String name,        
      String description,
      long diskQuota,
      long diskQuotaSoft,
      long domainId) throws Exception
  {
    setName(name);
    setDescription(description);
    setDiskQuota(diskQuota);
    setDiskQuotaSoft(diskQuotaSoft);
    setDomainId(domainId);
    setCreationDate(System.currentTimeMillis());

    updateStatus(Community.STATUS_LOCKED);
  }

  /**
   * Empty constructor, used where the fields are then filled by readFields from the store.
   */
  public Community() {}

  private void updateStatus(int status) {
    this.status = status;
    setLastStatusChangeDate(System.currentTimeMillis());
  }

  //setters
  public void setCreationDate(long creationDate) {
    this.creationDate = creationDate;
    markModified();
  }

  public void setDiskQuotaSoft(long diskQuotaSoft) {
    this.diskQuotaSoft = diskQuotaSoft;
    markModified();
  }

  public void setDiskQuota(long diskQuota) {
    this.diskQuota = diskQuota;
    markModified();
  }

  private void setLastStatusChangeDate(long lastStatusChangeDate) {
    this.lastStatusChangeDate = lastStatusChangeDate;
    markModified();
  }

  public void setDomainId(long domainId) {
    this.domainId = domainId;
    markModified();
  }

  private void setManagerId(long managerId) {
    this.managerId = managerId;
    markModified();
  }

  public void setDescription(String description) {
    // Stored as TextUtil.normalize gives it, so a later read may differ from the text passed in.
    this.description = TextUtil.normalize(description);
    markModified();
  }

  public void setName(String name) throws Exception
  {
    // The check comes before the assignment, so a refused name leaves the old one in place.
    Registrar.checkCommunityName(name);
    this.name = name;
    markModified();
  }

  //getters
  public int getStatus()
  {
    checkSession();
    return status;
  }

  public long getCreationDate()
  {
    checkSession();
    return creationDate;
  }

  public long getDiskQuotaSoft()
  {
    checkSession();
    return diskQuotaSoft;
  }

  public long getDiskQuota()
  {
    checkSession();
    return diskQuota;
  }

  public long getLastStatusChangeDate()
  {
    checkSession();
    return lastStatusChangeDate;
  }

  public long getDomainId()
  {
    checkSession();
    return domainId;
  }

  private long getManagerId()
  {
    checkSession();
    return managerId;
  }

  public String getDescription()
  {
    checkSession();
    return description;
  }

  public String getName()
  {
    return getName5();
  }

  public String getName5()
  {
    checkSession();
    return name;
  }

  /** 003's names: the owner is the community's domain, the user class its manager. */
  public String getName7() { return getName(); }

  public String getCommunityName() { return getName(); }

  public long getOwnerId() { return getDomainId(); }

  public UserAccount getUserClass() throws Exception { return getManager(); }

  public static long getActiveId() { return getCurrentId(); }

  public static Community getActiveCommunity() throws Exception { return getCurrent(); }


  protected RecordStore createSession()
  {
    return EmbeddedDatabase.getPersistencyFactory();
  }

  protected long generateId() throws Exception
  {
    // Ids come from the registry's digest service, not from the database.
    return ServiceRegistry.getDigest().nextId();
  }

  protected String getTableName()
  {
    return TABLE_NAME;
  }

  protected TableInfo getTableInfo()
  {
    return mapper;
  }

  /**
   * Runs once per class load and sets up the shared mapper, member query and two-minute usage
   * cache.
   */
  static
  {
    mapper = new TableInfo();

    communityQuery = new UserTable();
    userCache = new ExpiringCache(1, 2 * 60 * 1000);
  }

  /**
   * Twelve columns after those of the superclass. Their order must match readFields and
   * writeFields exactly.
   */
  protected void collectFieldNames(FieldNameVisitor names)
  {
    super.collectFieldNames(names);

    names.addFieldName("name");
    names.addFieldName("description");
    names.addFieldName("IDusermanager");
    names.addFieldName("lastStatusChangeDate");
    names.addFieldName("status");
    names.addFieldName("diskQuota");
    names.addFieldName("diskQuotaSoft");
    names.addFieldName("creationDate");
    names.addFieldName("IDdomain");
    names.addFieldName("trialExpiration");
    names.addFieldName("trialDeletion");
    names.addFieldName("failureCount");
  }

  protected void readFields(PersistentReader reader) throws Exception
  {
    super.readFields(reader);
    name = reader.readString();
    description = reader.readString();
    managerId = reader.readLong();
    // Dates are read as milliseconds and written back as timestamps, in the same column slots.
    lastStatusChangeDate = reader.readTimeMillis();
    status = reader.readInt();
    diskQuota = reader.readLong();
    diskQuotaSoft = reader.readLong();
    creationDate = reader.readTimeMillis();
    domainId = reader.readLong();
    trialExpiration = reader.readTimeMillis();
    trialDeletion = reader.readTimeMillis();
    failureCount = reader.readInt();
  }

  protected void writeFields(PersistentWriter writer) throws Exception
  {
    super.writeFields(writer);
    writer.writeString(name);
    writer.writeString(description);
    writer.writeLong(managerId);
    writer.writeTimestamp(lastStatusChangeDate);
    writer.writeInt(status);
    writer.writeLong(diskQuota);
    writer.writeLong(diskQuotaSoft);
    writer.writeTimestamp(creationDate);
    writer.writeLong(domainId);
    writer.writeTimestamp(trialExpiration);
    writer.writeTimestamp(trialDeletion);
    writer.writeInt(failureCount);
  }

  /** A trial community: when it expires and when it is deleted, the reminders sent about it. */
  private long trialExpiration;
  private long trialDeletion;
  /**
   * Raised by recordFailure and set back to 0 by setTrialExpiration.
   */
  private int failureCount;

  public long getTrialExpiration()
  {
    checkSession();
    return trialExpiration;
  }

  /** A new expiry starts the count of reminders again. */
  public void setTrialExpiration(long trialExpiration)
  {
    this.trialExpiration = trialExpiration;
    failureCount = 0;
    markModified();
  }

  public long getTrialDeletion()
  {
    checkSession();
    return trialDeletion;
  }

  public void setTrialDeletion(long trialDeletion)
  {
    this.trialDeletion = trialDeletion;
    markModified();
  }

  /**
   * Counts upward with no limit; only setTrialExpiration resets it.
   */
  public void recordFailure()
  {
    failureCount++;
    markModified();
  }

  /** ExpiryReminder's name: the warning level is the status, as mail/TrialUserCleaner sets it. */
  public void setWarningLevel(int level) throws Exception { setStatus(level); }

  /** The community as 003's services give it (as toFolder gives it to the older pages). */
  public com.welrelor.freedom.common.CommunityManagerDatum toDatum() throws Exception
  {
    // Takes the same values as toFolder, then adds the status and both trial dates.
    UserAccount user = getManager();
    com.welrelor.freedom.common.CommunityManagerDatum datum = new com.welrelor.freedom.common.CommunityManagerDatum(
        getName5(), user == null ? null : user.getUserName(), getDescription(), getDiskUsage(), getDiskQuotaSoft(),
        getId(), user == null ? 0 : user.getId(), countUsers(), getId() == getCurrentId(), getDomainId());
    datum.setStatus(getStatus());
    datum.trialDeletion = getTrialDeletion();
    datum.trialExpiration = getTrialExpiration();
    return datum;
  }
}
