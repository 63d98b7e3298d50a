/*
 * Builds LicenseInfo records and sends warning mail when a license or upgrade date comes near.
 * getLicenseInfo reads a section of the service's typed properties, and getStoredLicenseInfo reads
 * DatabaseManager.getUserSettings. When no license is configured, both fall back to the
 * NewUserSetup trial deadline. checkLicense calls notifyExpiry, which uses the first record, and
 * then notifyUserLimit, which uses the second. Each of these picks at most one subject and body
 * from the string table, the host name and a date, and hands them to sendNotice, which logs and
 * mails them.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.net.URLDecoder;
import java.util.Date;

public class LicenseChecker
{
  private static String[] strings = {
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars(""))
    };

  /**
   * Reads the count from the shared SyncMetaService instance; getStoredLicenseInfo stores this
   * value as requiredUsers.
   */
  public static int getSynchAnchorCount()
    throws Exception
  {
    SyncMetaService localSyncMapService = SyncMetaService.instance;
    return localSyncMapService.getNumSynchAnchors();
  }

  public static int getAvailableUsers()
    throws Exception
  {
    CommunityManager localUserService = RuntimeState.getService().getSettings();

    return localUserService.countActiveCommunities() - localUserService.countAllCommunities();
  }

  /**
   * Which path this takes depends on an integer read from the properties section: 0 selects the
   * trial path, and any other value uses the configured license fields.
   */
  public static LicenseInfo getLicenseInfo()
    throws Exception
  {
    boolean bool = DatabaseType.testMode;
    TypedProperties localTypedProperties = RuntimeState.getService().getTypedProperties().getSection(strings[15]);
    int i = localTypedProperties.getIntChecked(strings[24], false);
    LicenseInfo localLicenseInfo = new LicenseInfo();
    long l1 = System.currentTimeMillis();
    UserKey localUserKey = DatabaseManager.getHandler().getSession().getUserKey();
    // Trial path: before the deadline, the license is a licensed trial whose expiry and
    // premiumSupport both equal the deadline; after it, the license is unlicensed with a fixed id.
    // Normally this returns here. With DatabaseType.testMode set, control falls through and the
    // configured values below overwrite these fields.
    if (i == 0)
    {
      long l2 = NewUserSetup.getDeadline();
      if (l1 < l2)
      {
        localLicenseInfo.expiry = new Date(l2);
        localLicenseInfo.id = NewUserSetup.getActivationCode();
        localLicenseInfo.trial = true;
        localLicenseInfo.licensed = true;
        localLicenseInfo.premiumSupport = localLicenseInfo.expiry;
        if (bool) {
          localLicenseInfo.licensed = false;
          localLicenseInfo.id = strings[14];
        }
      }
      else
      {
        localLicenseInfo.licensed = false;
        localLicenseInfo.id = strings[14];
      }
      localLicenseInfo.licensee = MessageCatalog.getMessage(localUserKey, strings[23]);
      if (!bool)
      {
        localLicenseInfo.requiredUsers = getAvailableUsers();
        return localLicenseInfo;
      }
    }
    // maxusers is 0 when the property is absent.
    localLicenseInfo.maxusers = localTypedProperties.getIntDefault(strings[16], 0);
    // For the asp flag, expiry is taken from FolderHandler.lastCheckTime when that value is set.
    // Otherwise the configured date is used below.
    if (localTypedProperties.isTrueOrDefault(strings[18], false))
    {
      localLicenseInfo.asp = true;
      if (FolderHandler.lastCheckTime != null) {
        localLicenseInfo.expiry = new Date(FolderHandler.lastCheckTime.longValue());
      }
    }
    if (localLicenseInfo.expiry == null) {
      localLicenseInfo.expiry = localTypedProperties.getDate(strings[19], null);
    }
    // A missing expiry counts as licensed. The comparison is strict, so an expiry equal to the
    // current millisecond is already unlicensed; with testMode set, a past expiry still counts as
    // licensed.
    if (localLicenseInfo.expiry != null) {
      if ((l1 < localLicenseInfo.expiry.getTime()) || (bool)) {
        localLicenseInfo.licensed = true;
      } else {
        localLicenseInfo.licensed = false;
      }
    } else {
      localLicenseInfo.licensed = true;
    }
    if (localLicenseInfo.licensed)
    {
      // Upgrade and premiumSupport dates are read only for a licensed result.
      localLicenseInfo.upgrade = localTypedProperties.getDate(strings[22], null);
      localLicenseInfo.premiumSupport = localLicenseInfo.upgrade;
    }
    localLicenseInfo.licensee = localTypedProperties.getString(strings[20]);
    localLicenseInfo.licensee = StringUtils.unescapeNumericEntities(URLDecoder.decode(localLicenseInfo.licensee, strings[21]));
    localLicenseInfo.id = localTypedProperties.getString(strings[17]);
    // For asp licenses, both upgrade and premiumSupport mirror expiry, replacing any dates read
    // above.
    if (localLicenseInfo.asp)
    {
      localLicenseInfo.upgrade = localLicenseInfo.expiry;
      localLicenseInfo.premiumSupport = localLicenseInfo.expiry;
    }
    localLicenseInfo.requiredUsers = getAvailableUsers();
    return localLicenseInfo;
  }

  /**
   * Follows the same shape as getLicenseInfo, with three differences: it reads user settings,
   * chooses the trial path when the id property is absent, and fills requiredUsers from the sync
   * anchor count. It reads no asp flag and no upgrade date.
   */
  public static LicenseInfo getStoredLicenseInfo()
    throws Exception
  {
    boolean bool = DatabaseType.testMode;
    LicenseInfo localObject = new LicenseInfo();
    TypedProperties localTypedProperties = DatabaseManager.getUserSettings();
    ((LicenseInfo)localObject).id = localTypedProperties.getProperty(strings[17], null);
    long l = System.currentTimeMillis();
    if (((LicenseInfo)localObject).id == null)
    {
      long l1 = NewUserSetup.getDeadline();
      if (l < l1)
      {
        ((LicenseInfo)localObject).expiry = new Date(l1);
        ((LicenseInfo)localObject).id = NewUserSetup.getActivationCode();
        ((LicenseInfo)localObject).trial = true;
        ((LicenseInfo)localObject).licensed = true;
        if (bool) {
          ((LicenseInfo)localObject).licensed = false;
        }
      }
      else
      {
        ((LicenseInfo)localObject).licensed = false;
      }
      ((LicenseInfo)localObject).licensee = MessageCatalog.getMessage(DatabaseManager.getHandler().getSession().getUserKey(), strings[23]);
      if (!bool)
      {
        ((LicenseInfo)localObject).requiredUsers = getSynchAnchorCount();
        return localObject;
      }
    }
    ((LicenseInfo)localObject).expiry = localTypedProperties.getDate(strings[19], null);
    ((LicenseInfo)localObject).maxusers = localTypedProperties.getIntDefault(strings[16], 0);
    ((LicenseInfo)localObject).licensee = localTypedProperties.getString(strings[20]);
    ((LicenseInfo)localObject).licensee = StringUtils.unescapeNumericEntities(URLDecoder.decode(((LicenseInfo)localObject).licensee, strings[21]));
    // This uses the same rule as getLicenseInfo: no expiry, or an expiry strictly in the future,
    // means licensed.
    if (((LicenseInfo)localObject).expiry != null) {
      if ((l < ((LicenseInfo)localObject).expiry.getTime()) || (bool)) {
        ((LicenseInfo)localObject).licensed = true;
      } else {
        ((LicenseInfo)localObject).licensed = false;
      }
    } else
      ((LicenseInfo)localObject).licensed = true;
    ((LicenseInfo)localObject).requiredUsers = getSynchAnchorCount();
    return localObject;
  }

  // Returns the time left when it falls two to three or ten to eleven days ahead, otherwise 0.
  private static long getWarningWindow(long paramLong)
  {
    long l = paramLong - System.currentTimeMillis();
    // The bounds are 2, 3, 10 and 11 days in milliseconds, all exclusive. For example, an expiry
    // 2.5 days ahead returns 216000000, while exactly 3 days ahead, or any past date, returns 0.
    if (((l > 172800000L) && (l < 259200000L)) || 
      ((l > 864000000L) && (l < 950400000L))) {
      return l;
    }
    return 0L;
  }

  /**
   * The order is expiry notice, then user-limit notice, then restartServices, and a failure at any
   * step skips the steps after it. Nothing propagates: the failure triggers
   * DatabaseManager.stopQueue, and the original throwable is logged.
   */
  public static void checkLicense()
  {
    try
    {
      ServerContext localFreedomService = RuntimeState.getService();
      notifyExpiry();
      notifyUserLimit();
      localFreedomService.restartServices();
    }
    catch (Throwable localThrowable)
    {
      try
      {
        DatabaseManager.stopQueue();
      }
      catch (Throwable localThrowable1)
      {
        RuntimeState.getService().logError(localThrowable);
      }
      RuntimeState.getService().logError(localThrowable);
    }
  }

  /**
   * An expiry date, when present, decides the outcome by itself. If it lies outside the warning
   * windows, nothing is sent and the upgrade date is not checked. If it lies inside, the notice
   * text differs for trial, asp and ordinary licenses.
   */
  private static void notifyExpiry()
    throws Exception
  {
    Object localObject1 = null;
    Object localObject2 = null;
    ServerContext localFreedomService = null;
    LicenseInfo localLicenseInfo = getLicenseInfo();
    localFreedomService = RuntimeState.getService();
    if (localLicenseInfo.expiry != null)
    {
      if (getWarningWindow(localLicenseInfo.expiry.getTime()) == 0L) {
        return;
      }
      if (localLicenseInfo.trial)
      {
        localObject1 = strings[8] + localFreedomService.getHostName() + strings[27];
        localObject2 = new StringBuilder().append(strings[8]).append(localFreedomService.getHostName()).append(strings[40]).append(localLicenseInfo.expiry).append(strings[42]).append(localFreedomService.getHostName()).append(strings[41]).append(strings[38]).append(localFreedomService.getHostName()).append(strings[34]).append(strings[44]).append(strings[6]).append(localFreedomService.getHostName()).append(strings[4]).append(localFreedomService.getHostName()).append(strings[10]).toString();
      }

      else if (localLicenseInfo.asp)
      {
        localObject1 = strings[8] + localFreedomService.getHostName() + strings[36];
        localObject2 = strings[8] + localFreedomService.getHostName() + strings[28] + localLicenseInfo.expiry + strings[37] + strings[30] + localFreedomService.getHostName() + strings[10];
      }
      else
      {
        localObject1 = strings[8] + localFreedomService.getHostName() + strings[43];
        localObject2 = new StringBuilder().append(strings[8]).append(localFreedomService.getHostName()).append(strings[39]).append(localLicenseInfo.expiry).append(strings[32]).append(localFreedomService.getHostName()).append(strings[41]).append(strings[38]).append(localFreedomService.getHostName()).append(strings[34]).append(strings[33]).append(strings[6]).append(localFreedomService.getHostName()).append(strings[4]).append(localFreedomService.getHostName()).append(strings[10]).toString();
      }
    }
    else if ((localLicenseInfo.upgrade != null) && 
      (getWarningWindow(localLicenseInfo.upgrade.getTime()) != 0L) && 
      (!localLicenseInfo.trial) && 
      (!localLicenseInfo.asp))
    {
      localObject1 = strings[8] + localFreedomService.getHostName() + strings[35];

      localObject2 = strings[8] + localFreedomService.getHostName() + strings[31] + localLicenseInfo.upgrade + strings[13] + strings[11] + localFreedomService.getHostName() + strings[7] + strings[29] + strings[6] + localFreedomService.getHostName() + strings[4] + localFreedomService.getHostName() + strings[10];
    }

    // A null subject means no case matched, so no mail is sent.
    if (localObject1 != null) {
      sendNotice((String)localObject1, (String)localObject2);
    }
  }

  /**
   * Uses the stored license record and acts only when its requiredUsers count is positive. Asp
   * licenses get no notice when an expiry is present, and the upgrade branch applies only when
   * there is no expiry.
   */
  private static void notifyUserLimit()
    throws Exception
  {
    Object localObject1 = null;
    Object localObject2 = null;
    ServerContext localFreedomService = RuntimeState.getService();
    LicenseInfo localLicenseInfo = getStoredLicenseInfo();
    if (localLicenseInfo.requiredUsers > 0)
    {
      if (localLicenseInfo.expiry != null)
      {
        if (getWarningWindow(localLicenseInfo.expiry.getTime()) == 0L) {
          return;
        }
        if (localLicenseInfo.asp) {
          return;
        }
        localObject1 = strings[8] + localFreedomService.getHostName() + strings[9];

        localObject2 = strings[8] + localFreedomService.getHostName() + strings[2] + localLicenseInfo.expiry + strings[5] + strings[1] + strings[6] + localFreedomService.getHostName() + strings[4] + localFreedomService.getHostName() + strings[10];
      }
      else if ((localLicenseInfo.upgrade != null) && 
        (getWarningWindow(localLicenseInfo.upgrade.getTime()) != 0L) && 
        (!localLicenseInfo.trial) && 
        (!localLicenseInfo.asp))
      {
        localObject1 = strings[8] + localFreedomService.getHostName() + strings[12];

        localObject2 = strings[8] + localFreedomService.getHostName() + strings[3] + localLicenseInfo.expiry + strings[13] + strings[11] + localFreedomService.getHostName() + strings[7] + strings[0] + strings[6] + localFreedomService.getHostName() + strings[4] + localFreedomService.getHostName() + strings[10];
      }

    }

    if (localObject1 != null) {
      sendNotice((String)localObject1, (String)localObject2);
    }
  }

  /**
   * The body is logged at level -1 before mailing. The recipient comes from a service property,
   * and a fixed default from the string table is used when the property is absent.
   */
  private static void sendNotice(String paramString1, String paramString2)
    throws Exception
  {
    Log.logLevel(-1, paramString2);
    ServerContext localFreedomService = RuntimeState.getService();
    String str = localFreedomService.getTypedProperties().getProperty(strings[26], strings[25]);
    MailService.instance.sendSystemMail(str, paramString1, paramString2);
  }

  // Decodes an obfuscated string with a repeating five-character XOR key.
  private static String decrypt(char[] paramArrayOfChar)
  {
    char[] arrayOfChar = paramArrayOfChar;
    for (int i = 0; i < arrayOfChar.length; i++) {
      arrayOfChar[i] = (char)(arrayOfChar[i] 
        ^ (
        i % 5 == 0 ? 'T' : 
        i % 5 == 1 ? 'v' : 
        i % 5 == 2 ? '$' : 
        i % 5 == 3 ? '!' : 'r'));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(arrayOfChar).intern();
  }

  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // A one-character input has its character XORed with 0x72 before decrypt runs, and longer
    // inputs are passed through unchanged.
    if (paramString.length() < 2)
    {
      char first = arrayOfChar[0];
      arrayOfChar[0] = (char)(first ^ 0x72);
    }
    return arrayOfChar;
  }
}
