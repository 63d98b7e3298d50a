/*
 * Worker pool whose threads are MessageDispatcher instances bound to this pool.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

class DeliveryPool extends WorkerPool {
	public DeliveryPool(String poolName, int maxWorkers) {
		super(maxWorkers, poolName);
	}

	public Worker createWorker() {
		return new MessageDispatcher(this);
	}
}
