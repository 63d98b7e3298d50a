/*
 * An Attachment that is hidden by isVisible and shares one static icon path across instances. Only
 * the FileDatum constructor records an ics path, which it takes from that file's path.
 */
package com.welrelor.freedom.common;

/**
* represents calendar Attachment in message
*/
public class VCalendarAttachment extends Attachment
{

    private String icsPath;
    /**
     * Public and set by nothing shown, so callers assign it directly.
     */
    public String method;

    public VCalendarAttachment ( FileDatum e )
    {
        super ( e );
        // The event and id-based constructors leave icsPath null, so getIcsPath returns null for
        // them.
        icsPath = e.getFilePath();
    }

    public VCalendarAttachment ( CalendarEventDatum e )
    {
        super ( e );
    }

    public VCalendarAttachment ( long id, String name, String vpath )
    {
        super ( id, name, vpath );
    }

    public String getIconResourcePath()
    {
        return iconResourcePath;
    }

    public String getIcsPath()
    {
        return icsPath;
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
        // 0x28.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x28;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // XORs each char with the key at index mod 5; for example, index 5 wraps to 0 and uses
        // 0x2F.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x2F : ( ( i % 5 ) == 1
                    ? 0x2A : ( ( i % 5 ) == 2
                            ? 0x44 : ( ( i % 5 ) == 3
                                    ? 0x15 : 0x28 ) ) ) );
        }
        return new String ( in ).intern();
    }
    //------------------
}
