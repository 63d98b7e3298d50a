/*
 * Stores and looks up S/MIME public certificates, each tied to a contact or, with contact id 0, to
 * no contact. Public methods resolve the caller through the CommunityManager set in init and check
 * contact access through ContactService.instance. They then run named paged queries or update
 * statements whose names come from the static strings table. Reads return FreedomSMIMEPublicCert
 * objects taken from PublicCertDatum rows, and saves and deletes log at level 33. init must run
 * before any other call, because it sets accountManager and the static instance field.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.SMIMECertAndContactCombo;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.TypedPagedStatement;
import com.welrelor.freedom.sync.PublicCertDatum;
import com.welrelor.mail.crypto.smime.SMIMECertManager;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class PublicCertService implements Service {

	/**
	 * Returns the name under which init registers this service as a context attribute.
	 */
	public String getServiceName() {
		return serviceName;
	}

	ServerContext context;
	/**
	 * Set from context.getSettings() in init and used by every public method to resolve a UserKey
	 * to its UserAccount, so it is null until init runs.
	 */
	CommunityManager accountManager;
	public static final String category = xorDecode(toXorChars(""));
	private static final String serviceName = xorDecode(toXorChars(""));
	private static final String altServiceName = xorDecode(toXorChars(""));
	/**
	 * Points to the most recently initialised service and is assigned in init.
	 */
	public static PublicCertService instance;

	/**
	 * Instance field initialisers run at construction, after the static block below has filled
	 * strings, so strings[0] is already set here even though strings is declared later.
	 */
	TypedPagedStatement idIndex = new TypedPagedStatement(strings[0], new PublicCertDatum().getClass());
	private static String[] strings;

	static {
		// Builds the text table used for statement names, error messages and log text. Each entry
		// is indexed by position in the code below, so reordering entries changes which statement
		// or message is used.
		String[] s = new String[23];
		s[0] = xorDecode(toXorChars(""));
		s[1] = xorDecode(toXorChars(""));
		s[2] = xorDecode(toXorChars(""));
		s[3] = xorDecode(toXorChars(""));
		s[4] = xorDecode(toXorChars(""));
		s[5] = xorDecode(toXorChars(""));
		s[6] = xorDecode(toXorChars(""));
		s[7] = xorDecode(toXorChars(""));
		s[8] = xorDecode(toXorChars(""));
		s[9] = xorDecode(toXorChars(""));
		s[10] = xorDecode(toXorChars(""));
		s[11] = xorDecode(toXorChars(""));
		s[12] = xorDecode(toXorChars(""));
		s[13] = xorDecode(toXorChars(""));
		s[14] = xorDecode(toXorChars(""));
		s[15] = xorDecode(toXorChars(""));
		s[16] = xorDecode(toXorChars(""));
		s[17] = xorDecode(toXorChars(""));
		s[18] = xorDecode(toXorChars(""));
		s[19] = xorDecode(toXorChars(""));
		s[20] = xorDecode(toXorChars(""));
		s[21] = xorDecode(toXorChars(""));
		s[22] = xorDecode(toXorChars(""));
		strings = s;
	}

	NamedStatement unusedWriter = new NamedStatement(strings[2]);
	TypedPagedStatement contactCerts = new TypedPagedStatement(strings[5], new PublicCertDatum().getClass());
	TypedPagedStatement emailIndex = new TypedPagedStatement(strings[7], new PublicCertDatum().getClass());
	NamedStatement deleteByIdWriter = new NamedStatement(strings[6]);

	TypedPagedStatement contactCertList = new TypedPagedStatement(strings[4], new PublicCertDatum().getClass());
	NamedStatement deleteByContactWriter = new NamedStatement(strings[1]);
	TypedPagedStatement certKeyIndex = new TypedPagedStatement(strings[3], new PublicCertDatum().getClass());

	public void destroy() throws Exception {
	}

	/**
	 * Stores the context, publishes this object as instance, takes the account manager from the
	 * context settings and registers the service as a context attribute under serviceName.
	 */
	public void init(ServerContext context) throws Exception {
		this.context = context;
		instance = this;
		accountManager = context.getSettings();
		context.setAttribute(serviceName, this);
	}

	/**
	 * Binds the certificate id to the statement named by strings[2] and runs it, with no user or
	 * access check in this method.
	 */
	void deleteById(long idCert) throws Exception {
		UpdateBinding uq = unusedWriter.prepare();
		uq.addLong(idCert);
		uq.executeUpdate2();
	}

	/**
	 * Fetches a public certificate by its unique ID.
	 * 
	 * @param userKey
	 *            The user key for the current user.
	 * @param uniqueId
	 *            the unique ID for the certificate that is required
	 * @param includeAccessible
	 *            if false, a certificate is only returned when the user can
	 *            read the contact it is associated with. if true, the first
	 *            matching certificate is returned without that check.
	 * @return The certificate, or null if none was found
	 */
	public FreedomSMIMEPublicCert getPublicCertByUniqueId(UserKey userKey, String uniqueId, boolean includeAccessible) throws Exception {
		// A null datum from the lookup becomes a null result rather than an exception, unlike
		// getPublicCertById.
		PublicCertDatum datum = findCertByUniqueId(userKey, uniqueId, includeAccessible);
		return datum == null ? null : datum.getPublicCert();
	}

	public FreedomSMIMEPublicCert[] getPublicCertsForContact(UserKey userKey, long contactId) throws Exception {
		List accessible = new ArrayList();
		// The returned contact is discarded; the call is made so that a contact the user cannot
		// reach, which raises FreedomSecurityException as findCertByUniqueId shows, stops the
		// method before any certificate is read.
		ContactService.instance.getContactDirect(userKey, contactId);
		ListQuery q = contactCerts.query();
		q.addLong(contactId);

		Iterator it = q.openCursor();
		while (it.hasNext()) {
			PublicCertDatum data = (PublicCertDatum) it.next();
			accessible.add(data.getPublicCert());
		}
		q.close3();

		// Returns an empty array, not null, when the contact has no certificates.
		return (FreedomSMIMEPublicCert[]) accessible.toArray(new FreedomSMIMEPublicCert[accessible.size()]);
	}

	List findCertsByContact(long contactId) throws Exception {
		ListQuery query = contactCertList.query();
		query.addLong(contactId);
		// Binds the contact id and a second fixed parameter of 0 to the strings[4] query and
		// returns all rows as PublicCertDatum objects.
		query.addLong(0L);
		return query.list();
	}

	public FreedomSMIMEPublicCert getPublicCertById(UserKey userKey, long certId) throws Exception {
		PublicCertDatum datum = findCertById(userKey, certId);
		if (datum == null)
			throw new FreedomObjectNotFoundException(certId);

		FreedomSMIMEPublicCert cert = datum.getPublicCert();
		return cert;
	}

	/**
	 * Resolving the user first makes an unknown key fail before the query runs. The contact check
	 * is skipped for rows with contact id 0, so such certificates are returned to any resolved
	 * user.
	 */
	private PublicCertDatum findCertById(UserKey userKey, long certId) throws Exception {
		accountManager.getUserClassByKey(userKey);

		ListQuery query = idIndex.query();
		query.addLong(certId);
		PublicCertDatum datum = (PublicCertDatum) query.first();
		// a contact's certificate only for a user who may read the contact; trusted CA certificates have none
		if (datum != null && datum.getContactId() != 0)
			ContactService.instance.getContactDirect(userKey, datum.getContactId());
		return datum;
	}

	/**
	 * Scans rows matching uniqueId in query order. With includeAccessible the first row wins;
	 * otherwise the first row whose contact the user may read wins, and rows that raise
	 * FreedomSecurityException are skipped. Any other exception propagates. The cursor is closed
	 * on each return path.
	 */
	private PublicCertDatum findCertByUniqueId(UserKey userKey, String uniqueId, boolean includeAccessible) throws Exception {
		ListQuery query = emailIndex.query();
		query.addString(uniqueId);

		Iterator it = query.openCursor();
		while (it.hasNext()) {
			PublicCertDatum datum = (PublicCertDatum) it.next();
			if (includeAccessible) {
				query.close3();
				return datum;
			}
			long contactid = datum.getContactId();

			// check if we can access contact
			try {
				ContactService.instance.getContactDirect(userKey, contactid);
				query.close3();
				return datum;
			} catch (FreedomSecurityException fe) {
			}
		}

		query.close3();
		return null;
	}

	/**
	 * Save a new or existing public certificate
	 */
	public void savePublicCert(UserKey userKey, FreedomSMIMEPublicCert cert) throws Exception {
		// Validation depends on the contact id. For a non-zero id, the certificate email must
		// match one of two contact fields unless the contact is personal. The same unique id must
		// not already sit on this contact under another cert id, and the contact must pass
		// getContactDirect at level 2. For id 0, only a system user may save.
		UserAccount user = accountManager.getUserClassByKey(userKey);
		String uniqueId = cert.getUniqueID();

		long contactId = cert.getIDContact();
		if (contactId != 0) {
			// make sure cert email matches contact
			String certEmail = SMIMECertManager.getAssociatedEmailAddress(cert.getX509Certificate());
			if (certEmail != null) {
				// check cert email matches one of the contact fields
				ContactDatum contact = ContactService.instance.getContactDirect(userKey, contactId);
				if (!contact.isPersonalContact() && !(certEmail.equalsIgnoreCase(contact.getField(strings[19])) || certEmail.equalsIgnoreCase(contact.getField(strings[20])))) {
					throw new FreedomException(strings[15], new Object[]{certEmail});
				}
			}

			// check if contact has been assigned previously

			FreedomSMIMEPublicCert existing = getPublicCertByUniqueId(userKey, uniqueId, false);
			// For example, if cert 7 with this unique id is already on contact 42, saving a new
			// cert (id 0) for contact 42 fails, while re-saving cert 7 itself passes.
			if (existing != null && existing.getIDContact() == contactId && existing.getID() != cert.getID()) {
				throw new FreedomException(strings[14]);
			}

			ContactService.instance.getContactDirect(userKey, contactId, 2);
		} else {

			// check if cert has already been allocated to a contact

			FreedomSMIMEPublicCert existing = getPublicCertByUniqueId(userKey, uniqueId, true);
			if (existing != null && existing.getIDContact() == contactId && existing.getID() != cert.getID()) {
				throw new FreedomException(strings[16]);
			}
			if (!user.isSystemUserName())
				throw new FreedomSecurityException(strings[12], strings[11] + user.getQualifiedName() + strings[13]);
		}

		// An id of 0 marks a new certificate. Only the PublicCertDatum constructor runs for it,
		// and no further write follows in this method.
		if (cert.getID() == 0) {
			new PublicCertDatum(user, cert);
			Log.logLevel(33, strings[17] + cert.getIssuedToName() + strings[8] + cert.getSHA1Thumbprint());
			return;
		}

		// update existing cert

		PublicCertDatum existing = findCertById(userKey, cert.getID());
		if (existing == null)
			throw new FreedomObjectNotFoundException(cert.getID());

		existing.setPublicCert(cert);

		Log.logLevel(33, strings[18] + cert.getIssuedToName() + strings[8] + cert.getSHA1Thumbprint());
	}

	/**
	 * Attaches the certificate to every contact found by the certificate's email address. A
	 * contact is skipped if it already holds the unique id or if the user lacks permission level 2
	 * on it. Returns the number of contacts attached; for example, 3 matches with one already
	 * holding it and one without permission return 1.
	 */
	public int attachPublicCertToContacts(UserKey userKey, SMIMEPublicCert cert) throws Exception {
		accountManager.getUserClassByKey(userKey);

		// get email address from cert
		String emailAddr = cert.getAssociatedEmailAddress();
		if (emailAddr == null)
			throw new FreedomException(strings[21]);

		// find contacts with email address
		ContactSearchParameters csp = new ContactSearchParameters();
		csp.email = new StringSearchParameter(emailAddr, 4);

		// Only the contacts returned by this single search call are considered.
		DatumExt[] contacts = ContactService.instance.searchContacts(userKey, csp, 0, 100, 1, 1);
		if (contacts.length == 0)
			throw new FreedomException(strings[22], new Object[]{emailAddr});

		int added = 0;

		// now for each contact, check for existing cert

		for (int i = 0; i < contacts.length; i++) {
			ContactDatum contact = (ContactDatum) contacts[i].getDatum();

			boolean haveCert = false;
			FreedomSMIMEPublicCert[] contactCerts = getPublicCertsForContact(userKey, contact.getId());
			for (int j = 0; j < contactCerts.length; j++) {
				if (contactCerts[j].getUniqueID().equals(cert.getUniqueID()))
					haveCert = true;
			}

			if (!haveCert) {
				if (ContactService.instance.hasPermissionOnContact(userKey, contact.getId(), 2)) {
					FreedomSMIMEPublicCert newCert = new FreedomSMIMEPublicCert(cert);
					newCert.setIDContact(contact.getId());
					// An exception thrown here ends the loop; contacts saved before it stay saved.
					savePublicCert(userKey, newCert);
					added++;
				}
			}
		}

		return added;
	}

	public void deletePublicCert(UserKey userKey, long certId) throws Exception {
		// A contact-less certificate may be deleted only by the user whose id equals its record
		// id. A contact certificate requires level 2 access on its contact.
		UserAccount user = accountManager.getUserClassByKey(userKey);
		PublicCertDatum cert = findCertById(userKey, certId);
		if (cert == null)
			throw new FreedomObjectNotFoundException(certId);

		long contactid = cert.getContactId();
		if (contactid == 0) {
			if (cert.getRecordId() != user.getUserId())
				throw new FreedomSecurityException(strings[12], strings[11] + user.getQualifiedName() + strings[10]);
		} else {
			// check if we can access contact
			ContactService.instance.getContactDirect(userKey, contactid, 2);
		}

		UpdateBinding uq = deleteByIdWriter.prepare();
		uq.addLong(certId);
		uq.executeUpdate2();
		// The datum read before the delete supplies the name and thumbprint for the log line after
		// the row is gone.
		FreedomSMIMEPublicCert fsc = cert.getPublicCert();
		Log.logLevel(33, strings[9] + fsc.getIssuedToName() + strings[8] + fsc.getSHA1Thumbprint());
	}

	/**
	 * Collects, across contacts matching emailAddr, the certificates whose own email equals it
	 * ignoring case. The map is keyed by unique id, so a certificate on two contacts appears once,
	 * paired with the contact processed last. Result order follows the HashMap and is unspecified.
	 */
	public SMIMECertAndContactCombo[] getPublicCertsForAddress(UserKey userKey, String emailAddr) throws Exception {
		ContactSearchParameters csp = new ContactSearchParameters();
		csp.email = new StringSearchParameter(emailAddr, 4);
		DatumExt[] contacts = ContactService.instance.searchContacts(userKey, csp, 0, 100, 1, 1);
		// now find all credentials for each contact
		Map certs = new HashMap();
		for (int i = 0; i < contacts.length; i++) {
			// add certificates that have the given email address to the list of
			// available credentials
			ContactDatum contact = (ContactDatum) contacts[i].getDatum();
			FreedomSMIMEPublicCert[] contactCerts = getPublicCertsForContact(userKey, contact.getId());
			for (int j = 0; j < contactCerts.length; j++) {
				FreedomSMIMEPublicCert cert = contactCerts[j];
				String certEmail = cert.getAssociatedEmailAddress();
				if (certEmail != null && certEmail.equalsIgnoreCase(emailAddr)) {
					SMIMECertAndContactCombo combo = new SMIMECertAndContactCombo();
					combo.cert = cert;
					combo.contact = contact;
					certs.put(cert.getUniqueID(), combo);
				}
			}
		}

		Collection fcs = certs.values();
		SMIMECertAndContactCombo[] result = new SMIMECertAndContactCombo[fcs.size()];
		return (SMIMECertAndContactCombo[]) fcs.toArray(result);
	}

	/**
	 * Returns null when no certificate matches and the single match directly. Otherwise it returns
	 * the latest-expiring match: the comparator negates the expiry comparison, so the TreeSet's
	 * first element has the greatest expiry date.
	 */
	public FreedomSMIMEPublicCert getDefaultCertForAddress(UserKey userKey, String emailAddr) throws Exception {
		SMIMECertAndContactCombo[] result = getPublicCertsForAddress(userKey, emailAddr);
		if (result == null || result.length == 0) {
			return null;
		}

		if (result.length == 1) {
			return result[0].cert;
		}

		// find certificate with latest expiry date
		Comparator dateCompare = new Comparator() {
			public int compare(Object arg0, Object arg1) {
				FreedomSMIMEPublicCert fc1 = (FreedomSMIMEPublicCert) arg0;
				FreedomSMIMEPublicCert fc2 = (FreedomSMIMEPublicCert) arg1;
				return -(fc1.getExpiryDate().compareTo(fc2.getExpiryDate()));
			}
		};

		// TreeSet treats equal expiry dates as the same element and keeps the first one added, so
		// among certificates sharing the latest expiry the earliest in result order is returned.
		TreeSet scd = new TreeSet(dateCompare);
		for (int i = 0; i < result.length; i++)
			scd.add(result[i].cert);

		return (FreedomSMIMEPublicCert) scd.first();
	}

	/**
	 * Derives a public certificate from a full one by exporting it in CER form and parsing those
	 * bytes back. It attaches the result to the user's personal contact and links it to the full
	 * certificate's id. The save runs under the community's domain account key, and the
	 * personal-contact case skips the email match in savePublicCert.
	 */
	void importFullCert(UserKey userKey, FreedomSMIMEFullCert fullCert) throws Exception {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		fullCert.exportCER(byteOut);
		byteOut.close();
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		FreedomSMIMEPublicCert pubCert = new FreedomSMIMEPublicCert(byteIn);
		byteIn.close();
		pubCert.setDescription(fullCert.getName());
		UserAccount user = accountManager.getUserClassByKey(userKey);
		ContactDatum self = ContactService.instance.getPersonalContact(user.getUserKey());
		pubCert.setIDContact(self.getId());
		pubCert.setIdFullCert(fullCert.getID());
		UserKey rootKey = accountManager.getDomainAccount(user.getCommunityId()).getUserKey();
		savePublicCert(rootKey, pubCert);
	}

	/**
	 * Removes every row bound to the contact through the strings[1] statement; userKey plays no
	 * part in the statement.
	 */
	void deleteCertsForContact(UserKey userKey, long idContact) throws Exception {
		UpdateBinding uq = deleteByContactWriter.prepare();
		uq.addLong(idContact);
		uq.executeUpdate2();
	}

	/**
	 * Looks up by full-cert id through the strings[3] query and, unlike findCertById, makes no
	 * user or contact check.
	 */
	FreedomSMIMEPublicCert findCertByFullCertId(UserKey userKey, long idFullCert) throws Exception {
		// find public cert with the full cert attached to it
		ListQuery query = certKeyIndex.query();
		query.addLong(idFullCert);
		PublicCertDatum datum = (PublicCertDatum) query.first();
		if (datum == null)
			return null;
		return datum.getPublicCert();
	}

	/**
	 * Flips only the first character with 0x24, and only when the input is shorter than two
	 * characters. Longer inputs are returned as their unchanged char array.
	 */
	private static char[] toXorChars(String s) {
		char[] x = s.toCharArray();
		if (x.length < 2) {
			x[0] = (char) (x[0] ^ 0x24);
		}
		return x;
	}

	/**
	 * XORs each character with a key chosen by its position modulo 5, for example index 7 gives 7
	 * % 5 = 2 and key 2. It modifies the given array in place and returns the interned string.
	 */
	private static String xorDecode(char[] x) {
		for (int i = 0, l = x.length; i < l; i++) {
			switch (i % 5) {
			case 0:
				x[i] = (char) (x[i] ^ 51);
				break;
			case 1:
				x[i] = (char) (x[i] ^ 74);
				break;
			case 2:
				x[i] = (char) (x[i] ^ 2);
				break;
			case 3:
				x[i] = (char) (x[i] ^ 13);
				break;
			default:
				x[i] = (char) (x[i] ^ 36);
			}
		}
		return new String(x).intern();
	}

}
