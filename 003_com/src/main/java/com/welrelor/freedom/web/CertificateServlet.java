/*
 * Serves the certificate pages of the web interface. Each request gets a fresh CertActions
 * handler, whose dispatch stores the user key and then matches the method name against a string
 * table to run one action. Actions call FullCertService or CertService, then forward to a view
 * with request attributes, send a generated file, or chain into another action such as listCerts
 * or showCert. Import and export stage files in the user's file store under a timestamped name.
 * String constants here and in the handler are built at class load by XOR helpers.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.service.CertService;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet that handles actions related to certificate management.
 * 
 */
public class CertificateServlet extends HandlerServlet {

    /**
     * Each constant like this one is computed once when the class loads, by running decodeString
     * and then decryptString on a literal.
     */
    public static final String pfxFileName = decryptString(decodeString(""));

    /**
     * Shared service singleton used by the handler for all full-certificate operations; only
     * checkDomainCa goes to CertService instead.
     */
    private static final FullCertService certService = FullCertService.instance;

    public static final String cerFileName = decryptString(decodeString(""));

    public static final String caCertFileName = decryptString(decodeString(""));

    public static final String exportDirName = decryptString(decodeString(""));

    public static final String caCertKeyName = decryptString(decodeString(""));

    private static final String cerPrefix = decryptString(decodeString(""));

    public static final String caCertAttribute = decryptString(decodeString(""));

    public static final String userKeyAttr = decryptString(decodeString(""));

    public static final String domainCertPath = decryptString(decodeString(""));

    public static final String certIdParam = decryptString(decodeString(""));

    public static final String uploadDirPrefix = decryptString(decodeString(""));

    public static final String exportFileSuffix = decryptString(decodeString(""));

    /**
     * Static, so it holds the name from the most recent initialize call and is shared by all
     * instances of this servlet.
     */
    public static String servletName;

    /**
     * Action handler for one request; dispatch sets userKey before calling any action, and every
     * action relies on that.
     */
    class CertActions extends RequestHandler {

        /**
         * Assigned at the start of each dispatch from getUserKey; no action reads it before then.
         */
        private UserKey userKey;

        /**
         * Parameter names, attribute names, view targets, message keys and action names used
         * throughout the handler by numeric index, so reordering entries changes the meaning of
         * every index below.
         */
        private static String[] encodedStrings = {
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };

        /**
         * Loads the list of certificates for the user, sorts them and forwards
         * to the view page.
         * 
         * @throws Exception
         */
        private void listCerts() throws Exception {

            // The user's certificates arrive as a map; only its values are sorted and shown.
            Map certs = certService.getFullCerts(userKey);

            String sortField = getLocalizedStringAttribute(
                    encodedStrings[35], encodedStrings[40]);
            String sortDir = getLocalizedStringAttribute(
                    encodedStrings[36], encodedStrings[41]);

            // The sorter receives this handler, the field and the direction; the TreeSet built on
            // it keeps certificates in that order as they are added.
            Comparator certSorter = new CertSorter(this, sortField, sortDir);
            TreeSet sortedCerts = new TreeSet(certSorter);

            sortedCerts.addAll(certs.values());

            request.setAttribute(encodedStrings[38], sortedCerts);

            // Besides the sorted set, the view receives the list action's name and the current
            // sort direction and field as attributes.
            request.setAttribute(encodedStrings[33],
                    encodedStrings[13]);
            request.setAttribute(encodedStrings[39], sortDir);
            request.setAttribute(encodedStrings[34], sortField);

            forwardTo(encodedStrings[37]);

        }

        /**
         * Called to check if we have a domain CA certificate. If we don't, it
         * is bad and we need to say so.
         * 
         * @throws Exception
         */
        private void checkDomainCa() throws Exception {
            // With no domain CA certificate the action fails with a FreedomException that carries
            // the domain name as its argument; otherwise it forwards to the next page.
            if (CertService.instance.getDomainCACert(userKey) == null) {
                throw new FreedomException(
                        encodedStrings[31],
                        new Object[] { getUserMgr().getDomain().getName() });
            }
            forwardTo(encodedStrings[32]);
        }

        /**
         * Called to cancel a user's operation and return to the view page.
         * 
         * @throws Exception
         */
        private void cancelForm() throws Exception {
            forwardTo(encodedStrings[0]);
        }

        /**
         * Called to create a new certificate.
         * 
         * @throws Exception
         */
        private void createCert() throws Exception {

            // All four values come from localized request strings; alias is also added as the
            // redirect parameter after creation.
            String cn = getLocalizedString(encodedStrings[6]);
            String alias = getLocalizedString(encodedStrings[3]);
            String org = getLocalizedString(encodedStrings[5]);
            String pass = getLocalizedString(encodedStrings[7]);

            // The certificate is stored before the CA check, so it stays saved even when
            // checkDomainCa then throws.
            certService.createFullCert(userKey, alias, cn, pass, org);

            addRedirectParam(encodedStrings[4], alias);

            checkDomainCa();

        }

        /*
         * Gets an uploaded certificate and tries to import it.
         */
        private void importCert() throws Exception {

            // Gives each import its own staging directory by appending the current time in
            // milliseconds to a fixed prefix.
            String uploadDir = encodedStrings[24]
                    + System.currentTimeMillis();

            FileSystemService.instance.mkdirs(userKey, uploadDir);
            UserAccount user = getUserMgr();
            String[] files = listFiles(uploadDir);
            String pass = getLocalizedString(encodedStrings[22]);

            InputStream is = null;
            FreedomSMIMEFullCert fsc = null;

            // The finally block closes the stream and removes the staging directory whether
            // parsing succeeds, fails, or no single file was found.
            try {
                // We accept only one file at a time.
                if (files.length == 1) {

                    String filename = files[0];

                    is = appContext.getFileStore().openStream(user,
                            uploadDir + '/' + filename);

                    String name = getLocalizedString(encodedStrings[6]);

                    try {
                        // Parsing uses the password from the request; any failure is rethrown as a
                        // FreedomException with a fixed message key and the original cause.
                        fsc = new FreedomSMIMEFullCert(is, pass);
                    } catch (Exception e) {
                        throw new FreedomException(encodedStrings[29], e);
                    }

                    // The name from the request is set on the parsed certificate before it is
                    // saved.
                    fsc.setName(name);

                    certService.saveSMIMEFullCert(userKey, fsc);

                }
            } finally {
                // The stream is closed first, and only then is the staging directory removed.
                StreamUtils.closeQuietly(is);
                appContext.getFileStore().removeFile(user, uploadDir, true);
            }

            // If the directory did not hold exactly one file, fsc is still null here, so showCert
            // throws FreedomObjectNotFoundException after showMessage has run.
            showMessage(encodedStrings[30]);
            showCert(fsc);

        }

        /**
         * Deletes a certificate.
         * 
         * @throws Exception
         */
        private void deleteCert() throws Exception {

            // The id comes from the same long request parameter that view, edit and both export
            // actions read.
            long certId = getLongParam(encodedStrings[2]);

            certService.deleteFullCert(userKey, certId);

            appContext.startServices();

            showMessage(encodedStrings[1]);

            // Chains into listCerts, so the response is the refreshed sorted list rather than a
            // separate page.
            listCerts();

        }

        /**
         * Views a single certificate.
         * 
         * @throws Exception
         */
        private void viewCert() throws Exception {

            long certId = getLongParam(encodedStrings[2]);
            FreedomSMIMEFullCert cert = certService.getFullCertById(userKey,
                    certId);

            showCert(cert);
        }

        /**
         * Shared by viewCert and importCert: a null certificate becomes
         * FreedomObjectNotFoundException; otherwise the certificate is put on the request and the
         * view page is forwarded.
         */
        private void showCert(FreedomSMIMEFullCert cert) throws Exception {

            if (cert == null) {
                throw new FreedomObjectNotFoundException();
            }

            request.setAttribute(encodedStrings[9], cert);

            forwardTo(encodedStrings[8]);

        }

        /**
         * Shows the edit screen.
         * 
         * @throws Exception
         */
        private void editCert() throws Exception {
            // Same lookup and null check as showCert, but the request is forwarded to a different
            // page.
            long certId = getLongParam(encodedStrings[2]);
            FreedomSMIMEFullCert cert = certService.getFullCertById(userKey,
                    certId);

            if (cert == null) {
                throw new FreedomObjectNotFoundException();
            }

            request.setAttribute(encodedStrings[9], cert);

            forwardTo(encodedStrings[28]);

        }

        /**
         * Exports a certificate as a PFX file.
         * 
         * @throws Exception
         */
        private void exportPfx() throws Exception {

            // The password and id come from the request; the PFX bytes are written to a
            // timestamped file in the user's file store, which sendFile then delivers.
            String pass = getLocalizedString(encodedStrings[22]);
            long certId = getLongParam(encodedStrings[2]);
            FreedomSMIMEFullCert cert = certService.getFullCertById(userKey,
                    certId);
            String filename = encodedStrings[24]
                    + System.currentTimeMillis();
            OutputStream os = appContext.getFileStore()
                    .openOutputStream(getUserMgr(), filename);

            cert.exportPFX(os, pass);
            os.close();

            // The download name is the certificate name passed through replaceChars with '_',
            // followed by a fixed suffix.
            sendFile(encodedStrings[25], filename, FileUtils.replaceChars(
                    cert.getName(), '_')
                    + encodedStrings[23]);
        }

        /**
         * Exports a certificate as a CER or PKCS7 file.
         * 
         * @throws Exception
         */
        private void exportCert() throws Exception {
            long certId = getLongParam(encodedStrings[2]);
            // The chosen format is compared with that same table entry below and is also appended
            // to the download name.
            String format = getLocalizedStringAttribute(
                    encodedStrings[26], encodedStrings[27]);

            FreedomSMIMEFullCert cert = certService.getFullCertById(userKey,
                    certId);

            String filename = encodedStrings[24]
                    + System.currentTimeMillis();
            OutputStream os = appContext.getFileStore()
                    .openOutputStream(getUserMgr(), filename);

            // A matching format writes CER, and when debugFlag is nonzero a PKCS7 encoding is
            // appended to the same stream; any other format writes only PKCS7.
            if (format.equals(encodedStrings[27])) {
                cert.exportCER(os);
                if (debugFlag != 0) {
                    cert.exportPKCS7(os);
                }
            } else {
                cert.exportPKCS7(os);
            }

            // Closing before sendFile ensures everything written to the stream reaches the file
            // before it is sent.
            os.close();
            sendFile(encodedStrings[25], filename, FileUtils.replaceChars(
                    cert.getName(), '_')
                    + "" + format);

        }

        /**
         * Dispatches requests to their respective methods.
         * 
         * @throws Exception
         */
        @Override
        protected void dispatch(String method) throws Exception {

            // Refreshed on every request before any action runs, because all the actions read it.
            userKey = getUserKey();

            // This attribute is set for every request, before the method name is matched.
            request.setAttribute(encodedStrings[19],
                    encodedStrings[12]);

            // Each action name is compared in turn, and the first match runs and returns.
            if (method.equals(encodedStrings[13])) {
                listCerts();
                return;
            }

            if (method.equals(encodedStrings[17])) {
                viewCert();
                return;
            }

            if (method.equals(encodedStrings[10])) {
                deleteCert();
                return;
            }

            if (method.equals(encodedStrings[14])) {
                createCert();
                return;
            }

            if (method.equals(encodedStrings[20])) {
                importCert();
                return;
            }

            if (method.equals(encodedStrings[16])) {
                cancelForm();
                return;
            }

            if (method.equals(encodedStrings[18])) {
                checkDomainCa();
                return;
            }

            if (method.equals(encodedStrings[21])) {
                editCert();
                return;
            }

            if (method.equals(encodedStrings[11])) {
                exportPfx();
                return;
            }

            if (method.equals(encodedStrings[15])) {
                exportCert();
                return;
            }

            // A method name that matches no action ends in a LocalizedException with code 1 and
            // that name.
            throw new LocalizedException(1, method);

        }

        /**
         * Returns the literal's chars; a one-char literal first has its only char XORed with a
         * fixed value.
         */
        private static char[] toXorChars(String s) {

            char[] chars = s.toCharArray();

            if (chars.length < 2) {
                chars[0] ^= 67;
            }
            return chars;
        }

        /**
         * XORs each char in place with a five-value key cycled by index, then returns the interned
         * string.
         */
        private static String xorDecode(char[] chars) {

            for (int i = 0, n = chars.length; i < n; i++) {
                chars[i] ^= new char[] { 5, 27, 93, 15, 67 }[i % 5];
            }
            return new String(chars).intern();
        }

    }

    @Override
    protected RequestHandler createHandler() {
        // Each call returns a new handler, so handlers never share a userKey.
        return new CertActions();
    }

    @Override
    public void initialize(ServletConfig config) throws ServletException {
        super.initialize(config);
        // Records the configured servlet name in the static field after the superclass setup.
        servletName = config.getServletName();
    }

    /**
     * Returns the literal's chars; a one-char literal first has its only char XORed with a fixed
     * value.
     */
    private static char[] decodeString(String s) {

        char[] chars = s.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 3;
        }
        return chars;
    }

    /**
     * XORs each char in place with a five-value key cycled by index mod 5, then returns the
     * interned string.
     */
    private static String decryptString(char[] chars) {

        for (int i = 0, n = chars.length; i < n; i++) {
            chars[i] ^= new char[] { 125, 68, 83, 56, 3 }[i % 5];
        }
        return new String(chars).intern();
    }

}
