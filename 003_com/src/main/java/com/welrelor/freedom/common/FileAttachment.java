/*
 * An Attachment built from a FileDatum or from raw id, name, path and size values. It records
 * where the file lives and how big it is. isLocal decides from the path prefix, and isVisible
 * decides from the name, content id and content-disposition type.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.FileUtils;

public class FileAttachment extends Attachment
{

    public String filePath;
    public String originalLocalFilePath;
    public long size;
    public String contentDispositionType;

    public FileAttachment(FileDatum node)
    {
        super(node);
        filePath = node.getFilePath();
        size = node.size;
    }

    /**
     * The node argument is passed to Attachment twice, in both name positions.
     */
    public FileAttachment(long id, String node, String filePath, long size)
    {
        super(id, node, node);
        this.filePath = filePath;
        this.size = size;
    }

    /**
     * True when filePath starts with either of the two prefixes in strings[0] and strings[1].
     */
    public boolean isLocal()
    {
        return filePath.startsWith(strings[0]) || filePath.startsWith(strings[1]);
    }

    /**
     * A name equal to strings[3] is always hidden. An attachment with a cid and a disposition type
     * other than strings[7] stays visible only if it has an extension outside the six listed; with
     * no extension it is hidden. Every other attachment is visible.
     */
    public boolean isVisible()
    {
        if(name.equals(strings[3]))
            return false;
        if(cid != null && contentDispositionType != null && !contentDispositionType.equalsIgnoreCase(strings[7]))
        {
            if(name != null)
            {
                String ext = FileUtils.getExtension(name);
                if(ext != null)
                {
                    // Lowercased so the extension checks ignore case.
                    ext = ext.toLowerCase();
                    return !ext.equals(strings[9]) && !ext.equals(strings[6]) && !ext.equals(strings[4]) && !ext.equals(strings[8]) && !ext.equals(strings[2]) && !ext.equals(strings[5]);
                }
            }
            return false;
        }
        return true;
    }

    private static char[] toScrambledChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 'h';
        return chars;
    }

    private static String unscrambleToString(char chars[])
    {
        char result[] = chars;
        for(int j = 0; j < result.length; j++)
            result[j] ^= switch (j % 5) {
                case 0: yield 'X';
                case 1: yield '8';
                case 2: yield 'f';
                case 3: yield 'C';
                default: yield 'h';
            };
        return (new String(result)).intern();
    }

    static
    {
        strings = (new String[] {
            unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")),
            unscrambleToString(toScrambledChars(""))
        });
    }

    private static String strings[];
}
