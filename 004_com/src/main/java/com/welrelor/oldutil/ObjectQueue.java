package com.welrelor.oldutil;

import java.util.Enumeration;
import java.util.Vector;

/**
   Generic queue class backed by a Vector.  When
   enqueueing, it accepts any object.  When dequeueing, it
   returns null if no items are available.  It is the
   responsibility of the caller to cast items if needed.
*/
public class ObjectQueue
	extends Vector
{
	public ObjectQueue() {}
	
	public void enqueue(Object o) {
		addElement(o);
	}
	
	/**
	   return next item in queue, or null if no queued items
    */
	public synchronized Object dequeue() {
		if (size()==0) return null;
		Object o = firstElement();
		removeElementAt(0);
		return o;
	}

	/**
	   return next item in queue, or null if no queued items
	   without removing it from the queue
    */
	public synchronized Object peek() {
		if (size()==0) return null;
		return firstElement();
	}

	/**
		return the first element in the queue which equals the given object
		or null if there was no such element. 
	*/
	public synchronized Object find(Object o) {
		for (Enumeration e = elements(); e.hasMoreElements();) {
			Object po = e.nextElement();
			if (o.equals(po)) return po;
			else if (TNode.singleIteration) break;
		}
		return null;
	}
}
