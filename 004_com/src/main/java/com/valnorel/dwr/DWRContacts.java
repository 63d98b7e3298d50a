/*
 * Serves address lookup over DWR. searchContacts gathers display strings from up to three sources
 * into one list, in this order: contacts under the session's base folder, resources of the user's
 * domain, and mailing lists of that domain. A boolean flag gates each source, and each fetch goes
 * through a ServerContext invoke call named by the encoded constants. When the license flag is
 * off, the call returns an empty array. As in the other DWR classes, the work runs between pre()
 * and post(), with handleThrowable on failure. Each loop stops after one pass when callCounter was
 * non-zero on entry.
 */
package com.valnorel.dwr;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DWRContacts extends DWRBase {

	/**
	 * Search contacts, resources and mailing lists for matching addresses
	 * @param 	query		Search string
	 * @param   includeContacts  include contacts of the session's base folder in query
	 * @param   includeResources include resources in query
	 * @param   includeMailingLists include mailing lists in query
	 * @return the matching addresses
	 * @throws Throwable
	 */
	public String[] searchContacts(String query, boolean includeContacts, boolean includeResources, boolean includeMailingLists) throws Throwable {
		// The static counter is read once, before pre(), so the whole call acts on this one value.
		int counter = DWRBase.callCounter;
		pre();

		try {
			if (!AntispamService.licensed)
				return new String[0];

			if (query.startsWith(""))
				return new String[0];

			// A session without a user key raises SessionException, which is reported and rethrown
			// before any search runs.
			UserKey user = getUserKey();
			List hits = new ArrayList();

			query = TextUtils.replace(query, "", "");
			query = TextUtils.replace(query, "", "");

			if (includeContacts) {
				ContactSearchParameters params = new ContactSearchParameters();

				ContactsFolderDatum baseFolder;
				{
					// The one-argument getSessionAttribute throws SessionException when no folder
					// is stored, so includeContacts needs that session attribute.
					baseFolder = (ContactsFolderDatum) getSessionAttribute(s_fieldFolder);
					params.firstMiddleLastEmail = new StringSearchParameter(query, 3);
					params.baseFolderIdPath = baseFolder.getIdPath();
				}    

				//perform the search.
				DatumExt[] results = (DatumExt[]) server.invoke3(s_r2c3, s_dwrContacts, user, params, offset, length, sortField, sortDir);

				// Each contact adds up to two hits, one for each non-empty email field, both with
				// the same full name; a contact with neither address adds nothing.
				for (int i = 0; i < results.length; i++) {
					DatumExt de = results[i];
					ContactDatum contact = (ContactDatum) de.getDatum();
					String email1 = contact.getField(s_fieldEmail1);
					String email2 = contact.getField(s_fieldEmail2);

					// The display string is the full name, the separator constant, the address and
					// a closing '>' appended directly after it.
					if (email1.length() > 0)
						hits.add(contact.getFullName() + s_r2c1 + email1 + '>');
					if (email2.length() > 0)
						hits.add(contact.getFullName() + s_r2c1 + email2 + '>');
					if (counter != 0)
						break;
				}
			}

			if (includeResources) {
				//append the self domain
				String domain = server.getServerConfig().getDomain(user.domainId).getName();
				// The query is lower-cased only here, so the mailing-list check below sees a
				// lower-cased query only when resources were also included.
				query = query.toLowerCase();
				ResourceUserDatum[] resources = (ResourceUserDatum[]) server.invoke8(s_dwrContactsInvokeClass, s_dwrContactsR1c4, getUserKey());
				for (int i = 0; i < resources.length; i++) {
					ResourceUserDatum rsrc = resources[i];
					// Prefix match on either the name or the description, ignoring case; for
					// example, the query "conf" matches a resource named "ConfRoomA".
					if (rsrc.getName().toLowerCase().startsWith(query) || rsrc.getDescription().toLowerCase().startsWith(query))
						hits.add(resources[i].getDescription() + s_r2c1 + rsrc.getName() + '@' + domain + '>');
					if (counter != 0)
						break;
				}
			}

			if (includeMailingLists) {
				//append the self domain
				String domain = server.getServerConfig().getDomain(user.domainId).getName();
				// The result is iterated as a Collection of MailingListDatum.
				Collection mailingLists = (Collection) server.invoke6(s_dwrContactsInvokeClass2, s_r2c2, user, new Integer(1), new Integer(1));
				for (Iterator it = mailingLists.iterator(); it.hasNext();) {
					MailingListDatum datum = (MailingListDatum) it.next();
					String addr = datum.getName() + '@' + domain;
					if (addr.startsWith(query))
						hits.add(addr);
					if (counter != 0)
						break;
				}
			}

			// The array keeps the order in which hits were added (contacts, then resources, then
			// lists), and repeated strings are not removed.
			return (String[]) hits.toArray(new String[hits.size()]);
		}
		catch (Throwable t) {
			handleThrowable(t);
			throw t;
		}
		finally {
			post();
		}
	}

	/**
	 * These four fixed values are passed to the contact search as offset, length, sort field and
	 * sort direction.
	 */
	private static final Integer offset = new Integer(0);
	private static final Integer length = new Integer(50);
	private static final Integer sortDir = new Integer(1);
	private static final Integer sortField = new Integer(0);

	private static char[] xorChars(String str) {
		char[] arr = str.toCharArray();
		if (arr.length < 2) {
			arr[0] ^= 0x56;
		}
		return arr;
	}

	/**
	 * XORs each char in place with one of five keys, chosen by the char's index modulo 5, and
	 * returns the interned result.
	 */
	private static String xorDecode(char[] arr) {
		for (int i = 0, len = arr.length; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = ')';
					break;
				case 1:
					key = 'e';
					break;
				case 2:
					key = '\"';
					break;
				case 3:
					key = '(';
					break;
				default:
					key = 'V';
					break;
			}
			arr[i] ^= key;
		}
		return new String(arr).intern();
	}

	private static final String s_r2c1 = xorDecode(xorChars(""));

	private static final String s_dwrContactsR1c4 = xorDecode(xorChars(""));

	private static final String s_fieldEmail1 = xorDecode(xorChars(""));

	private static final String s_dwrContacts = xorDecode(xorChars(""));

	private static final String s_dwrContactsInvokeClass = xorDecode(xorChars(""));

	private static final String s_r2c3 = xorDecode(xorChars(""));

	private static final String s_dwrContactsInvokeClass2 = xorDecode(xorChars(""));

	private static final String s_fieldEmail2 = xorDecode(xorChars(""));

	private static final String s_r2c2 = xorDecode(xorChars(""));

	private static final String s_fieldFolder = xorDecode(xorChars(""));

}
