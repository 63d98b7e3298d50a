/*
 * General form for any Datum: setSourceBean stores the datum and puts its display name, in the
 * session's locale as given by BaseServlet, under one property key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.PropertyDecorator;

public class DisplayNameBean extends DynamicBean implements PropertyDecorator{

    private Datum d;
    private static String propertyKey=decode(toChars(""));

    public DisplayNameBean() {}

    public Object getPropertyDecoratedObject(){
        return d;
    }

    public void setSourceBean(Datum d2) throws Exception{
        d = d2;
        // Unlike ContactFolderBean, the locale is read from the session, so pageContext and its
        // session must exist before this call.
        put(propertyKey, d.getDisplayName(BaseServlet.getLocale(pageContext.getSession())));
    }

    private static char[] toChars(String s) {

        char[] cx = s.toCharArray();

        if (cx.length < 2) {
            cx[0] ^= 0x08;
        }

        return cx;

    }

    /**
     * Same position-mod-5 XOR with this class's keys; position 2 uses 0x0a.
     */
    private static String decode(char[] cx) {

        for (int i = 0, j = cx.length; i < j; i++) {

            char key;

            switch (i % 5) {

                case 0:
                    key = 0x5b;
                    break;

                case 1:
                    key = 0x27;
                    break;

                case 2:
                    key = 0x0a;
                    break;

                case 3:
                    key = 0x70;
                    break;

                default:
                    key = 0x08;

            }

            cx[i] ^= key;

        }

        return new String(cx).intern();

    }
}
