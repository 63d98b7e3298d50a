/*
 * Goes through every user account of every domain and copies three name fields from each account's
 * contact record onto the account through its encrypted-name setters. Control runs through two
 * nested iterators taken from DatabaseManager's handler. The PatchDbUtil stop flag is copied into
 * a local once, before the loops, so a change made later is not seen. When the flag is set at the
 * start, at most one account is processed.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

public class Patch20040607 implements Patch {

    public void apply(ServerContext server) throws Exception {
        boolean er = PatchDbUtil.stopRequested;
        AbstractLogger logger = server.getErrorLogger();
        logger.logMessageAt(1, Z[1]);

        Iterator it = DatabaseManager.getHandler().getDomains();
        while (it.hasNext()) {
            Domain domain = (Domain)it.next();

            Iterator it2 = DatabaseManager.getHandler().getUserAccounts(domain.getId());
            while (it2.hasNext()) {
                UserAccount account = (UserAccount)it2.next();
                // Z supplies the field names given to getField, and each field value goes straight
                // to its setter with no change here.
                ContactDatum cd = account.getContactDatum(server);
                account.setEncryptedFirstName(cd.getField(Z[0]));
                account.setEncryptedMiddleName(cd.getField(Z[3]));
                account.setEncryptedLastName(cd.getField(Z[2]));
                if (er)
                    break;
            }
            // Checked again so that the outer loop also ends after the inner loop has broken on
            // the flag.
            if (er)
                break;
        }

    }

    private static String[] Z = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars(""))
    };

    private static char[] toXorChars(final String s) {
        final char[] chars = s.toCharArray();

        if (chars.length < 2)
            chars[0] ^= 34;

        return chars;
    }

    private static String fromXorChars(final char chars[]) {
        for (int i = 0, len = chars.length; i < len; i++)
            chars[i] ^= "'}*V\"".charAt(i % 5);

        return new String(chars).intern();
    }
}
