/*
 * Stores the six IMAP message flags in a boolean array indexed by the SEEN through RECENT
 * constants. toFlagString writes the set flags as space-separated names in index order, parseFlags
 * updates them from a command argument, and copyFrom copies all six from another instance.
 * MessageInfo extends this class, so each message keeps its flags in this same array.
 */
package com.welrelor.mail.imap;

import java.io.Serializable;

public class MailFlags implements Serializable {
	/**
	 * The order matches the index constants; a new instance starts with only DRAFT (index 4) true.
	 */
	private boolean flags[] =  {false, false, false, false, true, false};
	
    /**
     * Looked up by index: some entries are the names toFlagString writes, others the prefixes and
     * flag tokens parseFlags looks for.
     */
    private static String strings[] = {
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars("")),
    	decodeString(decodeChars(""))
    };
    public static final int SEEN = 0;
    public static final int ANSWERED = 1;
    public static final int FLAGGED = 2;
    public static final int DELETED = 3;
    public static final int DRAFT = 4;
    public static final int RECENT = 5;
    public static int sentinel;

    public MailFlags()
    {
    }

    /**
     * The boolean flag records whether a name has been written yet, so a space goes only between
     * names: with SEEN and DELETED set, the output is the SEEN name, one space, then the DELETED
     * name. With no flags set, no names are written.
     */
    public String toFlagString()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("");
        boolean flag = false;
        if(flags[SEEN])
        {
            flag = true;
            stringbuffer.append(strings[5]);
        }
        if(flags[ANSWERED])
        {
            if(flag)
                stringbuffer.append(' ');
            flag = true;
            stringbuffer.append(strings[2]);
        }
        if(flags[FLAGGED])
        {
            if(flag)
                stringbuffer.append(' ');
            flag = true;
            stringbuffer.append(strings[1]);
        }
        if(flags[DELETED])
        {
            if(flag)
                stringbuffer.append(' ');
            flag = true;
            stringbuffer.append(strings[4]);
        }
        if(flags[DRAFT])
        {
            if(flag)
                stringbuffer.append(' ');
            flag = true;
            stringbuffer.append(strings[3]);
        }
        if(flags[RECENT])
        {
            if(flag)
                stringbuffer.append(' ');
            flag = true;
            stringbuffer.append(strings[0]);
        }
        stringbuffer.append("");
        return stringbuffer.toString();
    }

    /**
     * Matching works on the uppercased input and looks for each token anywhere in it, so
     * lower-case input matches too. Returns false and changes nothing when the input starts with
     * none of the three known prefixes.
     */
    public boolean parseFlags(String s)
    {
        s = s.toUpperCase();
        // Replace form: all six flags are rebuilt from scratch, so any flag not named is cleared,
        // and DRAFT always ends false in this branch. The new values are copied into the existing
        // array, not swapped in.
        if(s.startsWith(strings[13]))
        {
            boolean aflag[] = new boolean[6];
            aflag[SEEN] = s.indexOf(strings[9]) != -1;
            aflag[ANSWERED] = s.indexOf(strings[12]) != -1;
            aflag[FLAGGED] = s.indexOf(strings[7]) != -1;
            aflag[DELETED] = s.indexOf(strings[6]) != -1;
            aflag[DRAFT] = false;
            aflag[RECENT] = s.indexOf(strings[8]) != -1;
            System.arraycopy(aflag, 0, flags, 0, aflag.length);
            return true;
        }
        // Either of the other two prefixes sets only the named flags to the value of flag and
        // leaves the rest, DRAFT included, as they were.
        if(s.startsWith(strings[11]) || s.startsWith(strings[10]))
        {
            boolean flag = s.startsWith("");
            if(s.indexOf(strings[9]) != -1)
                flags[SEEN] = flag;
            if(s.indexOf(strings[12]) != -1)
                flags[ANSWERED] = flag;
            if(s.indexOf(strings[7]) != -1)
                flags[FLAGGED] = flag;
            if(s.indexOf(strings[6]) != -1)
                flags[DELETED] = flag;
            if(s.indexOf(strings[8]) != -1)
                flags[RECENT] = flag;
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setSeen(boolean flag)
    {
        flags[SEEN] = flag;
    }

    public boolean getSeen()
    {
        return flags[SEEN];
    }

    public void setAnswered(boolean flag)
    {
        flags[ANSWERED] = flag;
    }

    public boolean getAnswered()
    {
        return flags[ANSWERED];
    }

    public void setFlagged(boolean flag)
    {
        flags[FLAGGED] = flag;
    }

    public boolean getFlagged()
    {
        return flags[FLAGGED];
    }

    public void setDeleted(boolean flag)
    {
        flags[DELETED] = flag;
    }

    public boolean getDeleted()
    {
        return flags[DELETED];
    }

    public void setDraft(boolean flag)
    {
        flags[DRAFT] = flag;
    }

    public boolean getDraft()
    {
        return flags[DRAFT];
    }

    public void setRecent(boolean flag)
    {
        flags[RECENT] = flag;
    }

    public boolean getRecent()
    {
        return flags[RECENT];
    }

    /**
     * Copies all six flags through the setters and nothing else, so on a MessageInfo the uid,
     * number and other fields stay unchanged.
     */
    public void copyFrom(MailFlags flags1)
    {
        setRecent(flags1.getRecent());
        setAnswered(flags1.getAnswered());
        setFlagged(flags1.getFlagged());
        setDeleted(flags1.getDeleted());
        setSeen(flags1.getSeen());
        setDraft(flags1.getDraft());
    }
    
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char)(c[0] ^ 'u');
        }
        return c;
    }

    private static String decodeString(char[] c) {
        int len = c.length;
        for (int i = 0; i < len; i++) {
            switch (i%5) {
                case 0: c[i] = (char)(c[i] ^ 'D'); break;
                case 1: c[i] = (char)(c[i] ^ 'L'); break;
                case 2: c[i] = (char)(c[i] ^ 'x'); break;
                case 3: c[i] = (char)(c[i] ^ 15); break;
                default: c[i] = (char)(c[i] ^ 'u'); break;
            }
        }
        return new String(c).intern();
    }
}
