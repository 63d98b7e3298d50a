/*
 * Describes one file association: an extension, a description, optional icon bytes, an icon type
 * and whether files of this type can be created. The bytes constructor leaves iconType at
 * ICON_TYPE_UNKNOWN. The type constructor passes null bytes to it and then sets the type.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class WombatFileAssociationInternal implements Serializable, WombatDatumConstants
{

    private String fileExtension, fileDescription;
    private int iconType = ICON_TYPE_UNKNOWN;
    private byte[] iconBytes;
    private boolean flagCanCreate;

    public WombatFileAssociationInternal ( String fileExt, String fileDesc, byte[] iconBytes, boolean flagCreate )
    {
        fileExtension = fileExt;
        fileDescription = fileDesc;
        // The array itself is stored, not copied, so changes by the caller or by a getIconBytes
        // reader show in this object.
        this.iconBytes = iconBytes;
        flagCanCreate = flagCreate;
    }

    public WombatFileAssociationInternal ( String fileExt, String fileDesc, int iconType, boolean flagCreate )
    {
        this ( fileExt, fileDesc, null, flagCreate );
        // Runs after the delegated constructor, so it replaces the ICON_TYPE_UNKNOWN default.
        this.iconType = iconType;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public String getFileDescription()
    {
        return fileDescription;
    }

    public int getIconType()
    {
        return iconType;
    }

    public boolean canCreate()
    {
        return flagCanCreate;
    }

    public void setIconType ( int n )
    {
        iconType = n;
    }

    public byte[] getIconBytes()
    {
        return iconBytes;
    }

}
