/*
 * Manages two kinds of certificates for a user's domain: a set of trusted CA certificates, stored
 * through PublicCertService, and one domain CA certificate, stored through FullCertService. The
 * domain certificate's record id is kept as a user preference, so lookups go from the key to the
 * preference to the stored record. After init has registered the service and captured the
 * community manager, callers can seed the trusted set from a bundled certificate file, list it,
 * add to it or delete from it, and create or import the single domain certificate. Every text
 * constant comes from the static strings table, which is filled when the class loads.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sync.FullCertDatum;
import com.welrelor.freedom.sync.PublicCertDatum;
import com.welrelor.mail.crypto.smime.SMIMECertManager;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Manages the trusted CA certificates and the domain CA certificate.
 */
public class CertService implements Service {

    /**
     * Context passed to init; createDomainCert reads configuration properties from it.
     */
    ServerContext registry;

    /**
     * Taken from the registry in init and used to resolve keys and community ids to accounts.
     */
    CommunityManager keyManager;

    public final static String pluginName = decodeString(decodeToChars(""));
    public final static String serviceName = decodeString(decodeToChars(""));
    /**
     * Set in init, so it stays null until init runs; a later init replaces it.
     */
    public static CertService instance;

    private final static String ownerName =
        decodeString(decodeToChars(""));

    public String getServiceName() {
        return serviceName ;
    }

    /**
     * Must run before any other instance method, since registry and keyManager are null until it
     * does.
     */
    public void init(ServerContext registry) throws Exception {
        this.registry = registry;
        this.instance = this;
        this.keyManager = registry.getCommunityManager();
        this.registry.registerHandler(serviceName, this);
    }

    public void destroy() throws Exception {
    }

    /**
     * Reads a certificate collection from a classpath resource beside this class and parses it
     * with a CertificateFactory of type strings[16] from provider strings[17]. It saves each
     * certificate whose unique id is not already found and returns how many were saved: a bundle
     * of 5 with 2 already present returns 3. A missing resource throws.
     */
    public int resetDefaultCerts(UserKey key) throws Exception {
        int added = 0;
        // load collection from internal data
        String name = strings[14];
        InputStream resource = getClass().getResourceAsStream(name);
        if (resource == null) {
            throw new Exception(strings[13] + name);
        }
        InputStream raw = new BufferedInputStream(resource);
        CertificateFactory factory =
            CertificateFactory.getInstance(strings[16], strings[17]);
        Collection<X509Certificate> certs =
            (Collection<X509Certificate>) factory.generateCertificates(raw);
        raw.close();
        for (X509Certificate cert: certs) {
            // describe the cert by its DN
            FreedomSMIMEPublicCert freedomPublicCert = new FreedomSMIMEPublicCert(cert);
            String dn = freedomPublicCert.getDn();
            // The description is a fixed prefix followed by the certificate's DN.
            freedomPublicCert.setDescription(strings[15] + dn);
            // test if we already have one
            if (getTrustedCACertByUniqueId(key, freedomPublicCert.getUniqueID()) == null) {
                saveTrustedCACert(key, freedomPublicCert);
                ++added;
            }
        }
        return added;
    }

    /**
     * The search runs against the domain's own account, found through the requester's domain id,
     * not against the requester; the third argument asks the public cert lookup for its true-flag
     * variant.
     */
    public FreedomSMIMEPublicCert getTrustedCACertByUniqueId(UserKey key, String uniqId) throws Exception {
        // get contact for domain key owner/requestor
        UserAccount account = keyManager.getUserClassByKey(key);
        // get the key of the domain's account
        UserKey rootKey = keyManager.getUserClassByCommunityId(account.getDomainId()).getUserKey();
        keyManager.findUserClassByKey(rootKey);

        return PublicCertService.instance.getPublicCertByUniqueId(rootKey, uniqId, true);
    }

    /**
     * Same domain-account resolution as the unique-id lookup, but fetches by record id.
     */
    public FreedomSMIMEPublicCert getTrustedCACert(UserKey key, long id) throws Exception {
        // get contact for domain key owner/requestor
        UserAccount account = keyManager.getUserClassByKey(key);
        // get the key of the domain's account
        UserKey rootKey = keyManager.getUserClassByCommunityId(account.getDomainId()).getUserKey();
        keyManager.findUserClassByKey(rootKey);
        return PublicCertService.instance.getPublicCertById(rootKey, id);
    }

    /**
     * Unlike the two lookups above, this lists certificates attached to the requester's own
     * personal contact. The array keeps the order of the returned list, and an empty list gives an
     * empty array.
     */
    public FreedomSMIMEPublicCert[] getTrustedCACerts(UserKey requestKey) throws Exception {
        // get contact for domain key owner/requestor
        UserAccount account = keyManager.findUserClassByKey(requestKey);
        List<PublicCertDatum> certs = PublicCertService.instance.findCertsByContact(ContactService.instance.getPersonalContact(account.getUserKey()).getId());
        FreedomSMIMEPublicCert[] ret = new FreedomSMIMEPublicCert[certs.size()];
        int i = 0;
        for (PublicCertDatum cert: certs) {
            ret[i++] = cert.getPublicCert();
        }
        return ret;
    }

    public void saveTrustedCACert(UserKey key, FreedomSMIMEPublicCert cert) throws Exception {
        keyManager.findUserClassByKey(key);
        // Contact id 0 detaches the certificate from any contact before it is saved under the
        // given key.
        cert.setIDContact(0);
        PublicCertService.instance.savePublicCert(key, cert);
        // Logs at level 33 the issued-to name and SHA-1 thumbprint, joined by strings[8].
        Log.logLevel(
            33,
            strings[12] + cert.getIssuedToName() + strings[8] + cert.getSHA1Thumbprint());
    }

    /**
     * Removes the record with this id under the given key and logs a fixed message at level 33.
     */
    public void deleteTrustedCACert(UserKey key, long id) throws Exception {
        keyManager.findUserClassByKey(key);
        PublicCertService.instance.deletePublicCert(key, id);
        Log.logLevel(
            33,
            strings[0]);
    }

    /**
     * Reads the preference stored under serviceName and strings[9]. Absence yields 0, which
     * loadDomainCertRecord treats as no domain certificate. A non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    private long getDomainCertId(UserKey key) throws Exception {
        // lookup existing cert, if any
        String id = UserPreferenceService.instance.getUserPreference(key, serviceName, strings[9]);
        if (id == null) {
            return 0L;
        } else {
            return Long.parseLong(id);
        }
    }

    public FreedomSMIMEFullCert getDomainCACert(UserKey key) throws Exception {
        FullCertDatum domainCertRecord = loadDomainCertRecord(key);
        if (domainCertRecord == null) {
            return null;
        } else {
            return domainCertRecord.getCertificate();
        }
    }

    /**
     * Returns null when no id is stored; otherwise it returns whatever findCertById gives for that
     * id.
     */
    private FullCertDatum loadDomainCertRecord(UserKey key) throws Exception {
        FullCertDatum result = null;
        long id = getDomainCertId(key);
        if (id != 0L) {
            result = FullCertService.instance.findCertById(key, id);
        }
        return result;
    }

    /**
     * Throws FreedomException if a domain certificate is already recorded, so each key has at most
     * one. Otherwise it builds a root certificate named from keyUserName and the domain name,
     * records its id in preferences and logs it.
     */
    public FreedomSMIMEFullCert createDomainCert(UserKey key, String keyUserName) throws Exception {
        UserAccount account = keyManager.findUserClassByKey(key);
        if (loadDomainCertRecord(key) != null) {
            throw new FreedomException(strings[5]);
        }
        // lookup domain
        Domain domain = keyManager.getUsageRecord(key.domainId);
        // Property strings[10] gives the count, with 60 as the default.
        int validDays = registry.getProperties().getInt(strings[10], 60);
        // validDays is multiplied by a long literal, so the product is long and does not overflow
        // int: with 60 the argument is 60 × 2678400000 = 160704000000.
        SMIMEFullCert smimeRootCert = SMIMECertManager.createRootCertificate(
                strings[4] + keyUserName,
                strings[1],
                strings[3] + domain.getName(),
                2678400000L * validDays);
        FreedomSMIMEFullCert result = new FreedomSMIMEFullCert(smimeRootCert);
        // The display name combines a prefix, the domain name, strings[7] and the current date and
        // time.
        result.setName(strings[2] + domain.getName() + strings[7] + new Date());
        // create and populate new certificate datum
        FullCertDatum certDatum = new FullCertDatum(account, result);
        // The new certificate is marked trusted.
        certDatum.setTrusted(true);
        // This record id is what getDomainCertId later reads back from preferences.
        long id = certDatum.getRecordId();
        // update user preferences for this domain
        UserPreferenceService.instance.setUserPreference(key, serviceName, strings[9], Long.toString(id));
        Log.logLevel(
            33,
            strings[6] + keyUserName + strings[8] + result.getSHA1Thumbprint());
        return certDatum.getCertificate();
    }

    /**
     * Same single-certificate rule and preference bookkeeping as createDomainCert, but it stores
     * the supplied certificate instead of generating one.
     */
    public FreedomSMIMEFullCert importDomainCert(UserKey key, FreedomSMIMEFullCert cert) throws Exception {
        UserAccount account = keyManager.findUserClassByKey(key);
        if (loadDomainCertRecord(key) != null) {
            throw new FreedomException(strings[5]);
        }
        // create and populate new certificate datum from incoming cert
        FullCertDatum certDatum = new FullCertDatum(account, cert);
        certDatum.setTrusted(true);
        long id = certDatum.getRecordId();
        // update the USER PREFERENCES record for this domain
        UserPreferenceService.instance.setUserPreference(key, serviceName, strings[9], Long.toString(id));
        Log.logLevel(
            33,
            strings[11] + cert.getIssuedToName() + strings[8] + cert.getSHA1Thumbprint());
        return certDatum.getCertificate();
    }

    /**
     * For a one-character input the single char is XORed with 45 before decodeString runs; longer
     * inputs pass through unchanged.
     */
    private static char[] decodeToChars(String correcting) {
        char[] arr = correcting.toCharArray();
        if (arr.length < 2) {
            arr[0] ^= 45;
        }
        return arr;
    }

    /**
     * XORs each char with a key chosen by its position mod 5 (63, 2, 81, 79, 45). Index 7 gives 7
     * % 5 = 2 and key 81. The result is interned, so equal results share one String instance.
     */
    private static String decodeString(char[] source) {
        // xor each char with a key that cycles through five values
        for (int i = 0; i < source.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 45;
                    break;
            }
            source[i] = (char) (source[i] ^ key);
        }
        return (new String((char[]) source)).intern();
    }

    /**
     * Text constants used by the methods above, indexed 0 to 17 and built once when the class
     * loads.
     */
    private static String[] strings;
    static {
        String[] temp = new String[18];
        temp[0] = decodeString(decodeToChars(""));
        temp[1] = decodeString(decodeToChars(""));
        temp[2] = decodeString(decodeToChars(""));
        temp[3] = decodeString(decodeToChars(""));
        temp[4] = decodeString(decodeToChars(""));
        temp[5] = decodeString(decodeToChars(""));
        temp[6] = decodeString(decodeToChars(""));
        temp[7] = decodeString(decodeToChars(""));
        temp[8] = decodeString(decodeToChars(""));
        temp[9] = decodeString(decodeToChars(""));
        temp[10] = decodeString(decodeToChars(""));
        temp[11] = decodeString(decodeToChars(""));
        temp[12] = decodeString(decodeToChars(""));
        temp[13] = decodeString(decodeToChars(""));
        temp[14] = decodeString(decodeToChars(""));
        temp[15] = decodeString(decodeToChars(""));
        temp[16] = decodeString(decodeToChars(""));
        temp[17] = decodeString(decodeToChars(""));
        // Published only after all 18 entries are built, so methods never see a partly filled
        // table.
        strings = temp;
    }
}
