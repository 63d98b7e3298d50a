/*
 * Models a folder node in a tree of file-system data. It builds localized display names and
 * slash-joined display paths by walking up the parent chain. It keeps share settings, which are
 * created on first use and read by the icon lookup, getShareData and the recursive shared and
 * linked checks. It keeps a write flag that, until set explicitly, defers to the parent's
 * canWrite. The fixed strings are built once in the static initializer and then reused for icon
 * paths, access descriptions and the label shown for a group parent.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;

import java.io.Serializable;

/**
 * folder datum in the file system tree
 */
public class FileFolderDatum extends FileSystemDatum implements Serializable, Shareable
{

    /**
     * getAccessTypes hands out this same array to every caller, holding the read code first and
     * the write code second.
     */
    private static final int[] accTypes = { FileFolderDatum.ACCESS_READ, FileFolderDatum.ACCESS_WRITE };
    /**
     * Scope key for translating folder names; getDisplayNamePath also uses it to translate the
     * group label.
     */
    public static final String TRANSLATION_GROUP = unscrambleString(toScrambledChars(""));
    public static final int ACCESS_READ = 1;
    public static final int ACCESS_WRITE = 2;

    /**
     * Stays null until getShareSettings or setShareData creates it. getShareData reads the field
     * directly, so a folder without settings returns null without allocating them.
     */
    private ShareSettings shareSettings;
    public boolean flagCanWrite;
    /**
     * Records whether flagCanWrite was set explicitly. While false, canWrite ignores flagCanWrite
     * and asks the parent.
     */
    public boolean flagCanWriteSet;

    public FileFolderDatum(String name, String filePath, long date) throws FreedomException
    {
        super(name,filePath,date);
    }

    public FileFolderDatum(String name,long date)
    {
        super(name,date);
    }

    private static String[] strings;

    static {
        // Indexes 0 to 2 are icon paths (plain, linked, shared). Index 3 describes write access
        // and index 4 read access. Index 5 is the label key used when the parent is a group.
        strings = new String[6];
        strings[0] = unscrambleString(toScrambledChars(""));
        strings[1] = unscrambleString(toScrambledChars(""));
        strings[2] = unscrambleString(toScrambledChars(""));
        strings[3] = unscrambleString(toScrambledChars(""));
        strings[4] = unscrambleString(toScrambledChars(""));
        strings[5] = unscrambleString(toScrambledChars(""));
    }

    public String getIconResourcePath()

    {
        // getShareSettings creates the settings if absent, so s is never null here. Shared is
        // tested before linked, so a folder that is both gets the shared icon.
        ShareSettings s = getShareSettings();
        if (s.isShared())
        {
            return strings[2];
        }
        if (s.isLinked())
        {
            return strings[1];
        }
        return strings[0];
    }

    public boolean isFolder()
    {
        return true;
    }

    public String getDisplayName(String locale)
    {
        String name = this.getName();
        return MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, name);
    }

    public String getDisplayNamePath(String locale)
    {
        // Example: folder B inside folder A, which sits directly under a FileFolderGroupDatum,
        // gives "<translated strings[5]>/A/B" with each name translated. A folder with no parent
        // gives only its own display name.
        Datum parent = getAParent();
        if (parent == null)
        {
            return getDisplayName(locale);
        }
        if (parent instanceof FileFolderGroupDatum)
        {
            String parname = MessageCatalog.getScopedString(locale, TRANSLATION_GROUP, strings[5]);
            return parname + '/' + getDisplayName(locale);
        }
        // Any parent that is not a group must be a FileFolderDatum, or this cast throws
        // ClassCastException.
        String s = ((FileFolderDatum) parent).getDisplayNamePath(locale);
        // The separator is added only after a non-empty parent path, so an empty name higher up
        // adds no leading slash.
        if (s.length() > 0) s += '/';
        return s + getDisplayName(locale);
    }

    public ShareData getShareData()
    {
        ShareSettings ss = shareSettings;
        if (ss == null)
        {
            return null;
        }
        // Only the first entry of the share data array is returned.
        return ss.shareData[0];
    }

    public void setShareData(ShareData sd)
    {
        ShareData[] sda;
        if (sd == null)
        {
            sda = null;
            if (Datum.controlFlag != 0)
            {
                sda = new ShareData[] { sd };
            }
        }
        else
        {
            // Non-null data replaces any earlier entries with a new one-element array.
            sda = new ShareData[1];
            sda[0] = sd;
        }
        // Going through getShareSettings creates the settings if needed, so a set always has
        // somewhere to land.
        getShareSettings().shareData = sda;
    }

    public ShareSettings getShareSettings()
    {
        if (shareSettings == null) shareSettings = new ShareSettings();
        return shareSettings;
    }

    public String getAccessDescription(int access)
    {
        switch (access)
        {
            case ACCESS_READ:
                return strings[4];
            case ACCESS_WRITE:
                return strings[3];
        }
        // Codes other than read and write get an empty description.
        return "";
    }

    public void setWriteFlag(boolean canWrite)
    {
        // Once this is called, canWrite stops consulting ancestors. Nothing shown here clears
        // flagCanWriteSet again.
        flagCanWrite = canWrite;
        flagCanWriteSet = true;
    }

    public boolean canWrite()
    {
        // An explicit flag wins. A top-level folder with no explicit flag is not writable. The
        // parent must be a FileSystemDatum for the cast to succeed.
        if (flagCanWriteSet) return flagCanWrite;
        FileSystemDatum parent = (FileSystemDatum) getAParent();
        if (parent == null) return false;
        return parent.canWrite();
    }

    public boolean isSharedRecursive()
    {
        // Example: C inside B inside A, with only A shared, returns true for C. The climb stops
        // and returns false at a group or any other non-folder parent.
        if (this.getShareSettings().isShared()) return true;

        Datum p = this.getAParent();
        if (p == null) return false;
        if (!(p instanceof FileFolderDatum)) return false;
        return ((FileFolderDatum) p).isSharedRecursive();
    }

    public boolean isLinkedRecursive()
    {
        // Same climb as isSharedRecursive, testing the linked state instead.
        if (this.getShareSettings().isLinked()) return true;

        Datum p = this.getAParent();
        if (p == null) return false;
        if (!(p instanceof FileFolderDatum)) return false;
        return ((FileFolderDatum) p).isLinkedRecursive();
    }

    public int[] getAccessTypes()
    {
        return accTypes;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // The field is nulled only while super.clone runs, so the copy starts without share
        // settings and builds its own on first use. The original's settings are then put back.
        ShareSettings ss = this.shareSettings;
        this.shareSettings = null;
        Object o = super.clone();
        this.shareSettings = ss;
        return o;
    }

    public int getDatumLoaderType()
    {
        return -1;
    }

    /**
     * A single-character input has its first character XORed with 0x1d before it is unscrambled.
     */
    private static char[] toScrambledChars(String scrambled)
    {
        char[] stringChars = scrambled.toCharArray();
        if (stringChars.length < 2)
        {
            stringChars[0] ^= 0x1d;
        }
        return stringChars;
    }

    // reverses the XOR scrambling of the string constants
    private static String unscrambleString(char[] stringChars)
    {
        // Each character is XORed with one of five keys chosen by its position mod 5; for example,
        // position 7 uses the case for 7 % 5 = 2. The array passed in is changed in place, and
        // interning makes equal results share one String.
        int charLen = stringChars.length;
        for (int i = 0; i < charLen; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 29;
                    break;
            }
            stringChars[i] = (char) (stringChars[i] ^ key);
        }
        return (new String(stringChars)).intern();
    }
}
