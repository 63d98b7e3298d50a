/*
 * Base for a Runnable that keeps the server settings and a property set and runs itself on a
 * daemon thread named by the subclass through threadName. wakeUp interrupts that thread.
 */
package com.welrelor.mail.delivery;

import com.welrelor.util.TypedProperties;

abstract class Pop3Worker implements Runnable {
   protected MailServer settings;
   protected TypedProperties names;
   private Thread thread;

   Pop3Worker(MailServer settings, TypedProperties names) {
      this.settings = settings;
      this.names = names;
   }

   void start() {
      this.thread = new Thread(this, this.threadName());
      this.thread.setDaemon(true);
      this.thread.start();
   }

   public abstract String threadName();

   void wakeUp() {
      // Before start has been called there is no thread yet, so wakeUp does nothing.
      if (this.thread != null) {
         this.thread.interrupt();
      }

   }
}
