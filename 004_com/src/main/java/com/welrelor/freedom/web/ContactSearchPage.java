/*
 * Provides the contact search results for a datum listing, one page at a time. searchPage asks the
 * contact service for up to limit matches starting at offset, in the listing's sort key and order,
 * and countResults gives the total for the same parameters. Each result carries its contact plus a
 * folder id, and the contact is given that folder as its parent. When the session does not know
 * the folder, the whole folder tree is fetched from the service and inserted under the top folder
 * held in the context.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.ContactService;

class ContactSearchPage extends DatumListing {
    /**
     * Fixed at construction and used unchanged for every page and for the count, so the page and
     * the count always describe the same search.
     */
    private ContactSearchParameters searchParameters;
    private static String[] strings = {decode(toChars("")), decode(toChars(""))};

    public ContactSearchPage(ContactsServlet.ContactsAction action, ServerContext context, UserKey userKey,
                             ContactsFolderDatum root, ContactSearchParameters searchParams)
            throws Exception {
        super(action, context, userKey, root);
        this.searchParameters = searchParams;
    }

    /**
     * Note the argument order: limit comes before offset in the service call.
     */
    protected Datum[] searchPage(int offset, int limit) throws Exception {
        DatumExt[] results = ContactService.instance.searchContacts(userKey, searchParameters,
                limit, offset, sortKey, sortOrder);
        Datum[] list = new Datum[results.length];
        for (int i = 0; i < list.length; i++) {
            Datum nakedObj = results[i].getDatum();
            Long folderId = (Long) results[i].getAttribute();
            // Type 3 is the folder type used by the contact code in this servlet package.
            Datum folder = session.getFolder(folderId.longValue(), 3);
            if (folder == null) {
                Datum wrapperRoot = ContactService.instance.getTreeFolders(userKey);
                folder = wrapperRoot.getChildByID(folderId);
                // A folder id that is missing from both the session and the fresh tree fails the
                // whole page, not just that entry.
                if (folder == null) {
                    throw new FreedomObjectNotFoundException(folderId.longValue());
                }
                Datum topFolder = (Datum) context.getAttribute(strings[0]);
                // The fetched tree goes under the context's top folder, and the tree itself is
                // also stored as a second context attribute.
                topFolder.insert(wrapperRoot);
                context.setAttribute(strings[1], wrapperRoot);
            }
            nakedObj.setWouldBeParent(folder);
            list[i] = nakedObj;
        }

        return list;
    }

    /**
     * Uses the same search parameters but ignores offset, limit and sort.
     */
    protected int countResults() throws Exception {
        return ContactService.instance.getNumSearchContacts(userKey, searchParameters);
    }

    // Unmasks the first character of a one-character constant.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    // Decodes a masked string constant with a rotating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 21;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
