/*
 * Works out license status from configuration and sends warning mail when an expiry or upgrade
 * date draws near. checkLicense is the entry point. On the cluster master it runs warnExpiry,
 * which reads getLicenseInfo from the config store, and then warnUsers, which reads
 * getStoredLicenseInfo from ConnectionManager's extra settings. Each warning method builds a
 * subject and body from string-table fragments and the host name, and passes them to sendAlert,
 * which logs and mails the configured contact. remainingWarningTime decides whether a date falls
 * inside a warning window. DatabaseDialect.debugLimit, when nonzero, changes several licensing
 * branches.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;

import java.net.URLDecoder;
import java.util.Date;

/**
 * Checks the license and sends warning emails.
 */
public class LicenseChecker
{

    /**
     * Property keys, default values and message fragments addressed by index; all 46 are built in
     * the static block before the field is assigned.
     */
    private static String[] strings;

    static {
        String[] strings = new String[46];
        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));
        strings[10] = decodeString(toXorChars(""));
        strings[11] = decodeString(toXorChars(""));
        strings[12] = decodeString(toXorChars(""));
        strings[13] = decodeString(toXorChars(""));
        strings[14] = decodeString(toXorChars(""));
        strings[15] = decodeString(toXorChars(""));
        strings[16] = decodeString(toXorChars(""));
        strings[17] = decodeString(toXorChars(""));
        strings[18] = decodeString(toXorChars(""));
        strings[19] = decodeString(toXorChars(""));
        strings[20] = decodeString(toXorChars(""));
        strings[21] = decodeString(toXorChars(""));
        strings[22] = decodeString(toXorChars(""));
        strings[23] = decodeString(toXorChars(""));
        strings[24] = decodeString(toXorChars(""));
        strings[25] = decodeString(toXorChars(""));
        strings[26] = decodeString(toXorChars(""));
        strings[27] = decodeString(toXorChars(""));
        strings[28] = decodeString(toXorChars(""));
        strings[29] = decodeString(toXorChars(""));
        strings[30] = decodeString(toXorChars(""));
        strings[31] = decodeString(toXorChars(""));
        strings[32] = decodeString(toXorChars(""));
        strings[33] = decodeString(toXorChars(""));
        strings[34] = decodeString(toXorChars(""));
        strings[35] = decodeString(toXorChars(""));
        strings[36] = decodeString(toXorChars(""));
        strings[37] = decodeString(toXorChars(""));
        strings[38] = decodeString(toXorChars(""));
        strings[39] = decodeString(toXorChars(""));
        strings[40] = decodeString(toXorChars(""));
        strings[41] = decodeString(toXorChars(""));
        strings[42] = decodeString(toXorChars(""));
        strings[43] = decodeString(toXorChars(""));
        strings[44] = decodeString(toXorChars(""));
        strings[45] = decodeString(toXorChars(""));
        LicenseChecker.strings = strings;
    }

    /**
     * Supplies requiredUsers for getStoredLicenseInfo.
     */
    public static int getSynchAnchorCount() throws Exception
    {
        return SyncMetaService.instance.getNumSynchAnchors();
    }

    /**
     * Result is countActive minus countAll on the server's AccountService; getLicenseInfo stores
     * it as requiredUsers.
     */
    public static int getUserCount() throws Exception
    {
        AccountService server = RuntimeContext.getContext().getServerConfig();
        return server.countActive() - server.countAll();
    }

    /**
     * Reads the config subset named by entry 42. An integer under entry 45 equal to 0 selects the
     * evaluation path, which uses ConfigFlags expiry and key. When debugLimit is 0 that path
     * returns early; otherwise control falls through to the licensed path, which overwrites
     * expiry, licensee, id and licensed. getIntChecked is called with false, so a missing value is
     * handled by TypedProperties, not here.
     */
    public static LicenseInfo getLicenseInfo() throws Exception
    {
        TypedProperties license = RuntimeContext.getContext().getConfigStore().subset(strings[42]); //$NON-NLS-1$
        int stub = license.getIntChecked(strings[45], false); //$NON-NLS-1$
        LicenseInfo license_info = new LicenseInfo();
        long now = System.currentTimeMillis();
        UserKey userKey = ConnectionManager.getHandler().getSession().getUserKey();
        if (stub == 0) { // Evaluation version
            long expires = ConfigFlags.getExpiry();
            if (now < expires) // License not expired
            {
                license_info.expiry = new Date(expires);
                license_info.id = ConfigFlags.getKeyString();
                license_info.trial = true;
                license_info.licensed = true;
                // With debugLimit nonzero, an unexpired evaluation is still reported as unlicensed
                // with id entry 43.
                if(DatabaseDialect.debugLimit != 0){
                    license_info.id = strings[43]; //$NON-NLS-1$
                    license_info.licensed = false;
                }
            } else {
                license_info.id = strings[43]; //$NON-NLS-1$
                license_info.licensed = false;
            }
            license_info.licensee = Messages.getMessage(userKey, strings[18]); //$NON-NLS-1$
            if (DatabaseDialect.debugLimit == 0) {
                license_info.requiredUsers = getUserCount();
                return license_info;
            }
        }
        // A missing max-users value gives 0.
        license_info.maxusers = license.getIntDefault(strings[17], 0); //$NON-NLS-1$
        // In the ASP case the expiry comes from ActionServlet.cachedTime when it is set; otherwise
        // the stored date under entry 15 is used below.
        if (license.getBooleanDefault(strings[41], false)) { //$NON-NLS-1$
            // We are in an application service provider environment
            license_info.asp = true;
            if (ActionServlet.cachedTime != null)
                license_info.expiry = new Date( ActionServlet.cachedTime.longValue() ) ;
        }
        if( license_info.expiry==null )
        {
           license_info.expiry = license.getDate(strings[15], null);
        }
        // Labelled block: no expiry means licensed. A future expiry means licensed and, when
        // debugLimit is 0, leaves the block at once. A past expiry falls to licensed = false. With
        // debugLimit nonzero and an expiry one hour ahead, the flag goes true, then false, then
        // true again.
        checkExpiry:
        if (license_info.expiry == null)
         // No expiry date in license
        {
            license_info.licensed = true;
        } else {
            if (now < license_info.expiry.getTime()) // Licensed
            {
                license_info.licensed = true;
                if(DatabaseDialect.debugLimit == 0){
                    break checkExpiry;
                }
            }
            license_info.licensed = false;
            if(DatabaseDialect.debugLimit != 0){
                license_info.licensed = true;
            }
        }
        // Upgrade date under entry 44; it stays null when absent, and warnExpiry then skips its
        // upgrade branch.
        license_info.upgrade = license.getDate(strings[44], null); //$NON-NLS-1$
        license_info.licensee = license.getString(strings[14]); //$NON-NLS-1$
        // The licensee is URL-decoded using the encoding named by entry 16, and numeric escapes
        // are then unescaped.
        license_info.licensee = TextUtils.unescapeNumeric(URLDecoder.decode(license_info.licensee, strings[16])); //$NON-NLS-1$
        license_info.id = license.getString(strings[19]); //$NON-NLS-1$
        license_info.requiredUsers = getUserCount();
        return license_info;
    }

    /** Retrieves information about the license from the stored settings.
    @return License information retrieved from the stored settings.
     * @throws Exception On error.
     */
    public static LicenseInfo getStoredLicenseInfo() throws Exception {
        // Differs from getLicenseInfo: a missing id under entry 19, not a stub flag, selects the
        // evaluation path. It reads no ASP flag and no upgrade date, and it fills requiredUsers
        // from the sync anchor count on every return path.
        LicenseInfo license_info = new LicenseInfo();
        TypedProperties currInfo = ConnectionManager.getExtraSettings();
        license_info.id = currInfo.getProperty(strings[19], null); //$NON-NLS-1$
        long now = System.currentTimeMillis();
        if (license_info.id==null) { // Evaluation version
            long expires = ConfigFlags.getExpiry();
            if (now < expires) {// License not expired
                license_info.expiry = new Date(expires);
                license_info.id = ConfigFlags.getKeyString();
                license_info.trial = true;
                license_info.licensed = true;
                // With debugLimit nonzero, an unexpired evaluation is marked unlicensed.
                if(DatabaseDialect.debugLimit != 0)
                    license_info.licensed = false;
            } else
                license_info.licensed = false;
           license_info.licensee = Messages.getMessage(ConnectionManager.getHandler().getSession().getUserKey(), strings[18]); //$NON-NLS-1$
            // With debugLimit nonzero the evaluation result is not returned here; the stored
            // expiry, max users and licensee below overwrite it.
            if (DatabaseDialect.debugLimit == 0) {
                license_info.requiredUsers = getSynchAnchorCount();
                return license_info;
            }
        }
        license_info.expiry = currInfo.getDate(strings[15], null);
        license_info.maxusers = currInfo.getIntDefault(strings[17], 0); //$NON-NLS-1$
        license_info.licensee = currInfo.getString(strings[14]); //$NON-NLS-1$
        license_info.licensee = TextUtils.unescapeNumeric(URLDecoder.decode(license_info.licensee, strings[16]));
        // Same expiry rules as in getLicenseInfo; a future expiry returns early only when
        // debugLimit is 0.
        if (license_info.expiry == null) { // No expiry date in license
            license_info.licensed = true;
        } else {
           if (now < license_info.expiry.getTime()) {// Licensed
              license_info.licensed = true;
              if(DatabaseDialect.debugLimit == 0){
                  license_info.requiredUsers = getSynchAnchorCount();
                  return license_info;
              }
           }
           license_info.licensed = false;
           if(DatabaseDialect.debugLimit != 0)
                license_info.licensed = true;
        }
        license_info.requiredUsers = getSynchAnchorCount();
        return license_info;
    }

    /**
     * Returns the milliseconds left when the date lies strictly between 2 and 3 days ahead, or
     * strictly between 10 and 11 days ahead; otherwise it returns 0. For example, 2.5 days ahead
     * is 216,000,000 ms and is returned, while 5 days ahead or any past date gives 0. The largest
     * bound, 950,400,000, still fits in int arithmetic.
     */
    private static long remainingWarningTime(long expiryDate) {
        long time = expiryDate - System.currentTimeMillis();
        if ((time > (24 * 60 * 60 * 1000 * 2) && time < (24 * 60 * 60 * 1000 * 3)) ||
                (time > (24 * 60 * 60 * 1000 * 10) && time < (24 * 60 * 60 * 1000 * 11)))
            return time;
        else
            return 0;
    }

    /**
     * Only the cluster master sends warnings, but shutdown runs on every node once the checks
     * succeed. On any Throwable it tries stopEngine and then reports t. If stopEngine also fails,
     * t is reported from the inner catch as well, so it appears twice. shutdown is not called on
     * the failure path.
     */
    public static void checkLicense()
    {
        try
        {
            // Check license and number of users and send warning emails
            ServerContext server = RuntimeContext.getContext();
            if(server.getClusterInfo().isMaster())
            {
               warnExpiry();
               warnUsers();
            }
            server.shutdown();
        }
        catch(Throwable t)
        {
            try
            {
                ConnectionManager.stopEngine();
            }
            catch(Throwable t2)
            {
                RuntimeContext.getContext().reportError(t);
            }
            RuntimeContext.getContext().reportError(t);
        }
    }


    /**
     * An expiry date takes precedence over an upgrade date. Inside the expiry window the text is
     * chosen as trial first, then ASP, then a regular license. Upgrade warnings go only to
     * non-trial, non-ASP licenses. No mail is sent unless a branch sets subject.
     */
    private static void warnExpiry() throws Exception
    {
        String subject=null;
        String text=null;
        LicenseInfo license = getLicenseInfo();
        ServerContext server = RuntimeContext.getContext();
        if( license.expiry!=null )
        {
            // Limited by date
            if( remainingWarningTime( license.expiry.getTime() ) != 0 )
            {
                if( license.trial )
                {
                    subject=strings[3] + server.getHostName() + strings[35];
                    text=strings[3] + server.getHostName() + strings[26] + license.expiry +
                        strings[38] + server.getHostName() + strings[40] +
                        strings[27] + server.getHostName() + strings[36] +
                        strings[39] + strings[13] + server.getHostName() +
                        strings[4]  + server.getHostName() + strings[5];
                }
                else if( license.asp )
                {
                     subject=strings[3] + server.getHostName() + strings[29];
                     text=strings[3] + server.getHostName() + strings[31]
                        + license.expiry + strings[37] + strings[30] + server.getHostName() + strings[5];
                }
                else
                {
                    subject=strings[3] + server.getHostName() + strings[22];
                    text=strings[3] + server.getHostName() + strings[24] + license.expiry
                            + strings[33] + server.getHostName() + strings[34]
                            + server.getHostName() + strings[40] + strings[27] +
                        server.getHostName() + strings[36] + strings[25] +
                        strings[13] + server.getHostName() + strings[4] +
                        server.getHostName() + strings[5];
                }
            }
        }
        else if( license.upgrade!=null )
        {
            // Unlimited by date, only warn about upgrades
            if( ( remainingWarningTime( license.upgrade.getTime() ) != 0 )
                && (license.trial==false)
                && (license.asp==false)
            )
            {
                subject=strings[3] + server.getHostName() + strings[28];
                text=strings[3] + server.getHostName() + strings[23] +
                    license.upgrade + strings[9] + strings[7] + server.getHostName() + strings[2] +
                    strings[32] + strings[13] + server.getHostName() + strings[4] +
                    server.getHostName() + strings[5];
            }
        }
        if( subject!=null )
        {
            sendAlert( subject, text );
        }
    }

    /**
     * Acts only when requiredUsers, the sync anchor count from getStoredLicenseInfo, is above 0.
     * Neither branch warns ASP licenses. The upgrade branch depends on license.upgrade, which
     * getStoredLicenseInfo does not set.
     */
    private static void warnUsers() throws Exception
    {
        String subject=null;
        String text=null;
        ServerContext server = RuntimeContext.getContext();
        LicenseInfo license = getStoredLicenseInfo();
        if( license.requiredUsers > 0 )
        {
           if( license.expiry!=null )
           {
               // Limited by date
               if( ( remainingWarningTime( license.expiry.getTime() ) != 0 ) && (! license.asp) )
               {
                   subject=strings[3] + server.getHostName() + strings[10];
                   text=strings[3] + server.getHostName() + strings[1] + license.expiry + strings[0] +
                       strings[11] + strings[13] + server.getHostName() + strings[4] +
                       server.getHostName() + strings[5];

               }
           }
           else if( license.upgrade!=null )
           {
               // Unlimited by date, only warn about upgrades
               if( ( remainingWarningTime( license.upgrade.getTime() ) != 0 )
                   && (license.trial == false)
                   && (! license.asp) )
               {
                   subject=strings[3] + server.getHostName() + strings[6];
                   text=strings[3] + server.getHostName() + strings[8] + license.upgrade + strings[9] +
                       strings[7] + server.getHostName() + strings[2] + strings[12] + strings[13] +
                       server.getHostName() + strings[4] + server.getHostName() + strings[5];
               }
           }
        }
        if( subject!=null )
        {
            sendAlert( subject, text );
        }
    }

    /**
     * The text is logged at level -1 before mailing. The recipient is the config property under
     * entry 20, with entry 21 as the default when it is absent.
     */
    private static void sendAlert( String subject, String text ) throws Exception
    {
        LogFacade.log(-1, text);
        String contact = RuntimeContext.getContext().getConfigStore().getProperty(strings[20], strings[21]); //$NON-NLS-1$
        MailManager.instance.sendSystemMail(contact, subject, text);
        return;
    }


    /**
     * Returns the characters of str as a new array; strings of two or more characters pass through
     * unchanged before decodeString.
     */
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        // Strings shorter than two characters get an extra XOR on their first character
        if (chars.length < 2) {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    /**
     * The key is chosen by position modulo 5, so index 6 gets key 5 (6 mod 5 = 1). The array is
     * changed in place, and the result is interned.
     */
    private static String decodeString(char[] chars)
    {
        // XORs every character with a repeating five-value key
        for (int a = 0,len=chars.length; a < len; a++) {
            int key;
            switch (a % 5) {
              case 0:
                key = 105;
                break;
              case 1:
                key = 5;
                break;
              case 2:
                key = 82;
                break;
              case 3:
                key = 65;
                break;
              default:
                key = 15;
                break;
            }
            chars[a] ^= key;
        }
        return new String(chars).intern();
    }
}
