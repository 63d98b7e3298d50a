/*
 * Rewrites the stored preferences of the session user. It fetches a preference group through
 * ctx.callService, then takes each child preference in turn. For each one it lower-cases the name
 * and value, puts a fixed decoded prefix in front of both, and saves the preference back with
 * ctx.invoke on the same service and group key. stopEarly stops after the first child.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.cache.ServerContext;

import java.util.Enumeration;

public class Patch20050123 implements ContextPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        boolean stopEarly = PatchDbUtil.stopEarly;
        ctx.getRegistry().log(1, new StringBuffer(encoded[4]).append(getClass().getName()).append(encoded[0]).toString());
        // The user id is read from the server config session, and the same lookup is repeated for
        // every save, so the reads and writes address the same user.
        UserPreferenceGroupDatum prefs = (UserPreferenceGroupDatum)ctx.callService(encoded[2], encoded[6], ctx.getServerConfig().getSession().getUserId(), encoded[5]);

        UserPreferenceDatum pref;
        Enumeration e = prefs.children();
        while(e.hasMoreElements()) {
            pref = (UserPreferenceDatum)e.nextElement();
            // A name "Theme" becomes the prefix followed by "theme", and the value is handled the
            // same way. Nothing checks for a prefix that is already there, so a second run adds it
            // again.
            pref.setName(new StringBuffer(encoded[3]).append(pref.getName().toLowerCase()).toString());
            pref.setValue(new StringBuffer(encoded[3]).append(pref.getValue().toLowerCase()).toString());
            // Each preference is saved with its own call rather than as one batch for the whole
            // group.
            ctx.invoke(encoded[2], encoded[1], ctx.getServerConfig().getSession().getUserId(), encoded[5], pref);
            if(stopEarly)
                break;
        }
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // Single-character literals are XORed with 87.
        if(chars.length < 2)
            chars[0] ^= 87;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 87 : 17 : 93 : 26 : 109;

        return (new String(chars)).intern();
    }
}
