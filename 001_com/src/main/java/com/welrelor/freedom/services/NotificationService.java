package com.welrelor.freedom.services;

import com.welrelor.freedom.bootstrap.HandlerRegistry;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.IdRef;
import com.welrelor.freedom.model.Transferable;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.LongEncoder;

import java.util.Date;
import java.util.Iterator;

/**
 * Collects notification data for a user from every registered handler. init stores the context,
 * account manager and logger, sets AttachmentService.serviceName from the embedded database
 * settings, and registers the service as "Notification". getNotifications depends on all of these
 * being set.
 */
public class NotificationService implements ModuleLifecycle {
  public void destroy() throws Exception {
  }

  public void init(final ServerContext ctx) throws Exception {
    context = ctx;
    accounts = context.getSecurityManager();
    logger = context.getLogger();
    AttachmentService.serviceName = EmbeddedDatabase.getSettings().getRawString(
        LongEncoder.encodeLowercase(8070450536644123124L), false);
    context.setOption("Notification", this);
  }

  /**
   * The result has one more slot than there are handlers. Slot 0 holds an IdRef with the current
   * time, and slots 1 to n hold each handler's data in iteration order, so three handlers give an
   * array of four. The time is read after all handlers were queried, and the since parameter is
   * only passed on to them and logged.
   */
  public Transferable[] getNotifications(final UserEntry ui, final long since)
      throws Exception {
    final UserAccount userAcc = accounts.findUserByInfo(ui);
    if (logger.isLevelEnabled(2))
      logger.log(2, "Notification since date: "
          .concat(String.valueOf(new Date(since))));
    final Transferable[] rv = new Transferable[HandlerRegistry.handlerCount() + 1];
    int j = 1;
    for (final Iterator i = HandlerRegistry.handlerValues(); i.hasNext();) {
      final NotificationProvider hnd = (NotificationProvider) i.next();
      rv[j] = (Transferable) hnd.getNotificationInfo(userAcc, since);
      j++;
    }
    final long sinceDate = System.currentTimeMillis();
    rv[0] = new IdRef(sinceDate);
    if (logger.isLevelEnabled(2))
      logger.log(2, "Notification return date: "
          .concat(String.valueOf(new Date(sinceDate))));
    return rv;
  }

  private ServerContext context;
  private DomainDao accounts;
  private LeveledLogger logger;
}
