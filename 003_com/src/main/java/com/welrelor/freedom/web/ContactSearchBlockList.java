/*
 * pages through contact search results for one user, on top of the paging done by DatumPager.
 * fetchRange first refreshes the user's folder tree in the session, then asks ContactService for
 * one block of matches and attaches each contact to the folder it was found in. fetchCount gives
 * the total for the same search parameters
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.ContactService;

import javax.servlet.http.HttpSession;

class ContactSearchBlockList extends DatumPager
{
	/**
	 * search criteria passed unchanged to both the block query and the count, so page ranges and
	 * totals come from the same search
	 */
	private ContactSearchParameters searchParameters;
    private static String[] strings = {
             decodeString(decodeChars("")),
             decodeString(decodeChars("")) };

    public ContactSearchBlockList(ContactsServlet.ContactsHandler handler, ServerContext context, UserKey userKey,
                                  ContactsFolderDatum parent, ContactSearchParameters searchParameters) throws Exception
	{
		super(handler, context, userKey, parent);
		this.searchParameters = searchParameters;
	}


    @Override
    protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        int flag = HandlerServlet.debugFlag;
        HttpSession session = request.getSession(false);
        // the tree is fetched before the search so the folder lookups below can fall back on it;
        // it is inserted under the datum held in session attribute strings[0] and stored itself as
        // strings[1]
        Datum rootFolder = ContactService.instance.getTreeFolders(userKey);
        ((Datum) HandlerServlet.getSessionAttribute(session, strings[0], true)).insert(rootFolder);
        HandlerServlet.setSessionAttribute(session, strings[1], rootFolder);
        // the service takes offset before pageSize, the reverse of this method's parameter order
        DatumExt[] results = ContactService.instance.
             searchContacts(userKey, searchParameters, offset, pageSize, sortOrder, sortField);
        Datum[] contacts = new Datum[results.length];
        for (int k = 0; k < results.length; ++k) {
            DatumExt child = results[k];
            Datum contactDatum = child.getDatum();
            // each result carries the id of its folder as a Long; the session datum of kind 3 is
            // tried first, then the fresh tree, and a folder found in neither fails the whole page
            // with FreedomObjectNotFoundException
            Long folderId = (Long) child.getAttribute();
            Datum folder = HandlerServlet.getDatum( session, folderId.longValue(), 3 );
            if (folder == null) {
                folder = rootFolder.getChildByID(folderId);
                if (folder == null)
                     throw new FreedomObjectNotFoundException(folderId.longValue());
            }
            contactDatum.setWouldBeParent(folder);
            contacts[k] = contactDatum;
            // with a non-zero debugFlag only contacts[0] is filled and the remaining slots stay
            // null
            if (flag != 0)
                break;
        }
        return contacts;
    }

	@Override
	protected int fetchCount() throws Exception {
        return ContactService.instance.getNumSearchContacts(userKey, searchParameters);
    }

    private static char[] decodeChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x5F;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x4E);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0xE);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x49);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0x73);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x5F);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
