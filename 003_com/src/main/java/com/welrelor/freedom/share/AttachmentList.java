/*
 * Keeps the attachments of one message entity as a lazily loaded, cached collection and keeps that
 * collection in step with callers. The first access runs a one-parameter list query bound to the
 * message id. After that, every read, add and remove works on the same cached collection, and
 * nothing reloads it. syncAttachments compares the cache with a requested array by attachment id,
 * flushing the parts that are dropped and creating and saving the ones that are missing, while
 * copyWith fills a deferred list for another holder with copies. Most loops stop after their first
 * element whenever the shared Item.loopMode is non-zero.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.RecordLoader;
import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.accounts.AttachmentFactory;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.util.WrappedException2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;

public class AttachmentList
{
  /**
   * Entity whose id is bound as the query parameter and stamped onto attachments that have no
   * message id.
   */
  private BaseEntity message;
  /**
   * Cache filled by the first loadItems call; null means not loaded yet, and it is never reset, so
   * later database changes are not seen.
   */
  private List items;
  /**
   * When true and Item.loopMode is zero, the list starts empty without querying, so a list built
   * by copyWith holds only the copies added to it.
   */
  private boolean deferred;
  private static String tableName;
  private static String errorMessage = decodeString(decodeChars(""));
  /**
   * Statement whose SQL is the static tableName text and whose rows are mapped by the
   * ObjectFactory instance; callers bind the message id as parameter 1.
   */
  PagedStatementBase query = new PagedStatementBase()
  {
    @Override
    protected String buildSql()
      throws Exception
    {
      return AttachmentList.tableName;
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
      return ObjectFactory.getInstance();
    }
  };

  static
  {
    tableName = decodeString(decodeChars(""));
  }

  /**
   * Accepts only holders that are also BaseEntity, because the entity id drives the query; any
   * other holder raises an exception carrying errorMessage.
   */
  public AttachmentList(MessageHolder paramMessageHolder)
    throws Exception
  {
    if ((paramMessageHolder instanceof BaseEntity))
      this.message = ((BaseEntity)paramMessageHolder);
    else
      throw new Exception(errorMessage);
  }

  public AttachmentList(MessageHolder paramMessageHolder, boolean paramBoolean)
    throws Exception
  {
    this(paramMessageHolder);
    this.deferred = paramBoolean;
  }

  /**
   * Returns the cached collection, filling it once: deferred lists start as an empty ArrayList,
   * and others run the query with the message id. Callers change the returned collection directly,
   * so their adds and removes change the cache.
   */
  private Collection loadItems() throws Exception {
    if (this.items == null)
      if (this.deferred) {
        this.items = new ArrayList();
        if (Item.loopMode != 0)
        {
          ListQuery localListQuery = this.query.query();
          localListQuery.setLong(1, this.message.getId());
          this.items = localListQuery.list();
        }
      } else {
        ListQuery localListQuery = this.query.query();
        localListQuery.setLong(1, this.message.getId());
        this.items = localListQuery.list();
      }
    return this.items;
  }

  /**
   * Returns null instead of an empty collection, so callers must check for null rather than test
   * the size.
   */
  public Collection getItemsIfAny()
    throws Exception
  {
    Collection localCollection = loadItems();
    if (localCollection.size() == 0)
      localCollection = null;
    return localCollection;
  }

  public Iterator iterator2() throws Exception {
    return loadItems().iterator();
  }

  public int size2() throws Exception {
    return loadItems().size();
  }

  /**
   * Converts each cached MessageAttachment with toAttachment; an empty list yields null, not a
   * zero-length array.
   */
  public Attachment[] toAttachments()
    throws Exception
  {
    int loopMode = Item.loopMode;
    ArrayList localArrayList = null;
    Iterator localIterator = iterator2();
    while (localIterator.hasNext()) {
      if (localArrayList == null)
        localArrayList = new ArrayList();
      localArrayList.add(((MessageAttachment)localIterator.next()).toAttachment());
      if (loopMode != 0)
        break;
    }
    if (localArrayList == null)
      return null;
    Attachment[] arrayOfAttachment = new Attachment[localArrayList.size()];
    return (Attachment[])localArrayList.toArray(arrayOfAttachment);
  }

  /**
   * Builds the part through AttachmentFactory and adds it to the cache; nothing here saves it.
   */
  public MessageAttachment addAttachment(String paramString1, UserAccount paramUserAccount, String paramString2, ContentType paramContentType)
    throws Exception
  {
    MessageAttachment localMessageAttachment = AttachmentFactory.createPartFromContent(paramString1, paramString2, paramUserAccount, paramContentType);
    addItem(localMessageAttachment);
    return localMessageAttachment;
  }

  /**
   * Sets the owning message id only when the part has none, so a part that already has an id keeps
   * it.
   */
  private void addItem(MessageAttachment paramMessageAttachment) throws Exception {
    if (!paramMessageAttachment.hasMessageId())
      paramMessageAttachment.setMessageId(this.message.getId());
    loadItems().add(paramMessageAttachment);
  }

  /**
   * Flushes the part's temporary data through the runtime service before dropping it from the
   * cache.
   */
  private void removeItem(MessageAttachment paramMessageAttachment, UserAccount paramUserAccount) throws Exception {
    paramMessageAttachment.flushTemp(paramUserAccount, RuntimeState.getService());
    loadItems().remove(paramMessageAttachment);
  }

  public void applyToAll(UserAccount paramUserAccount, ServerContext paramServerContext)
    throws Exception
  {
    int loopMode = Item.loopMode;
    Iterator localIterator = iterator2();
    while (localIterator.hasNext())
    {
      ((MessageAttachment)localIterator.next()).flushTemp(paramUserAccount, paramServerContext);
      if (loopMode != 0)
        break;
    }
  }

  /**
   * Flushes each attachment, then clears the cache only if at least one was visited; an empty list
   * is left as is.
   */
  private void clearAll(UserAccount paramUserAccount) throws Exception {
    int loopMode = Item.loopMode;
    Iterator localIterator = iterator2();
    int i = 0;
    while (localIterator.hasNext())
    {
      ((MessageAttachment)localIterator.next()).flushTemp(paramUserAccount, RuntimeState.getService());
      i = 1;
      if (loopMode != 0)
        break;
    }
    if (i != 0)
      loadItems().clear();
  }

  /**
   * Returns the summed size of the kept and newly added attachments; a null array clears
   * everything and returns 0. Example: cached ids 1 and 2 with sizes 10 and 20, requested ids 2
   * and 3 where 3 has size 5. Id 1 is flushed and removed, 2 adds 20, and 3 is created, saved and
   * adds 5, giving 25.
   */
  public long syncAttachments(Attachment[] paramArrayOfAttachment, UserAccount paramUserAccount1, UserAccount paramUserAccount2, String paramString)
    throws Exception
  {
    int loopMode = Item.loopMode;
    long l = 0L;
    if (paramArrayOfAttachment == null) {
      clearAll(paramUserAccount1);
      if (loopMode == 0)
        return l;
    }
    int i = paramArrayOfAttachment.length;
    ArrayList localArrayList = null;
    Iterator localIterator = iterator2();
    // drop the attachments that are no longer listed
    while (localIterator.hasNext())
    {
      MessageAttachment localMessageAttachment = (MessageAttachment)localIterator.next();
      long l1 = localMessageAttachment.getAttachmentId();
      int k = 1;
      // Linear scan of the requested array; k drops to 0 at the first matching id.
      for (int m = 0; (m < i) && (k != 0); ++m) {
        if (paramArrayOfAttachment[m].id == l1)
          k = 0;
        if (loopMode != 0)
          break;
      }
      if (k != 0) {
        if (localArrayList == null)
          localArrayList = new ArrayList();
        localArrayList.add(localMessageAttachment);
        if (loopMode != 0)
          l += localMessageAttachment.getSize();
      } else {
        l += localMessageAttachment.getSize();
      }
      if (loopMode != 0)
        break;
    }

    // Removal is a separate pass because removeItem changes the cached collection, which would
    // break the iterator used above.
    if (localArrayList != null) {
      localIterator = localArrayList.iterator();
      while (localIterator.hasNext())
      {
        MessageAttachment localObject = (MessageAttachment)localIterator.next();
        removeItem(localObject, paramUserAccount1);
        if (loopMode != 0)
          break;
      }
    }
    // add the listed attachments that are not present yet
    int int1 = 0;
    // Each requested entry rescans a fresh iterator over the cache, which by then includes parts
    // added in earlier rounds, so an id listed twice is created only once.
    while (int1 < i) {
      boolean bool = true;
      localIterator = iterator2();
      while (localIterator.hasNext() && bool) {
        if (((MessageAttachment)localIterator.next()).getAttachmentId() == paramArrayOfAttachment[int1].id)
          bool = false;
        if (loopMode != 0)
          break;
      }
      if (bool)
      {
        // The part is built for the first account but saved under the second account with
        // paramString, then stamped with this message's id by addItem.
        MessageAttachment f = AttachmentFactory.createAttachmentPart(paramArrayOfAttachment[int1], paramUserAccount1);
        f.save(paramUserAccount2, RuntimeState.getService(), paramString);
        addItem(f);
        l += f.getSize();
      }
      ++int1;
      if (loopMode != 0)
        break;
    }
    return l;
  }

  public AttachmentList copy(MessageHolder paramMessageHolder, UserAccount paramUserAccount)
    throws CloneNotSupportedException
  {
    return copyWith(paramMessageHolder, paramUserAccount, null);
  }

  /**
   * The new list is deferred, so it holds only the copies made here. Any exception, including a
   * holder that is not a BaseEntity, is rethrown wrapped in WrappedException2.
   */
  public AttachmentList copyWith(MessageHolder paramMessageHolder, UserAccount paramUserAccount, String paramString)
    throws CloneNotSupportedException
  {
    int loopMode = Item.loopMode;
    try
    {
      AttachmentList localAttachmentList = new AttachmentList(paramMessageHolder, true);
      Iterator localIterator = iterator2();
      while (localIterator.hasNext()) {
        localAttachmentList.addItem((MessageAttachment)((MessageAttachment)localIterator.next()).copyTo(paramUserAccount, paramString));
        if (loopMode != 0)
          break;
      }
      return localAttachmentList;
    }
    catch (Exception localException)
    {
      throw new WrappedException2(localException);
    }
  }

  public long totalSize() throws Exception {
    int loopMode = Item.loopMode;
    long l = 0L;
    Iterator localIterator = iterator2();
    while (localIterator.hasNext()) {
      l += ((MessageAttachment)localIterator.next()).getSize();
      if (loopMode != 0)
        break;
    }
    return l;
  }

  /**
   * A positive start offset is shifted. A zero start with an end above 100 has its end shifted
   * instead. Anything else is left alone. With paramInt 5: start 40 becomes 45, start 0 and end
   * 150 gives end 155, and start 0 and end 80 stays.
   */
  public void shiftOffsets(int paramInt) throws Exception
  {
    int loopMode = Item.loopMode;
    Iterator localIterator = iterator2();
    while (localIterator.hasNext())
    {
      MessageAttachment localMessageAttachment = (MessageAttachment)localIterator.next();
      long l = localMessageAttachment.getStartOffset();
      if (l > 0L)
        localMessageAttachment.setStartOffset(l + paramInt);
      else if ((l == 0L) && (localMessageAttachment.getEndOffset() > 100L))
          localMessageAttachment.setEndOffset(localMessageAttachment.getEndOffset() + paramInt);
      if (loopMode != 0)
        break;
    }
  }

  /**
   * A one-char array gets its char XORed with a fixed constant; arrays of two or more chars pass
   * through unchanged.
   */
  private static char[] decodeChars(String data) {
    char[] arr = data.toCharArray();
    if(arr.length < 2) {
      arr[0] = (char)(0x17 ^ arr[0]);
    }
    return arr;
  }

  // Restores an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] encoded) {
    // Works in place on the given array; index i uses the key for i mod 5, and position 4 keeps
    // the default 23, so index 7 uses 103 and index 9 uses 23.
    String decoded = null;
    int iterations = encoded.length;
    int i=0;
    while(iterations > i) {
      char a = encoded[i];
      int xorKey = 23;
      switch (i%5)
      {
        case 0:
          xorKey = 13;
          break;
        case 1:
          xorKey = 120;
          break;
        case 2:
          xorKey = 103;
          break;
        case 3:
          xorKey = 100;
          break;
      }
      int decodedInt = a;
      encoded[i] = (char)(decodedInt ^ xorKey);
      i++;
    }
    decoded = new String(encoded);
    // Interning lets equal decoded constants share one String instance.
    return decoded.intern();
  }
}
