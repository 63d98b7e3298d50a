/*
 * A MailQueue on the given port and name that hands each new worker out as a ChannelDispatcher
 * bound to this queue.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.MailQueue;

class Pop3Server extends MailQueue {
   public Pop3Server(String name, int port) {
      super(port, name);
   }

   @Override
   public ConsumerThread createWorker() {
      return new ChannelDispatcher(this);
   }
}
