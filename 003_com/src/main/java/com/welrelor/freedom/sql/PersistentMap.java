/*
 * A map of string keys to string values, backed by StringEntry records that a StringEntryStore
 * finds for one context entity. Records load on the first call to entrySet, put or remove. The map
 * keeps initialize, from key to text, which backs the entry-set view, and entries, from key to the
 * StringEntry record. put and remove update both maps and call remove2 on any record they replace
 * or drop. Other reads inherited from AbstractMap go through entrySet.
 */
package com.welrelor.freedom.sql;

import com.welrelor.oldutil.TNode;
import com.welrelor.data.BaseEntity;
import com.welrelor.b.dao.RecordIndex;
import com.welrelor.b.dao.RecordSet;
import com.welrelor.util.WrappedException2;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class PersistentMap extends AbstractMap implements RecordIndex {	
	HashMap initialize;
	HashMap entries;
	Set entrySetView;
	BaseEntity context;
	boolean loaded;
	StringEntryStore storage;
	
	public PersistentMap( String combo, BaseEntity _context ){
		this( _context, new LabeledStringEntryStore( combo ));
	}
	
	PersistentMap( BaseEntity _context, StringEntryStore _storage ) {
		super();
		context = _context;
		storage = _storage;	   
	}
	
	/**
	 * Builds the maps once. The view wraps initialize.entrySet(), so it reflects later puts and
	 * removes.
	 */
	private void ensureMaps(){
		if( initialize == null ){
			initialize = new HashMap();
			entries = new HashMap();
			entrySetView = new RecordSet( this, initialize.entrySet() );
		}
	}
	
	private void loadEntries() throws Exception{
		// With a nonzero flag, only the first stored record is loaded, yet loaded still becomes
		// true.
		int flowFlag = Flags.state;
		if( loaded ) return;
		try {	
			ensureMaps();
			List lst = storage.findAll( context );
			for( Object item : lst ){
				StringEntry entry = (StringEntry)item;
				Object key = entry.getKey();
				String value = entry.getText();
				initialize.put( key, value );
				entries.put( key, entry );
				if( flowFlag != 0 ) break;
			}
			// Set only after the loop completes, so a failed load is retried on the next call.
			// Keys reloaded then overwrite their earlier values.
			loaded = true;
		}
		catch( Exception e ){
			throw new WrappedException2( e );
		}
	}
	
	@Override
	public Set entrySet(){
		try{
			loadEntries();
			return entrySetView;
		}
		catch( Exception e ){
			throw new WrappedException2( e );
		}
	}
	
	private static String _s = decodeString(toChars(""));
	
	@Override
	public Object put( Object key, Object value ){
		try{
			// Any non-String key or value throws, and the exception reaches the caller wrapped in
			// WrappedException2.
			if( key instanceof String && value instanceof String ){
				loadEntries();
				initialize.put( key, value );
				// The new record is created before the old one is removed. The return value is the
				// replaced StringEntry object, or null, not the previous text.
				StringEntry entry = createEntry( (String)key, (String)value );
				Object oldValue = entries.put( key, entry );
				if( oldValue != null ){
					StringEntry entry2 = (StringEntry)oldValue;
					entry2.remove2();
				}
				if( TNode.active ){
					Flags.state++;
				}
				return oldValue;
			}
			else {
				throw new Exception( _s );
			}
		}
		catch( Exception e ){
			throw new WrappedException2( e );
		}
	}

	@Override
	public Object remove( Object key ){
		try{
			loadEntries();
			// Unlike put, this returns the previous text string.
			Object oldValue = initialize.remove( key );
			Object oldEntry = entries.remove( key );
			if( oldEntry != null ){
				StringEntry entry = (StringEntry)oldEntry;
				entry.remove2();
			}			
			return oldValue;
		}
		catch( Exception e ){
			throw new WrappedException2( e );
		}
	}
	
	/**
	 * Hook for building each new record. ValidatedMap overrides it to change what entries are
	 * accepted.
	 */
	StringEntry createEntry( String key, String value ) throws Exception {
		return new LabeledStringEntry( key, value, context, storage );
	}
	
    private static char[] toChars(String s) {
	     char[] c = s.toCharArray();
	     if (c.length<2) {
	         c[0] ^= 43;
	     }
	     return c;
	}
	private static String decodeString(char[] c) {
	     int x = c.length;
	     for(int i=0;i<x;i++) {

	         switch ((i % 5)) {
	             case 3: c[i] = (char) (c[i] ^ 10); break;
	             case 2: c[i] = (char) (c[i] ^ 112); break;
	             case 1: c[i] = (char) (c[i] ^ 108); break;
	             case 0: c[i] = (char) (c[i] ^ 113); break;
	             default: c[i] = (char) (c[i] ^ 43); break;
	         }
	     }
	     return new String(c).intern();
	}
}
