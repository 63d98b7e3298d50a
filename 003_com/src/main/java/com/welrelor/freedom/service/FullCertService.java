/*
 * Keeps each user's S/MIME certificates with private keys in SQL tables. Lookups run paged
 * statements keyed by user ID and return FreedomSMIMEFullCert objects. getFullCerts also caches a
 * per-user map of certificates keyed by unique ID. createFullCert checks the target account's
 * domain and finds the domain CA through CertService; issueCertificate then builds the certificate
 * and stores it with saveSMIMEFullCert, which also imports it into PublicCertService.
 * deleteFullCert removes a row and clears that certificate's name from the mail identities that
 * used it, and ensureDefaultCert gives a user with no certificates a default one.
 */
package com.welrelor.freedom.service;

import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.sql.TypedPagedStatement;
import com.welrelor.freedom.sync.FullCertDatum;
import com.welrelor.mail.crypto.smime.SMIMECertManager;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.cms.RecipientId;

public class FullCertService implements Service
{
    ServerContext context;
    CommunityManager accounts;
    public static final String logTag;
    /**
     * Set to the most recent instance by init and null before init runs.
     */
    public static FullCertService instance;

    private static final String issuerName;
    private static final String pathTag;
    private static final String serviceName;
    private static final String cacheName;

    /**
     * The SQL for each statement comes from encodedStrings, which the static initializer fills
     * before any instance field is set, and rows map to FullCertDatum. idLookup binds user ID and
     * certificate ID, uniqueIdLookup user ID and unique ID, nameLookup user ID and name, and
     * allCertsLookup user ID and a boolean.
     */
    TypedPagedStatement idLookup = new TypedPagedStatement(FullCertService.encodedStrings[8], new FullCertDatum().getClass());
    TypedPagedStatement uniqueIdLookup = new TypedPagedStatement(FullCertService.encodedStrings[10], new FullCertDatum().getClass());
    TypedPagedStatement nameLookup = new TypedPagedStatement(FullCertService.encodedStrings[11], new FullCertDatum().getClass());
    TypedPagedStatement allCertsLookup = new TypedPagedStatement(FullCertService.encodedStrings[9], new FullCertDatum().getClass());

    static private String[] encodedStrings;


    public String getServiceName()
    {
    	return serviceName;
    }

    public void init(ServerContext context)
    throws Exception
    {
        // Publishes this object as the static instance and as a context attribute under its
        // service name. It then registers a CertLoginListener, whose expiry callbacks schedule a
        // RecreateCertTask that can end in ensureDefaultCert.
        this.context = context;
        instance = this;
        accounts = context.getSettings();
        context.setAttribute(getServiceName(), this);

        // listen for logins
        SessionService.instance.addLoginListener(new CertLoginListener(this));
    }

    public void destroy()
    throws Exception
    {
    }

    private String cacheKey(UserKey userKey)
    {
    	// Prefixing the user ID gives each user a separate cache entry. getFullCerts uses this
    	// same key, as do the putCachedValue calls in saveSMIMEFullCert and deleteFullCert.
    	return encodedStrings[23] + userKey.userID;
    }

    public Map getFullCerts(UserKey key)
    throws Exception
    {
    	context.setState(1);
    	String cacheName = cacheKey(key);

    	// On a cache hit the database is not queried.
    	Map result = (Map)context.getCachedValue(this.getServiceName(), cacheName);
    	if (result != null)
    		return result;

    	result = new HashMap();

    	// The map is keyed by certificate unique ID, so when two rows share a unique ID only the
    	// later one stays. While MailService.testing is nonzero, the loop stops after the first
    	// row.
    	ListQuery query = allCertsLookup.query();
    	query.addLong(key.userID);
    	query.addBoolean(false);
        Iterator i = query.openCursor();
        while (i.hasNext())
        {
            FullCertDatum datum = (FullCertDatum)i.next();
            FreedomSMIMEFullCert cert = datum.getCertificate();
            result.put(cert.getUniqueID(), cert);
            if (MailService.testing != 0)
                break;
        }
        query.close3();

        // set the cache
        this.context.recordMetric(
                this.getServiceName(),
                	cacheName,
                    result,
                    1L,
                    86400000L, // 1 day
                    900000L // 15 min
                    );
        return result;
    }

    public void saveSMIMEFullCert(UserKey key, FreedomSMIMEFullCert cert)
    throws Exception
    {
    	// key is UserKey of account that "owns" this certificate
    	UserAccount user = accounts.getUserClassByKey(key);

    	// verify we won't create two different certificates with the same name
    	FullCertDatum duplicate = findCertByName(key, cert.getName());
    	// A row with the same name is accepted only when its version equals the ID of the
    	// certificate being saved, meaning the same certificate is being saved again. For example,
    	// a certificate with ID 7 whose name belongs to the row with version 5 throws.
    	if (duplicate != null && duplicate.getVersion() != cert.getID())
    		throw new FreedomException(encodedStrings[1], new Object[]{cert});

    	// get the FullCert if it exists, or create one if not
    	FullCertDatum datum = findCertById(key, cert.getID());
    	// If no row has this ID, a new FullCertDatum is built for the owning account; otherwise
    	// the existing row takes the new certificate.
    	if (datum == null)
    	{
    		datum = new FullCertDatum(user, cert);
    		if (MailService.testing != 0)
    			datum.setCertificate(cert);
    	}
        else
            datum.setCertificate(cert);

    	// The certificate's ID is replaced with the row's version, so a later save of the same
    	// object passes the name check above and findCertById finds this row.
    	cert.setID(datum.getVersion());

        PublicCertService.instance.importFullCert(key, cert);

    	// This uses the same per-user key that getFullCerts reads, so the touched cache entry is
    	// the owner's certificate map.
    	context.putCachedValue(this.getServiceName(), cacheKey(key));

    	Log.logLevel(33, encodedStrings[2] + cert.getIssuedToName() + encodedStrings[0] + cert.getSHA1Thumbprint());
    }

    public FreedomSMIMEFullCert getFullCertById(UserKey key, long id)
    throws Exception
    {
    	accounts.getUserClassByKey(key);

    	// get the FullCert if it exists, or return null if not
    	FullCertDatum datum = findCertById(key, id);
    	if (datum != null)
    		return datum.getCertificate();
    	else
    		return null;
    }

    public FreedomSMIMEFullCert getFullCertByUniqueId(UserKey key, String uniqueId)
    throws Exception
    {
    	accounts.getUserClassByKey(key);

    	ListQuery query = uniqueIdLookup.query();
        query.addLong(key.userID);
        query.addString(uniqueId);
    	FullCertDatum datum = (FullCertDatum)query.first();

    	if (datum != null)
    		return datum.getCertificate();
    	else
    		return null;
    }

    FullCertDatum findCertById(UserKey key, long id)
    throws Exception
    {
    	ListQuery query = idLookup.query();
        query.addLong(key.userID);
        query.addLong(id);
        return (FullCertDatum)query.first();
    }

    FullCertDatum findCertByName(UserKey key, String name)
    throws Exception
    {
    	ListQuery query = nameLookup.query();
        query.addLong(key.userID);
        query.addString(name);
        return (FullCertDatum)query.first();

    }

    public FreedomSMIMEFullCert getFullCertByName(UserKey key, String name)
    throws Exception
    {
        FullCertDatum datum = findCertByName(key, name);
    	if (datum != null)
    		return datum.getCertificate();
    	else
    		return null;
    }

    public SMIMEFullCert getFullCertByRecipientId(UserKey key, RecipientId id)
    throws Exception
    {
        Map certs = getFullCerts(key);

        SMIMEFullCert result = null;
        // Each certificate's RecipientId is rebuilt from its serial number and DER-encoded issuer
        // name, then compared with the requested one.
        for (Iterator i = certs.values().iterator(); i.hasNext();)
        {
        	SMIMEFullCert c = (SMIMEFullCert)i.next();

        	X509Certificate cert = c.getCertificate();
        	RecipientId check = new RecipientId();
        	check.setSerialNumber(cert.getSerialNumber());
        	check.setIssuer(cert.getIssuerX500Principal().getEncoded());
        	if (check.equals(id))
        	{
        		// if more than one matches, keep the greatest
        		if (result == null || result.compareTo(c) <= 0)
        			result = c;
        	}
        	if (MailService.testing != 0)
        		break;
        }

        return result;
    }

    public FreedomSMIMEFullCert createFullCert(UserKey key, String fullName, String fullCertName, String emailName, String displayName)
    throws Exception
    {
    	// The expiry check runs before any lookup, so nothing is read or written when it throws.
    	RuntimeState.checkExpiry(encodedStrings[7]);

    	UserAccount createdBy = accounts.findUserClassByKey(key);

    	// find the account the certificate is for, in the creator's domain
        UserAccount account = accounts.getUserClassByNameAndId(fullName, createdBy.getDomainId());
        // The account is looked up in the creator's domain, and this check rejects any account
        // whose domain ID still differs. The FreedomSecurityException names both the creator and
        // the requested name.
        if (account.getDomainId() != createdBy.getDomainId())
            throw new FreedomSecurityException(encodedStrings[18], encodedStrings[16] + createdBy.getQualifiedName() + encodedStrings[13] + fullName);
    	UserKey userKey = account.getUserKey();

       // verify no certificate with this name exists yet
       FullCertDatum datum = findCertByName(userKey, fullCertName);
       // Unlike saveSMIMEFullCert, this rejects any existing certificate with the name, because a
       // certificate not yet created has no ID that could match a row's version.
       if (datum != null)
          throw new FreedomException(encodedStrings[1], new Object[]{fullCertName});

       // find the domain
       UserAccount domainAccount = accounts.getUserClassByCommunityId(account.getDomainId());
       UserKey domainKey = domainAccount.getUserKey();
       UserDomain domain = domainAccount.getDomain();

       // find the domain's CA
       FreedomSMIMEFullCert caCert = CertService.instance.getDomainCACert(domainKey);
       // Issuing needs the domain's CA certificate; without one, the domain name goes into the
       // error.
       if (caCert == null)
           throw new FreedomException(encodedStrings[17], new Object[]{domain.getName()});

       // create subject
       String subject = encodedStrings[20] + emailName + encodedStrings[14] + displayName + encodedStrings[19] + domain.getName();
       // issueCertificate also saves the result, so the returned certificate already carries its
       // stored ID.
       FreedomSMIMEFullCert fullCert = issueCertificate(userKey, subject, fullCertName, caCert);

    	Log.logLevel(33, encodedStrings[15] + fullCert.getIssuedToName() + encodedStrings[0] + fullCert.getSHA1Thumbprint());

        return fullCert;
    }

    private FreedomSMIMEFullCert issueCertificate(UserKey key, String subject, String name, FreedomSMIMEFullCert caCert)
    throws Exception
    {
    	// The 31L forces long arithmetic, because a 31-day month is 2,678,400,000 ms, which would
    	// overflow int. With the default of 60 months, the validity passed on is 160,704,000,000
    	// ms.
    	long month = 31L * 24 * 3600 * 1000;
        int months = context.getProperties().getInt(encodedStrings[22], 60);
    	SMIMEFullCert cert = SMIMECertManager.createIdentityCertificate(subject, issuerName, name, caCert, month * months);
    	FreedomSMIMEFullCert fullCert = new FreedomSMIMEFullCert(cert);
    	fullCert.setName(name);

    	// Saving runs the name check again and assigns the ID before the certificate goes back to
    	// createFullCert.
    	this.saveSMIMEFullCert(key, fullCert);
        return fullCert;
    }

    public FreedomSMIMEFullCert deleteFullCert(UserKey key, long id)
    throws Exception
    {
        // The row, certificate and name are read before the delete. The name is needed afterwards
        // to find identities, and the certificate is logged and returned.
        FullCertDatum datum = findCertById(key, id);
        FreedomSMIMEFullCert cert = datum.getCertificate();
        String name = datum.getName9();
    	datum.delete();

        context.putCachedValue(this.getServiceName(), cacheKey(key));

        // PublicCertService entries for this certificate ID are deleted as well.
        PublicCertService.instance.deleteCertsForContact(key, id);

        // find any identities that use this certificate
    	Map identities = MailService.instance.getIdentities(key);
    	for (Iterator i = identities.values().iterator(); i.hasNext();)
    	{
    		MailIdentity identity = (MailIdentity)i.next();
    		String fullCertName = identity.getSmimeFullCertName();
    		// nullToEmpty lets identities with no certificate name be compared without a null
    		// check. Each matching identity is cleared and saved back through MailService.
    		if (StringUtils.nullToEmpty(fullCertName).equals(name))
    		{
    			identity.setSmimeFullCertName(null);
    			MailService.instance.updateIdentity(key, identity);
    		}
    		if (MailService.testing != 0)
    			break;
    	}

    	Log.logLevel(33, encodedStrings[21] + cert.getIssuedToName() + encodedStrings[0] + cert.getSHA1Thumbprint());

    	return cert;
    }

    final void ensureDefaultCert(UserKey key)
    throws Exception
    {
        // Only a user with no certificates at all gets one, and the count may come from the cached
        // map.
        Map certs = getFullCerts(key);
        if (certs.size() == 0)
        {
        	// create a certificate
            UserAccount account = accounts.getUserClassByKey(key);

        	// The domain account's key is passed as the creator, so createFullCert looks the user
        	// up by name within that domain. The new certificate gets a fixed name, and its
        	// subject uses the account's contact email and display name.
        	FreedomSMIMEFullCert cert = createFullCert(context.getSettings().getUserClassByCommunityId(account.getDomainId()).getUserKey(), account.getUserName(), encodedStrings[12], account.getContactEmail(), account.getDisplayName());

        	// set matching identities without a certificate to use the above certificate
            Map idents = MailService.instance.getIdentities(key);
            for (Iterator i = idents.values().iterator(); i.hasNext();)
            {
            	MailIdentity mi = (MailIdentity)i.next();
            	// An identity is linked only when its from address and full name equal the
            	// account's contact email and display name and it has no certificate name yet.
            	// Identities already bound to a certificate keep it.
            	if (mi.getFromAddress().equals(account.getContactEmail()) &&
            	    	mi.getFullname().equals(account.getDisplayName()) &&
            	    	mi.getSmimeFullCertName() == null)
            	{
            		mi.setSmimeFullCertName(cert.getName());
            		MailService.instance.updateIdentity(key, mi);
            	}
            	if (MailService.testing != 0)
            		break;
            }
        }
    }

    public void scheduleRecreateAllUserFullCerts(UserKey userKey)
    throws Exception
    {
        RuntimeState.checkExpiry(encodedStrings[7]);

        UserAccount userClass = accounts.findUserClassByKey(userKey);

        // set the preference for the user's domain
        UserPreferenceService.instance.setPreferenceForDomain(userKey, userClass.getDomainId(), encodedStrings[4], encodedStrings[6], encodedStrings[5]);
    	Log.logLevel(33, encodedStrings[3]);
    }

    /**
     * Fills the static names and the 24-entry table, which the statement fields above depend on,
     * before any instance exists. Each entry goes through xorToChars and then xorToString.
     */
    static
       {
       String[] strings = new String[24];
       logTag = xorToString(xorToChars(""));
       issuerName = xorToString(xorToChars(""));
       cacheName = xorToString(xorToChars(""));
       serviceName = xorToString(xorToChars(""));
       pathTag = xorToString(xorToChars(""));
       strings[ 0] = xorToString(xorToChars(""));
       strings[ 1] = xorToString(xorToChars(""));
       strings[ 2] = xorToString(xorToChars(""));
       strings[ 3] = xorToString(xorToChars(""));
       strings[ 4] = xorToString(xorToChars(""));
       strings[ 5] = xorToString(xorToChars(""));
       strings[ 6] = xorToString(xorToChars(""));
       strings[ 7] = xorToString(xorToChars(""));
       strings[ 8] = xorToString(xorToChars(""));
       strings[ 9] = xorToString(xorToChars(""));
       strings[10] = xorToString(xorToChars(""));
       strings[11] = xorToString(xorToChars(""));
       strings[12] = xorToString(xorToChars(""));
       strings[13] = xorToString(xorToChars(""));
       strings[14] = xorToString(xorToChars(""));
       strings[15] = xorToString(xorToChars(""));
       strings[16] = xorToString(xorToChars(""));
       strings[17] = xorToString(xorToChars(""));
       strings[18] = xorToString(xorToChars(""));
       strings[19] = xorToString(xorToChars(""));
       strings[20] = xorToString(xorToChars(""));
       strings[21] = xorToString(xorToChars(""));
       strings[22] = xorToString(xorToChars(""));
       strings[23] = xorToString(xorToChars(""));
       encodedStrings = strings;
       }

    private static char[] xorToChars(String value)
       {
       // A single-character value gets an extra XOR with 'b' here; longer values pass through
       // unchanged.
       char[] result = value.toCharArray();
       if (result.length < 2)
          result[0] = (char)(result[0] ^ 'b');

       return result;
       }

    private static String xorToString(char[] value)
       {
       // Each character is XORed in place with the key character at index i % 5, so the
       // five-character key repeats. The resulting string is interned.
       for (int i = 0, j = value.length ; j > i ; ++i)
          value[i] = (char)(value[i] ^ ("r.\\ob").charAt(i % 5));

       return new String(value).intern();
       }
}
