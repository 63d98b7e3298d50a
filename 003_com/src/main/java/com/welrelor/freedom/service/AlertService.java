/*
 * Delivers an alert to one user account by email or by popup. The channel depends on the alert
 * type and, for type 1, on the user's preferences. Type 1 starts as email only and reads the alert
 * preference group, where a user can turn email off. Type 2 is popup only and skips the preference
 * lookup. Any other type throws. Both channels go through host invocation calls whose names come
 * from the string table, and a failed email is logged rather than thrown. init must run first,
 * because it sets the host and directory fields that alert reads, and systemAlert is alert aimed
 * at the directory's current user class.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;

import java.util.Enumeration;

/**
 *  Sends an alert to a user by email and/or a pop up. Which of the two is
 * used depends on the alert type and the user preferences.
 */
public class AlertService implements Service {

    /**
     * alertGroup names the preference group read for type 1 alerts. The other two constants are
     * matched against preference names inside that group.
     */
    public final static String alertGroup = unscramble( toScrambled( "" ) ), popupPreference = unscramble( toScrambled( "" ) ),
    emailPreference = unscramble( toScrambled( "" ) );

    public static AlertService instance;



    private ServerContext host;

    /**
     * Taken from host.getSettings in init. It supplies the current user class and the usage record
     * whose name is sent with emails.
     */
    private CommunityManager directory;


    public String getServiceName() {
        return strings[ 9 ];
    }


    public void init( ServerContext host ) throws Exception {

        this.host = host;
        instance = this;
        directory = host.getSettings();
        host.registerHandler( strings[ 9 ], this );
    }


    public void destroy() {}


    public void systemAlert( Alert alert ) throws Exception {
        alert( directory.getCurrentUserClass(), alert );
    }


    public void alert( UserAccount dest, Alert alert ) throws Exception {

        UserKey userKey = dest.getUserKey();

        // Set only for type 1, so preferences are fetched only for that type.
        String additionalAlerts = null;

        boolean sendEmail = true, sendPopup = true;

        // Example: type 2 sets sendEmail false and leaves sendPopup true, so additionalAlerts
        // stays null, no preferences are read, and only the popup is sent.
        switch ( alert.getType() ) {
            case 1:
                additionalAlerts = alertGroup;

                sendPopup = false;
                break;

            case 2:
                sendEmail = false;
                break;

            default:
                throw new Exception( strings[ 7 ] + alert.getType() );
        }

        if ( additionalAlerts != null ) {
            // The user's preferences may turn off either kind of notification
            Enumeration e = ( ( UserPreferenceGroupDatum ) host.invokeWithTwoArgs( strings[ 2 ], strings[ 4 ], userKey, additionalAlerts ) ).children();
            // Each child is a preference datum, and a value equal, ignoring case, to strings[0]
            // turns the matching channel off. For type 1, sendPopup is already false, so only the
            // email entry can change the outcome.
            while ( e.hasMoreElements() ) {
                UserPreferenceDatum data = ( UserPreferenceDatum ) e.nextElement();
                if ( data.getName().equals( emailPreference ) && data.getValue().equalsIgnoreCase( strings[ 0 ] ) )
                    sendEmail = false;
                if ( data.getName().equals( popupPreference ) && data.getValue().equalsIgnoreCase( strings[ 0 ] ) )
                    sendPopup = false;
            }
        }

        if ( sendEmail ) {
            // The arguments are the current user class's key, the recipient's username, the name
            // of the usage record for the recipient's domain id, the alert text and the alert type
            // as a string.
            boolean ok = ( Boolean ) host.invokeWithFiveArgs( strings[ 1 ], strings[ 5 ],
                    directory.getCurrentUserClass().getUserKey(), userKey.username, directory.getUsageRecord( userKey.domainId ).getName(), alert.toString(), Integer.toString( alert.getType() ) );
            if ( !ok ) {
                // The failure is logged at level 2 with the recipient's qualified name, and alert
                // returns normally.
                host.getErrorLogger().log( 2, strings[ 6 ] + dest.getQualifiedName() );
            }
        }
        if ( sendPopup ) {
            directory.getCurrentUserClass();
            // The popup is addressed to the recipient's contact email and carries the alert title
            // and text.
            host.invokeWithThreeArgs( strings[ 8 ], strings[ 3 ], dest.getContactEmail(), alert.getTitle(), alert.toString() );
        }
    }


    /**
     * The masks by index mod 5 are 58, 28, 87, 99 and 116. For example, index 3 uses 99. The array
     * is changed in place, and the result is interned.
     */
    private static String unscramble( char[] array ) {

        int mask;

        for ( int i = 0, max = array.length; i < max; ++i ) {

            switch ( i % 5 ) {

                case 0:
                    mask = 58;
                    break;

                case 1:
                    mask = 28;
                    break;

                case 2:
                    mask = 87;
                    break;

                case 3:
                    mask = 99;
                    break;

                default:
                    mask = 116;
                    break;
            }

            array[ i ] = ( char ) ( array[ i ] ^ mask );
        }

        return ( new String( array ) ).intern();
    }


    /**
     * Only single-character input is pre-XORed, with 116, which is also the mask unscramble uses
     * at index 4.
     */
    private static char[] toScrambled( String input ) {

        char[] array = input.toCharArray();

        if ( array.length < 2 ) {

            array[ 0 ] = ( char ) ( array[ 0 ] ^ 116 );
        }

        return array;
    }


    /**
     * Index 9 is the service name, 7 the prefix of the unknown-type message, 6 the prefix of the
     * log message and 0 the preference value that disables a channel. The rest are pairs of names
     * passed to host invocations: 2 and 4 for the preference lookup, 1 and 5 for email, and 8 and
     * 3 for the popup.
     */
    private static String[] strings;

    static {

        strings = new String[]
                {
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ),
                        unscramble( toScrambled( "" ) ) };
    }
}
