/*
 * Runs a background thread that, after each configured delay, takes trial communities and trial
 * users through three passes based on age: a mailed expiry notice, a status change from 1 to 2,
 * and a final pass that hands status-2 records to the security manager's save method. init reads
 * all settings and builds the thread, start launches it, and destroy asks it to stop through the
 * runState semaphore and waits for it. Each pass first collects matching ids with a SQL query that
 * skips names listed in TRIAL_PROTECTED_NAMES. It then handles the ids one by one, each inside its
 * own handleCode/shutdown pair, so one failing item does not halt the rest.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableModule;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Semaphor;
import com.welrelor.util.Substitutor;
import com.welrelor.util.TextUtil;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class TrialUserCleaner implements StartableModule, Runnable
{

  /**
   * Used as the configuration subset name, the thread name and the prefix of the daemon's text log
   * messages.
   */
  private static final String daemonName = "TrialUserCleaner";
  
  /**
   * Set by init: false when neither CleanCommunities nor CleanUsers is on, in which case no thread
   * is built, start only logs and destroy does nothing.
   */
  private boolean enabled;
  
  /**
   * Daemon thread.
   */
  private Thread thread;
  
  /**
   * Service container.
   */
  protected ServerContext serviceContext;

  /**
   * Synchronization variable for shutdown. Set red to ask the daemon to stop;
   * the daemon sets it green again once it has stopped.
   */
  private Semaphor runState = new Semaphor(true);
  
  private boolean cleanUsers;
  
  private boolean cleanCommunities;
  
  /**
   * Pause before each cycle, in milliseconds; init reads Delay in seconds, so Delay=60 gives
   * 60000.
   */
  private long delayMillis;
  
  /**
   * Sender address put on every expiry notice, for users and community managers alike.
   */
  private String preNotificationFrom;
  
  /**
   * Template read from CommunityPreNotificationTextFile and filled with the fullname,
   * communityname and exphrs keys.
   */
  private String communityNoticeText;
  
  /**
   * Template read from UserPreNotificationTextFile and filled with the fullname, username and
   * exphrs keys.
   */
  private String userNoticeText;
  
  /**
   * Days a disabled record waits past its life length before the final pass picks it up.
   */
  private int postNotificationDays;
  
  /**
   * Days before the end of the life length at which notices start; the notice query uses life
   * minus this value.
   */
  private int preNotificationDays;
  
  /**
   * Trial length in days for users, counted from the account creation date.
   */
  private int userLifeDays;
  
  /**
   * Trial length in days for communities, counted from the community creation date.
   */
  private int communityLifeDays;
  
  /**
   * An interrupt, such as the one destroy sends, ends the sleep early; it is logged and swallowed
   * so run goes straight on to the runState check.
   */
  private void waitDelay()
  {
    try
    {
      Thread.sleep(delayMillis);
    }
    catch (InterruptedException e)
    {
      serviceContext.getLogger().log(133, daemonName + " Daemon Interrupted.");
    }
  }
  
  /**
   * Each cycle sleeps first and only then checks runState. Example with communityLifeDays=30,
   * preNotificationDays=5 and postNotificationDays=10: status-1 communities older than 25 days get
   * notices, those older than 30 days are set to status 2, and status-2 communities older than 40
   * days reach the final pass.
   */
  public void run()  
  {
    for (;;)
    {
      waitDelay();
      if (!runState.isGreen())
      {
        serviceContext.getLogger().log(133, daemonName + " Daemon Stopped.");
        // Turning the semaphore green again is what lets destroy's waitGreen return.
        runState.setGreen();
        break;
      }
      // An exception from a query method lands in the outer catch and skips the remaining passes
      // of this cycle; errors for single items are caught inside the loops.
      try
      {
        LeveledLogger logger = serviceContext.getLogger();
        // Clean Communities
        if (cleanCommunities)
        {
          // Send the trial expiration message for the communities
          Iterator i = findTrialCommunities(communityLifeDays - preNotificationDays, 1);
          // The notice query keeps matching a community while it is at status 1, so it gets a
          // notice on every cycle until the disable pass changes its status; a community already
          // past its life length is notified and then disabled in the same cycle.
          while (i.hasNext())
          {
            // Declared outside the try so the catch can name the community; it stays empty if the
            // lookup itself failed.
            String communityName = "";
            try
            {
              // Each item runs between handleCode(2) and shutdown(); on any Throwable the catch
              // calls initialize() instead, logs the error, and the loop moves on to the next id.
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              Community community = serviceContext.getSecurityManager().findCommunity(id.longValue());
              communityName = community.getName();
              UserAccount communityManager = community.getManager();
              UserEntry manager = communityManager.getUserEntry();
              MailMessage msg = new MailMessage();
              msg.senderAddress = preNotificationFrom;
              msg.subject = "Trial period expiration";
              // The manager's username serves as the blind-copy address of the notice.
              msg.bccAddresses = communityManager.getUsername();
              HashMap args = new HashMap();
              args.put("fullname",communityManager.getContact(serviceContext).getFullName());
              args.put("communityname",community.getName());
              Calendar cal = new GregorianCalendar();
              cal.setTime(new Date(community.getCreationDate()));
              cal.add(Calendar.DAY_OF_MONTH, communityLifeDays);
              // Hours left until the creation date plus communityLifeDays, truncated by integer
              // division: created 25.5 days ago with a 30-day life leaves 4.5 days, giving 108;
              // the value turns negative once the life has passed.
              args.put("exphrs",Long.toString((cal.getTime().getTime()-System.currentTimeMillis())/3600000));
              msg.encoding = Substitutor.substitute(communityNoticeText, args);
              msg.date = System.currentTimeMillis();
              serviceContext.invokeService("MailService", "saveNewMail", manager, msg, "in");
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to notify the administrator of community " + communityName);
              logger.logToLevels(133, 0, e);
            }
          }
          // After communityLifeDays days, disable the communties
          i = findTrialCommunities(communityLifeDays, 1);
          while (i.hasNext())
          {
            String communityName = "";
            try
            {
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              Community community = serviceContext.getSecurityManager().findCommunity(id.longValue());
              communityName = community.getName();
              // Status 2 takes the community out of the status-1 queries and into the final pass.
              community.setStatus(2);
              logger.log(133, daemonName + ": community " + communityName + " set to be removed");
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to set to  remove community " + communityName);
              logger.logToLevels(133, 0, e);
            }
          }
          // After communityLifeDays + postNotificationDays days, remove the communties
          i = findTrialCommunities(communityLifeDays + postNotificationDays, 2);
          while (i.hasNext())
          {
            String communityName = "";
            try
            {
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              Community community = serviceContext.getSecurityManager().findCommunity(id.longValue());
              communityName = community.getName();
              // The final pass passes the record to saveCommunity, and the log line reports it as
              // removed.
              serviceContext.getSecurityManager().saveCommunity(community);
              logger.log(133, daemonName + ": community " + communityName + " removed");
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to remove community " + communityName);
              logger.logToLevels(133, 0, e);
            }
          }
        }
        // Clean users
        if (cleanUsers)
        {
          // Send the trial expiration message to the users that are not community members
          Iterator i = findTrialUsers(userLifeDays - preNotificationDays, 1);
          while (i.hasNext())
          {
            String userName = "";
            try
            {
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              UserAccount userAccount = serviceContext.getSecurityManager().findUserByKey(id.longValue());
              // Only users whose community has no manager get a notice; userName is set inside
              // this branch, so an error before it is logged with an empty name.
              if (userAccount.getCommunity().getManager() == null)
              {
                userName = userAccount.getUsername();
                UserEntry user = userAccount.getUserEntry();
                MailMessage msg = new MailMessage();
                msg.senderAddress = preNotificationFrom;
                msg.subject = "Trial period expiration";
                msg.bccAddresses = userName;
                HashMap args = new HashMap();
                args.put("fullname",userAccount.getContact(serviceContext).getFullName());
                args.put("username",userName);
                Calendar cal = new GregorianCalendar();
                cal.setTime(new Date(userAccount.getCreationDate()));
                cal.add(Calendar.DAY_OF_MONTH, userLifeDays);
                // Same hour count as for communities, measured from the account creation date plus
                // userLifeDays.
                args.put("exphrs",Long.toString((cal.getTime().getTime()-System.currentTimeMillis())/3600000));
                msg.encoding = Substitutor.substitute(userNoticeText, args);
                msg.date = System.currentTimeMillis();
                serviceContext.invokeService("MailService", "saveNewMail", user, msg, "in");
              }
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to notify user " + userName);
              logger.logToLevels(133, 0, e);
            }
          }
          // After userLifeDays days, disable the users
          i = findTrialUsers(userLifeDays, 1);
          while (i.hasNext())
          {
            String userName = "";
            try
            {
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              UserAccount userAccount = serviceContext.getSecurityManager().findUserByKey(id.longValue());
              userName = userAccount.getUsername();
              // Users of a community that has a manager are skipped here, but the item still ends
              // with shutdown().
              if (userAccount.getCommunity().getManager() == null)
              {
                userAccount.setStatus(2);
                logger.log(133, daemonName + ": user " + userName + " set to be removed");
              }
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to set to remove user " + userName);
              logger.logToLevels(133, 0, e);
            }
          }
          // After userLifeDays + postNotificationDays days, remove the users
          i = findTrialUsers(userLifeDays + postNotificationDays, 2);
          while (i.hasNext())
          {
            String userName = "";
            try
            {
              serviceContext.handleCode(2);
              Long id = (Long) i.next();
              UserAccount userAccount = serviceContext.getSecurityManager().findUserByKey(id.longValue());
              userName = userAccount.getUsername();
              // Same manager check as the other user passes, so users of a managed community never
              // reach saveUser in this loop.
              if (userAccount.getCommunity().getManager() == null)
              {
                serviceContext.getSecurityManager().saveUser(userAccount);
                logger.log(133, daemonName + ": user " + userName + " removed");
              }
              serviceContext.shutdown();
            }
            catch (Throwable e)
            {
              serviceContext.initialize();
              logger.logToLevels(133, 0, 
                  daemonName + ": error while trying to remove user " + userName);
              logger.logToLevels(133, 0, e);
            }
          }
        }
      }
      catch (Throwable e)
      {
        serviceContext.getLogger().logToLevels(133, 0, e);
        try
        {
          serviceContext.initialize();
        }
        catch (Throwable t)
        {
          serviceContext.getLogger().log(0, t);
        }
      }      
    }
  }
  
  /**
   * Reads every matching id into a list before the result set is closed and shutdown() runs, so
   * callers iterate over a snapshot while each item opens its own handleCode/shutdown pair. The
   * cutoff is now minus days: with days=25, only users created more than 25 days ago and having
   * the given status qualify.
   */
  private Iterator findTrialUsers(int days, int status) throws Exception
  {
    ArrayList res = new ArrayList();
    Calendar fiftyDaysAgo = new GregorianCalendar();
    fiftyDaysAgo.add(Calendar.DAY_OF_YEAR, -days);
    serviceContext.getLogger().log(133, daemonName + 
        ": searching users created before " + fiftyDaysAgo.getTime());
    serviceContext.handleCode(2);
    SqlUpdate q = new SqlUpdate("SELECT ID FROM USERS WHERE creation < ? AND status=? " +
    		                        "AND username NOT IN (SELECT name FROM TRIAL_PROTECTED_NAMES)");
    ResultSetQuery query = q.prepare();
    query.setDate(1, fiftyDaysAgo.getTime());
    query.setInt(2, status);
    ResultSet r = query.executeQuery();
    while (r.next())
    {
      long id = r.getLong(1);
      res.add(new Long(id));
    }
    r.close();
    serviceContext.shutdown();
    return res.iterator();
  }
  
  /**
   * Works like findTrialUsers, but queries the COMMUNITY table by its creationDate column.
   */
  private Iterator findTrialCommunities(int days, int status) throws Exception
  {
    ArrayList res = new ArrayList();
    Calendar fiftyDaysAgo = new GregorianCalendar();
    fiftyDaysAgo.add(Calendar.DAY_OF_YEAR, -days);
    serviceContext.getLogger().log(133, daemonName 
        + ": searching communities created before " + fiftyDaysAgo.getTime());
    serviceContext.handleCode(2);
    SqlUpdate q = new SqlUpdate("SELECT ID FROM COMMUNITY WHERE creationDate < ? AND status=? " + 
    		                        "AND name NOT IN (SELECT name FROM TRIAL_PROTECTED_NAMES)");
    ResultSetQuery query = q.prepare();
    query.setDate(1, fiftyDaysAgo.getTime());
    query.setInt(2, status);
    ResultSet r = query.executeQuery();
    while (r.next())
    {
      long id = r.getLong(1);
      // The community whose id equals Community.getCurrentId() is always left out of the result.
      if (id != Community.getCurrentId())
        res.add(new Long(id));
    }
    r.close();
    serviceContext.shutdown();
    return res.iterator();
  }
  
  /**
   * Start the daemon thread.
   */
  public void start()
  {
    // The thread exists only when enabled is true, so this check keeps start from touching a null
    // thread.
    if (enabled)
    {
      serviceContext.getLogger().log(133, daemonName + " Daemon started.");
      thread.start();
    }
    else
    {
      serviceContext.getLogger().log(133, daemonName + " not started, since it has nothing to clean");
    }
  }

  /**
   * Initializes the daemon.
   * 
   * @param serviceContext The service container.
   * @throws Exception
   */
  public void init(ServerContext serviceContext) throws Exception
  {
    this.serviceContext = serviceContext;
    ConfigProperties config = this.serviceContext.getProperties().subset(daemonName);
    config.setRequireValues(true);
    // Initialize attributes.
    cleanCommunities = config.getBoolean("CleanCommunities");
    cleanUsers = config.getBoolean("CleanUsers");
    // With both flags off, no further settings or template files are read and no thread is
    // created.
    if (!cleanCommunities && !cleanUsers)
    {
      enabled = false;
    }
    else
    {
      communityLifeDays = config.getInt("CommunityLifeLength");
      userLifeDays = config.getInt("UserLifeLength");
      preNotificationDays = config.getInt("PreNotification");
      postNotificationDays = config.getInt("PostNotification");
      String tf = config.getProperty("UserPreNotificationTextFile");
      // Both template files are read once here, so a change to them takes effect only on the next
      // init.
      userNoticeText = TextUtil.readFile(new File(tf));
      tf = config.getProperty("CommunityPreNotificationTextFile");
      communityNoticeText = TextUtil.readFile(new File(tf));
      preNotificationFrom = config.getProperty("PreNotificationFrom");
      delayMillis = config.getLong("Delay") * 1000;
      thread = new Thread(this, daemonName);
      enabled = true;
    }
  }

  /**
   * Shutdown daemon.
   * 
   * @throws Exception
   */
  public void destroy() throws Exception
  {
    // Red is set before the interrupt so that, when the cut-short sleep returns, run already sees
    // the stop request; waitGreen then waits, bounded by 30000, for run to set the semaphore
    // green.
    if (enabled)
    {
      runState.setRed();
      thread.interrupt();
      runState.waitGreen(30000);
    }
  }
}
