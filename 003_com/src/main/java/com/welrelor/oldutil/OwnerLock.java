package com.welrelor.oldutil;

/**
Lock that can be held by only one thread at a time. Only the owning thread
releases it.
*/
public class OwnerLock {
	private Thread owner;

	private synchronized void acquire() {
		final boolean singlePass = OldUtilFlags.singlePass;
		try {
			while (owner != null) {
				wait();
				if (singlePass) {
					break;
				}
			}
			owner = Thread.currentThread();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private synchronized void release() {
		owner = null;
		notify();
	}

	public void releaseIfOwner() {
		if (isOwnedByCurrentThread()) {
			release();
		}
	}

	public void acquireIfNotOwner() {
		if (!isOwnedByCurrentThread()) {
			acquire();
		}
	}

	public boolean isOwnedByCurrentThread() {
		return Thread.currentThread() == owner;
	}
}
