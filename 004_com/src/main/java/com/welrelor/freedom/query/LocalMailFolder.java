/*
 * Models a mail folder stored both as a database row and as a directory on disk, with cached mail
 * and read counts, per-account sequence numbers and optional links to another folder. Rows are
 * read through readColumns and written through bindValues, and setters call requestUpdate so the
 * row is marked for saving. Count changes made by addMails and addReadMails update the in-memory
 * fields at once and are also queued on a FolderCounter that the connection engine runs to write
 * them to the table. Moving, renaming, inserting and deleting keep the folder's directory in step
 * with its place in the tree, and buildDatum turns the folder into the client view with
 * permissions and counts.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.SharedItem;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.persistence.QueryOnly;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TagCodec;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.WrappedThrowable;

import java.io.File;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LocalMailFolder extends ShareableDatum {
  protected String description;
  protected boolean systemFolder;
  /**
   * Cached totals for the folder; a negative value read from the row makes readColumns rebuild
   * both from the database.
   */
  protected int mails, readMails;
  /**
   * Owner's sequence value; starts at 1, the same value getSequence reports for other accounts
   * with no stored row.
   */
  private long lastSequence = 1L;
  private String propertiesText;
  /**
   * Child type codes allowed under a folder; 6 is the code this class returns from getTypeCode.
   */
  private static final int typeCodes[] = new int[]{6,7,};
  private static TableMetadata metadata = new TableMetadata();

  protected int getParentTypeId() { return getTypeCode(); }
  protected int[] getChildTypes() { return typeCodes; }

  public LocalMailFolder() {}

  /**
   * Rejects a blank or whitespace-only name, then copies description, system flag and properties
   * from the datum; each setter marks the row for update.
   */
  public LocalMailFolder(
      com.welrelor.freedom.common.MailFolderDatum datum, com.welrelor.freedom.user.UserAccount account) throws Exception {
    super(datum, account);
    if (getName5().trim().length() == 0)
      throw new FreedomException(strings11[17]);
    applyDescription(getDescription());
    setSystemFolder(datum.getIsSystemFolder());
    setProperties(datum.getProperties());
  }

  protected void describe(com.welrelor.db.MessageSink sink) {
    super.describe(sink);
    sink.log(strings11[24]);
    sink.log(strings11[22]);
    sink.logLine(strings11[23], false);
    sink.logLine(strings11[20], false);
    sink.log(strings11[21]);
    sink.log(strings11[19]);
  }

  protected void bindValues(com.welrelor.db.ParamSetter params) throws Exception {
    super.bindValues(params);
    params.setString(description);
    params.setBoolean(systemFolder);
    params.setInt(mails);
    params.setInt(readMails);
    params.setLong(lastSequence);
    params.setString(propertiesText);
  }

  protected void bindKeyValues(com.welrelor.db.ParamSetter params) throws Exception {
    super.bindValues(params);
    params.setString(description);
    params.setBoolean(systemFolder);
    params.setLong(lastSequence);
    params.setString(propertiesText);
  }

  /**
   * Reads must follow the same column order bindValues writes: description, system flag, the two
   * counts, sequence, properties. refreshCounts runs in the middle of the read, before the
   * sequence and properties columns are consumed.
   */
  protected void readColumns(com.welrelor.db.RowReader reader) throws Exception {
    super.readColumns(reader);
    description = reader.readString();
    systemFolder = reader.readBoolean();
    mails = reader.readInt();
    readMails = reader.readInt();
    // negative counts are recomputed from the database
    if (mails < 0 || readMails < 0)
      refreshCounts();
    lastSequence = reader.readLong();
    propertiesText = reader.readString();
  }

  protected TableMetadata createPlan() {
    return metadata;
  }

  protected int getTypeCode() { return 6; }

  public String getTableName() { return TYPE_NAME; }

  private void applyDescription(String s) { description = s; requestUpdate(); }
  public void setSystemFolder(boolean b) { 
    systemFolder = b;
    requestUpdate();
  }
  /**
   * ensureLoaded comes first so a lazily loaded folder reads its row before the field is returned.
   */
  public String getDescription() { ensureLoaded(); return description; }
  public boolean isSystemFolder() { ensureLoaded(); return systemFolder; }

  /**
   * Looks up the stored sequence for one account on this folder; returns -1 when that account has
   * no row, which callers treat as absent.
   */
  private long querySequence(UserAccount account) throws Exception {
    ResultSetSource source = selectSequence.prepare();
    source.setLong(account.getId());
    source.setLong(getKey());
    ResultSet rows = source.queryResults();
    return rows.next() ? rows.getLong(1) : -1L;
  }

  /**
   * The folder owner (account id equal to getId2) uses the in-memory lastSequence; any other
   * account gets its own stored value, or 1 when querySequence returns -1.
   */
  public long getSequence(UserAccount account) throws Exception {
    if (getId2() == account.getId()) {
      ensureLoaded();
      return lastSequence;
    }

    long sequence = querySequence(account);
    if (sequence == -1L) sequence = 1L;
    return sequence;
  }

  /**
   * With verbose off, the owner only updates lastSequence and marks the row, and another account
   * with no row gets one inserted and stops there; an account that already has a row falls through
   * to the update. With verbose on, all the steps that apply run in turn.
   */
  public void saveSequence(UserAccount account) throws Exception {
    boolean flag = verbose;
    if (getId2() == account.getId()) {
      lastSequence = computeSequence();
      requestUpdate();
      if (!flag) return;
    }
    if (querySequence(account) == -1L) {
      com.welrelor.db.query.RowCounter insert = insertSequence.prepare();
      insert.setLong(account.getId());
      insert.setLong(getKey());
      insert.setLong(computeSequence());
      insert.rowCount();
      if (!flag) return;
    }
    com.welrelor.db.query.RowCounter update = updateSequence.prepare();
    update.setLong(computeSequence());
    update.setLong(account.getId());
    update.setLong(getKey());
    update.rowCount();
  }

  /**
   * The folder key is narrowed to int, so keys above the int range wrap around.
   */
  public int getImapUIDValidity() throws Exception {
    return (int) getKey();
  }

  static private SimpleQuery selectSequence = new SimpleQuery(
      decode(toXorChars("")));
  static private SimpleUpdate insertSequence = new SimpleUpdate(
      decode(toXorChars("")));
  static private SimpleUpdate updateSequence = new SimpleUpdate(
      decode(toXorChars("")));

  /**
   * Current sequence comes from CounterCache, keyed by owner id and folder key; hasImapRecent
   * compares it with the stored value.
   */
  public long computeSequence() throws Exception {
    return CounterCache.instance.getCount(getId2(), getKey());
  }

  /**
   * A linked folder reports its target's count; negative cached values are shown as 0 rather than
   * exposed.
   */
  public int getMails() throws Exception {
    if (isLinked()) {
      LocalMailFolder target = (LocalMailFolder)followLink(1);
      return target.getMails();
    }

    ensureLoaded();
    return (mails >= 0) ? mails : 0;
  }

  /**
   * followLink(1) gives the folder whose counts are real. Owners get its cached readMails, while
   * other accounts get a row count from selectReadCount bound to their account id and the target
   * key.
   */
  public int getReadMailCount(UserAccount account) throws Exception {
    LocalMailFolder target = (LocalMailFolder)followLink(1);
    if (isOwner(account))
      return target.readMails;

    com.welrelor.db.query.ResultSetSource source = selectReadCount.prepare();
    int index = 1;
    source.setLong(index++, account.getId());
    source.setLong(index++, target.getKey());
    return source.count();
  }

  static private SimpleQuery selectReadCount = new SimpleQuery(
      decode(toXorChars("")));
  static private SimpleQuery selectMailCount = new SimpleQuery(
      decode(toXorChars("")));

  // one counter per folder, registered with the engine
  private FolderCounter getCounter() {
    try {
      FolderCounter counter = null;
      String key = strings11[4] + getId();
      counter = (FolderCounter) ConnectionManager.getEngineSettings().getConnectionInfo().get(key);
      if (counter == null) {
        LogFacade.log(4, strings11[3] + key);
        counter = new FolderCounter();
        ConnectionManager.getEngineSettings().getConnectionInfo().put(key, counter);
        ConnectionManager.execute(2, counter, false);
      }
      return counter;
    } catch (Exception e) {
      throw new WrappedThrowable(e);
    }
  }

  /**
   * Collects count deltas for one folder and writes them in a single update when run.
   */
  private class FolderCounter implements Runnable {
    private int pendingAdds;
    private int pendingReads;
    /**
     * Despite its name, holds the folder's getId() value, used as the third parameter of
     * updateCounts.
     */
    private long timestamp;
    private static String decoded[] = new String[]{
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")), xorDecode(toXorChars("")),};
    FolderCounter() throws Exception { timestamp = getId(); }

    /**
     * Does nothing when both deltas are zero. Otherwise binds adds, reads and the folder id, runs
     * the update and calls startEngine; any Throwable is logged with the id and not rethrown.
     */
    public void run() {
      try {
        if (pendingAdds != 0 || pendingReads != 0) {
          LogFacade.log(4, decoded[1] + timestamp
              + decoded[3] + pendingAdds 
              + decoded[2] + pendingReads);
          com.welrelor.db.query.RowCounter update = 
              updateCounts.prepare();
          update.setInt(1, pendingAdds);
          update.setInt(2, pendingReads);
          update.setLong(3, timestamp);
          update.rowCount();
          ConnectionManager.startEngine();
        }
      } catch (Throwable t) {
        AbstractLogger.getInstance().logMessageException(
            0,
            decoded[0] + timestamp,
            t);
      }
    }

    private static char[] toXorChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) chars[0] ^= 0x31;
      return chars;
    }

    /**
     * Changes characters in place, mixing each with one of five values chosen by index modulo 5,
     * and returns an interned String.
     */
    private static String xorDecode(char[] chars) {
      int length = chars.length;
      for (int i = 0; length > i; i++)
        chars[i] ^= i % 5 == 0 ? 93 :
            i % 5 == 1 ? 21 :
            i % 5 == 2 ? 56 :
            i % 5 == 3 ? 69 : 49;
      return new String(chars).intern();
    }
  }

  /**
   * Linked folders ignore mail additions, since their counts belong to the target. The delta is
   * queued for the database only when getState() is not 2; for example, addMails(3) on a folder
   * with 5 mails makes mails 8 and adds 3 to the counter's pending adds.
   */
  synchronized void addMails(int count) throws Exception {
    LogFacade.log(4, strings11[0] + count);
    if (!isLinked()) {
      mails += count;
      if (getState() != 2)
        getCounter().pendingAdds += count;
    }
  }

  /**
   * Unlike addMails, this runs for linked folders too. Both methods are synchronized on the
   * folder, but the counter it reaches may be shared with other folder objects holding the same
   * id.
   */
  synchronized void addReadMails(int count) {
    LogFacade.log(4, strings11[11] + count);
    readMails += count;
    if (getState() != 2)
      getCounter().pendingReads += count;
  }

  static private SimpleUpdate updateCounts = 
      new SimpleUpdate(decode(toXorChars("")));

  private MailFolderDatum createDatum() {
    return new com.welrelor.freedom.common.MailInFolderDatum(getName5());
  }

  /**
   * Builds the client-side folder view. Permission codes 2, 3 and 4 set canWrite, canDelete and
   * canCreateSubfolders. With a linked share they come from the share and the link password,
   * otherwise from isVisibleTo; when verbose is on, isVisibleTo is used in both cases.
   */
  public Datum buildDatum(final UserAccount account, 
      final ServerContext ctx) throws Exception {
    final boolean flag = verbose;
    final MailFolderDatum datum = createDatum();
    datum.setId(getKey());
    datum.setDescription(getDescription());

    datum.setIsSystemFolder(isSystemFolder());
    final SharedItem item = getLinkedShare();
    if (item != null) {
      datum.canDelete = getLinkedShare().isAllowed(account, getLinkPassword(),
          3);
      datum.canWrite = 
        getLinkedShare().isAllowed(account, getLinkPassword(),
          2);
      datum.canCreateSubfolders = 
          getLinkedShare().isAllowed(account, getLinkPassword(),
            4);
      if (flag) {
        datum.canDelete = isVisibleTo(account, 3);
        datum.canWrite  = isVisibleTo(account, 2);
        datum.canCreateSubfolders = isVisibleTo(account, 4);
      }
    } else {
      datum.canDelete = isVisibleTo(account, 3);
      datum.canWrite  = isVisibleTo(account, 2);
      datum.canCreateSubfolders = isVisibleTo(account, 4);
    }

    datum.mails = getMails();

    // New mail is the total minus the read count for this account, e.g. 10 mails with 3 read gives
    // 7.
    final int readCount = getReadMailCount(account);
    final int mailCount = datum.mails;
    datum.setNewMails(mailCount - readCount);

    datum.setHasImapRecent(hasImapRecent(account));
    datum.setImapUIDValidity(getImapUIDValidity());

    String name = getName5();
    // Two fixed folder names mark the folder as outgoing.
    datum.setIsOutgoing(name.equals(strings11[7])
      || name.equals(strings11[6]));

    if (isShared())
      datum.getShareSettings().shareData = getShares();

    // With a linked share and verbose off, each of the 8 access flags comes from the share and the
    // method returns early; because item is not null here, isOwner is always false on that path.
    // Without a share, every flag is set true.
    if (item != null) {
      LinkData linkData = toLinkData();
      datum.getShareSettings().linkData = linkData;
      for (int i=0; i<8; i++) {
        datum.getShareSettings().accessFlags[i] = item.isAllowed(getAccount(), 
            linkData.linkPassword, i);
        if (flag) break;
      }
      if (!flag) {
        datum.isOwner = item == null && getId2() == account.getId();
        datum.setProperties(getProperties());
        return datum;
      }
    }
    for (int i=0; i<8; i++) {
      datum.getShareSettings().accessFlags[i] = true;
      if (flag) break;
    }
    datum.isOwner = item == null && getId2() == account.getId();
    datum.setProperties(getProperties());
    return datum;
  }

  public Datum toGroupDatum() throws Exception {
    final MailFolderGroupDatum groupFolder = new MailFolderGroupDatum(getName5());
    groupFolder.setId(getKey());
    return groupFolder;
  }

  /**
   * When the tree has no parent and the parent id equals a value from the fetched row, the mail
   * manager's root stands in as parent.
   */
  public TreeItem loadParent() throws Exception {
    TreeItem parent = super.loadParent();
    if (parent == null && getParentId() == fetch().getLong(strings11[1]))
      return MailManager.instance.getRoot(RuntimeContext.getContext(), fetch());
    else
      return parent;
  }

  /**
   * Rebuilds both totals from the database and writes them back. A linked folder keeps its current
   * mail count and only recomputes the read count. Fields change only after the update succeeds;
   * failures are logged with the folder key and swallowed, so callers such as readColumns carry
   * on.
   */
  public void refreshCounts() {
    long folderId = 0;
    try {
      folderId = getKey();
      AbstractLogger.getInstance().logMessage(4, strings11[9] + folderId);
      int mailCount = mails;
      if (!isLinked())
        mailCount = queryMailCount();
      int read = queryUnseenCount();
      com.welrelor.db.query.RowCounter update = updateTotals.prepare();
      int index = 1;
      update.setInt(index++, mailCount);
      update.setInt(index++, read);
      update.setLong(index++, folderId);
      update.rowCount();
      mails = mailCount; readMails = read;
    } catch (Throwable t) {
      AbstractLogger.getInstance().logMessageException(
        0,
        strings11[8] + folderId, t);
    }
  }

  /**
   * Counts mails in the link target when linked, else in this folder; assumes the query always
   * returns one row.
   */
  private int queryMailCount() throws Exception {
    long folderId = 0;
    if (isLinked())
      folderId = resolveLinkTarget(1);
    else
      folderId = getKey();

    com.welrelor.db.query.ResultSetSource source = selectMailCount.prepare();
    int index = 1;
    source.setLong(index++, folderId);
    java.sql.ResultSet rows = source.queryResults();
    rows.next();
    int count = rows.getInt(1);
    rows.close();
    return count;
  }

  static private SimpleQuery selectUnseenCount = new SimpleQuery(
      decode(toXorChars("")));

  /**
   * Only an owner gets a fresh count from the database, bound with the folder id and true; others
   * get the cached readMails unchanged.
   */
  private int queryUnseenCount() throws Exception {
    if (isOwner(getAccount())) {
      long folderId = 0;
      if (isLinked())
        folderId = resolveLinkTarget(1);
      else
        folderId = getKey();

      com.welrelor.db.query.ResultSetSource source = selectUnseenCount.prepare();
      source.setLong(folderId);
      source.setBoolean(true);

      java.sql.ResultSet rows = source.queryResults();
      rows.next();
      int count = rows.getInt(1);
      rows.close();
      return count;
    } else
      return readMails;
  }

  static private SimpleUpdate updateTotals = 
      new SimpleUpdate(decode(toXorChars("")));

  /**
   * Adding a child is a move that fires the insert event and adjusts counts.
   */
  public boolean addChild(TreeItem item) throws Exception {
    return moveFolder(item, true, true);
  }

  private long computeMaxSequence() throws Exception {
    return CounterCache.instance.getTotal(getId2(), getKey());
  }

  /**
   * Reparents a message or a folder and moves its file or directory to match. For a message with
   * adjustCounts set, the destination gains one mail (and one read mail if already read) and the
   * message gets the current total as its sync time. The old parent folder loses the same counts
   * and a row linking the new folder key to the message key is inserted.
   */
  public boolean moveFolder(TreeItem item, boolean fireEvent, 
      boolean adjustCounts) throws Exception {
    TreeItem oldParent = item.loadParent();
    boolean added = false;
    File from = null, to = null;
    if (item instanceof MailMessage) {
      MailMessage message = (MailMessage)item;
      if (adjustCounts) {
        addMails(1);
        message.setSyncTime(computeMaxSequence());
        if (message.isRead(message.fetch()))
          addReadMails(1);
      }
      // Taken before super.addChild, because after the move getFile() gives the path under the new
      // parent.
      File existingFile = message.getExistingFile();
      added = super.addChild(item);
      if (existingFile != null) {
        from = message.getFile();
        to = existingFile;
        // The file is renamed from its old place to the new path; from is the new location and to
        // the old one, matching the folder branch.
        FileUtils.renameOrThrow(existingFile, from);
      }
      if (oldParent != null && oldParent instanceof LocalMailFolder) {
        LocalMailFolder oldFolder = (LocalMailFolder)oldParent;
        oldFolder.addMails(-1); 
        if (message.isRead(message.fetch()))
          oldFolder.addReadMails(-1);
        com.welrelor.db.query.RowCounter insert = 
            insertChildQuery.prepare();
        int index = 1;
        insert.setLong(index++, getKey());
        insert.setLong(index++, item.getKey());
        insert.rowCount();
      }

      message.markFetched(this instanceof MailOutFolder);
      if (fireEvent) {
        final long folderId = getKey();
        final long total = message.getSyncTime();
        // The insert event is scheduled rather than sent at once, and carries the message's sync
        // time as a single-item list.
        RuntimeContext.getContext().scheduleTask(1, 
            new ThrowingRunnable() {
          public void run() throws Exception {
            MailManager.instance.fireInsertEvent(folderId, 
                Collections.singletonList(new Long(total)));
          }}, false);
      }
    } else if (item instanceof LocalMailFolder) {
      // Sibling names are unique without regard to case; the item itself or a folder with the same
      // key does not count as a clash.
      TreeItem existing = findChild(item.getName5());
      if (existing != null && existing != item && item.getKey() != existing.getKey())
        throw new FreedomException(strings11[10], new Object[]{item.getName5()});

      LocalMailFolder folder = (LocalMailFolder)item;
      // Old directory is taken before the reparent; getDataDir creates it if missing, so it is not
      // null unless the folder has no parent.
      File oldDir = folder.getDataDir();
      added = super.addChild(item);
      if (oldDir != null) {
        File newDir = folder.getDirectory(false);
        FileUtils.renameOrThrow(oldDir, newDir);
        from = newDir;
        to = oldDir;
      }
      folder.setTreeId(getTreeId());
    }
    // The moved item takes this folder's getId2 value.
    item.setId(getId2());
    // task that moves the file back to its former place if it still exists
    if (from != null && to != null) {
      final File from2 = from, to2 = to;
      RuntimeContext.getContext().runTaskNow(1, 
          new ThrowingRunnable() {
        public void run() throws Exception {
          if (from2.exists())
            FileUtils.renameOrThrow(from2, to2);
        }}, false);
    }
    return added;
  }

  private final static SimpleUpdate insertChildQuery =
      new SimpleUpdate(decode(toXorChars("")));

  /**
   * True when the current counter value differs from the sequence saved for this account, for
   * example 12 against 9.
   */
  public boolean hasImapRecent(UserAccount account) throws Exception {
    return computeSequence() != getSequence(account);
  }

  public File getDataDir() throws Exception {
    return getDirectory(true);
  }

  /**
   * Encoding and decoding replace name fragments using two maps, one the inverse of the other.
   */
  static public String encodeName(String name) {
    return TextUtils.replaceEach(name, encodeMap);
  }

  static public String decodeName(String name) {
    return TextUtils.replaceEach(name, decodeMap);
  }

  static private HashMap encodeMap = new HashMap(), 
      decodeMap = new HashMap();
  static {
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));
    encodeMap.put("", decode(toXorChars("")));

    // decodeMap is built by swapping each encodeMap entry; if two keys shared one value, only one
    // of them would survive in decodeMap.
    java.util.Iterator entries = encodeMap.entrySet().iterator();
    Map.Entry entry = null;    
    while (entries.hasNext()) {
      entry = (Map.Entry)entries.next();
      decodeMap.put(entry.getValue(), entry.getKey());
    }
  }

  /**
   * Cached encoded name; setName clears it so the new name is encoded next time.
   */
  private String cachedDirName;
  private String getDirectoryName() {
    if (cachedDirName == null)
      cachedDirName = encodeName(getName5());
    return cachedDirName;
  }

  /**
   * Linked folders resolve to the target's directory, and a folder without a parent has none. The
   * folder nests inside its parent's directory only when the parent is a LocalMailFolder, not a
   * MailFolderGroup, and has a type code other than 6. Otherwise, or when verbose is set, it sits
   * under the mail root directory resolved for the fetched row. afterRename true also creates the
   * directory if it is absent.
   */
  public File getDirectory(boolean afterRename) throws Exception {
    if (isLinked()) {
      LocalMailFolder target = (LocalMailFolder)followLink(1);
      return target.getDirectory(afterRename);
    } else {
      File dir = null;
      TreeItem parent = loadParent();
      if (parent == null) return null;
      if (parent != null && parent instanceof LocalMailFolder
        && !(parent instanceof MailFolderGroup) && ((LocalMailFolder)parent).getTypeCode() != 6) {
        File parentDir = ((LocalMailFolder)parent).getDirectory(afterRename);
        dir = new File(parentDir, getDirectoryName());
      }
      if (dir == null || verbose) {
        File rootDir = ConnectionManager.getHandler().resolveDirectory(MailManager.rootDir, fetch());
        dir = new File(rootDir, getDirectoryName());
      }
      if (afterRename && !dir.exists())
        dir.mkdirs();
      return dir;
    }
  }

  static final private SimpleUpdate deleteQuery = 
      new SimpleUpdate(decode(toXorChars("")));

  /**
   * Only unlinked folders remove data: groups keep their directory, and getDataDir may create the
   * directory just before it is deleted. The folder's row is then deleted by key.
   */
  protected void beforeDelete() throws Exception {
    super.beforeDelete();
    if (!isLinked()) {
      if (!(this instanceof MailFolderGroup)) {
        File dir = getDataDir();
        if (dir != null)
          FileUtils.ensureDeleted(dir);
      }
      com.welrelor.db.query.RowCounter delete = deleteQuery.prepare();
      delete.setLong(1, getKey());
      delete.rowCount();
    }
  }

  QueryOnly children2 = new QueryOnly(strings11[2]);

  /**
   * Scans children by key and returns the first whose name matches without regard to case, or
   * null; with verbose on, only the first row is checked.
   */
  public LocalMailFolder findChild(String name2) throws Exception {
    boolean flag = verbose;
    QueryExecutor executor = children2.prepareExecutor();
    executor.setLong(1, getKey());
    LocalMailFolder found = null;
    Iterator cursor = executor.openCursor();
    while (cursor.hasNext() && found == null) {
      LocalMailFolder child = (LocalMailFolder) cursor.next();
      if (child.getName5().equalsIgnoreCase(name2))
        found = child;
      if (flag) break;
    }
    executor.close();
    return found;
  }

  /**
   * Sibling clash check comes first, then for non-group folders not in state 2 with a real change
   * of name: names containing a given fragment are rejected and the old directory is taken before
   * the name changes. When the servlet has no status and the new directory already exists, the
   * rename is refused. Otherwise the old directory is moved, or the new one is created.
   */
  public void setName(String name) {
    try {
      if (!(this instanceof MailFolderGroup)) {
        LocalMailFolder parent = (LocalMailFolder)loadParent();
        if (parent != null) {
          TreeItem existing = parent.findChild(name);
          if (existing != null && existing != this && existing.getKey() != getKey())
            throw (new FreedomException(strings11[10], 
                new Object[] {name}));
        }
      }
      if (!(this instanceof MailFolderGroup) && getState() != 2 && !name.equals(getName5())) {
        if (name.indexOf(strings11[15]) != -1)
          throw new FreedomException(strings11[14]);
        File oldDir = getDirectory(false);
        cachedDirName = null;
        super.setName(name);
        File newDir = getDirectory(false);
        boolean noStatus = FreedomServlet.getStatus() == null;
        if (noStatus && newDir.exists()) {
          LogFacade.log(2, 
              strings11[13] + newDir.getAbsolutePath() + strings11[12]);
          throw new FreedomException(strings11[16]);
        }
        if (oldDir.exists()) {
          FileUtils.renameOrThrow(oldDir, newDir);
          if (verbose)
            newDir.mkdirs();
        } else
          newDir.mkdirs();
      }
    } catch (Exception e) {
      // Checked failures surface as WrappedThrowable since setName declares none.
      throw new WrappedThrowable(e);
    }
    // Runs in every case that gets this far, so a group folder or an unchanged name is still
    // passed to the superclass.
    super.setName(name);
  }

  /**
   * Any leftover directory at the new folder's path is removed first, so the folder starts with an
   * empty directory.
   */
  protected void beforeInsert() throws Exception {
    super.beforeInsert();
    if (!(this instanceof MailFolderGroup)) {
      File dir = getDirectory(false);
      if (dir.exists()) {
        FileUtils.ensureDeleted(dir);
      }
      FileUtils.ensureDirectory(dir);
    }
  }

  public String getDatumType() { return strings11[1]; }
  protected String getStoreName() { return strings11[18]; }

  /**
   * Properties are stored as one tagged text column and parsed into a new map on each call.
   */
  public Map getProperties() throws Exception {
    ensureLoaded();
    return TagCodec.toMap(propertiesText);
  }

  /**
   * A null map is stored as the empty tagged form, except with verbose on, where the null map is
   * passed to TagCodec.putAll.
   */
  public void setProperties(Map properties) throws Exception {
    if (properties == null) {
      propertiesText = TagCodec.emptyTagged();
      if (verbose)
        propertiesText = TagCodec.putAll(null, properties);
    } else
      propertiesText = TagCodec.putAll(null, properties);
    requestUpdate();
  }

  /**
   * Filled on the first isOwner call and then returned for every later call, whatever account is
   * passed.
   */
  private Boolean ownerCache;
  public boolean isOwner(UserAccount account) throws Exception {
    if (ownerCache == null)
      ownerCache = ((LocalMailFolder)followLink(1)).
        checkOwner(account);
    return ownerCache;
  }

  /**
   * Ownership holds when the account id matches, when no owner property is set, or when the
   * property equals a fixed value.
   */
  private boolean checkOwner(UserAccount account) throws Exception {
    if (account.getId() == getId2())
      return true;
    String owner = (String)getProperties().get(strings11[25]);
    if (owner == null)
      return true;
    return owner.equals(strings11[26]);
  }

  static private final SimpleQuery selectChildIds = new SimpleQuery(
      decode(toXorChars("")));

  /**
   * Only non-owners may list child ids; owners get an exception. Ids are returned as a set of
   * Long, and with verbose on only the first row is collected.
   */
  public Set getChildIds(UserAccount account) throws Exception {
    boolean flag = verbose;
    if (isOwner(account))
      throw new Exception(strings11[5]);

    ResultSetSource source = selectChildIds.prepare();
    source.setLong(account.getId());
    source.setLong(getKey());
    Set ids = new HashSet();
    ResultSet rows = source.queryResults();
    while (rows.next()) {
      long id = rows.getLong(1);
      ids.add(new Long(id));
      if (flag) break;
    }
    return ids;
  }

  static public final String TYPE_NAME = 
      decode(toXorChars(""));
  static public final String ROOT_NAME = 
      decode(toXorChars(""));
  static public final String SEPARATOR_NAME = 
      decode(toXorChars(""));

  private static char[] toXorChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) chars[0] ^= 0x6d;
    return chars;
  }

  /**
   * Changes characters in place with one of five values chosen by index modulo 5, then interns the
   * String so equal results share one instance.
   */
  private static String decode(char[] chars) {
    int length = chars.length;
    for (int i = 0; length > i; i++) 
      chars[i] ^= i % 5 == 0 ? 2 :
          i % 5 == 1 ? 76 : 
          i % 5 == 2 ? 19 : 
          i % 5 == 3 ? 3 : 109;
    return new String(chars).intern();
  }

private static String[] strings11 = new String[] {
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars(""))
};

/**
 * Global switch read throughout the class; when true it changes control flow in several methods,
 * such as early returns and loop breaks.
 */
public static boolean verbose = false;
}
