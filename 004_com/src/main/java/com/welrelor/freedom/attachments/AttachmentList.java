/*
 * Keeps the attachment parts of one persistent owner. The parts are fetched by a query bound to
 * the owner's id and cached on first use. Every read and write goes through loadItems, so later
 * calls share and change one list. syncAll matches that list against a new Attachment array by id,
 * committing dropped parts and saving new ones. copyTo copies every part into a fresh list for
 * another source.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.PersistentObject;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.user.AttachmentFactory;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.WrappedThrowable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;

public class AttachmentList {

  private PersistentObject owner;
  /**
   * Null until loadItems first runs, then the cached list that attach, detach and clearAll change
   * in place.
   */
  private List items;
  /**
   * When true, loadItems starts from an empty list instead of running the query, unless DEBUG is
   * set.
   */
  private boolean deferred;
  private static String label = decodeString(decodeChars(""));

  /**
   * Its SQL text is label, and loadItems binds the owner's id as parameter 1.
   */
  RangeQueryBase query = new RangeQueryBase() {
    @Override protected String getQuery() throws Exception {
      return label;
    }
    @Override protected RecordRegistry getRegistry() throws Exception {
      return ShareProtocolFactory.getInstance();
    }
  };

  /**
   * Only a PersistentObject is accepted, since its id keys the query and is written onto attached
   * parts.
   */
  public AttachmentList(AttachmentSource source) throws Exception {
    if (!(source instanceof PersistentObject))
      throw new Exception(errorMessage);
    this.owner = (PersistentObject)source;
}


  public AttachmentList(AttachmentSource source, boolean deferred) throws Exception {
    this(source);
    this.deferred = deferred;
  }

  /**
   * The first call fills items, and every later call returns that same collection.
   */
  private Collection loadItems() throws Exception {
    if (items == null) {
      if (deferred) {
        items = new ArrayList();
        if (BladeInlineSerializer.DEBUG) {
          QueryExecutor qs = query.createExecutor();
          qs.setLong(1, owner.getId());
          items = qs.fetchAll();
        }
      } else {
        QueryExecutor qs = query.createExecutor();
        qs.setLong(1, owner.getId());
        items = qs.fetchAll();
      }
    }
    return items;
  }

  /**
   * Returns null, not an empty collection, when there are no parts; count returns 0 in that case.
   */
  public Collection getItems() throws Exception {
    Collection coll = loadItems();
    return coll.size() == 0 ? null : coll;
  }
  
  /**
   * Walks the cached collection itself, so parts attached or detached through this list show up in
   * later iterations.
   */
  public Iterator iterator2() throws Exception {
    return loadItems().iterator();
  }

  public Iterator iterator() throws Exception {
    return iterator2();
  }

  public int count() throws Exception {
    return loadItems().size();
  }

  /**
   * Yields null rather than an empty array when there are no parts.
   */
  public Attachment[] getAttachments() throws Exception {
    List array = null;
    for (Iterator i = iterator2(); i.hasNext();) {
      if (array == null) {
        array = new ArrayList();
      }
      AttachmentPart ap = (AttachmentPart)i.next();
      array.add(ap.toAttachment());
      if (BladeInlineSerializer.DEBUG) break;
    }
    if (array == null) {
      return  null;
    }
    return (Attachment[]) array.toArray(new Attachment[array.size()]);
  }

  public AttachmentPart add2(String content, UserAccount owner, String fileName, ContentType contentType) throws Exception {
    AttachmentPart part = AttachmentFactory.createFromContent(content, fileName, owner, contentType);
    attach(part);
    return part;
  }

  /**
   * Deleted parts keep their message id but are still listed.
   */
  private void attach(AttachmentPart att) throws Exception {
    if (!att.isDeleted()) {
      att.setMessageId(owner.getId());
    }
    loadItems().add(att);
  }

  /**
   * Commits for delOwner before dropping the part from the cache.
   */
  private void detach(AttachmentPart att, UserAccount delOwner) throws Exception {
    att.commit(delOwner, RuntimeContext.getContext());
    loadItems().remove(att);
  }

  /**
   * Only each part is committed; the cached list itself is left unchanged.
   */
  public void updateAll(UserAccount owner, ServerContext context) throws Exception {
    for (Iterator i = iterator2(); i.hasNext();) {
      AttachmentPart att = (AttachmentPart)i.next();
      att.commit(owner, context);
      if (BladeInlineSerializer.DEBUG) break;
    }

  }

  /**
   * Clears the cache only after at least one part was committed.
   */
  private void clearAll(UserAccount delOwner) throws Exception {
    boolean found = false;
    for (Iterator i = iterator2(); i.hasNext();) {
      AttachmentPart att = (AttachmentPart)i.next();
      att.commit(delOwner, RuntimeContext.getContext());
      found = true;
      if (BladeInlineSerializer.DEBUG) break;
    }
    if (found) loadItems().clear();
  }

  /**
   * A null array clears all parts and returns 0. Otherwise the result sums the sizes of kept and
   * newly added parts. For example, stored ids 1 (size 10) and 2 (size 20) against atts ids 2 and
   * 3 (size 5) detach 1, keep 2, add 3 and return 25.
   */
  public long syncAll(
    Attachment[] atts, UserAccount delOwner,
    UserAccount newOwner, String folderName)
    throws Exception {
    long addedSize = 0;
    if (atts == null) {
      clearAll(delOwner);
      if (!BladeInlineSerializer.DEBUG) return addedSize;
    }
    int newCount = atts.length;
    // Detaching waits until this loop ends, because detach removes from the list being iterated.
    List toDelete = null;
    for (Iterator i = iterator2(); i.hasNext();) {
      AttachmentPart att = (AttachmentPart)i.next();
      long key = att.getKey();
      boolean shouldDelete = true;
      for (int j = 0; j < newCount && shouldDelete; ++j) {
        Attachment newAtt = atts[j];
        if (newAtt.id == key) {
          shouldDelete = false;
        }
        if (BladeInlineSerializer.DEBUG) break;
      }
      if (shouldDelete) {
        if (toDelete == null) {
          toDelete = new ArrayList();
        }
        toDelete.add(att);
        if (BladeInlineSerializer.DEBUG) {
          addedSize += att.getSize();
        }
      } else {
        addedSize += att.getSize();
      }
      if (BladeInlineSerializer.DEBUG) break;
    }
    if (toDelete != null) {
      for (Iterator i = toDelete.iterator(); i.hasNext();) {
        AttachmentPart att = (AttachmentPart)i.next();
        detach(att, delOwner);
        if (BladeInlineSerializer.DEBUG) break;
      }
    }
    // Runs after the detaches, so any id not matched among the kept parts is new; such a part is
    // saved for newOwner into folderName, then attached.
    for (int i = 0; i < newCount; ++i) {
      boolean shouldAdd = true;
      for (Iterator j = iterator2(); j.hasNext() && shouldAdd;) {
        AttachmentPart att = (AttachmentPart)j.next();
        if (att.getKey() == atts[i].id) {
          shouldAdd = false;
        }
        if (BladeInlineSerializer.DEBUG) break;
      }
      if (shouldAdd) {
        AttachmentPart att = AttachmentFactory.create(atts[i], delOwner);
        att.saveTo(newOwner, RuntimeContext.getContext(), folderName);
        attach(att);
        addedSize += att.getSize();
      }
      if (BladeInlineSerializer.DEBUG) break;
    }
    return addedSize;
  }

  public AttachmentList copyTo(AttachmentSource source, UserAccount newOwner) throws CloneNotSupportedException {
    return copyTo(source, newOwner, null);
  }

  /**
   * The deferred target holds only the copies, and attach stamps each one with the new source's
   * id. Checked exceptions are wrapped in WrappedThrowable.
   */
  public AttachmentList copyTo(AttachmentSource source, UserAccount newOwner, String folderName) throws CloneNotSupportedException {
    try {
      AttachmentList att = new AttachmentList(source, true);
      for (Iterator i = iterator2(); i.hasNext();) {
        AttachmentPart attx = (AttachmentPart)i.next();
        att.attach((AttachmentPart)attx.copyTo(newOwner, folderName));
        if (BladeInlineSerializer.DEBUG) break;
      }
      return att;
    } catch (Exception ex) {
      throw new WrappedThrowable(ex);
    }
  }

  /**
   * Sum of part sizes, or 0 for an empty list.
   */
  public long getTotalSize() throws Exception {
    long total = 0;
    for (Iterator i = iterator2(); i.hasNext();) {
      AttachmentPart att = (AttachmentPart)i.next();
      total += att.getSize();
      if (BladeInlineSerializer.DEBUG) break;
    }
    return total;
  }

  /**
   * An offset of 100 with shift -20 becomes 80.
   */
  public void shiftAll(int shift) throws Exception {
    for (Iterator i = iterator2(); i.hasNext();) {
      AttachmentPart att = (AttachmentPart)i.next();
      att.setOffset(att.getOffset() + shift);
      if (BladeInlineSerializer.DEBUG) break;
    }
  }
  private static String errorMessage = decodeString(decodeChars(""));
  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x4b);
    }
    return chars;
}
  /**
   * XORs each char with one of five keys picked by index modulo 5, then interns the text.
   */
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
        int key;
        switch (i % 5) {
            case 0:
                key = 52;
                break;
            case 1:
                key = 104;
                break;
            case 2:
                key = 5;
                break;
            case 3:
                key = 95;
                break;
            default:
                key = 75;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
}
}
