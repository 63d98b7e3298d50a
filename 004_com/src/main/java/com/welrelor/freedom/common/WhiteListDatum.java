/*
 * A white-list entry whose address is the Datum name it was built with, plus a public service name
 * computed once at class load.
 */
package com.welrelor.freedom.common;

public class WhiteListDatum extends Datum
{

    public static final String serviceName =
        decipherString ( toXorChars ( "" ) );
    private String address;

    public WhiteListDatum ( String name )
    {
        super ( name );
        // The address is fixed here to the constructor name and has no setter.
        this.address = name;
    }

    public String getAddress()
    {
        return address;
    }

    //------------------
    private static char[]    toXorChars ( String in )
    {
        // Copies the input for in-place change. A one-char input also has that char XORed with
        // 0x1E.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x1E;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // XORs each char with the key at index mod 5; for example, index 1 uses 0x7B.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x1A : ( ( i % 5 ) == 1
                    ? 0x7B : ( ( i % 5 ) == 2
                            ? 0x23 : ( ( i % 5 ) == 3
                                    ? 0x06 : 0x1E ) ) ) );
        }
        return new String ( in ).intern();
    }
    //------------------
}
