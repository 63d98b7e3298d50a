/*
 * Manages S/MIME certificates per user: full certificates with keys, each tied to a mail identity;
 * public certificates tied to contacts; trusted CA certificates kept under a domain's account; and
 * a self-signed CA per domain that issues identity certificates. Each query runs through a
 * ReflectiveRangeQuery or SimpleUpdate field whose statement text comes from stringTable, which
 * the static block fills before any instance exists. A user's full certificates are read once into
 * a map keyed by unique ID and held in the ServerContext under SERVICE_NAME and a per-user key.
 * The save and delete methods pass that same key back to the context. init must run before most
 * methods, since they use serviceContext or accountManager, which stay null until then.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.RowCounter;
import com.welrelor.a.a.cert.CertKeyStore;
import com.welrelor.a.a.cert.CertificateChain;
import com.welrelor.a.a.cert.CertificateHelper;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.SMIMECertAndContactCombo;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.persistence.ReflectiveRangeQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.ContactRecord;
import com.welrelor.freedom.query.SmimeFullCertItem;
import com.welrelor.freedom.query.SmimePublicCertItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.contactimport.EncodedBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.cms.RecipientId;

public class SMIMECertService implements ServiceLifecycle
{
	/**
	 * Both fields are assigned only in init.
	 */
	ServerContext          serviceContext;
	AccountService         accountManager;

	/**
	 * Set in init, so it refers to the most recently initialized object.
	 */
	public static SMIMECertService instance;

	private static final String SERVICE_NAME;
	public static final String  CACHE_PREFIX;
	private static final String TRUSTED_CA_KEY;
	private static final String DOMAIN_CA_KEY;
	
	/**
	 * The static block fills this with 23 entries. Query fields and certificate-building code read
	 * it by position, so moving an entry changes which text each use gets.
	 */
	private static String[] stringTable;

	/**
	 * Each name is appended to stringTable[9] in resetDefaultCerts to form a classpath resource
	 * path.
	 */
	private static final String[] DEFAULT_CERT_FILES;

	/**
	 * Static initialization finishes before any instance field initializer runs, so the query
	 * fields declared further down can read stringTable during construction.
	 */
	static
	{
		String[] table = new String[23];
		TRUSTED_CA_KEY = xorDecode(toChars(""));
		SERVICE_NAME   = xorDecode(toChars(""));
		CACHE_PREFIX   = xorDecode(toChars(""));
		DOMAIN_CA_KEY  = xorDecode(toChars(""));
		table[0]  = xorDecode(toChars(""));
		table[1]  = xorDecode(toChars(""));
		table[2]  = xorDecode(toChars(""));
		table[3]  = xorDecode(toChars(""));
		table[4]  = xorDecode(toChars(""));
		table[5]  = xorDecode(toChars(""));
		table[6]  = xorDecode(toChars(""));
		table[7]  = xorDecode(toChars(""));
		table[8]  = xorDecode(toChars(""));
		table[9]  = xorDecode(toChars(""));
		table[10] = xorDecode(toChars(""));
		table[11] = xorDecode(toChars(""));
		table[12] = xorDecode(toChars(""));
		table[13] = xorDecode(toChars(""));
		table[14] = xorDecode(toChars(""));
		table[15] = xorDecode(toChars(""));
		table[16] = xorDecode(toChars(""));
		table[17] = xorDecode(toChars(""));
		table[18] = xorDecode(toChars(""));
		table[19] = xorDecode(toChars(""));
		table[20] = xorDecode(toChars(""));
		table[21] = xorDecode(toChars(""));
		table[22] = xorDecode(toChars(""));
		stringTable = table;
		DEFAULT_CERT_FILES = new String[] {
			xorDecode(toChars("")),
			xorDecode(toChars(""))
		};
	}
	
	@Override
	public String getServiceName()
	{
		return SERVICE_NAME;
	}

	@Override
	public void init(ServerContext context) throws Exception
	{
		// The fields are assigned before the object is published as instance and as a context
		// attribute, so a caller that finds it through either already sees a usable context and
		// account manager.
		serviceContext  = context;
		instance        = this;
		accountManager  = context.getServerConfig();
		serviceContext.setAttribute(SERVICE_NAME, this);
	}

	@Override
	public void destroy() throws Exception
	{
	}

	private FreedomSMIMEFullCert readCertificate(String fname) throws Exception
	{
		// Closes the stream only after the full certificate has been built from it.
		InputStream instr = EncodedBuffer.openEncodedStream(fname);
		FreedomSMIMEFullCert fcert = new FreedomSMIMEFullCert(instr);
		instr.close();
		return fcert;
	}
	
	private String cacheKey(UserKey key)
	{
		// Gives one cache slot per user: the table prefix followed by the numeric userID. For
		// example, user 42 gets the prefix plus "42".
		return new StringBuffer()
			.append(stringTable[7])
			.append(key.userID)
			.toString();
	}
	@SuppressWarnings("unchecked")
	public Map getSMIMEFullCerts(UserKey key) throws Exception
	{
		String cacheKey = cacheKey(key);
		Map cache = (Map)serviceContext.getProperty(SERVICE_NAME, cacheKey);
		// On a miss, the map is rebuilt from the database. Rows are keyed by unique ID, so two
		// rows with the same unique ID leave only the later one.
		if (cache == null) {
			cache = new HashMap();
			QueryExecutor exec = fullCertsByUserQuery.prepare();
			int pc=1;
			exec.setLong(pc++, key.userID);
			for (Iterator iter = exec.openCursor(); iter.hasNext();) {
				SmimeFullCertItem item = (SmimeFullCertItem)iter.next();
				FreedomSMIMEFullCert fsfc = item.getCert();
				cache.put(fsfc.getUniqueID(), fsfc);
			}
			exec.clear();
	
			// The built map is handed to the context under the same key, with 86,400,000 ms (24 h)
			// and 900,000 ms (15 min) as its time arguments.
			serviceContext.recordMetric(SERVICE_NAME, cacheKey, cache, 1L, 24L*60*60*1000, 15L*60*1000);
		}
		return cache;				
	}

	public void saveSMIMEFullCert(UserKey key, FreedomSMIMEFullCert fcert) throws Exception
	{
		// The returned account is ignored. Any exception the lookup throws stops the method before
		// the certificate table is touched.
		accountManager.findByKey(key);
		// A user holds at most one entry per mail identity: an existing entry gets its certificate
		// replaced, and otherwise a new item is built from fcert.
		SmimeFullCertItem certEntry = findFullCertEntryByMailIdentity(key, fcert.getMailIdentity());
		if (certEntry == null) {
			certEntry = new SmimeFullCertItem(fcert);
		} else {
			certEntry.setCert(fcert);
		}
		// The same cache key that getSMIMEFullCerts reads is passed to the context after the
		// change.
		serviceContext.setProperty(SERVICE_NAME, cacheKey(key));
	}

	public void deleteSMIMEFullCert(UserKey key, String mailIdentity) throws Exception
	{
		accountManager.findByKey(key);

		SmimeFullCertItem certEntry = findFullCertEntryByMailIdentity(key, mailIdentity);
		certEntry.delete();
		
		serviceContext.setProperty(SERVICE_NAME, cacheKey(key));
	}
	
	public FreedomSMIMEFullCert getSMIMEFullCertById(UserKey key, long certId) throws Exception
	{
		accountManager.findByKey(key);
		SmimeFullCertItem certEntry = findFullCertEntryById(key, certId);
		if (certEntry == null)
			return null;
		FreedomSMIMEFullCert cert = certEntry.getCert();
		// The id query binds only certId, so the certificate is returned only if its unique ID is
		// also in this user's own map.
		if (cert == null || !getSMIMEFullCerts(key).containsKey(cert.getUniqueID()))
			return null;
		return cert;
	}

	private SmimeFullCertItem findFullCertEntryById(UserKey key, long certId) throws Exception
	{
		int pc=1;
		QueryExecutor exec = fullCertByIdQuery.prepare();
		exec.setLong(pc++, certId);
		return (SmimeFullCertItem)exec.newRow();
	}
	
	private SmimeFullCertItem findFullCertEntryByMailIdentity(UserKey key, String mailIdentity) throws Exception
	{
		int pc=1;
		QueryExecutor exec = fullCertByMailIdentityQuery.prepare();
		exec.setLong(pc++, key.userID);
		exec.setString(pc++, mailIdentity);
		// Bound in order: user id first, then mail identity. Callers treat a null result as no
		// match.
		return (SmimeFullCertItem)exec.newRow();
	}

	public FreedomSMIMEFullCert getSMIMEFullCertByMailIdentity(UserKey key, String mailIdentity) throws Exception
	{
		accountManager.findByKey(key);

		SmimeFullCertItem certEntry = findFullCertEntryByMailIdentity(key, mailIdentity);
		if (certEntry == null)
			return null;
		return certEntry.getCert();
	}

	public CertKeyStore getSMIMEFullCertByRecipientId(UserKey key, RecipientId rid) throws Exception
	{
		// Works on the cached per-user map, not a fresh query.
		Map certs = getSMIMEFullCerts(key);
		CertKeyStore chosen = null;
		for (Iterator iter = certs.values().iterator(); iter.hasNext();) {
			CertKeyStore fsfc = (CertKeyStore)iter.next();
			X509Certificate xCert = fsfc.getCertificate();
			// Builds a recipient id from each cached certificate's serial number and DER-encoded
			// issuer, so that it can be compared with the one taken from the message.
			RecipientId other = new RecipientId();
			other.setSerialNumber(xCert.getSerialNumber());
			other.setIssuer(xCert.getIssuerX500Principal().getEncoded());
			if (other.equals(rid)) {
				// Among matching certificates, the candidate replaces the current choice when
				// compareValidity gives 0 or less. On a tie, the one iterated later wins, and
				// HashMap iteration order is unspecified.
				if (chosen == null || chosen.compareValidity(fsfc) <= 0) {
					chosen = fsfc;
				}
			}			
		}
		return chosen;		
	}
	
	public CertificateChain getSMIMEPublicCertByUniqueId(UserKey key, String uniqueId) throws Exception
	{
		SmimePublicCertItem item = findPublicCertEntryByUniqueId(key, uniqueId);
		if (item == null)
			return null;
		// Returns null when no entry with this unique ID is reachable by the user.
		return new CertificateChain(item.getCert().getX509Certificate());
	}

	public FreedomSMIMEPublicCert[] getSMIMEPublicCertsForContact(UserKey key, long contactId) throws Exception
	{
		ArrayList list = new ArrayList();
		// If the contact resolves to a local account, that account's own full certificates are
		// used and the stored public certificates for the contact are not read.
		ContactRecord myContact = ContactService.instance.getContactForSync(key, contactId, 1);
		UserAccount contactUser = myContact.resolveRemote();
		if (contactUser != null) {
			Map pubcerts = getSMIMEFullCerts(contactUser.getUserKey());
			for (Iterator iter = pubcerts.values().iterator(); iter.hasNext();) {
				FreedomSMIMEFullCert fsfc = (FreedomSMIMEFullCert)iter.next();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// Each full certificate is written out in CER form and read back as a public
				// certificate. Its description is copied, and it is linked to this contact's id.
				fsfc.exportCER(buf);
				buf.close();
				ByteArrayInputStream ibuf = new ByteArrayInputStream(buf.toByteArray());
				FreedomSMIMEPublicCert fspc = new FreedomSMIMEPublicCert(ibuf);
				ibuf.close();
				fspc.setDescription(fsfc.getDescription());
				fspc.setIDContact(myContact.getId());
				list.add(fspc);
			}
			FreedomSMIMEPublicCert[] retval = (FreedomSMIMEPublicCert[])list.toArray(new FreedomSMIMEPublicCert[list.size()]);
			return retval;
		}
		// Reached only for contacts with no resolvable account; lists the public certificates
		// stored against the contact id.
		QueryExecutor exec = publicCertsByContactQuery.prepare();
		int pc=1;
		exec.setLong(pc++, contactId);
		for (Iterator iter = exec.openCursor(); iter.hasNext();) {
			SmimePublicCertItem item = (SmimePublicCertItem)iter.next();
			FreedomSMIMEPublicCert fspc = item.getCert();
			list.add(fspc);
		}
		exec.clear();

		FreedomSMIMEPublicCert[] retval = (FreedomSMIMEPublicCert[])list.toArray(new FreedomSMIMEPublicCert[list.size()]);
		return retval;
	}

	private SmimePublicCertItem findPublicCertEntryById(UserKey key, long certId) throws Exception
	{
		int pc=1;
		QueryExecutor exec = publicCertByIdQuery.prepare();
		exec.setLong(pc++, certId);
		SmimePublicCertItem item = (SmimePublicCertItem)exec.newRow();
		// a contact's entry only for a user who may reach the contact; trusted CA entries have none
		if (item != null && item.getContactId() != 0)
			ContactService.instance.getContactDirect(key, item.getContactId());
		return item;
	}
	
	private SmimePublicCertItem findPublicCertEntryByUniqueId(UserKey key, String uniqueId) throws Exception
	{
		int pc=1;
		QueryExecutor exec = publicCertByUniqueIdQuery.prepare();
		exec.setString(pc++, uniqueId);
		// Several entries may share a unique ID. The first whose contact getContactDirect accepts
		// is returned, and a FreedomSecurityException moves on to the next.
		for (Iterator iter = exec.openCursor(); iter.hasNext();) {
			SmimePublicCertItem item = (SmimePublicCertItem)iter.next();
			long contactId = item.getContactId();
			try {
				ContactService.instance.getContactDirect(key, contactId);
				return item;
			} catch (FreedomSecurityException e) {
				// contact not accessible to this user; try the next entry
			}
		}
		exec.clear();
		return null;

	}

	public void saveSMIMEPublicCert(UserKey key, FreedomSMIMEPublicCert fcert) throws Exception
	{
		accountManager.findByKey(key);

		// An id of 0 marks a certificate that has not been stored yet.
		if (fcert.getID() == 0) {
			// the constructor stores the new entry
			SmimePublicCertItem certEntry = new SmimePublicCertItem(fcert);
			return;
		}
		// The lookup also checks that the user may reach the entry's contact. A missing row raises
		// FreedomObjectNotFoundException instead of creating a new entry.
		SmimePublicCertItem certEntry = findPublicCertEntryById(key, fcert.getID());
		if (certEntry == null)
			throw new FreedomObjectNotFoundException(fcert.getID());
		certEntry.setCert(fcert);
	}
	
	public void deleteSMIMEPublicCert(UserKey key, long idcontact) throws Exception
	{
		accountManager.findByKey(key);
		// The single given value is bound as the delete statement's only parameter.
		// deleteSMIMETrustedCACert passes a certificate id through here.
		RowCounter counter = certDeleteQuery.prepare();
		int pc=1;
		counter.setLong(pc++, idcontact);
		counter.rowCount();
	}
	
	public SMIMECertAndContactCombo[] getSMIMEPublicCertsForAddress(UserKey key, String myAddress) throws Exception
	{
		ContactSearchParameters prm = new ContactSearchParameters();
		prm.email = new StringSearchParameter(myAddress, 4);
		// Contacts whose email field matches the address are searched; the numeric arguments are
		// passed through to searchContacts as given.
		DatumExt[] arr = ContactService.instance.searchContacts(key, prm, 0, 100, 1, 1);
		Map map = new HashMap();

		for (int i=0; i< arr.length; i++) {
			ContactDatum contact = (ContactDatum)arr[i].getDatum();
			FreedomSMIMEPublicCert[] certs = getSMIMEPublicCertsForContact(key, contact.getId());
			for (int k=0; k< certs.length; k++) {
				FreedomSMIMEPublicCert cert = certs[k];
				// A contact may hold certificates for other addresses, so only those whose
				// associated address equals myAddress, ignoring case, are kept.
				if (cert.getAssociatedEmailAddress().equalsIgnoreCase(myAddress)) {
					SMIMECertAndContactCombo combo = new SMIMECertAndContactCombo();
					combo.cert    = cert;
					combo.contact = contact;
					// Keyed by unique ID, so a certificate reached through two contacts appears
					// once, paired with the contact visited last.
					map.put(cert.getUniqueID(), combo);
				}
			}
		}
		
		Collection encerts = map.values();
		SMIMECertAndContactCombo[] retval = (SMIMECertAndContactCombo[])encerts.toArray(new SMIMECertAndContactCombo[encerts.size()]);
		return retval;
	}

	public void resetDefaultCerts(UserKey key) throws Exception
	{
		for (int i=0; i< DEFAULT_CERT_FILES.length; i++) {
			// Each default certificate is loaded from the classpath. A missing resource aborts the
			// whole reset with an exception naming the path, and certificates handled earlier stay
			// saved.
			String fname = stringTable[9] + DEFAULT_CERT_FILES[i];
			InputStream istr = this.getClass().getResourceAsStream(fname);
			if (istr == null) {
				throw new Exception(stringTable[8]+fname);
			}
			FreedomSMIMEPublicCert newcert = new FreedomSMIMEPublicCert(istr);
			
			// Adds a default certificate only when no trusted CA with the same DN exists. Existing
			// entries are left unchanged, so repeated calls add nothing new.
			FreedomSMIMEPublicCert dbvers = getSMIMETrustedCACertByDn(key, newcert.getDn());
			if (dbvers == null) {
				saveSMIMETrustedCACert(key, newcert);
			}
		}
	}


	/**
	 * Field initializers run in textual order at construction, after the static block, so
	 * stringTable is already filled here.
	 */
	ReflectiveRangeQuery trustedCaByDnQuery = 
		new ReflectiveRangeQuery(stringTable[13], new SmimePublicCertItem().getClass());
	public FreedomSMIMEPublicCert getSMIMETrustedCACertByDn(UserKey key, String dn) throws Exception
	{
		UserAccount myacc = accountManager.findByKey(key);
		// Trusted CAs are kept under the account referenced by the user's domain id, not under the
		// user's own account.
		UserKey masterKey = accountManager.findByRef(myacc.getDomainId()).getUserKey();
		accountManager.loadByKey(masterKey);
		SmimePublicCertItem item = findTrustedCaEntryByDn(masterKey, dn);
		if (item == null)
			return null;
		return item.getCert();
	}

	private SmimePublicCertItem findTrustedCaEntryByDn(UserKey key, String dn) throws Exception
	{
		int pc=1;
		QueryExecutor exec = trustedCaByDnQuery.prepare();
		// The domain account is resolved again from whatever key is passed in, and its id is bound
		// ahead of the DN.
		UserAccount myacc = accountManager.findByKey(key);
		UserAccount masterAcc = accountManager.findByRef(myacc.getDomainId());
		exec.setLong(pc++, masterAcc.getId());
		exec.setString(pc++, dn);
		return (SmimePublicCertItem)exec.newRow();
	}
	
	public void saveSMIMETrustedCACert(UserKey key, FreedomSMIMEPublicCert fcert) throws Exception
	{
	    accountManager.loadByKey(key);
		// A contact id of 0 marks a trusted CA entry, which findPublicCertEntryById exempts from
		// the contact access check.
		fcert.setIDContact(0);
		saveSMIMEPublicCert(key, fcert);
	}

	public void deleteSMIMETrustedCACert(UserKey key, long certId) throws Exception
	{
		accountManager.loadByKey(key);
		deleteSMIMEPublicCert(key, certId);
	}

	/**
	 * Each statement's parameter order must match the order in which the finder methods bind
	 * values.
	 */
	ReflectiveRangeQuery fullCertByIdQuery = 
		new ReflectiveRangeQuery(stringTable[11], new SmimeFullCertItem().getClass());
	ReflectiveRangeQuery fullCertByMailIdentityQuery = 
		new ReflectiveRangeQuery(stringTable[15], new SmimeFullCertItem().getClass());
	ReflectiveRangeQuery fullCertsByUserQuery = 
		new ReflectiveRangeQuery(stringTable[17], new SmimeFullCertItem().getClass());
	
	ReflectiveRangeQuery publicCertByUniqueIdQuery = 
		new ReflectiveRangeQuery(stringTable[18], new SmimePublicCertItem().getClass());
	ReflectiveRangeQuery publicCertByIdQuery = 
		new ReflectiveRangeQuery(stringTable[16], new SmimePublicCertItem().getClass());
	ReflectiveRangeQuery publicCertsByContactQuery = 
		new ReflectiveRangeQuery(stringTable[12], new SmimePublicCertItem().getClass());

	SimpleUpdate certDeleteQuery =
		new SimpleUpdate(stringTable[14]);
	
	
	public void saveDomainCACert(UserKey key, FreedomSMIMEFullCert cacert) throws Exception
	{
		// When no domain CA entry exists yet, a self-signed one is generated and stored first, and
		// then its certificate is replaced with cacert.
		findOrCreateDomainCaEntry(key).setCert(cacert);
	}

	private long getDomainCaEntryId(UserKey key) throws Exception
	{
		// The stored entry id lives in a user preference under SERVICE_NAME. A missing preference
		// yields 0, meaning none; a non-numeric value makes Long.parseLong throw.
		String caId = PreferenceService.instance.getUserPreference(key, SERVICE_NAME, stringTable[10]);
		if (caId == null) {
			return 0;
		}
		return Long.parseLong(caId);
	}

	public FreedomSMIMEFullCert getDomainCACert(UserKey key) throws Exception
	{
		SmimeFullCertItem item = findOrCreateDomainCaEntry(key);
		return item.getCert();		
	}
	
	private SmimeFullCertItem findOrCreateDomainCaEntry(UserKey key) throws Exception
	{
		SmimeFullCertItem item = null;
		long caId = getDomainCaEntryId(key);
		if (caId != 0) {
			item = findFullCertEntryById(key, caId);
		}
		// Also reached when the preference points at a row that no longer exists, so a new CA is
		// created.
		if (item == null) {
			UserDomain userDomain = accountManager.getSummaryById(key.domainId);
			int defaultYears = serviceContext.getConfigStore().getInt(stringTable[21], 12);
			CertKeyStore certKey = CertificateHelper.createSelfSigned(stringTable[20] + userDomain.getName(), stringTable[4], 
					userDomain.getName(), 31L * 24*60*60*1000 * defaultYears);
			FreedomSMIMEFullCert cacert = new FreedomSMIMEFullCert(certKey);
			cacert.setDescription(stringTable[22]+userDomain.getName()+stringTable[19]+new Date());
			item = new SmimeFullCertItem(cacert);
			long certId = item.getId();
			// The new entry's id is saved as the preference, so later calls load this CA instead
			// of creating another.
			PreferenceService.instance.setUserPreference(key, SERVICE_NAME, stringTable[10], Long.toString(certId));
		}
		return item; 
	}

	
	public FreedomSMIMEFullCert createSMIMEFullCertForIdentity(UserKey key, String videntityId) throws Exception
	{
		
		UserAccount userAccount = accountManager.findByKey(key);
		UserAccount domainAccount = accountManager.findByRef(userAccount.getDomainId());
		// The issuing CA belongs to the user's domain account and is created on first use.
		FreedomSMIMEFullCert domainCACert = this.getDomainCACert(domainAccount.getUserKey());
		
		MailIdentity identity = MailManager.instance.getIdentity(key, videntityId);
		UserDomain domain = accountManager.getSummaryById(domainAccount.getDomainId());

		String dn = stringTable[1]+identity.getFromAddress()+stringTable[5]+identity.getFullname()+stringTable[2]+domain.getName(); 
		int defaultYears = serviceContext.getConfigStore().getInt(stringTable[3], 12);
		// Validity uses the same 31-day formula, read from its own config key, also with a default
		// of 12. The certificate is signed with the domain CA's key store.
		CertKeyStore certKey = CertificateHelper.issueCertificate(dn, stringTable[4], videntityId, domainCACert.toCertKeyStore(), 31L * 24*60*60*1000 * defaultYears);
		FreedomSMIMEFullCert cacert = new FreedomSMIMEFullCert(certKey);
		cacert.setDescription(stringTable[0]+identity.getFromAddress()+stringTable[6]+new Date());
		// Setting the mail identity makes saveSMIMEFullCert replace any earlier certificate for
		// this identity.
		cacert.setMailIdentity(videntityId);
		
		saveSMIMEFullCert(key, cacert);
		
		return cacert;
	}

	private static char[] toChars(String text)
	{
		char[] chars = text.toCharArray();
		// A one-character input has that character XORed with 0x27 before xorDecode applies its
		// own mask; longer input passes through unchanged.
		if (chars.length < 2) {
			chars[0] ^= 0x27;
		}
		return chars;
	}

	// XORs each character with a repeating five-value key and interns the result
	private static String xorDecode(char[] chars)
	{
		for (int i=0; i< chars.length; i++) {
			int mask;
			// The mask depends on position modulo 5. For example, index 7 gives 7 % 5 = 2, so that
			// character is XORed with 60.
			switch (i % 5) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 35;
					break;
				case 2:
					mask = 60;
					break;
				case 3:
					mask = 123;
					break;
				default:
					mask = 39;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
