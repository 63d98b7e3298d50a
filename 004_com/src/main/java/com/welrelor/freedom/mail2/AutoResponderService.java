/*
 * Decides whether an incoming message should get an automatic reply, and loads and saves each
 * user's auto-reply settings. The settings live as a serialized string in `PreferenceService`
 * under `prefKey`. `getActiveAutoResponder` parses them, checks that they are enabled for the
 * sender, optionally checks the recipients, and uses `existsQuery` and `insertQuery` so each user
 * replies only once to a given sender address. `saveAutoResponse` writes new settings and then
 * runs `clearQuery` bound to the user id. `init` publishes the static `instance` and registers the
 * service under `serviceName`.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class AutoResponderService implements ServiceLifecycle
{
    //This class is used to for auto responder services

    private ServerContext  host;
    /**
     * Assigned in the static block, not in the declaration.
     */
    public static final String serviceName;
    private static final String prefKey;
    /**
     * Passed as the default value on every preference read and write in this class.
     */
    private static final String  defaultValue = "";
    /**
     * These instance initializers can read `strings` because static fields are set before any
     * instance is built. Index 2 is the exists check, 1 the insert and 0 the clear statement.
     */
    private SimpleQuery existsQuery = new SimpleQuery ( strings[2] );
    private SimpleUpdate insertQuery = new SimpleUpdate( strings[1] );
    private SimpleUpdate clearQuery = new SimpleUpdate( strings[0] ) ;
    public static AutoResponderService instance;

    static
    {
        serviceName = decode(toChars(""));
        prefKey = decode(toChars(""));
    }


    public String getServiceName()
    {
        return serviceName;
    }



    public void init(ServerContext host) throws Exception
    {
        this.host = host;
        instance = this;

        this.host.setAttribute(serviceName, this);
    }

    public void destroy()
    {
    }

    /**
     * Binds the user id as parameter 1 and the sender address as parameter 2. It returns true when
     * at least one row comes back, and closes the result set before returning.
     */
    private boolean hasResponded( long userId, String address ) throws Exception
    {
        ResultSetSource prepareStatement = existsQuery.prepare();
        prepareStatement.setLong( 1, userId);
        prepareStatement.setString( 2, address);

        ResultSet results = prepareStatement.executeQuery();

        boolean isResponded = results.next();
        results.close();
        return isResponded;
    }

    /**
     * Records the (user id, address) pair with the insert statement; the row count it returns is
     * ignored.
     */
    private void recordResponse( long userId, String address) throws Exception
    {
        RowCounter query = insertQuery.prepare();

        query.setLong( 1, userId);
        query.setString( 2, address);

        query.rowCount();
    }


    /**
     * Returns the settings only when a reply should be sent now, otherwise null; it is always null
     * when `VirusScanner.available` is false. The `do { } while (false)` lets `break` jump to the
     * return with the settings kept, while falling through to the end sets them back to null.
     * Example: enabled, `from` "a@x", not yet recorded: the pair is recorded and the settings are
     * returned. A second call with "a@x" returns null.
     */
    public AutoResponderSettings getActiveAutoResponder(UserKey userKey, String CC, String to, String from) throws Exception
    {
        AutoResponderSettings autoResponderSettings = null;

        boolean testMode = MailManager.loopBreakFlag;
        if (VirusScanner.available)
        {
            Collection myAllAddress;

            do
            {
                 String settingsValue = PreferenceService.instance.getUserPreference(userKey, prefKey, defaultValue);

                 // With no stored preference, the `break` leaves the settings null, so the result
                 // is null.
                 if (settingsValue == null)
                    break;
                 autoResponderSettings = new AutoResponderSettings(settingsValue);

                 long fromTime = System.currentTimeMillis();
                 if (autoResponderSettings.isEnabled(from))
                 {
                     // Each of the user's own addresses is searched for as a substring of `to` or
                     // `CC`. The first address found in neither returns null at once. When
                     // `testMode` is set, only the first address is checked.
                     if (autoResponderSettings.onlyIfSentToMe)
                     {
                         myAllAddress = MailManager.instance.getMyAddresses(userKey).keySet() ;
                         for (Iterator it = myAllAddress.iterator(); it.hasNext(); )
                         {
                             String testTo = (String) it.next(); ;
                             boolean good = (to != null && to.indexOf(testTo) != -1) || (CC != null && CC.indexOf(testTo) != -1);

                             if (! good)
                                 return null;

                             if (testMode)
                                 break;
                         }
                     }


                     // A null sender can't be recorded, so it falls through to the reset and gets
                     // no reply.
                     if (from != null)
                     {
                         boolean hasResponded = hasResponded(userKey.userID, from);
                         if (! hasResponded)
                         {
                             recordResponse(userKey.userID, from);
                             break;
                         }
                     }
                 }

                 // Reached when the settings aren't enabled for this sender, the sender already
                 // got a reply, or the sender is null.
                 autoResponderSettings = null;
             } while ( false );
         }


         return autoResponderSettings;
     }

     public void saveAutoResponse(UserKey userKey, AutoResponderSettings autoResponderConfig ) throws Exception
     {
         int x = 30;
         RuntimeContext.shiftRight3(x);
         // The settings are serialized and stored first; `clearQuery` then runs with only the user
         // id bound.
         String settingValue = autoResponderConfig.writeToString();
         PreferenceService.instance.setUserPreference(userKey, prefKey, defaultValue, settingValue);
         RowCounter statement = clearQuery.prepare();
         statement.setLong( 1, userKey.userID);
         statement.rowCount();
     }

     /**
      * Unlike `getActiveAutoResponder`, a missing preference gives default-built settings rather
      * than null.
      */
     public AutoResponderSettings getAutoResponse(UserKey userKey) throws Exception
     {
         int x = 30;
         RuntimeContext.shiftRight3(x);
         String settingName = PreferenceService.instance.getUserPreference(userKey, prefKey, defaultValue);
         if (settingName == null)
            return  new AutoResponderSettings() ;
         AutoResponderSettings autoResponderConfig = new AutoResponderSettings(settingName);
         return autoResponderConfig ;
     }


     /**
      * Statements by index: 0 clear, 1 insert, 2 exists check.
      */
     private static String[] strings = {
              decode(toChars("")),
              decode(toChars("")),
              decode(toChars("")),
      };

     /**
      * A one-character value gets its first char XORed with 79 here, before `decode`.
      */
     private static char[] toChars( String value )
     {
        char ret[] = value.toCharArray();
        if ( ret.length < 2 )
           ret[0] = (char) ( ret[0] ^ 79 );
        return ret;
     }

     /**
      * XORs each char with one of five constants picked by index mod 5, then interns the result.
      */
     private static String decode( char ret[] )
     {
        for (int i = 0, x = ret.length; i < x; i++)
           ret[i] = (char) (ret[i] ^ ((i % 5) == 0 ? 109 : ((i % 5) == 1 ? 14 : ((i % 5) == 2 ? 6 : ((i % 5) == 3 ? 91 : 79)))));
        return new String(ret).intern();
     }




}
