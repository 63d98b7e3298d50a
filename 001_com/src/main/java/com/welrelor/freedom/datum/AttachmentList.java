/*
 * Supplies the table, key column, loader and parent-id accessors that ParentLinkedBase needs for
 * ATTACHMENT rows. Every child is cast to BaseAttachment, so any other PersistentObject type fails
 * with ClassCastException, and shouldRefresh answers true in every case.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.ParentLinkedBase;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordLoader;

/**
 * Links attachments to their parent datum through IDparentdatum.
 */
class AttachmentList extends ParentLinkedBase
{
    private AttachmentList() {}
    
    /**
     * Package code can reach this constructor only by passing a Marker, and null is accepted.
     */
    AttachmentList(Marker m) {this();}

    protected String keyColumn() {
        return "IDparentdatum";
    }
    
    protected String tableName() {
        return "ATTACHMENT";
    }
    

    
    protected boolean shouldRefresh() throws Exception {
        return true;
    }
    
    protected RecordLoader polymorphicLoader() throws Exception {
        return AttachmentFactory.getInstance();
    }

    protected long getParentId(PersistentObject child) throws Exception {
        return ((BaseAttachment)child).getParentDatumId();
    }

    protected void setParentId(PersistentObject child, long id) throws Exception {
        ((BaseAttachment)child).setParentDatumId(id);
    }
    
}
