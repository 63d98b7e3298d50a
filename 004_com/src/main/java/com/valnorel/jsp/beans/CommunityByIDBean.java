/*
 * Resolves a single community by numeric id. setSourceBean passes the id and a scoped attribute to
 * a RuntimeContext lookup and keeps the result in the public community field.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.files.RuntimeContext;

public class CommunityByIDBean extends DynamicBean{ 

   public CommunityManagerDatum community; 
 
   public void setSourceBean(Long id) throws Exception {
       // pageContext must already be set, because findAttribute searches page, request, session
       // and application scope in that order; a result of another type fails at the cast.
       community = (CommunityManagerDatum) RuntimeContext.getContext().lookup(strings[0], strings[1], pageContext.findAttribute(strings[2]), id);
   }

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    private static char[] toChars(String s) {

        char[] cx = s.toCharArray();

        if (cx.length < 2) {
            cx[0] ^= 0x5e;
        }

        return cx;

    }

    /**
     * Same position-mod-5 XOR as the other beans; position 3 uses key 0x41.
     */
    private static String decode(char[] cx) {

        for (int i = 0, j = cx.length; i < j; i++) {

            char key;

            switch (i % 5) {

                case 0:
                    key = 0x64;
                    break;

                case 1:
                    key = 0x09;
                    break;

                case 2:
                    key = 0x65;
                    break;

                case 3:
                    key = 0x41;
                    break;

                default:
                    key = 0x5e;

            }

            cx[i] ^= key;

        }

        return new String(cx).intern();

    }

}
