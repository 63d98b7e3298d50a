/*
 * A file node in the file-system tree that adds a byte size and an icon path for each instance to
 * FileSystemDatum. Write permission is not stored here but taken from the parent folder.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class FileDatum extends FileSystemDatum
   implements Serializable, Attachable
{

    /**
     * Protected so same-package code such as FileAttachment can read it directly.
     */
    protected long size;
    private static String defaultIconResourcePath;
    private String myIconResourcePath;

    public boolean isExternalizable()
    {
        return true;
    }

    public FileDatum(String name, long size, long serverId)
    {
        super(name, serverId);
        // Each instance starts with the class-wide default icon and can change it with
        // setIconResourcePath without affecting other files.
        myIconResourcePath = defaultIconResourcePath;
        this.size = size;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public String getIconResourcePath()
    {
        return myIconResourcePath;
    }

    public void setIconResourcePath(String iconResourcePath)
    {
        myIconResourcePath = iconResourcePath;
    }

    /**
     * Delegates to getAParent, so the node needs a parent or would-be parent that is a
     * FileSystemDatum. Without one the call fails with a NullPointerException or
     * ClassCastException.
     */
    public boolean canWrite()
    {
        return ((FileSystemDatum)getAParent()).canWrite();
    }

    private static char[] toScrambledChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= '\b';
        return chars;
    }

    private static String unscrambleString(char chars[])
    {
        char result[] = chars;
        for(int i = 0; i < result.length; i++)
            result[i] ^= switch (i % 5) {
                case 0: yield '}';
                case 1: yield '5';
                case 2: yield '7';
                case 3: yield 'd';
                default: yield '\b';
            };
        return (new String(result)).intern();
    }

    static
    {
        // Set once when the class loads and copied into each new instance's icon path.
        defaultIconResourcePath = unscrambleString(toScrambledChars(""));
    }
}
