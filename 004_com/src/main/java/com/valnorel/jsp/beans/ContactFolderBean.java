/*
 * Wraps a contacts folder for a JSP and stores its display name, localised for the current user,
 * under a single property key, while getPropertyDecoratedObject returns the folder itself.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.files.Messages;
import com.welrelor.util.PropertyDecorator;

public class ContactFolderBean extends DynamicBean
    implements PropertyDecorator{

    protected SessionUrlBuilder reqparams; //To build requests
    private ContactsFolderDatum folder;
    /**
     * Decoded once during class initialisation, before any instance can call setSourceBean.
     */
    private static String propertyKey=decode(toChars(""));

    public ContactFolderBean() {}

    public Object getPropertyDecoratedObject(){
        return folder;
    }

    public void setSourceBean(ContactsFolderDatum d) throws Exception{
        folder = d;
        // The locale comes from the user key, so one folder can show different names to different
        // users; d must be non-null.
        put(propertyKey, folder.getDisplayName(Messages.getLocaleFor(getUserKey())));
    }
    
    private static char[] toChars(String s) {

        char[] cx = s.toCharArray();

        if (cx.length < 2) {
            cx[0] ^= 0x26;
        }

        return cx;

    }

    /**
     * Same position-mod-5 XOR with this class's keys; position 4 uses 0x26.
     */
    private static String decode(char[] cx) {

        for (int i = 0, j = cx.length; i < j; i++) {

            char key;

            switch (i % 5) {

                case 0:
                    key = 0x46;
                    break;

                case 1:
                    key = 0x02;
                    break;

                case 2:
                    key = 0x3f;
                    break;

                case 3:
                    key = 0x64;
                    break;

                default:
                    key = 0x26;

            }

            cx[i] ^= key;

        }

        return new String(cx).intern();

    }

}
