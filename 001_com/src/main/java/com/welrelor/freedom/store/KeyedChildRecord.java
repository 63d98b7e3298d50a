/*
 * ChildRecord that also stores a separate key string in column pkey. Its get() reports that key
 * rather than the value, so PersistentStringMap indexes these records by key.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;

class KeyedChildRecord
extends
    ChildRecord
{
    private String key;

    public Object get() throws Exception {
        checkSession();
        return key;
    }

    public KeyedChildRecord( String key, String atom, PersistentObject session, ParentRecord parent ) throws Exception {
        super( atom, session, parent );
        this.key = key;
    }

    public KeyedChildRecord( ParentRecord parent ) {
        super( parent );
    }

    protected void collectFieldNames( FieldNameVisitor visitor ) {
        super.collectFieldNames( visitor );
        visitor.addFieldName( "pkey" );
    }

    /**
     * Reads the key last, which matches collectFieldNames and writeFields, where pkey follows the
     * IDparent and pvalue columns.
     */
    protected void readFields( PersistentReader reader ) throws Exception {
        super.readFields( reader );
        key = reader.readString();
    }

    protected void writeFields( PersistentWriter writer ) throws Exception {
		super.writeFields( writer );
		writer.writeString( key );
	}
}
