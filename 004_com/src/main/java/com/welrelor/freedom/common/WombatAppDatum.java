/*
 * Describes one application entry: a Datum name, a display name, a URL, an optional base vpath, a
 * set of file associations and an icon type. The association Vector is created on first use by
 * ensureAssociations, so reading and adding work even when none were given, and addFileAssociation
 * skips an entry already present. The icon path depends on iconType: ICON_TYPE_DEFAULT gives one
 * fixed path, and any other type puts the datum id between two static parts. Three public names
 * are set in the static block.
 */
package com.welrelor.freedom.common;

import java.util.Enumeration;
import java.util.Vector;

public class WombatAppDatum extends Datum implements WombatDatumConstants
{

    public static final String serviceName;
    public static final String rootNameGroup;
    public static final String associationMap;
    private String url, basevpath, displayName;
    private Vector associations;
    private int iconType = ICON_TYPE_DEFAULT;

    public WombatAppDatum ( String qName, String realName, String url )
    {
        super ( qName );
        this.url = url;
        displayName = realName;
    }

    public WombatAppDatum ( String qName, String realName, String url, String baseVpath, WombatFileAssociationInternal[] assocs )
    {
        this ( qName, realName, url );
        basevpath = baseVpath;
        // A null array leaves associations null until ensureAssociations creates it.
        if ( assocs != null )
            for ( int i = 0 ; i < assocs.length ; ++i )
                addFileAssociation ( assocs[i] );
    }

    public String getDisplayName ( String language )
    {
        // language is ignored, so every language gets the same display name.
        return displayName;
    }

    public String getUrl()
    {
        return url;
    }

    public String getBaseVpath()
    {
        return basevpath;
    }

    public Enumeration getFileAssociations()
    {
        ensureAssociations();
        return associations.elements();
    }

    public void setFileAssociations ( Vector v )
    {
        // The caller's Vector becomes the store itself, so later changes by the caller show here.
        // Passing null is allowed, because the next read or add builds an empty Vector.
        associations = v;
    }

    //------------------

    private void ensureAssociations()
    {
        if ( associations == null )
            associations = new Vector();
    }

    public void addFileAssociation ( WombatFileAssociationInternal wfa )
    {
        ensureAssociations();
        // WombatFileAssociationInternal defines no equals, so contains matches only the same
        // object. An equal-looking copy is still added.
        if ( !associations.contains ( wfa ) )
            associations.addElement ( wfa );
    }

    public void setIconType ( int n )
    {
        iconType = n;
    }

    public String getIconResourcePath()
    {
        if ( iconType == ICON_TYPE_DEFAULT )
            return iconResourceParts[0];
        // Any type other than ICON_TYPE_DEFAULT, including ICON_TYPE_UNKNOWN, takes this branch.
        // An id of 42 gives the second part, then "42", then the third part.
        return iconResourceParts[1] + getId() + iconResourceParts[2];
    }

    //------------------
    private static String[] iconResourceParts =
        {
        decipherString ( toXorChars ( "" ) )
        , decipherString ( toXorChars ( "" ) )
        , decipherString ( toXorChars ( "" ) )
    };
    private static String[] emptyArr = new String[0];

    private static char[]    toXorChars ( String in )
    {
        // Copies the input for in-place change. A one-char input also has that char XORed with
        // 0x4D.
        final char[]    rc = in.toCharArray();
        if ( rc.length < 2 )
            rc[0] ^= 0x4D;
        return rc;
    }

    private static String    decipherString ( char[]    in )
    {
        // XORs each char with the key at index mod 5; for example, index 2 uses 0x7D.
        for ( int i = 0 , c = in.length ; i < c ; ++i )
        {
            in[i] ^= ( ( i % 5 ) == 0
                ? 0x5C : ( ( i % 5 ) == 1
                    ? 0x29 : ( ( i % 5 ) == 2
                            ? 0x7D : ( ( i % 5 ) == 3
                                    ? 0x1C : 0x4D ) ) ) );
        }
        return new String ( in ).intern();
    }
    //------------------

    static
    {

        // Each final name is assigned exactly once here, when the class loads.
        associationMap = decipherString ( toXorChars ( "" ) );
        rootNameGroup = decipherString ( toXorChars ( "" ) );
        serviceName = decipherString ( toXorChars ( "" ) );
    }

}
