/*
 * Timer task that collects due calendar reminders, reschedules or deletes their reminder records,
 * then mails each reminder to its user. Work runs in two phases: a query phase inside one try
 * fills reminders and expiredIds, and a send phase runs after it. A failed query phase clears
 * reminders, so nothing is sent. owner.context is shut down after each unit of work and
 * re-initialized after each failure.
 */
package com.welrelor.freedom.services;

import java.util.ArrayList;

class CalendarReminderTask extends java.util.TimerTask {
  public void run() {
    // Returns without doing any work while VirusScanner.scanAllowed is false.
    if (!VirusScanner.scanAllowed) {
      return;
    }
    try {
      // Both lists are fields reused across runs, so they are emptied first.
      reminders.clear();
      expiredIds.clear();
      long a=System.currentTimeMillis();
      owner.context.handleCode(2);
      com.welrelor.persistency.query.Query b=owner.state.createQuery();
      int c=1;
      // Binds the current time as the first query parameter.
      b.setTimestamp(c++,a);
      for (java.util.Iterator d=b.iterator();d.hasNext();) {
        com.welrelor.freedom.datum2.CalendarReminderDatum e=(com.welrelor.freedom.datum2.CalendarReminderDatum)d.next();
        com.welrelor.freedom.datum2.CalendarEventDatum f=(com.welrelor.freedom.datum2.CalendarEventDatum)com.welrelor.freedom.datum.DatumFactory.getInstance().loadById(e.getParentId());
        f.getOwner().checkSession();
        PendingReminder g=owner.buildReminder(f);
        g.datumId=f.getId();
        reminders.add(g);
        // A positive result moves the reminder's rtime forward; zero or negative marks the record
        // for deletion after the loop.
        long h=owner.computeNextReminder(f);
        if (h>0L) {
          e.setRtime(h);
        }
        else {
          expiredIds.add(new Long(e.getId()));
        }
      }
      if (expiredIds.size() > 0) {
        // Example: expired ids 5 and 9 give "DELETE FROM DATUM WHERE ID=5 OR ID=9", one statement
        // for all of them.
        StringBuffer i=new StringBuffer("DELETE FROM ");
        i.append("DATUM");
        i.append(" WHERE ");
        i.append("ID");
        i.append("=");
        for (java.util.Iterator j=expiredIds.iterator();j.hasNext();) {
          Long k=(Long)j.next();
          i.append(k.toString());
          if (j.hasNext()) {
            i.append(" OR ");
            i.append("ID");
            i.append("=");
          }
        }
        com.welrelor.freedom.store.SqlQuery l=new com.welrelor.freedom.store.SqlQuery(i.toString());
        l.createUpdate().executeUpdate();
      }
      owner.context.shutdown();
    }
    catch (Throwable m) {
      reminders.clear();
      try {
        owner.context.initialize();
      }
      catch (Throwable n) {
        com.welrelor.util.LeveledLogger.getInstance().log(0,n);
      }
      com.welrelor.util.LeveledLogger.getInstance().log(0,"Error while preparing reminders for calendar events",m);
    }
    finally {
      try {
        owner.context.shutdown();
      }
      catch (Throwable o) {
        com.welrelor.util.LeveledLogger.getInstance().log(0,o);
      }
    }
    // Each send is isolated: a failure is logged with the user name, the context is
    // re-initialized, and the loop moves on to the next reminder.
    for (java.util.Iterator p=reminders.iterator();p.hasNext();) {
      PendingReminder q=(PendingReminder)p.next();
      try {
        owner.context.invokeService("MailService","sendSystemMail",new Long(q.userId),q.subject,q.body);
        owner.context.shutdown();
      }
      catch (Throwable r) {
        try {
          owner.context.initialize();
        }
        catch (Throwable s) {
          com.welrelor.util.LeveledLogger.getInstance().log(0,s);
        }
        com.welrelor.util.LeveledLogger.getInstance().log(0,"Error while sending event reminders to user " + q.userName,r);
      }
    }
  }

  CalendarReminderTask(CalendarService a) {
    owner=a;
    reminders=new ArrayList();
    expiredIds=new ArrayList();
  }

  private final CalendarService owner;
  private ArrayList reminders;

  CalendarReminderTask(final CalendarService a, final ReminderTag b) {
    this(a);
  }

  private ArrayList expiredIds;
}
