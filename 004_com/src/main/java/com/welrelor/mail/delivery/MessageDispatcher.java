/*
 * Routes each item taken from the queue, as a MailWorker over that queue, to a handler chosen by
 * the item's runtime class. process does nothing but construct the matching handler and drop the
 * reference, and items of none of the five tested classes pass through with no action.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.Connection2;
import com.welrelor.mail.MailWorker;

// Hands each item taken from the queue to the handler for its type.
class MessageDispatcher
extends MailWorker
{

  public MessageDispatcher(AbstractStore queue)
  {
    super(queue);
  }

  public void process(Connection2 connection)
  throws Throwable
  {
    boolean debugging=MailContext.debugFlag;
    // A task is processed according to its type.
    if (connection instanceof ConfigFileSource) {
      new MessageProcessor((ConfigFileSource)connection);
      // Ordinarily returns after the first match, but with MailContext.debugFlag set it falls
      // through, so the later instanceof tests still run for the same item.
      if (!debugging) return;
    }
    if (connection instanceof KeyFileSource) {
      new MailDelivery((KeyFileSource)connection);
      if (!debugging) return;
    }
    if (connection instanceof SocketHandle) {
      new SmtpSession((SocketHandle)connection);
      if (!debugging) return;
    }
    if (connection instanceof SocketConnection) {
      new Pop3Handler((SocketConnection)connection);
      if (!debugging) return;
    }
    if (connection instanceof CertFileSource) {
      new MessageDispatcher2((CertFileSource)connection);
    }
  }

  public int getLogId() {
    return 2;
  }

}
