/*
 * A folder Datum whose icon path is one static string for every instance, built at class load by
 * decipherString from toXorChars output.
 */
package com.welrelor.freedom.common;

public class WombatAppFolderDatum extends Datum
{

    public WombatAppFolderDatum ( String name )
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

    //------------------
    private static String iconResourcePath =
        decipherString ( toXorChars ( "" ) );

    private static char[]    toXorChars ( String in )
    {
        // Copies the input for in-place change. A one-char input also has that char XORed with
        // 0x3F.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x3F;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // XORs each char with the key at index mod 5; for example, index 4 uses 0x3F.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x56 : ( ( i % 5 ) == 1
                    ? 0x0B : ( ( i % 5 ) == 2
                            ? 0x21 : ( ( i % 5 ) == 3
                                    ? 0x16 : 0x3F ) ) ) );
        }
        return new String ( in ).intern();
    }
    //------------------
}
