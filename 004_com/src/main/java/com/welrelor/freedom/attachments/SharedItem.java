/*
 * Stores a persisted share record with a folder id, a name, a location, eight ACL slots and a
 * tag-encoded property string. bindValues, readColumns and describe all follow the same column
 * order: base columns, folder id, name, location, subclass extras, the eight ACL strings, then
 * properties. Subclasses therefore add columns only through the three hooks. Access decisions are
 * made per slot, slot 1 acts as "any slot", and a user whose id equals getId2() passes every slot
 * check. ShareData is the exchange format: fromShareData loads from it and toShareData builds one.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.freedom.cache.FreedomException2;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.persistence.AbstractScalar;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.TagCodec;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class SharedItem extends AbstractScalar
{
  /**
   * The row has exactly this many ACL columns, because bind, read and describe each loop MAX_SLOTS
   * times.
   */
  private final static int MAX_SLOTS = 8;

  public static TreeItem service;
  public static int instanceCount;

  private long folderId;
  private String name;

  private String location;
  /**
   * A null entry is an empty slot. It is stored as a SQL null and read back as null.
   */
  private ACLDatum[] acls = new ACLDatum[MAX_SLOTS];
  private String properties;

  protected void bindValues(ParamSetter setter) throws Exception
  {
    super.bindValues(setter);
    setter.setLong(folderId);
    setter.setString(name);
    setter.setString(location);
    bindExtraValues(setter);

    // Exactly one string is written per slot, null when the slot is empty, so the column count
    // never depends on how many ACLs are set.
    for(int idx = 0; idx < MAX_SLOTS; idx++)
    {
      ACLDatum a = acls[idx];
      setter.setString(a != null? a.writeToString(): null);
    }

    setter.setString(properties);
  }

  /**
   * These hooks are for subclass columns and are called just after location. The read and bind
   * versions must handle the same columns in the same order.
   */
  protected void readExtraValues(RowReader rowReader) throws Exception
  {
  }

  protected void bindExtraValues(ParamSetter setter) throws Exception
  {
  }

  protected void logExtraFields(MessageSink sink)
  {
  }
  protected void readColumns(RowReader rowReader) throws Exception
  {
    super.readColumns(rowReader);
    folderId = rowReader.readLong();
    name = rowReader.readString();
    location = rowReader.readString();
    readExtraValues(rowReader);

    // A null column sets the slot back to null, so a reused instance keeps no ACL from an earlier
    // row.
    for(int idx = 0; idx < MAX_SLOTS; idx++)
    {
      String acl = rowReader.readString();
      if (acl != null)
        acls[idx] = new ACLDatum(acl);
      else
        acls[idx] = null;
    }

    properties = rowReader.readString();
  }
  protected void describe(MessageSink sink)
  {
    super.describe(sink);
    sink.log(labels[2]);
    sink.log(labels[3]);
    sink.log(labels[1]);
    logExtraFields(sink);
    for(int idx = 0; idx < MAX_SLOTS; idx++)
    {
      // This logs one label per ACL column, with the index appended to labels[4], giving suffixes
      // 0 through 7.
      sink.log(labels[4] + idx);
    }
    sink.log(labels[0]);
  }
  public long getFolderId()
  {
    ensureLoaded();
    return folderId;
  }
  public String getName7()
  {
    ensureLoaded();
    return name;
  }
  public String getLocation()
  {
    ensureLoaded();
    return location;
  }
  /**
   * The map is decoded from the stored string on every call; to change the properties, pass a map
   * to setProperties.
   */
  public Map getProperties() throws Exception
  {
    ensureLoaded();
    return TagCodec.toMap(properties);
  }

  /**
   * Walks only the filled slots, in index order. Removal is not supported.
   */
  private class ACLIterator implements Iterator
  {
    private ACLIterator()
    {
      advance();
    }

    /**
     * Moves to the next non-null slot and stops with entry null at MAX_SLOTS. For example, with
     * slots 2 and 5 filled, the constructor stops at 2. The first next returns 2 and moves on to
     * 5, and the second returns 5 and leaves hasNext false.
     */
    private void advance()
    {
      entry = null;
      while (entry == null)
      {
        offset++;
        if (offset == MAX_SLOTS)
          break;

        entry = acls[offset];
      }
    }

    private ACLDatum entry;
    /**
     * Starts at -1 so that the first advance looks at slot 0.
     */
    private int offset = -1;

    public boolean hasNext()
    {
      return entry != null;
    }

    public Object next()
    {
      if (entry == null)
        throw new NoSuchElementException();

      ACLDatum tmp = entry;
      advance();
      return tmp;
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }

  public ShareData toShareData() throws Exception
  {
    ShareData data = new ShareData();
    data.ID = getId();
    data.shareName = getLocation();

    // copy the filled acl slots
    for (int i = 0; i < acls.length; i++)
    {
      if (acls[i] != null)
        data.setACL(i, acls[i]);
    }

    data.setShareProperties(getProperties());

    return data;
  }

  public void setFolder(ShareableDatum folder) throws Exception
  {
    folderId = folder.getId();
    markDirty();
  }

  public void setFolderId(long folderId) throws Exception
  {
    this.folderId = folderId;
    markDirty();
  }

  public void setName(String name)
  {
    this.name = name;
    markDirty();
  }

  public void setLocation(String location)
  {
    this.location = location;
    markDirty();
  }

  public void setProperties(Map v) throws Exception
  {
    // The new string encodes only v, starting from null rather than merging into the current
    // properties.
    properties = TagCodec.putAll(null, v);
  }

  SharedItem(ShareableDatum item, ShareData data, String name) throws Exception
  {
    // The folder id and the owning account are both taken from the given datum.
    this(item.getId(), item.fetch(), data, name);
  }

  SharedItem(long folderId, UserAccount user, ShareData data, String name) throws Exception
  {
    super(user);
    setFolderId(folderId);
    setName(name);
    fromShareData(data);
  }

  SharedItem(UserAccount user, ShareData data, String name) throws Exception
  {
    // The folder id stays 0 until setFolder or setFolderId is called.
    this(0, user, data, name);
  }

  SharedItem()
  {
  }

  public boolean isAllowed(UserAccount user, String password, int slot) throws Exception
  {
    // Slot 1 is a wildcard that passes if any of the eight slots allows the user.
    if (slot == 1)
      return isAllowedBy(user, password);
    else
      return isSlotAllowed(user, password, slot);
  }

  private boolean isSlotAllowed(UserAccount user, String password, int slot) throws Exception
  {
    // A matching user id skips the ACLs entirely. A null user goes straight to the slot, where an
    // empty slot means denial.
    if (user != null && user.getId() == getId2())
      return true;

    boolean allowed = false;
    ACLDatum entry = acls[slot];

    if (entry != null)
    {
      allowed = entry.isAllowed(fetch(), user, password);
    }

    return allowed;
  }

  public boolean isAllowedBy(UserAccount user, String password) throws Exception
  {
    // Returns at the first slot that allows the user. If all slots are empty and the id does not
    // match, the result is false.
    for (int idx = 0; idx < MAX_SLOTS; idx++)
      if (isSlotAllowed(user, password, idx))
        return true;

    return false;
  }

  public ShareableDatum getAncestor(int level) throws Exception
  {
    // Looks up the folder at the given level and casts it, so a result that is not a
    // ShareableDatum raises ClassCastException.
    return (ShareableDatum)RequestFactory.getInstance().findById(getFolderId(), level);
  }

  public void checkAccess(UserAccount user, String password) throws Exception
  {
    if (!isAllowedBy(user, password))
    {
      // Code 0 here marks a failed check over all slots, unlike code 2 from checkAccessAt.
      FreedomException2 f = new FreedomException2(0);
      throw f;
    }
  }

  public void checkAccessAt(UserAccount user, String password, int slot) throws Exception
  {
    if (!isAllowed(user, password, slot))
    {
      FreedomException2 f = new FreedomException2(2);
      throw f;
    }
  }

  /** copy the name, properties and ACLs from the specified share data */
  public void fromShareData(ShareData data) throws Exception
  {
    setLocation(data.shareName);
    setProperties(data.getShareProperties());

    // Every slot is replaced, so a slot that the data leaves empty becomes null here.
    for (int idx = 0; idx < acls.length; idx++)
    {
      acls[idx] = data.getACL(idx);
    }

    // Also marks the fetched account as modified, on top of the markDirty calls made by the
    // setters.
    fetch().markModified();
  }

  /**
   * Determine if this item is available to the user, ie if an entry allows the user,
   * or a password is used.
   */
  public boolean isAccessible(UserAccount user) throws Exception
  {
    for (int idx = 0; idx < acls.length; idx++)
    {
      ACLDatum acl = acls[idx];
      // Any slot that carries a password makes the item accessible before the user is tested, so
      // such a slot returns true for every user.
      if (acl != null && (acl.getPassword() != null || acl.isAllowed(user)))
        return true;
    }

    return false;
  }

  /** true if some slot allows the user without a password */
  public boolean canAccess(UserAccount anonymous) throws Exception
  {
    // Passes a null password, so only slots that allow this user without one, or a matching
    // getId2(), return true.
    return isAllowedBy(anonymous, null);
  }

  public Iterator aclIterator()
  {
    return new ACLIterator();
  }

  private static String[] labels =
  {
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
    decode(toXorChars("")),
  };
  private static char[] toXorChars(String s)  {         char[] chars = s.toCharArray();
if(chars.length < 2) chars[0] ^= 0x38;         return chars;     }    static private String decode(char[] r)  {          char[] _r=r;          int len = _r.length;        char c = 0;        for(int i=0;i<len;i++)        {          switch(i%5)          {            case 0: c= 0x2B; break;            case 1: c= 0x0C; break;            case 2: c= 0x71; break;            case 3: c= 0x30; break;            case 4: c= 0x38; break;          }          _r[i] = (char) (_r[i] ^ c);        }        return new String(_r).intern();}
}
