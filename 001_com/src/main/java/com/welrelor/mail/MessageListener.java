package com.welrelor.mail;

/**
 * Told by a WorkerPool each time one of its workers has processed an item.
 */
public interface MessageListener {

	public void workProcessed(ConnectionSource work);
}
