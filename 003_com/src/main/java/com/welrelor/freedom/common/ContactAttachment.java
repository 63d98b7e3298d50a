/*
 * Attachment for a contact, built from a file, a contact datum, or an id with two names. Only the
 * file constructor records a vcf path; the other two leave vcfPath null, so callers of getVcfPath
 * must allow for that.
 */
package com.welrelor.freedom.common;

public class ContactAttachment extends Attachment {

    public ContactAttachment(FileDatum file) {
        super(file);
        // Copies the file's path at construction time, so later changes to the file datum do not
        // reach this attachment.
        vcfPath = file.getFilePath();
    }

    public ContactAttachment(ContactDatum contact) {
        super(contact);
    }

    public ContactAttachment(final long id, final String name, final String name2) {
        super(id, name, name2);
    }

    public String getIconResourcePath() {
        return string;
    }

    public String getVcfPath() {
        return this.vcfPath;
    }

    private String vcfPath;

    private static String string = unscrambleToString(toScrambledChars(""));

    private static char[] toScrambledChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x11;
        }
        return chars;
    }


    /**
     * XORs each character with a key picked by its index modulo 5, then returns the interned
     * string.
     */
    private static String unscrambleToString(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            switch (i % 5) {
                case 1:
                    chars[i] ^= 21;
                    break;
                case 2:
                    chars[i] ^= 49;
                    break;
                case 3:
                    chars[i] ^= 7;
                    break;
                case 4:
                    chars[i] ^= 17;
                    break;
                case 0:
                default:
                    chars[i] ^= 44;
                    break;
            }
        }
        return (new String(chars)).intern();
    }
}
