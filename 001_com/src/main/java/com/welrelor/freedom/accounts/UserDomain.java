package com.welrelor.freedom.accounts;

import com.welrelor.freedom.bootstrap.QuotaExceededException;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedRuntimeException;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent USERDOMAIN row: a mail domain, whose communities hold its users.
 * Fields are stored in the order that collectFieldNames lists them.
 */
public class UserDomain extends SqlPersistentObject
{
  public static final String TABLE_NAME = "USERDOMAIN";

  private static TableInfo mapper = new TableInfo();
  /**
   * Static, so one current domain is held per loaded class (the server's own domain).
   */
  private static long currentId;

  private String name;
  private String description;
  private long lastStatusChangeDate;
  private int status;
  private long diskQuota;
  private long diskQuotaSoft;
  private long creationDate;

  public UserDomain() {}

  /**
   * A new domain starts active, with its creation time and status change time set to now.
   */
  public UserDomain(String name, String description, long diskQuota, long diskQuotaSoft)
  {
    this.name = name;
    this.description = TextUtil.normalize(description);
    this.diskQuota = diskQuota;
    this.diskQuotaSoft = diskQuotaSoft;
    this.creationDate = System.currentTimeMillis();
    this.status = UserAccount.STATUS_ACTIVE;
    this.lastStatusChangeDate = creationDate;
    markModified();
  }

  public static long getCurrentId()
  {
    return currentId;
  }

  public static void setCurrentId(long domainId)
  {
    currentId = domainId;
  }

  public static UserDomain getCurrent() throws Exception
  {
    return EmbeddedDatabase.getSessionManager().findUserDomainById(getCurrentId());
  }

  public boolean isCurrent() throws Exception
  {
    return getId() == getCurrentId();
  }

  /**
   * Number of users of the domain, counted in the database.
   */
  /**
   * The domain as the manager pages show it (DomainTag): name, description as title, disk usage
   * as start time, soft quota as end time and number of users as type.
   */
  public com.welrelor.freedom.model.Session2 toInfo() throws Exception
  {
    return new com.welrelor.freedom.model.Session2(getId(), getName(), getDescription(), getDiskUsage(),
        getDiskQuotaSoft(), countUsers());
  }

  public int countUsers() throws Exception
  {
    ResultSetQuery query = new SqlUpdate("SELECT COUNT(*) FROM USERS WHERE IDdomain=?").prepare();
    query.setLong(1, getId());
    ResultSet rs = query.executeQuery2();
    int count = rs.next() ? rs.getInt(1) : 0;
    rs.close();
    return count;
  }

  /**
   * Disk space used by all users of the domain.
   */
  public long getDiskUsage() throws Exception
  {
    ResultSetQuery query = new SqlUpdate("SELECT SUM(diskUsage) FROM USERS WHERE IDdomain=?").prepare();
    query.setLong(1, getId());
    ResultSet rs = query.executeQuery2();
    long usage = rs.next() ? rs.getLong(1) : 0;
    rs.close();
    return usage;
  }

  /**
   * A quota of -1 means unlimited, and only a positive delta can fail. A failure to read usage is
   * logged and also reported as exceeded.
   */
  public void checkQuota(long delta) throws QuotaExceededException
  {
    long quota = getDiskQuota();
    if (quota == -1 || delta <= 0)
      return;
    long usage;
    try
    {
      usage = getDiskUsage();
    }
    catch (Exception ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new QuotaExceededException(getName());
    }
    if (usage + delta > quota)
      throw new QuotaExceededException(getName());
  }

  /**
   * The communities of this domain, by id.
   */
  public Map getRecordMap() throws Exception
  {
    ResultSetQuery query = new SqlUpdate("SELECT ID FROM COMMUNITY WHERE IDdomain=?").prepare();
    query.setLong(1, getId());
    ResultSet rs = query.executeQuery2();
    Map communities = new HashMap();
    while (rs.next())
    {
      long id = rs.getLong(1);
      communities.put(new Long(id), EmbeddedDatabase.getSessionManager().findCommunity(id));
    }
    rs.close();
    return communities;
  }

  /**
   * Rethrows unchecked so the getters can check the session without declaring exceptions.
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

  public String getName()
  {
    checkSession();
    return name;
  }

  public String getName4()
  {
    return getName();
  }

  public String getDescription()
  {
    checkSession();
    return description;
  }

  /** The domain's name, as HomeHandler's first callers store it for AccountTag (Base_DomainName). */
  public String getStatus()
  {
    return getName();
  }

  public int getDomainStatus()
  {
    checkSession();
    return status;
  }

  public long getDiskQuota()
  {
    checkSession();
    return diskQuota;
  }

  public long getDiskQuotaSoft()
  {
    checkSession();
    return diskQuotaSoft;
  }

  public long getCreationDate()
  {
    checkSession();
    return creationDate;
  }

  /** The domain's id, as DirectFilesServlet's first caller takes it (findUserByLogin, as UserEntry.timestamp). */
  public long getTimestamp() throws Exception
  {
    return getId();
  }

  public long getLastStatusChangeDate()
  {
    checkSession();
    return lastStatusChangeDate;
  }

  public void setName(String name)
  {
    this.name = name;
    markModified();
  }

  public void setDescription(String description)
  {
    this.description = TextUtil.normalize(description);
    markModified();
  }

  public void setDiskQuota(long diskQuota)
  {
    this.diskQuota = diskQuota;
    markModified();
  }

  public void setDiskQuotaSoft(long diskQuotaSoft)
  {
    this.diskQuotaSoft = diskQuotaSoft;
    markModified();
  }

  public void setStatus(int status)
  {
    this.status = status;
    this.lastStatusChangeDate = System.currentTimeMillis();
    markModified();
  }

  protected RecordStore createSession()
  {
    return EmbeddedDatabase.getPersistencyFactory();
  }

  /**
   * Ids come from the shared digest service, not from the table.
   */
  protected long generateId() throws Exception
  {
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
   * This order must match readFields and writeFields.
   */
  protected void collectFieldNames(FieldNameVisitor names)
  {
    super.collectFieldNames(names);
    names.addFieldName("name");
    names.addFieldName("description");
    names.addFieldName("lastStatusChangeDate");
    names.addFieldName("status");
    names.addFieldName("diskQuota");
    names.addFieldName("diskQuotaSoft");
    names.addFieldName("creationDate");
  }

  protected void readFields(PersistentReader reader) throws Exception
  {
    super.readFields(reader);
    name = reader.readString();
    description = reader.readString();
    lastStatusChangeDate = reader.readTimeMillis();
    status = reader.readInt();
    diskQuota = reader.readLong();
    diskQuotaSoft = reader.readLong();
    creationDate = reader.readTimeMillis();
  }

  protected void writeFields(PersistentWriter writer) throws Exception
  {
    super.writeFields(writer);
    writer.writeString(name);
    writer.writeString(description);
    writer.writeTimestamp(lastStatusChangeDate);
    writer.writeInt(status);
    writer.writeLong(diskQuota);
    writer.writeLong(diskQuotaSoft);
    writer.writeTimestamp(creationDate);
  }
}
