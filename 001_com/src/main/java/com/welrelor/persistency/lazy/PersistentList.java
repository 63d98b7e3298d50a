/*
 * Holds an owner's children in a list that loads lazily through its loader and writes each change
 * back as a link or unlink. Items added before loading are kept in memory and merged with the
 * loaded rows later. Until the list is loaded, size uses a count query. The list registers with
 * the loader's cache, and its notifyChanged callback empties it and marks it unloaded so the next
 * read queries again.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SaveCallback;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedRuntimeException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersistentList extends AbstractList implements SaveCallback {
	private boolean loaded = false;
	private ArrayList items;
	private PersistentObject owner;
	private BaseLoader loader;

	public Iterator iterator() {
		try {
		ensureLoaded();
		// Loading first matters: AbstractList's iterator calls size and get, and size would
		// otherwise run a count query.
		return super.iterator();
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}
	
	public void notifyChanged() {
		if (items != null) items.clear();
		loaded = false;
	}

	public SqlPersistentObject findById(long id) throws Exception {
		// Children held in memory are checked first. Only a loaded list may answer null without
		// asking the database.
		if (items != null) {
			for(Iterator it = items.iterator(); it.hasNext(); ) 
				{
					SqlPersistentObject c = (SqlPersistentObject) it.next();
					if (c.getId() == id) return c;
				}
			if (loaded) return null;
		}
		return loader.findChild(owner, id);
	}

	public boolean remove(Object o) {
		checkType(o );
		boolean result = true;
		if (loaded) {
			result = items.remove(o);
		} else if (items != null) {
			items.remove(o);
		}
		
		SqlPersistentObject x = (SqlPersistentObject)o;
		try {
			if (result) loader.unlink(owner, x);
			return result;
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}
	
	public Object remove(int i) {
		try {
		ensureLoaded();
		Object result = items.remove(i);
		if (result != null) {
			SqlPersistentObject x = (SqlPersistentObject)result;
			loader.unlink(owner,x);
		}
		
		return result;

		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}

	public boolean add(Object o) {
		checkType(o);
		ensureItems();
		try {
			// add does not load: the child is linked and appended to the in-memory items, which
			// ensureLoaded later merges. If link throws, nothing is appended.
			loader.link(owner, (SqlPersistentObject)o);

		}
		catch(Exception e) {
			throw new WrappedRuntimeException(e);
		}
		return items.add(o);
	}

	public void add(int i, Object o) {
		checkType(o);
		try {
			// Index-based writes load first so the index refers to the full list.
			ensureLoaded();
			loader.link(owner, (SqlPersistentObject)o);

		}
		catch(Exception e) {
			throw new WrappedRuntimeException(e);
		}
		items.add(i,o);
	}

	public Object set(int i, Object o) {
		checkType(o);
		try {
			ensureLoaded();
			loader.link(owner, (SqlPersistentObject)o);

		}
		catch(Exception e) {
			throw new WrappedRuntimeException(e);
		}
		return items.set(i,o);
	}

	private void checkType(Object o) {
		if (!(o instanceof SqlPersistentObject))
				{throw new RuntimeException("This List can contain only instances of PersistentEasyObject");}
	}

	public int size() {
		try {
		int size;
		if (loaded)
			size = items.size();
		else
			size = loader.countChildren(owner);
		
		return size;
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}

	public Object get(int i)  {
		try {
		ensureLoaded();
		return items.get(i);
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}
	
	private void ensureLoaded() throws Exception {		
	    if (!loaded) {
	    	try {
		    	List xx = loader.loadList(owner);
		    	if (items == null) items = new ArrayList();
		    	// Rows already held as earlier additions are not inserted a second time.
		    	List rows = new ArrayList();
		    	for (Iterator it = xx.iterator(); it.hasNext(); ) {
		    		SqlPersistentObject row = (SqlPersistentObject) it.next();
		    		// For example, with C added before loading and the query returning A and C,
		    		// rows holds only A and items becomes A, C. contains compares by equals.
		    		if (!items.contains(row)) rows.add(row);
		    	}
		        items.addAll(0, rows );
		        loaded = true;
	    	} catch (Exception e) {
	    		throw new WrappedRuntimeException(e);
	    	}
	    }
	}
	
	private void ensureItems() {
		if (items == null) items = new ArrayList();
	}
	
	public PersistentList(RelationLoader loader, PersistentObject owner) {
		this(loader, owner, false);
	}
	public PersistentList(RelationLoader loader, PersistentObject owner, boolean preloaded) {
		this.loader = loader;
		this.owner = owner;
		// A preloaded list starts loaded and empty, so it never queries until notifyChanged resets
		// it.
		if (preloaded) {
			loaded = true;
			ensureItems();
		}
		register();
	}
	public PersistentList(ChildLoader loader, PersistentObject owner) {
		this(loader, owner, false);
	}
	public PersistentList(ChildLoader loader, PersistentObject owner, boolean preloaded) {
		this.loader = loader;
		this.owner = owner;
		if (preloaded) {
			loaded = true;
			ensureItems();
		}
		register();
	}
	
	// listens on the loader's cache so the list can be reset on changes
	private void register() {
		try {
		    loader.getCacheInternal().addListener(this);
		} catch (Exception e) {
			throw new WrappedRuntimeException(e);
		}
	}
}
