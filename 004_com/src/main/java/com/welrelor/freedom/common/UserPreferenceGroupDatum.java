/*
 * A preference group Datum that reports itself as a folder, is hidden by isVisible, and returns
 * one icon path for every instance. That path is built once at class load by decipherString from
 * toXorChars output.
 */
package com.welrelor.freedom.common;

public class UserPreferenceGroupDatum extends Datum
{

    public UserPreferenceGroupDatum ( String name )
    {
        super ( name );
    }

    public boolean isFolder()
    {
        return true;
    }

    public String getIconResourcePath()
    {
        return iconResourcePath;
    }

    public boolean isVisible()
    {
        return false;
    }

    //------------------
    private static String iconResourcePath =
        decipherString ( toXorChars ( "" ) );

    private static char[]    toXorChars ( String in )
    {
        // Copies the input for in-place change. A one-char input also has that char XORed with
        // 0x23.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x23;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // Each char is XORed with the key at index mod 5; for example, index 3 uses 0x76.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x68 : ( ( i % 5 ) == 1
                    ? 0x7C : ( ( i % 5 ) == 2
                            ? 0x58 : ( ( i % 5 ) == 3
                                    ? 0x76 : 0x23 ) ) ) );
        }
        return new String ( in ).intern();
    }
    //------------------
}
