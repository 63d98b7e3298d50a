/*
 * Maps strings to strings and persists them as ChildRecord rows under a ParentRecord, linked to
 * the session object by its id. On first access, ensureLoaded pulls the rows and fills two maps by
 * key: values holds the strings and records holds the rows behind them, and entrySet is a view
 * over values. Each put creates a new row, and any row it displaces is unlinked by zeroing its
 * parent index.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.lazy.EntrySet;
import com.welrelor.persistency.lazy.PersistentMap;
import com.welrelor.util.WrappedRuntimeException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersistentStringMap
    extends
        AbstractMap
    implements
        PersistentMap
{
    ParentRecord parent;
    boolean loaded;
    PersistentObject session;
    Set entries;
    HashMap records;
    HashMap values;
    
    /**
     * Builds a KeyedChildRecord so key and value are stored separately; SelfKeyStringMap overrides
     * this to store a single string.
     */
    ChildRecord createRecord( String key, String value ) throws Exception {
        return new KeyedChildRecord( key, value, session, parent );
    }
    
    public Object remove( Object key )  {
        try {
            ensureLoaded();
        	Object retorno = values.remove( key );
        	Object record = records.remove( key );
        	if ( record != null ) {
        		// Detach the removed record from its parent
        		ChildRecord regis = (ChildRecord)record;
        		parent.setParentId( regis, 0 );
        	}
        	return retorno;
        }
        catch ( Exception ex ) {
            throw new WrappedRuntimeException( ex );
        }
    }

    public Object put( Object key, Object value ) {
    	try {
    		if ( ( ! ( key instanceof String ) ) || ( ! ( value instanceof String ) ) ) {
    			throw new Exception( "key and value must be instances of String" );
    		}
            ensureLoaded();
            // The row is built before either map changes, so a failing createRecord, such as
            // SelfKeyStringMap's key check, leaves the map as it was.
            ChildRecord record = createRecord( (String)key, (String)value );
            Object retorno = values.put( key, value );
            Object antReg = records.put( key, record );
        	if ( antReg != null ) {
        		ChildRecord regis = (ChildRecord)antReg;
        		parent.setParentId( regis, 0 );
        	}
            return retorno;
    	}
    	catch ( Exception ex ) {
    		throw new WrappedRuntimeException( ex );
    	}
    }
    
    public Set entrySet() {
    	try {
			ensureLoaded();
	    	return entries;
    	}
    	catch ( Exception ex ) {
            throw new WrappedRuntimeException( ex );
    	}
    }
    
    private void ensureLoaded() throws Exception {
        if ( ! loaded ) {
        	try {
				initMaps();
				List registros = parent.loadList( session );
				Iterator iterator = registros.iterator();
				while ( iterator.hasNext() ) {
					ChildRecord record = (ChildRecord)iterator.next();
					// get() yields the pkey column for KeyedChildRecord rows and the value itself
					// for plain ChildRecord rows, so the map key depends on the record class the
					// parent produces.
					Object key = record.get();
					String value = record.getValue();
					values.put( key, value );
					records.put( key, record );
				}
				// Set only after every row has been copied, so a failed load leaves it false and
				// is retried on the next call.
				loaded = true;
        	}
            catch ( Exception ex ) {
                throw new WrappedRuntimeException( ex );
            }
        }
    }

    private void initMaps() {
        if ( values == null ) {
            values = new HashMap();
            records = new HashMap();
            entries = new EntrySet( this, values.entrySet() );
        }
    }

    PersistentStringMap( PersistentObject session, ParentRecord obj ) {
        this.session = session;
        parent = obj;
    }
    
    public PersistentStringMap( String parentId, PersistentObject session ) {
        this( session, new DefaultParentRecord( parentId ) );
    }
}
