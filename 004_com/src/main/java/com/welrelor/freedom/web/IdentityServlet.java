/*
 * Serves the mail identities of the current user through one handler. dispatch first sets a
 * request attribute, checks a permission and stores the caller's key in userKey, then runs one of
 * five actions by comparing the action string with entries of lookupNames. Listing and loading put
 * an identity collection or a single identity into serverContext attributes and forward to a view.
 * Saving and deleting pass the identity or id to a service through serverContext.invoke, then end
 * in loadIdentities so the refreshed list is shown. Every name used here comes from XOR-decoded
 * string tables built at class load.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.Checksum;
import com.welrelor.util.CodedException;

import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet for listing, editing, saving and deleting mail identities.
 */
public class IdentityServlet extends BaseServlet {

    /**
     * Creates the action handler.
     * 
     * @see com.welrelor.freedom.web.BaseServlet#createAction()
     */
    protected BaseHandler createHandler() {
        // Returns a new IdentityAction on every call, so its userKey field belongs to that handler
        // instance.
        return new IdentityAction();
    }

    public void configure(ServletConfig config) throws ServletException {
        super.configure(config);
        // Stores the name in a static field, so every reader sees the name of whichever instance
        // was configured last.
        servletName = config.getServletName();
    }

    /**
     * Handles the identity actions.
     */
    class IdentityAction extends BaseServlet.BaseHandler {
        /**
         * Fetches the user's identities as a map and publishes only its values under
         * lookupNames[14], so the map keys are dropped, then forwards to the lookupNames[13] view.
         */
        private void loadIdentities() throws Exception {
            Map map = (Map) RuntimeContext.getContext().invoke(lookupNames[1],
                lookupNames[12], userKey);
            serverContext.setAttribute(lookupNames[14], map.values());
            forward(lookupNames[13]);
        }

        private void loadIdentity() throws Exception {
            String id = getStringWithFlag(lookupNames[0], false);

            MailIdentity identity;
            // Without an id parameter, an empty MailIdentity with an empty id is shown as a blank
            // form; with one, the stored identity is fetched by id.
            if (id == null) {
                identity = new MailIdentity("");
            } else {
                identity = (MailIdentity) BaseServlet.serverContext.invoke(
                    lookupNames[1], lookupNames[2], userKey, id);
            }

            serverContext.setAttribute(lookupNames[4], identity);
            forward(lookupNames[3]);
        }

        private void saveIdentity() throws Exception {
            String id = getStringWithFlag(lookupNames[0], false);
            // a new identity gets a generated id
            if (id == null)
                id = new StringBuffer().append(Checksum.randomString(8)).append('_').append(
                    System.currentTimeMillis()).toString();

            // A new MailIdentity is built from the form fields whether the identity is new or
            // existing, so any property not set below keeps its default on the object passed to
            // the service.
            MailIdentity identity = new MailIdentity(id);

            identity.setFullname(getStringWithFlag(lookupNames[7], false));
            identity.setFromAddress(getString(lookupNames[8]));
            identity.setReplyToAddress(getStringWithFlag(lookupNames[11], false));

            // The signature is read from lookupNames[5], and from lookupNames[10] only when that
            // is absent; a found value is trimmed, and null is stored as null.
            String sig = getStringWithFlag(lookupNames[5], false);
            if (sig == null)
                sig = getStringWithFlag(lookupNames[10], false);
            if (sig != null) {
                sig = sig.trim();
            }
            identity.setSignature(sig);
            identity.setDescription(getStringWithFlag(lookupNames[6], false));

            BaseServlet.serverContext.invoke(lookupNames[1], lookupNames[9],
                userKey, identity);

            loadIdentities();
        }

        private void deleteIdentity() throws Exception {
            // Deletes the single identity named by the id parameter, then shows the refreshed
            // list.
            String id = getString(lookupNames[0]);

            BaseServlet.serverContext.invoke(lookupNames[1], lookupNames[15],
                userKey, id);
            loadIdentities();
        }

        private void deleteIdentities() throws Exception {
            // Sends one delete call per id, in array order; if one call throws, the remaining ids
            // are not deleted and the list is not reloaded.
            String[] ids = getIndexedStrings(false);
            for (int i = 0; i < ids.length; i++) {
                BaseServlet.serverContext.invoke(lookupNames[1], lookupNames[15],
                    userKey, ids[i]);
            }

            loadIdentities();
        }

        /**
         * @see com.welrelor.freedom.web.BaseServlet.BaseHandler#handleAction(java.lang.String)
         */
        protected void dispatch(String action) throws Exception {
            // The attribute and permission check run before the action is examined, so if
            // checkPermission throws, no action runs, listing included.
            serverContext.setAttribute(lookupNames[20], lookupNames[19]);
            currentUser().checkPermission(lookupNames[22]);
            // Must be set before any action method runs, because every one of them passes userKey
            // to the service.
            userKey = currentKey();

            if (action.equals(lookupNames[18])) {
                loadIdentities();
                return;
            }
            if (action.equals(lookupNames[16])) {
                loadIdentity();
                return;
            }
            if (action.equals(lookupNames[17])) {
                deleteIdentities();
                return;
            }
            if (action.equals(lookupNames[21])) {
                deleteIdentity();
                return;
            }
            if (action.equals(lookupNames[23])) {
                saveIdentity();
                return;
            }
            // Any action not matched above ends in a CodedException with code 1 that carries the
            // action name.
            throw new CodedException(1, action);
        }

        /**
         * The current caller's key, overwritten at the start of each dispatch.
         */
        private UserKey userKey;

        private static String[] lookupNames;

        IdentityAction() {
            super();
        }

        static {
            lookupNames = new String[24];
            lookupNames[0] = xorDecode(toXorChars(""));
            lookupNames[1] = xorDecode(toXorChars(""));
            lookupNames[2] = xorDecode(toXorChars(""));
            lookupNames[3] = xorDecode(toXorChars(""));
            lookupNames[4] = xorDecode(toXorChars(""));
            lookupNames[5] = xorDecode(toXorChars(""));
            lookupNames[6] = xorDecode(toXorChars(""));
            lookupNames[7] = xorDecode(toXorChars(""));
            lookupNames[8] = xorDecode(toXorChars(""));
            lookupNames[9] = xorDecode(toXorChars(""));
            lookupNames[10] = xorDecode(toXorChars(""));
            lookupNames[11] = xorDecode(toXorChars(""));
            lookupNames[12] = xorDecode(toXorChars(""));
            lookupNames[13] = xorDecode(toXorChars(""));
            lookupNames[14] = xorDecode(toXorChars(""));
            lookupNames[15] = xorDecode(toXorChars(""));
            lookupNames[16] = xorDecode(toXorChars(""));
            lookupNames[17] = xorDecode(toXorChars(""));
            lookupNames[18] = xorDecode(toXorChars(""));
            lookupNames[19] = xorDecode(toXorChars(""));
            lookupNames[20] = xorDecode(toXorChars(""));
            lookupNames[21] = xorDecode(toXorChars(""));
            lookupNames[22] = xorDecode(toXorChars(""));
            lookupNames[23] = xorDecode(toXorChars(""));
        }

        private static final char[] toXorChars(String s) {
            char[] cs = s.toCharArray();
            if (cs.length < 2) {
                cs[0] ^= '\025';
            }
            return cs;
        }

        /**
         * Rebuilds each lookup string by XORing every char with one of five constants picked by
         * its index mod 5, then interns it so equal strings share one instance.
         */
        private static final String xorDecode(char[] cs) {
            for (int i = 0, ch = cs.length; i < ch; i++) {
                int x;
                switch (i % 5) {
                case 0:
                    x = 'z';
                    break;
                case 1:
                    x = 'V';
                    break;
                case 2:
                    x = '$';
                    break;
                case 3:
                    x = 'e';
                    break;
                default:
                    x = '\025';
                    break;
                }
                cs[i] ^= x;
            }
            return new String(cs).intern();
        }

    }

    /**
     * Unlike the keys below, this one is assigned in the static block at the end of the class
     * rather than inline.
     */
    static final String identityAttributeKey;

    public static String servletName;

    public static final String identitiesAttributeKey = decodeString(decodeChars(""));

    public static final String identityFormKey = decodeString(decodeChars(""));

    public static final String identityListKey = decodeString(decodeChars(""));

    public static final String defaultKey = decodeString(decodeChars(""));

    public static final String signatureKey = decodeString(decodeChars(""));

    public static final String[] emptyKeys = new String[0];

    private static final char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 'Z';
        }
        return cs;
    }

    /**
     * Same scheme as the handler's decoder, but with this class's own five constants, chosen by
     * index mod 5.
     */
    private static final String decodeString(char[] cs) {
        for (int i = 0, ch = cs.length; i < ch; i++) {
            int x;
            switch (i % 5) {
            case 0:
                x = 'l';
                break;
            case 1:
                x = '\001';
                break;
            case 2:
                x = '\032';
                break;
            case 3:
                x = 'a';
                break;
            default:
                x = 'Z';
                break;
            }
            cs[i] ^= x;
        }
        return new String(cs).intern();
    }

    static {
        identityAttributeKey = decodeString(decodeChars(""));
    }
}
