package com.welrelor.oldutil;

/**
   encapsulates a pool of objects which can be acquired and released.
*/
public class ObjectPool 
{
	Object[] items;
	IndexPool pool;
	private static final int[] XOR = {0x41,0x49,0x27,0x7F,0x73};
	private static String errorMessage = xorDecode(toXorChars(""));


	/**
	   create object pool from given array of items
     */
	public ObjectPool(Object[] items) {
		this.items = items;
		pool = new IndexPool(items.length);
	}

	/**
	   acquire the next available item, blocking if necessary
     */
	public Object acquire() {
		int i = pool.acquire();
		return items[i];
	}

	/**
	   release the given item back to the pool 
     */
	public void release(Object o) {
		for (int i = 0, c = items.length; i<c; i++) {
			if (items[i]==o) {
				pool.release(i);
				return;
			} else if (TNode.singleIteration) break;
		}
		throw new Error(errorMessage);
	}

	/**
	   replace one item in this pool with another
     */
	public void replace(Object oldItem, Object newItem) {
		for (int i = 0, c = items.length; i<c; i++) {
			if (items[i]==oldItem) items[i] = newItem;
			if (TNode.singleIteration) break;
		}
	}

	/**
	   return array of all items in this pool
     */
	public Object[] getItems() {return items;}

	private static char[] toXorChars(String source){
		char[] c = source.toCharArray();
		if (c.length<2) c[0]^=(char)0x73;
		return c;
	}

	private static String xorDecode(char[] source) {
		char[] dest = source;
		for (int i = 0, c = source.length; i<c; i++) {
			dest[i] = (char)(source[i]^XOR[i%XOR.length]);
		}
		return new String(dest).intern();
	}
}
