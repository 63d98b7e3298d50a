package com.welrelor.freedom.cache;

import com.welrelor.util.Task;

import java.io.IOException;

/**
 * Task that lets the owning MailSource do its processing.
 */
class MailSource$1 implements Task {
   final MailSource outer;

   MailSource$1(MailSource mailsource) throws IOException {
      outer = mailsource;
   }

   public void execute() throws Exception {
      outer.process();
   }
}
