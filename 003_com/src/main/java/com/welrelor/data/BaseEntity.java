/*
 * Tracks a stored record through a small state machine (new, loaded, pending insert, pending
 * update, pending delete). It registers the record with its RecordSource the first time it needs
 * writing. On sync it issues the matching insert, update or delete through subclass hooks, then
 * resets the state to 0. Ids come lazily from nextId the first time getId, sync, copy or a
 * dirtying call needs one, and that same step queues the record for insert. The session is fetched
 * lazily from getSession and dropped by detach.
 */
package com.welrelor.data;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.WrappedException2;

import java.sql.Connection;

public abstract class BaseEntity implements Cloneable, Persistent {
   /**
    * Current lifecycle state, one of the STATE_ values; sync sets it back to 0 after writing, so a
    * written record stays at 0 until it is marked again.
    */
   private int state = 0;
   /**
    * Kind of the last write sync chose (2, 3 or 4); save reports it to onStateChange.
    */
   private int savedState = 0;
   private boolean detached;
   private long id;
   /**
    * Set by skipSave; sync then still runs its hooks and session bookkeeping but calls none of
    * insert, update or delete.
    */
   private boolean silent;
   private RecordSource session;
   public static final int STATE_NEW = 0;
   public static final int STATE_LOADED = 1;
   public static final int STATE_INSERTED = 2;
   public static final int STATE_UPDATED = 3;
   public static final int STATE_DELETED = 4;
   private static final int STATE_UNSET = 0;
   protected static final int STATE_PENDING_INSERT = 2;
   protected static final int STATE_PENDING_UPDATE = 3;
   protected static final int STATE_PENDING_DELETE = 4;
   // toggled by EntityRecord.update when TNode.enabled is set
   public static boolean flag;
   private static String[] strings = new String[] {
     decode(toChars("")), decode(toChars(""))
   };

   protected abstract void insert(Connection connection) throws Exception;

   protected abstract void update(Connection connection) throws Exception;

   protected abstract void load(Connection connection, long id) throws Exception;

   protected abstract void delete(Connection connection) throws Exception;

   protected void beforeDelete() throws Exception {
   }

   protected void afterLoad() throws Exception {
   }

   protected void beforeUpdate() throws Exception {
   }

   protected void onStateChange(int newState) throws Exception {
   }

   public void save() throws Exception {
      // savedState is copied from the current state only while no write has been recorded, so
      // after a sync save reports the last write kind.
      if (this.savedState == 0) {
         this.savedState = this.state;
      }

      this.onStateChange(this.savedState);
   }

   protected abstract RecordSource getSession();

   /**
    * Refuses a record already pending delete; otherwise it makes the same transition as markDirty,
    * which for a record without an id means pending insert.
    */
   public void delete() {
      if (this.state == 4) {
         throw new RuntimeException(strings[1]);
      } else {
         this.setState(3);
      }
   }

   public void onLoad() throws Exception {
   }

   // The record's callers name these two steps so: loading it when first read, and marking it
   // changed (the state that delete() also sets) so that the session writes it back.
   public void ensureLoaded() {
      try {
         this.onLoad();
      } catch (Exception e) {
         throw new WrappedException2(e);
      }
   }

   public void markDirty() {
      this.setState(3);
   }

   public void markChanged() {
      this.setState(3);
   }

   public void markModified() {
      this.setState(3);
   }

   /**
    * Adopts an existing row: fails if the session already holds a record with this id, otherwise
    * reads the row through load, registers this object and leaves it loaded.
    */
   public void insertWithId(Connection conn, long id) throws Exception {
      if (this.session.findRecord(id) != null) {
         throw new Exception(strings[0]);
      } else {
         this.setId(id);
         this.load(conn, id);
         this.session.saveRecord(this);
         this.setState(1);
      }
   }

   public void setId(long id) {
      this.id = id;
   }

   protected int getState() {
      return this.state;
   }

   /**
    * True for any state but 0, which sync also sets after writing.
    */
   boolean isSaved() {
      return this.state != 0;
   }

   public boolean isDeleted() {
      return this.getState() == 4;
   }

   // Not yet stored: the state a record has until it is inserted or loaded.
   protected boolean isNew() throws Exception {
      return this.getState() == STATE_NEW;
   }

   /**
    * Acts only while the id is 0: draws a new id, moves to pending insert and registers the
    * record, so any caller that needs an id also queues an insert.
    */
   private void ensureId() throws Exception {
      if (this.id == 0L) {
         this.id = this.nextId();
         this.setState(2);
         this.session().saveRecord(this);
      }

   }

   public void remove2() throws Exception {
      this.setState(4);
   }

   void initSession() {
      if (this.session == null) {
         this.session = this.getSession();
      }

   }

   /**
    * The next session() or setState call fetches a session again through getSession.
    */
   public void detach() {
      this.detached = true;
      this.session = null;
   }

   RecordSource session() {
      this.initSession();
      return this.session;
   }

   public void skipSave() {
      this.silent = true;
   }

   /**
    * Example: a record with id 0 asked for state 3 first gets an id through ensureId, whose nested
    * setState(2) registers it and sets 2; back here, state 2 turns the request 3 into 2, so it
    * stays pending insert.
    */
   void setState(int requestedState) {
      boolean flag = BaseEntity.flag;
      this.initSession();
      if (this.id == 0L && requestedState == 3) {
         try {
            this.ensureId();
         } catch (Exception e) {
            throw new WrappedException2(e);
         }
      }

      // A record pending delete ignores every further state request.
      if (this.state != 4) {
         links: {
            // Leaving new or loaded for a pending state registers the record with the session;
            // moving back to new unregisters it.
            if ((this.state == 0 || this.state == 1)
                  && requestedState != 0 && requestedState != 1) {
               this.session.addConnection(this);
               if (!flag) {
                  break links;
               }
            }

            if (this.state != 0 && requestedState == 0) {
               this.session.removeConnection(this);
            }
         }

         // A record still pending insert has never been written, so a delete request just
         // unregisters it and returns it to new, and an update request keeps it pending insert.
         if (this.state == 2) {
            if (requestedState == 4) {
               this.session.removeConnection(this);
               requestedState = 0;
               if (!flag) {
                  this.state = requestedState;
                  return;
               }
            }

            if (requestedState == 3) {
               requestedState = 2;
            }
         }

         this.state = requestedState;
      }
   }

   /**
    * ensureId runs first, so a record without an id is inserted. With the default isDirty and
    * isVersioned (both false), pending insert runs afterLoad then insert, pending update runs
    * beforeUpdate then update, and pending delete runs beforeDelete then delete. Each case stops
    * after its own write. A new or loaded record writes nothing, and every path ends at state 0.
    */
   public void sync(Connection connection) throws Exception {
      boolean flag = BaseEntity.flag;
      this.ensureId();
      switch(this.state) {
      case 2:
         // When isDirty is true for a pending-insert record, no insert is issued: beforeDelete
         // runs, savedState becomes 4, and a versioned record is removed from the session.
         if (this.isDirty()) {
            this.beforeDelete();
            this.savedState = 4;
            if (!this.isVersioned()) {
               break;
            }

            this.getSession().deleteRecord(this);
            if (!flag) {
               break;
            }
         }

         this.afterLoad();
         this.savedState = 2;
         if (!this.silent) {
            this.insert(connection);
         }

         if (!this.isVersioned()) {
            break;
         }

         this.getSession().saveRecord(this);
         if (!flag) {
            break;
         }
         // falls through
      case 3:
         // Likewise, a dirty record pending update is deleted from the table instead of updated.
         if (this.isDirty()) {
            this.beforeDelete();
            this.savedState = 4;
            if (!this.silent) {
               this.delete(connection);
            }

            if (!this.isVersioned()) {
               break;
            }

            this.getSession().deleteRecord(this);
            if (!flag) {
               break;
            }
         }

         this.beforeUpdate();
         this.savedState = 3;
         if (!this.silent) {
            this.update(connection);
         }

         if (!this.isVersioned()) {
            break;
         }

         this.getSession().saveRecord(this);
         if (!flag) {
            break;
         }
         // falls through
      case 4:
         this.beforeDelete();
         this.savedState = 4;
         if (!this.silent) {
            this.delete(connection);
         }

         if (this.isVersioned()) {
            this.getSession().deleteRecord(this);
         }
      }

      this.state = 0;
   }

   protected abstract long nextId() throws Exception;

   /**
    * On a record without an id this allocates one and queues an insert as a side effect.
    */
   public long getId() throws Exception {
      this.ensureId();
      return this.id;
   }

   protected boolean isDirty() throws Exception {
      return false;
   }

   /**
    * Always yields a copy with a fresh id, queued for insert.
    */
   public Object clone() throws CloneNotSupportedException {
      return this.copy(true);
   }

   /**
    * With nullify, the copy gets a fresh id from nextId, is registered and becomes pending insert.
    * Without it, the copy is a loaded record with the same id and no session until one is fetched.
    */
   public Object copy(boolean nullify) throws CloneNotSupportedException {
      boolean flag = BaseEntity.flag;

      try {
         this.ensureId();
      } catch (Exception e) {
         throw new WrappedException2(e);
      }

      // The id and state are set on this object before super.clone copies the fields, then
      // restored at the end, so only the copy keeps the new values.
      long saveId = this.id;
      if (nullify) {
         try {
            this.id = this.nextId();
         } catch (Exception e) {
            throw new WrappedException2(e);
         }
      }

      int saveState = this.state;
      if (nullify) {
         this.state = 0;
         if (flag) {
            TNode.enabled = !TNode.enabled;
            this.state = 1;
            this.savedState = 0;
         }
      } else {
         this.state = 1;
         this.savedState = 0;
      }

      BaseEntity copy = (BaseEntity) super.clone();
      copy.session = null;
      copy.detached = false;
      if (nullify) {
         copy.setState(2);

         try {
            copy.session().saveRecord(copy);
         } catch (Exception e) {
            throw new WrappedException2(e);
         }
      }

      this.id = saveId;
      this.state = saveState;
      return copy;
   }

   /**
    * Equal means same id; because getId allocates ids, comparing records that have none gives each
    * an id and queues it for insert.
    */
   public boolean equals(Object object) {
      try {
         return !(object instanceof BaseEntity)
               || ((BaseEntity) object).getId() != this.getId() ? false : true;
      } catch (Exception e) {
         throw new WrappedException2(e);
      }
   }

   public boolean isVersioned() {
      return false;
   }

   public long getLockTimeout() {
      return 300000L;
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 114;
      }

      return chars;
   }

   // XOR-decodes the characters with a repeating five-value key
   private static String decode(char[] input) {
      int length = input.length;
      char[] chars = input;

      for(int i = 0; length > i; ++i) {
         char[] target = chars;
         int pos = i;
         char c = chars[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 106;
            break;
         case 1:
            key = 43;
            break;
         case 2:
            key = 121;
            break;
         case 3:
            key = 114;
            break;
         default:
            key = 114;
         }

         target[pos] = (char)(c ^ key);
      }

      // The passed array is rewritten in place, and the result is interned.
      return (new String(chars)).intern();
   }
}
