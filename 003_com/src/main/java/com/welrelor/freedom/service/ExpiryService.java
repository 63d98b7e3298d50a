/*
 * Runs an hourly sweep over trial domains, communities and user accounts on the cluster master.
 * For each group it sends notices to rows due within the lookahead window, sets status 2 on rows
 * whose expiry has passed, and removes rows in status 2. Each step runs one of the package's query
 * classes with three bound parameters. init stores the host, loads settings through
 * propertiesUpdated and schedules the timer task. The timer task calls process, which wraps all
 * work so that any failure is logged and the host is shut down.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.sql.ListQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Semaphor;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimerTask;

public class ExpiryService implements Service, ConfigValidator
{

  /**
   * Computed once at class load and returned unchanged by getServiceName.
   */
  private static final String serviceName = xorDecode(xorChars(""));
  
  /**
   * Set by init and used by every sweep step and by the catch in process, so init must run before
   * process.
   */
  protected ServerContext host;
    
  private String warningSubjectTemplate;
    
  private String expiredSubjectTemplate;
    
  private String warningBodyTemplate;

  private String reminderTemplate;

  private String expiredBodyTemplate;

  /**
   * Warning window in milliseconds, derived from a day count in propertiesUpdated.
   */
  private long lookaheadMillis;

  private String pendingTag;
  
  private Thread worker;

  private Semaphor lock = new Semaphor(true);
  
  /**
   * Checked first in process; when false, the sweep returns before touching cluster state.
   */
  private boolean enabled;

  /**
   * Assigned only at the end of init, so it stays null until the timer has been scheduled.
   */
  public static ExpiryService instance;
  
  public void destroy() throws Exception
  {
    
  }

  public String getServiceName()
  {
    return serviceName;
  }

  /**
   * host must be stored before propertiesUpdated reads its settings. The timer starts after the
   * templates are loaded, and its first run comes 3,600,000 ms (one hour) after init, then again
   * every hour.
   */
  public void init(ServerContext host) throws Exception
  {
    this.host = host;
    host.getProperties();
    propertiesUpdated();

    // Process expired records every hour
    host.getTimer().schedule(new ProcessTimerTask(), 3600000, 3600000);

    instance = this;
  }

  /**
   * Timer callback that runs process on the timer thread; process reads fields such as enabled
   * that propertiesUpdated may rewrite.
   */
  class ProcessTimerTask extends TimerTask
  {
    @Override
    public void run()
    {
      ExpiryService.this.process();      
    }

  }

  /**
   * Notify log users of upcoming trial log expiration. 
   */
  private void sendUpcomingLogWarnings() throws Exception
  {
    // Read once per sweep; any non-zero value makes the loop stop after its first row.
    int flag = MailService.flag;
    // Cutoff is now plus the lookahead, so with a 7-day window and now at t the second parameter
    // is t + 604,800,000.
    long date = System.currentTimeMillis() + lookaheadMillis;
    ListQuery q = new ExpiringLogQuery(this).query();
    int p = 1;
    // Parameter 1 is the status value (1 here) and parameter 2 the cutoff. Parameter 3 is
    // 86,400,000 × 365 = 31,536,000,000 ms, one 365-day year.
    q.setLong(p++, 1);
    q.setTimestamp(p++, date);
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	// The notice goes to the contact email of the domain's account. Both texts are the body
    	// templates filled with the domain name and its trial expiry.
    	Domain aa = (Domain) i.next();
    	aa.getName();
      // Notify the log contact
      host.invokeWithThreeArgs(
    		  encodedStrings[16],
    		  encodedStrings[17],
    		  host.getSettings().getDomainAccount(aa.getDomainId()).getContactEmail(), 
    		  formatNotice(warningBodyTemplate, aa.getName(), aa.getTrialExpiration()),
    		  formatNotice(expiredBodyTemplate, aa.getName(), aa.getTrialExpiration()));
      // Update trial count
      aa.incrementTrialCount();
      if (flag != 0) break;
    }
  }

  /**
   * Deactivate expired trial logs.
   */
  private void expireAndNotifyLogs() throws Exception
  {
    int flag = MailService.flag;
    // The cutoff is the current time, so only rows whose expiry has already passed match. Each
    // gets status 2 and one level-133 log line.
    ListQuery q = new ExpiredLogQuery(this).query();
    int p = 1;
    q.setLong(p++, 1);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	Domain aa = (Domain) i.next();
      aa.setStatus(2);
      host.getErrorLogger().logMessageAt(133,
        (encodedStrings[14] + aa.getName()));
      if (flag != 0) break;
    }
  }

  /**
   * Remove cancelled trial logs. This is called after expireAndNotifyLogs.
   */
  private void purgeExpiredLogs() throws Exception
  {
    int flag = MailService.flag;
    // Binds status 2, the value expireAndNotifyLogs writes. removeDomain runs before the log line,
    // so a failed removal is not logged.
    ListQuery q = new RemovableLogQuery(this).query();
    int p = 1;
    q.setLong(p++, 2);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	Domain aa = (Domain) i.next();
      host.getSettings().removeDomain(aa);
      host.getErrorLogger().logMessageAt(133,
        encodedStrings[15] + aa.getName());
      if (flag != 0) break;
    }
  }

  /**
   * Fills the name and the formatted expiry date into a template.
   */
  private String formatNotice(String temp, String user, long when)
  {
    // Builds a new SimpleDateFormat on every call, using the pattern in encodedStrings[12] and the
    // catalog's default locale.
    Locale l = MessageCatalog.parseLocale(MessageCatalog.getDefaultLocale());
    SimpleDateFormat f = new SimpleDateFormat(
      encodedStrings[12], l);
    
    Date d = new Date(when);
    
    String s = f.format(d);
    // The name replaces encodedStrings[11] first, then the formatted date replaces
    // encodedStrings[13].
    temp = StringUtils.replaceAll2(temp, encodedStrings[11], user);
    temp = StringUtils.replaceAll2(temp, encodedStrings[13], s);

      return temp;
  }

  /** 
   * Warn users of upcoming expiration of trial accounts. 
   */
  private void sendUpcomingRecordWarnings() throws Exception
  {
    int flag = MailService.flag;
    long date = System.currentTimeMillis() + lookaheadMillis;
    ListQuery q = new ExpiringRecordQuery(this).query();
    int p = 1;
    q.setLong(p++, 1);
    q.setTimestamp(p++, date);
    q.setTimestamp(p++, 86400000L * 365);
    String name;
    
    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	// Users are addressed by qualified name and get the subject templates, whereas domains get
    	// the body templates.
    	UserAccount ua = (UserAccount) i.next();
      name = ua.getQualifiedName();
      // Notify the user
      host.invokeWithThreeArgs(
        encodedStrings[16], 
        encodedStrings[17], name,
        formatNotice(warningSubjectTemplate, name, ua.getTrialExpiration()),
        formatNotice(expiredSubjectTemplate, name, ua.getTrialExpiration()));
      ua.incrementTrialCounter();
      if (flag != 0) break;
    }
  }

  /** Expire trial accounts */
  private void expireRecords() throws Exception
  {
    int flag = MailService.flag;
    ListQuery q = new ExpiredRecordQuery(this).query();
    int p = 1;
    q.setLong(p++, 1);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);
    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	UserAccount ua = (UserAccount) i.next();

      // Logs first and then sets status 2, the reverse order of the domain expiry step.
      host.getErrorLogger().logMessageAt(133, 
      (encodedStrings[1] + ua.getQualifiedName()));
      ua.setStatus(2);
      if (flag != 0) break;
    }
  }

  /** Purge cancelled trial accounts */
  private void purgeRecords() throws Exception
  {
    int flag = MailService.flag;
    ListQuery q = new RemovableRecordQuery(this).query();
    int p = 1;
    q.setLong(p++, 2);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
    	UserAccount ua = (UserAccount) i.next();

      // The log line comes before deleteUserClass, so it is written even if the deletion then
      // throws.
      host.getErrorLogger().logMessageAt(133, 
      (encodedStrings[0] + ua.getQualifiedName()));
      host.getSettings().deleteUserClass(ua);
      if (flag != 0) break;
    }
  }

  private void sendUpcomingTaskWarnings() throws Exception
  {
    int flag = MailService.flag;
    long date = System.currentTimeMillis() + lookaheadMillis;
    ListQuery q = new ExpiringTaskQuery(this).query();
    int p = 1;
    q.setLong(p++, 1);
    q.setTimestamp(p++, date);
    q.setTimestamp(p++, 86400000L * 365);
    
    for (Iterator i = q.openCursor(); i.hasNext();)
    {
      // The notice goes to the qualified name of the community's user class, and the templates are
      // filled with its getName7 value.
      Community t = (Community) i.next();
      host.invokeWithThreeArgs(
        encodedStrings[16], 
        encodedStrings[17], t.getUserClass().getQualifiedName(), 
        formatNotice(warningSubjectTemplate, t.getName7(), t.getTrialExpiration()),
        formatNotice(expiredSubjectTemplate, t.getName7(), t.getTrialExpiration()));
      // Per-row update after a notice, in the place where domains and users increment their trial
      // counters.
      t.recordFailure();
      if (flag != 0) break;
    }
  }

  private void expireTasks() throws Exception
  {
    int flag = MailService.flag;
    ListQuery q = new ExpiredTaskQuery(this).query();
    int p = 1;
    q.setLong(p++, 1);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
      Community t = (Community) i.next();
      host.getErrorLogger().logMessageAt(133,
        (encodedStrings[21] + t.getName7()));
      t.setStatus(2);
      if (flag != 0) break;
    }
  }

  private void purgeTasks() throws Exception
  {
    int flag = MailService.flag;
    // Binds status 2 so that it picks up communities moved to that status by expireTasks.
    ListQuery q = new RemovableTaskQuery(this).query();
    int p = 1;
    q.setLong(p++, 2);
    q.setTimestamp(p++, System.currentTimeMillis());
    q.setTimestamp(p++, 86400000L * 365);

    for (Iterator i = q.openCursor(); i.hasNext();)
    {
      Community t = (Community) i.next();
      host.getErrorLogger().logMessageAt(133,
        (encodedStrings[20] + t.getName7()));
      host.getSettings().removeCommunity(t);
      if (flag != 0) break;
    }
  }

  /**
   * Order is warn, expire, purge: each purge binds status 2, the value the expire step just wrote.
   */
  private void processLogs() throws Exception
  {
    sendUpcomingLogWarnings();
    expireAndNotifyLogs();
    purgeExpiredLogs();
  }

  private void processTasks() throws Exception
  {
    sendUpcomingTaskWarnings();
    expireTasks();
    purgeTasks();
   
  }

  private void processRecords() throws Exception
  {
    sendUpcomingRecordWarnings();
    expireRecords();
    purgeRecords();
  }

  /**
   * On the cluster master, sends expiry warnings and deactivates and removes
   * expired logs, tasks and records. Logs a message and stops instead when the
   * expiry date has passed and the feature is not enabled.
   */
  public void process()
  {
    try 
    {
      // A disabled service does nothing on each timer tick but stays scheduled.
      if (!enabled) { return; }
      
      ServerContext host = this.host;
  
      // Only the master node sweeps; other nodes return without changing state.
      if (host.getClusterInfo().isMaster())
      {
        // When the antispam feature flag is off and ObjectFactory.expiry is earlier than the
        // current absolute time, a message is logged at level -1. The sweep then stops unless
        // MailService.flag is non-zero.
        if (!AntispamService.featureEnabled && ObjectFactory.expiry < new DateValue().absoluteTime())
        {
          AbstractLogger.getInstance().logMessageAt(-1, 
          encodedStrings[18]);
          if (MailService.flag == 0) return;
        }
        
        // State 2 is set before the sweeps, and restartServices runs only after all three groups
        // finish. A throw in between skips the restart and goes to the catch.
        host.setState(2);

        processLogs();
        processTasks();
        processRecords();

        host.restartServices();
      }
    }
    catch (Throwable t)
    {
      // Catches every Throwable, including Errors, logs it with encodedStrings[19], then shuts the
      // host down. A failing shutdown is logged at level 0 and not rethrown.
      host.getErrorLogger().logTwoWithError(133, 0, encodedStrings[19], t);
      try
      {
        host.shutdown();
      }
      catch (Throwable ignore) 
      { host.getErrorLogger().logErrorAt(0, ignore); }
    }
  }



  public void validate(TypedProperties p) throws Exception
  {
  }

  public void propertiesUpdated() throws Exception
  {
    // Reads all settings from one section named by encodedStrings[10], after calling
    // setRequired(false).
    TypedProperties p = host.getTypedProperties().getSection(encodedStrings[10]);
    p.setRequired(false);
    // The day count becomes milliseconds, for example 3 days × 86,400,000 = 259,200,000.
    lookaheadMillis = p.getLong(encodedStrings[6]) * 86400000L;
    warningSubjectTemplate = p.getProperty(encodedStrings[5]);
    reminderTemplate = p.getProperty(encodedStrings[9]);
    warningBodyTemplate = p.getProperty(encodedStrings[4]);
    expiredSubjectTemplate = p.getProperty(encodedStrings[7]);
    pendingTag = p.getProperty(encodedStrings[2]);
    expiredBodyTemplate = p.getProperty(encodedStrings[8]);
    // Defaults to false when the setting is absent, which leaves process inactive.
    enabled = p.isTrueChecked(encodedStrings[3], false);
  }


  /**
   * Holds the 22 log prefixes, setting keys, format pieces and message texts used above. The
   * static block fills it and callers address it by fixed index.
   */
  private static String[] encodedStrings = new String[22];

  /** String initialization. */
  private static char[] xorChars(String s)
  {
    char[] c = s.toCharArray();
    if (c.length < 2) c[0] ^= 'C';
    return c;
  }
  
  /** String construction. */
  private static String xorDecode(char[] c)
  {
    int len = c.length;
    for (int i = 0; i < (len = len); i++)
    {
      int k;
      switch (i % 5) {
        // The key cycles every five characters, so index 6 uses case 1, the '[' character.
        case 0: k = '-'; break;
        case 1: k = '['; break;
        case 2: k = '&'; break;
        case 3: k = '+'; break;
        default: k = 'C'; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

  /**
   * Runs after encodedStrings is allocated, because that initializer appears earlier in the class.
   * Indexes 0, 1, 14, 15, 20 and 21 prefix log lines; 2 to 10 are setting keys; 11 to 13 feed
   * formatNotice; 16 and 17 are the invoke targets; 18 and 19 are the expiry-check and failure
   * messages.
   */
  static
  {
    encodedStrings[0] = xorDecode(xorChars(""));
    encodedStrings[1] = xorDecode(xorChars(""));
    encodedStrings[2] = xorDecode(xorChars(""));
    encodedStrings[3] = xorDecode(xorChars(""));
    encodedStrings[4] = xorDecode(xorChars(""));
    encodedStrings[5] = xorDecode(xorChars(""));
    encodedStrings[6] = xorDecode(xorChars(""));
    encodedStrings[7] = xorDecode(xorChars(""));
    encodedStrings[8] = xorDecode(xorChars(""));
    encodedStrings[9] = xorDecode(xorChars(""));
    encodedStrings[10] = xorDecode(xorChars(""));
    encodedStrings[11] = xorDecode(xorChars(""));
    encodedStrings[12] = xorDecode(xorChars(""));
    encodedStrings[13] = xorDecode(xorChars(""));
    encodedStrings[14] = xorDecode(xorChars(""));
    encodedStrings[15] = xorDecode(xorChars(""));
    encodedStrings[16] = xorDecode(xorChars(""));
    encodedStrings[17] = xorDecode(xorChars(""));
    encodedStrings[18] = xorDecode(xorChars(""));
    encodedStrings[19] = xorDecode(xorChars(""));
    encodedStrings[20] = xorDecode(xorChars(""));
    encodedStrings[21] = xorDecode(xorChars(""));
  }
}
