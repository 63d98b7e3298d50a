/*
 * A Worker that routes each ConnectionSource taken from a WorkerPool to a handler chosen by its
 * runtime type; the handler's constructor does the work, and sources of any other type are
 * ignored.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.ConnectionSource;
import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

class MessageDispatcher extends Worker {

	@Override
	public void process(ConnectionSource source) throws Throwable {
		// The first matching instanceof wins, so a class passing several tests goes to the
		// earliest handler.
		if(source instanceof OutgoingFileItem) {
			new MessageDelivery((OutgoingFileItem)source);
		}
		else
			if(source instanceof SpoolFile2) {
				new OutboundDelivery((SpoolFile2)source);
			}
			else
				if(source instanceof SocketConnection) {
					new SmtpHandler((SocketConnection)source);
				}
				else 
					if(source instanceof PendingConnection) {
							new Pop3Session((PendingConnection)source);
					}
					else 
						if(source instanceof SpoolFile) {
							new MailRouter((SpoolFile)source);
						}
	}

	@Override
	public int logCategory() {
		return 2;
	}

	public MessageDispatcher(WorkerPool pool) {
		super(pool);
	}

}
