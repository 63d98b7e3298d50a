package com.welrelor.mail.delivery;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.Event2;
import com.welrelor.mail.MailQueue;

class ChannelDispatcher
	extends ConsumerThread
{

	public ChannelDispatcher
		(MailQueue queue) {
		super(queue);
	}
	/** Process one message from the queue */
	@Override
	public void
		process(Event2 event)
		throws Throwable {

		// When set, the type checks go on after a match.
		boolean breaker = MailServer.breakLoops;

		if (event instanceof TempFileSource) {
			Object tmp = new MessageDelivery((TempFileSource)event);
			if (!breaker) {
				return;
			}
		}
		if (event instanceof ArchiveFileSource) {
			Object tmp = new MailDeliveryTask((ArchiveFileSource)event);
			if (!breaker) {
				return;
			}
		}
		if (event instanceof SocketEntry) {
			Object tmp = new SmtpSession((SocketEntry)event);
			if (!breaker) {
				return;
			}
		}
		if (event instanceof SocketConnection) {
			Object tmp = new Pop3Session((SocketConnection)event);
			if (!breaker) {
				return;
			}
		}
		if (event instanceof SpoolFileSource) {
			Object tmp = new MailDelivery((SpoolFileSource)event);
		}
	}
	/**
	 * Get the type of task performed by the thread.
	 */
	@Override
	public int
		getTaskType() {
		return (2);
	}
}
