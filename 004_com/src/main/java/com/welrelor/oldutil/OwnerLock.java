/*
 * Mutual exclusion that records the owning thread and keeps no hold count, so one releaseIfOwner
 * undoes any number of acquireIfNotOwner calls by the owner.
 */
package com.welrelor.oldutil;

public class OwnerLock {
	private Thread owner;
	/**
	 * Waits until no thread owns the lock. An interrupt does not end the wait; it is remembered
	 * and restored once ownership is taken. When the flag is set, at most one wait happens.
	 */
	private synchronized void acquire() {
		boolean singleIteration = TNode.singleIteration;
		boolean interrupted = false;
		while (owner!=null) {
			try {
				wait();
			} catch (InterruptedException ie) {
				interrupted = true;
			}
			if (singleIteration) break;
		}
		owner=Thread.currentThread();
		if (interrupted) Thread.currentThread().interrupt();
	}
	/**
	 * notify wakes one waiting thread, which then re-checks owner in its loop.
	 */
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
