/*
 * Maps Long ids to themselves and persists each one as a LongMapEntry row that links the id to the
 * session object through a LongMapParent. Rows are loaded lazily on the first read or write and
 * kept in two parallel maps: values holds the map contents and records holds the rows behind them.
 * Replacing or removing an id unlinks its old row by setting that row's parent id to 0; the row is
 * not deleted here.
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

public class LongKeyMap
    extends
        AbstractMap
    implements
        PersistentMap
{
    LongMapParent parent;
    boolean loaded;
    Set entries;
    PersistentObject session;
    HashMap records;
    HashMap values;
    
    /**
     * The key argument is not used; the row's key comes from value, which put has already required
     * to equal key.
     */
    protected LongMapEntry createRecord( Long key, Long value ) throws Exception {
    	return new LongMapEntry( value.longValue(), session, parent );
    }
    
    public Object remove( Object key )  {
        try {
            ensureLoaded();
            Object retorno = values.remove( key );
            Object record = records.remove( key );
            if ( record != null ) {
            	LongMapEntry regis = (LongMapEntry)record;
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
    		// Only equal Long pairs are accepted. put(5L, 5L) passes, while put(5L, 6L) or a
    		// String key fails as a WrappedRuntimeException before either map is touched.
    		if ( ( ! ( key instanceof Long ) ) || ( ! ( value instanceof Long ) ) ) {
    			throw new Exception( "key and value must be instances of Long" );
    		}
    		if ( ((Long)key).longValue() != ((Long)value).longValue() ) {
    			throw new Exception( "key and value must be the same" );
    		}
            ensureLoaded();
            Object retorno = values.put( key, value );
            LongMapEntry record = createRecord( (Long)key, (Long)value );
            // Any earlier row for the same id is displaced. Zeroing its parent id makes
            // hasPendingWork true for that row, so it counts as unlinked.
            Object antReg = records.put( key, record );
        	if ( antReg != null ) {
        		LongMapEntry regis = (LongMapEntry)antReg;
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
    
    /**
     * loaded becomes true only after every row has been copied, so a failure leaves it false and
     * the next call loads again.
     */
    private void ensureLoaded() throws Exception {
        if ( ! loaded ) {
        	try {
				initMaps();
				List registros = parent.loadList( session );
				Iterator iterator = registros.iterator();
				while ( iterator.hasNext() ) {
					LongMapEntry record = (LongMapEntry)iterator.next();
					Object key = record.get();
					Long value = record.getKeyObject();
					values.put( key, value );
					records.put( key, record );
				}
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

    public LongKeyMap( String parentId, PersistentObject session ) {
        this.session = session;
        parent = new LongMapParent( parentId );
    }
}
