/*
 * Builds page data for mail identities. setPageContext creates a shared encoder and two page-level
 * links, and listIdentities fetches the user's identities through the runtime service.
 * setSourceBean publishes one identity's name flag, label, certificate name and four per-identity
 * links. setSourceBean uses the encoder made in setPageContext, so a context must be set first.
 * Because the same encoder serves every identity passed in, the addParam calls for one identity
 * follow those made for earlier ones.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.web.IdentityServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.StringUtils;

import java.util.Collection;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class MailIdentityBean extends DynamicBean {

    /**
     * Created in setPageContext and reused by each setSourceBean call.
     */
    SessionUrlEncoder reqparams;

    @Override
    public void setPageContext(PageContext pc)throws Exception {
        super.setPageContext(pc);

        //Create links for page actions
        reqparams = new SessionUrlEncoder(pageContext);
        // Starts from IdentityServlet.emptyNames before the servlet path is set.
        reqparams.useParams(IdentityServlet.emptyNames);
        reqparams.setPath(IdentityServlet.servletName);

        // The two page links differ only in the strings[9] value.
        reqparams.addParam(strings[9], strings[21]);
        put(strings[19], reqparams.build());

        reqparams.addParam(strings[9], strings[14]);
        put(strings[20], reqparams.build());

    }
    
    /**
    * Lists MailIdentity's
    */
    public Collection listIdentities() throws Exception{
        // Finds the user key through findAttribute, which searches the page, request, session and
        // application scopes in turn.
        UserKey user = (UserKey) this.pageContext.findAttribute(strings[1]);
        // The service result is cast to a Map and only its values are returned.
        return ((Map) RuntimeState.getService().invoke(strings[0], strings[2], user)).values();
    }

    /**
    * Sets the name/value pair of this bean
    *
    * @param identity the MailIdentity
    */
    public void setSourceBean(final MailIdentity identity) throws Exception {
        // A null or empty name sets the strings[10] flag to true; any other name sets it to false.
        if ((identity.getName() == null) ||
                (identity.getName().length() == 0)) {
            put(strings[10], true);
        } else {
            put(strings[10], false);
        }

        // The label is the full name, a separator, the from address, another separator and the
        // description, with null parts turned into empty strings; a null description leaves the
        // label ending in the strings[12] separator.
        String label = StringUtils.nullToEmpty(identity.getFullname()) + strings[4] +
            StringUtils.nullToEmpty(identity.getFromAddress()) + strings[12] +
            StringUtils.nullToEmpty(identity.getDescription());
        put(strings[5], label);

        String smimeCertFullName = identity.getSmimeFullCertName();

        // strings[7] stands in when no S/MIME certificate name is set.
        if (smimeCertFullName == null) {
            smimeCertFullName = strings[7];
        }

        put(strings[16], smimeCertFullName);

        // Identity name added first, then four links that differ only by the strings[9] value set
        // before each build.
        reqparams.addParam(strings[3], identity.getName());

        reqparams.addParam(strings[9], strings[14]);
        put(strings[8], reqparams.build());

        reqparams.addParam(strings[9], strings[11]);
        put(strings[6], reqparams.build());

        reqparams.addParam(strings[9], strings[13]);
        put(strings[18], reqparams.build());

        reqparams.addParam(strings[9], strings[15]);
        put(strings[17], reqparams.build());
    }

    /**
     * Fixed-position table of keys and values, filled at class load.
     */
    private static String strings[] = {
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray())),
            decodeString(toScrambledChars("".toCharArray()))};

     /**
      * XORs a single-character array with 49.
      */
     private static char[] toScrambledChars(final char[] caller) {
        char[] s = caller;

        if (s.length < 2) {
            s[0] = (char) (s[0] ^ 49);
        }

        return s;
    }

    /**
     * Keys cycle 118, 107, 108, 71 and 49 by index mod 5.
     */
    private static String decodeString(final char[] caller) {
        int length = (int) caller.length;
        char[] s = caller;

        for (int i = 0; i < length; ++i) {
            int key = 0;

            switch (i % 5) {
            case (0):
                key = 118;

                break;

            case (1):
                key = 107;

                break;

            case (2):
                key = 108;

                break;

            case (3):
                key = 71;

                break;

            default:
                key = 49;
            }

            s[i] = (char) ((int) s[i] ^ key);
        }

        return new String(s).intern();
    }

}
