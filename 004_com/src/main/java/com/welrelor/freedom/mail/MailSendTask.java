/*
 * Worker that treats each connection as a DownloadConfig and runs a DownloadTask on it with the
 * ServerContext given at construction. It logs under id 137.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.Connection2;
import com.welrelor.mail.MailWorker;
import com.welrelor.mail.TaskException;

public class MailSendTask extends MailWorker {
  private ServerContext service;
  public MailSendTask(AbstractStore store, ServerContext service) {
    super(store);
    this.service = service;
  }

  @Override
  public int getLogId() {
    return 137;
  }

  public void process(Connection2 con) throws TaskException {
    // The cast fails with a ClassCastException for any connection that is not a DownloadConfig.
    new DownloadTask( (DownloadConfig) con, service).execute();
  }

}
