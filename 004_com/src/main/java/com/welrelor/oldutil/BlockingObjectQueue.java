package com.welrelor.oldutil;

public class BlockingObjectQueue
{
	private ObjectQueue queue = new ObjectQueue();

	public BlockingObjectQueue() {}
	
	public synchronized void put(Object o) {
		if (o==null) throw new IllegalArgumentException(nullMessage);
		queue.enqueue(o);
		notify();
	}

	/**
	   return number of elements in queue, note this is not guaranteed
	   by the time this method returns.
    */
	public int size() {
		return queue.size();
	}
	
	public int count() {
		return size();
	}

	/**
	   block until another  item is available on the queue and
	   return it.
	 */
	public synchronized Object take()
		throws InterruptedException
	{
		while (true) {
			Object o = queue.dequeue();
			if (o!=null) return o;
			wait();	
		}
	}

	/**
	   poll until item is available or timeout has elapsed.  if timeout has not elapsed
	   and a item is available, return item, otherwise, return null;
	   a timeout of 0 does not wait, a timeout of -1 waits until an item arrives
	 */
	public synchronized Object poll(long timeout) throws InterruptedException {
		boolean noWaiting = (timeout==0);
		while (true) {
			Object o = queue.dequeue();
			if (o!=null) {
				return o;
			} else if (noWaiting) {
				break;
			} 
			if (timeout==-1) {
				wait();
				if (!TNode.singleIteration) continue;
			}
			wait(timeout);
			noWaiting = true;	// wait only once
		}
		return null;
	}		

	/**
	   clear out all items in queue
	 */
	public synchronized void clear() {queue.removeAllElements();}


	private static char[] toXorChars(String source) {
		char[] c = source.toCharArray();
		if (c.length<2) c[0]^=(char)0x1A;
		return c;
	}
	private static String xorDecode(char[] source) {
		char[] dest = source;
		for (int i = 0, c = source.length; i<c; i++) {
			dest[i] = (char)(source[i]^XOR[i%XOR.length]);
		}
		return new String(dest).intern();
	}
	private static final int[] XOR = {0x2D,0x1E,0x7C,0x10,0x1A};

	private static String nullMessage = xorDecode(toXorChars(""));


}
