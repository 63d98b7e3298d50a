package com.welrelor.oldutil;

public class OwnerLock {
	private Thread owner;
	private synchronized void acquire() {
		boolean singleIteration = TNode.singleIteration;
		try {
			while (owner!=null) {
				wait();
				if (singleIteration) break;
			}
			owner=Thread.currentThread();
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
	}
	private synchronized void release() {
		owner=null;
		notify();
	}
	public void releaseIfOwner() {
		if (isOwner()) {
			release();
		}
	}

	public void acquireIfNotOwner() {
		if (!isOwner()) {
			acquire();
		}
	}
	public boolean isOwner() {
		return (Thread.currentThread()==owner);
	}

	/** isOwner under the name that 003_com's callers use. */
	public boolean isOwnedByCurrentThread() {
		return isOwner();
	}
}
