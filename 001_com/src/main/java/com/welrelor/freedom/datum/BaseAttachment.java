/*
 * Abstract persistent record for a file attached to a parent datum and owned by a user account. It
 * holds the name, stored file path, size, content id, charset and parent datum id. Public setters
 * call markModified and getters call checkSession first. readFields, writeFields and
 * collectFieldNames walk the same six columns in the same order after the superclass fields.
 * duplicate copies both the record and its stored file, and insertRow writes a row only once a
 * parent datum id is set.
 */
package com.welrelor.freedom.datum;

import app.common.FileUtil;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ObjectLookup;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.store.UserOwnedRecord;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

import java.sql.Connection;

public abstract class BaseAttachment extends UserOwnedRecord {

        //===PERSISTENCY
        private static TableInfo persistence = new TableInfo();
        /**
         * Also returned by AttachmentFactory.getTableName, so the factory and every kind share
         * this one table.
         */
        static final String TABLE_NAME = "ATTACHMENT";

        /**
         * Ids handed over from the Attachment2 in the second constructor and passed to ObjectLookup
         * by loadItem.
         */
        private long[] datumIds;

        protected abstract TableInfo getMetadata();

        private long size;

        public void setCharset(String s) {
            charset = s;
            markModified();
        }

        protected abstract int getType();

        public void setCid(String s) {
            cid = s;
            markModified();
        }

        public void setSize(long sz) {
            size = sz;
            markModified();
        }

        public void setInternalFilePath(String pint) {
            internalFilePath = pint;
            markModified();
        }

        private void setName(String n) {
            name = n;
            markModified();
        }

        /**
         * Unlike setParentDatumIdAndMark, this does not call markModified.
         */
        void setParentDatumId(long l) {
            parentDatumId = l;
        }

        void setParentDatumIdAndMark(long l) {
            parentDatumId = l;
            markModified();
        }

        public String getCharset() {
            checkSession();
            return charset;
        }

        public String getCid() {
            checkSession();
            return cid;
        }

        public long getSize() {
            checkSession();
            return size;
        }

        /**
         * The kind's own table, as for a datum.
         */
        public String getTypeName() {
            return getTableName2();
        }

        public String getInternalFilePath() {
            checkSession();
            return internalFilePath;
        }

        private String charset;
        public String getName() {
            checkSession();
            return name;
        }

        /**
         * The name and the owner's account under the names the attachment kinds use.
         */
        public String getName7() {
            return getName();
        }

        public UserAccount getSession2() throws Exception {
            return getAccount();
        }

        /**
         * Used by insertRow to decide whether the row is written; 0 means no parent.
         */
        long getParentDatumId() {
            checkSession();
            return parentDatumId;
        }

        private String cid;

        private String internalFilePath;

        private String name;

        /**
         * Duplicates the meta information and the file.
         */
        public Object duplicate(UserAccount acc) throws Exception {
            return duplicate(acc, null);
        }

        public Object duplicate(UserAccount acc, String fsPath) throws Exception {
            // super.clone runs the superclass clone, not the override below, which refuses direct
            // cloning.
            BaseAttachment cl = (BaseAttachment) super.clone();
            cl.setName(acc.getName());
            // Detaching the copy (parent 0) keeps insertRow from writing it until a caller assigns
            // a parent.
            cl.setParentDatumIdAndMark(0);

            // Copy the file to the new record
            String path = getInternalFilePath();
            if (path != null) {
                // By default the copy goes in the source file's own directory, with the trailing
                // slash kept. For "/u/files/doc.txt" this gives "/u/files/", and for a record id
                // of 42 and extension "txt" the new path is "/u/files/aclone_42.txt". A path with
                // no '/' gives an empty directory prefix.
                if (fsPath == null)
                    fsPath = path.substring(0, path.lastIndexOf('/') + 1);
                long id = cl.getRecordId();
                String ex = FileUtil.getExtension(path);
                String filePath = fsPath + "aclone_" + id;
                if (ex != null)
                    filePath += "." + ex;
                // The file is read under this record's account and written under acc, so the copy
                // can belong to another user.
                ServiceRegistry.getFileService().copyResource(getAccount(), getInternalFilePath(), acc, filePath);
                cl.setInternalFilePath(filePath);
            }
            return cl;
        }

        public Object clone() throws CloneNotSupportedException {
            throw new CloneNotSupportedException();
        }

        public void deleteFile(UserAccount acc, ServerContext rctx)
                throws Exception {
            deleteFile(acc, rctx, true);
        }

        /**
         * The add flag does not change what this method does. With no stored path it does nothing,
         * so a second call after a removal is harmless.
         */
        public void deleteFile(UserAccount acc, ServerContext rctx, boolean add)
                throws Exception {
            String filePath = getInternalFilePath();
            if (filePath != null) {
                rctx.getResourceStore().removeResource(acc, filePath);
                // The field is set directly rather than through setInternalFilePath, so
                // markModified is not called here.
                internalFilePath = null; // mark as removed!

            }
        }

        public abstract Attachment2 getAttachment() throws Exception;

        private long parentDatumId;

        protected Datum loadItem(UserAccount acc, int pos) throws Exception {
            // pos indexes the ids taken from the Attachment2 constructor. Records built any other
            // way have no such ids set.
            return ObjectLookup.lookupObject(acc, datumIds, pos);
        }

        public abstract Datum openContent(UserAccount name,
                                         ServerContext pctx) throws Exception;

        public abstract void writeContent(UserAccount acc, ServerContext rctx,
                                          String linacc) throws Exception;

        // Only records attached to a parent datum are inserted
        protected void insertRow(Connection con) throws Exception {
            if (getParentDatumId() != 0)
                super.insertRow(con);
        }

        public UserAccount getAccount() throws Exception {
            return getUserContext();
        }

        public abstract String getDisplayName();

        public BaseAttachment(String name, String internalPath, UserAccount userContext)
                throws Exception {
            super(userContext);
            setName(name);
            setInternalFilePath(internalPath);
            // The charset is found from the file at internalPath through the file service, so that
            // file must already exist under userContext.
            setCharset(ServiceRegistry.getFileService().detectCharset(userContext,
                    internalPath));
        }

        public BaseAttachment(Attachment2 rcd, UserAccount userContext)
                throws Exception {
            super(userContext);
            setName(rcd.name);
            // The Attachment2 description is what this record stores as its charset.
            setCharset(rcd.description);
            datumIds = rcd.ids;
        }

        public BaseAttachment() {
            // Don't checkSession() here!!
        }


        //===PERSISTENCY
        protected TableInfo getTableInfo() {
            return persistence;
        }

        /**
         * The order here must match readFields and writeFields: parent id, name, path, size, cid,
         * charset.
         */
        protected void collectFieldNames(FieldNameVisitor visitor) {
            super.collectFieldNames(visitor);
            visitor.addFieldName("IDparentdatum");

            visitor.addFieldName("name");
            visitor.addFieldName("internalfilepath");
            visitor.addFieldName("size");
            visitor.addFieldName("cid");
            visitor.addFieldName("fcharset");
        }

        protected String getTableName() {
            return TABLE_NAME;
        }

        /**
         * These fields are set directly, without markModified, so loading a row does not flag it
         * as changed.
         */
        protected void readFields(PersistentReader reader) throws Exception {
            super.readFields(reader);
            parentDatumId = reader.readLong();
            name = reader.readString();
            internalFilePath = reader.readString();
            size = reader.readLong();
            cid = reader.readString();
            charset = reader.readString();
        }

        protected void writeFields(PersistentWriter writer) throws Exception {
            super.writeFields(writer);
            writer.writeLong(parentDatumId);
            writer.writeString(name);
            writer.writeString(internalFilePath);
            writer.writeLong(size);
            writer.writeString(cid);
            writer.writeString(charset);
        }
}
