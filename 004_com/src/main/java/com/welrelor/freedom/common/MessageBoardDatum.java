/*
 * Models a shareable message board as a folder datum that keeps topic and unread-topic counts, a
 * lazily created ShareSettings and a refreshed flag. The sharing state decides which icon path is
 * returned. The access flags in ShareSettings decide whether posting and deleting are allowed.
 * Icon paths and access descriptions come from the static strings table by index. Display names
 * are translated through Messages under TRANSLATION_GROUP.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;

/**
 * A message board that can be shared between users, holding its <code>ShareSettings</code> and topic counts.
 */
public class MessageBoardDatum extends Datum implements Shareable
{
    // number of unread topics.
    private int numUnreadTopics;
    // number of topics.
    private int numTopics;

    // is current content refreshed or not?
    public boolean refreshed = false;

    /**
     * Built at class load the same way as the strings table below, through toXorChars and then
     * decipherString.
     */
    public static final String shareGroup = decipherString(toXorChars(""));
    public static final String TRANSLATION_GROUP = decipherString(toXorChars(""));

    private static String[] strings =
            {
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
                    decipherString(toXorChars("")),
            };

    public MessageBoardDatum(String name)
    {
        super(name);
    }

    public boolean isFolder()
    {
        return true;
    }

    // isShared / isLinked are shortcuts to getShareSettings().isShared / isLinked.
    public boolean isShared()
    {
        return getShareSettings().isShared();
    }

    public boolean isLinked()
    {
        return getShareSettings().isLinked();
    }

    public void setNumUnreadTopics(int value)
    {
        numUnreadTopics = value;
    }

    public void setNumTopics(int value)
    {
        numTopics = value;
    }

    public int getNumTopics()
    {
        return numTopics;
    }

    public int getNumUnreadTopics()
    {
        return numUnreadTopics;
    }

    public String getDisplayName(String locale)
    {
        String tmp = getName();
        // The board's stored name is used as the lookup key within TRANSLATION_GROUP for the given
        // locale, so the name itself is not necessarily the text shown.
        return Messages.getMessageSection(locale, TRANSLATION_GROUP, tmp);
    }

    /**
     * Shared takes priority over linked. A board that is both shared and linked gets strings[4], a
     * board that is only linked gets strings[6], and a board that is neither gets strings[5].
     */
    public String getIconResourcePath()
    {
        if (isShared())
        {
            return strings[0x4];
        } else
        {
            if (isLinked())
            {
                return strings[0x6];
            } else
            {
                return strings[0x5];
            }
        }
    }

    public boolean canPost()
    {
        // The flag value is used directly as an array index, so ACCESS_POST reads accessFlags[2]
        // and canDelete reads accessFlags[4]. The accessFlags array therefore needs at least five
        // elements for both checks to work.
        return (getShareSettings().accessFlags[ACCESS_POST]);
    }

    public boolean canDelete()
    {
        return (getShareSettings().accessFlags[ACCESS_DELETE]);
    }

    /**
     * Removes all children through the inherited removeAll and marks the board as not refreshed.
     */
    public void unloadAll()
    {
        this.removeAll();
        this.refreshed = false;
    }

    //----------------------------------------------------------------------------
    // ACCESS FLAGS RELATED FUNCTIONS
    //----------------------------------------------------------------------------
    public static final int ACCESS_READ = 1;
    /**
     * These values also serve as array indexes into ShareSettings.accessFlags in canPost and
     * canDelete.
     */
    public static final int ACCESS_POST = 2;
    public static final int ACCESS_DELETE = 4;
    /**
     * getAccessTypes hands out this static array itself, so changing an element changes it for
     * every board.
     */
    private static int accessTypes[] =
            {
                    ACCESS_READ, ACCESS_POST, ACCESS_DELETE,
            };

    private ShareSettings shareSettings;

    public ShareSettings getShareSettings()
    {
        // Created on first use, so isShared, isLinked, canPost and canDelete never see a null
        // settings object.
        if (shareSettings == null) shareSettings = new ShareSettings();
        return shareSettings;
    }

    /**
     * Maps each single access flag to its description string. Any other value, including a
     * combination such as 3, throws an Error with strings[2] as its message.
     */
    public String getAccessDescription(int flag)
    {
        switch (flag)
        {
            case ACCESS_READ:
                return strings[0x1];

            case ACCESS_POST:
                return strings[0x0];

            case ACCESS_DELETE:
                return strings[0x3];

        }
        throw new Error(strings[0x2]);
    }

    public int[] getAccessTypes()
    {
        return accessTypes;
    }

    public int getDatumLoaderType()
    {
        return 4;
    }

    /**
     * Returns the characters of s. A single character is first XORed with 0x72.
     */
    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if (result.length < 2)
        {
            result[0] ^= 0x72;
        }

        return result;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5 and returns the
     * interned result. For example, position 6 gives 6 % 5 = 1, so it uses key 0x1.
     */
    private static String decipherString(char[] chars)
    {
        for (int j = 0, k = chars.length; j < k; j++)
        {
            int key;

            switch (j % 5)
            {
                case 0:
                    key = 0x17;
                    break;

                case 1:
                    key = 0x1;
                    break;

                case 2:
                    key = 0x29;
                    break;

                case 3:
                    key = 0x2e;
                    break;

                default:
                    key = 0x72;
                    break;
            }

            chars[j] = (char) (chars[j] ^ key);
        }

        return new String(chars).intern();
    }
}
