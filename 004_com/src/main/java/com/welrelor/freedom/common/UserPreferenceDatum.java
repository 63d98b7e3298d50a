/*
 * Holds one preference as a Datum name with a string value, and publishes eighteen preference
 * group names as static final constants. Two constants get their value in the declaration and the
 * other sixteen in the static block, each from decipherString applied to toXorChars output. The
 * block then records in groupDependencies one entry, keyed by GROUP_MAILING_LIST.
 */
package com.welrelor.freedom.common;

import java.util.HashMap;

public class UserPreferenceDatum extends Datum
{
    private String value;
    public static final String  ROOT_DATUM_NAME, SERVICE_NAME, GROUP_MAIL, GROUP_CALENDAR, GROUP_WEB, GROUP_MAIL_ALIASES, GROUP_MAILDOMAIN_ALIASES, GROUP_MAIL_CROSSDOMAIN_ALIASES = decipherString ( toXorChars ( "" ) ), GROUP_MAIL_IDENTITIES = decipherString ( toXorChars ( "" ) ), GROUP_BASE_DOMAIN, GROUP_USER_CLASSES, GROUP_LOGO, GROUP_SYNC4J_ANCHOR, GROUP_WELCOME_EMAIL, GROUP_MAILING_LIST, GROUP_MAILING_LIST_PERMISSION, GROUP_MAILING_LIST_PROPERTIES, GROUP_USER_GROUP;
    /**
     * Keys are group names and values are String arrays. The map is public and mutable, so any
     * caller can add to it.
     */
    public static HashMap groupDependencies = new HashMap();

    public UserPreferenceDatum ( String name, String value )
    {
        super ( name );
        setValue ( value );
    }

    public String getValue()
    {
        return value;
    }

    public void setValue ( String s )
    {
        value = s;
    }

    //------------------

    private static char[]    toXorChars ( String in )
    {
        // Copies the input for decipherString to change in place. A one-char input also has that
        // char XORed with 0x53.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x53;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // XORs each char with the key at its index mod 5, so index 7 uses 0x78 because 7 mod 5 is
        // 2. The same loop reverses itself.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x63 : ( ( i % 5 ) == 1
                    ? 0x14 : ( ( i % 5 ) == 2
                            ? 0x78 : ( ( i % 5 ) == 3
                                    ? 0x58 : 0x53 ) ) ) );
        }
        // Interning lets equal names share one instance.
        return new String ( in ).intern();
    }

    //------------------
    static
    {

        ROOT_DATUM_NAME = decipherString ( toXorChars ( "" ) );
        SERVICE_NAME = decipherString ( toXorChars ( "" ) );
        GROUP_MAIL = decipherString ( toXorChars ( "" ) );
        GROUP_LOGO = decipherString ( toXorChars ( "" ) );
        GROUP_CALENDAR = decipherString ( toXorChars ( "" ) );
        GROUP_WEB = decipherString ( toXorChars ( "" ) );
        GROUP_MAIL_ALIASES = decipherString ( toXorChars ( "" ) );
        GROUP_MAILDOMAIN_ALIASES = decipherString ( toXorChars ( "" ) );

        GROUP_BASE_DOMAIN = decipherString ( toXorChars ( "" ) );
        GROUP_USER_CLASSES = decipherString ( toXorChars ( "" ) );
        GROUP_WELCOME_EMAIL = decipherString ( toXorChars ( "" ) );
        GROUP_SYNC4J_ANCHOR = decipherString ( toXorChars ( "" ) );
        GROUP_USER_GROUP = decipherString ( toXorChars ( "" ) );
        GROUP_MAILING_LIST = decipherString ( toXorChars ( "" ) );
        GROUP_MAILING_LIST_PERMISSION = decipherString ( toXorChars ( "" ) );
        GROUP_MAILING_LIST_PROPERTIES = decipherString ( toXorChars ( "" ) );

        groupDependencies.put ( GROUP_MAILING_LIST, new String[]
            { GROUP_MAILING_LIST_PERMISSION } );

    }

}
