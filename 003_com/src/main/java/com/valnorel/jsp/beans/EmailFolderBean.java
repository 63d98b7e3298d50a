/*
 * Wraps a folder record so a page can ask which list columns to show. Each show method passes one
 * entry of the fieldNames table to the record's own showField. setSourceBean only stores the
 * record, and it has to run before any show method.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.util.PropertyDecorated;

public class EmailFolderBean extends DynamicBean implements PropertyDecorated {

    /**
     * Set only by setSourceBean; every show method reads it.
     */
    private MailFolderDatum folderDatum;

    /*
    * Sets the name/value pair of this bean
    *
    * @param folderDatum the folderDatum
    */
    public void setSourceBean(MailFolderDatum folderDatum) throws Exception {
        this.folderDatum = folderDatum;
    }

    public Object getPropertyDecoratedObject () {
        return this.folderDatum;
    }

    /**
     * Leaves the column decision to the folder record.
     */
    private boolean showField(String field) {
        return folderDatum.showField(field);
    }

   public boolean showFromField() {
       return showField(fieldNames[1]);
   }

    public boolean showToField() {
        return showField(fieldNames[0]);
    }

    public boolean showSizeField() {
        return showField(fieldNames[2]);
    }

    /**
     * The entry index, not the method name, decides which field each show method asks about.
     */
    private static String[] fieldNames = {
                        decodeString(toScrambledChars("".toCharArray())),
                        decodeString(toScrambledChars("".toCharArray())),
                        decodeString(toScrambledChars("".toCharArray()))};

     /**
      * Same helper scheme as the other beans, with 63 as the single-character key.
      */
     private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 63);
        }

        return s;
    }

    /**
     * Cycles through the keys 25, 50, 111, 7 and 63 by index mod 5.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            switch (i % 5) {
            case (0):
                key = 25;

                break;

            case (1):
                key = 50;

                break;

            case (2):
                key = 111;

                break;

            case (3):
                key = 7;

                break;

            default:
                key = 63;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }

}
