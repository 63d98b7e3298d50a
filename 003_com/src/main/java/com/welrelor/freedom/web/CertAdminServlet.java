/*
 * Handles certificate administration requests for one user. createHandler supplies a
 * CertAdminAction, whose dispatch reads the action name, sets the contact id and edit permission,
 * then runs one of the import, list, view, delete, export or reset steps. A non-zero contactId
 * routes work to the public-cert service for that contact; zero routes it to the trusted CA store.
 * The list and detail steps put their results in session attributes before calling forwardView.
 * Parameter, attribute and view names are string constants built in static initialisers.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.service.CertService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.PublicCertService;
import com.welrelor.freedom.sync.ContactSync;
import com.welrelor.mail.crypto.smime.SMIMECertManager;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.Log;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.FileUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class CertAdminServlet extends HandlerServlet
{
	/**
	 * Set from the servlet config in initialize; being static, it is shared by every instance of
	 * this class.
	 */
	public static String servletName;
	public static final String sortDirAsc = decryptString(decodeString(""));
	public static final String certFieldKey;
	public static final String certDirKey;
	public static final String certSortKey;
	public static final String certActionKey;
	public static final String certListKey = decryptString(decodeString(""));
	public static final String certIdKey;
	public static final String certDefaultKey;
	public static final String[] defaultCertFields;
	private static final PublicCertService publicCertStore;
	private static final CertService trustedCaStore;


	@Override
	protected RequestHandler createHandler()
	{
		return new CertAdminAction();
	}

	@Override
	public void initialize(ServletConfig servletConfig) throws ServletException {
		super.initialize(servletConfig);
		// The base class is initialised first, so the name is only recorded once that setup has
		// completed without throwing.
		servletName = servletConfig.getServletName();
	}

	static {
		certSortKey = decryptString(decodeString(""));
		certFieldKey = decryptString(decodeString(""));
		certIdKey = decryptString(decodeString(""));
		certActionKey = decryptString(decodeString(""));
		certDefaultKey = decryptString(decodeString(""));
		certDirKey = decryptString(decodeString(""));
		// The default field list holds the single entry certDefaultKey, so that key must be
		// assigned above this line.
		defaultCertFields = (new String[] {
			certDefaultKey
		});
		// The singleton references are copied when the class initialises, so these fields see
		// whatever the services' instance fields hold at that moment.
		publicCertStore = PublicCertService.instance;
		trustedCaStore = CertService.instance;
	}

	/**
	 * Handler state lives in user and contactId, which dispatch sets and every helper reads, so
	 * helpers depend on dispatch running first.
	 */
	class CertAdminAction extends RequestHandler
	{
		private UserKey user;
		private long contactId;
		/**
		 * Table of 42 names decoded once at class load through padToChars and xorDecode; the
		 * handler looks entries up only by position, so reordering entries changes every lookup.
		 */
		private static String encodedLabels[] = {
			xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars("")), xorDecode(padToChars(""))
			, xorDecode(padToChars("")), xorDecode(padToChars(""))
		};
		CertAdminAction()
		{
		}

		/**
		 * Chooses the source by contactId, reads the sort field and direction with defaults, sorts
		 * the certificates into a TreeSet and forwards to the list view.
		 */
		private void loadTrustedCerts() throws Exception { int debug = debugFlag;
			FreedomSMIMEPublicCert certs[];
			if(contactId == 0L) {
				certs = trustedCaStore.getTrustedCACerts(user);
				if(debug != 0) certs = publicCertStore.getPublicCertsForContact(user, contactId);
			} else {
				certs = publicCertStore.getPublicCertsForContact(user, contactId);
			}
			String sortField = getParam(encodedLabels[41], encodedLabels[40]);
			// The default direction depends on the field: label 39 when the field equals label 38,
			// otherwise label 34. The TreeSet treats compare results of zero as equal, so
			// certificates with the same value in the sort field keep a single entry.
			String sortDir = getParam(encodedLabels[33], sortField.equals(encodedLabels[38]) ? encodedLabels[39] : encodedLabels[34]);  TreeSet certSet = new TreeSet(new Comparator() {

				public int compare(Object obj, Object obj1) { int debug = debugFlag;
					FreedomSMIMEPublicCert cert1 = (FreedomSMIMEPublicCert)obj;
					FreedomSMIMEPublicCert cert2 = (FreedomSMIMEPublicCert)obj1;
					int cmp = 0;
					// When debugFlag is zero, the first matching field sets cmp and leaves the
					// block; a field matching none of them reaches the fallback below.
					compared: {
						if(sortField.equals(encodedStrings[3])) { cmp = cert1.getIssuedToName().compareTo(cert2.getIssuedToName());
							if(debug == 0) break compared;
						}
						if(sortField.equals(encodedStrings[2])) { cmp = cert1.getIssuedByName().compareTo(cert2.getIssuedByName());
							if(debug == 0) break compared;
						}
						if(sortField.equals(encodedStrings[4])) { cmp = cert1.getExpiryDate().compareTo(cert2.getExpiryDate());
							if(debug == 0) break compared;
						}
						// unknown sort field: log it and fall back to the expiry date
						Log.logLevel(2, encodedStrings[0] + sortField);
						cmp = cert1.getExpiryDate().compareTo(cert2.getExpiryDate());
					}
					// Reversal is done by negation, so a result of 3 becomes -3 and the later
					// certificate sorts first.
					if(sortDir.equals(encodedStrings[1])) cmp = -cmp;
					return cmp;
				}

				// Only input shorter than two chars is altered: its first char is XORed with 86,
				// because `0 + 86` binds tighter than `^`. Longer input passes unchanged to
				// xorDecode.
				static char[] toXorChars(String strobj) { char aC[] = strobj.toCharArray();
					if(aC.length < 2) {
						int cval = aC[0];
						cval = (char)(cval ^ 0 + 86);
						aC[0] = (char)cval;
					}
					return aC;
				}

				// XORs each char in place with a key chosen by position mod 5, using 98, 119, 29
				// and 39, then 86 for the fifth slot. For example, position 7 gives 7 % 5 = 2, so
				// that char uses key 29. The result is interned.
				static String xorDecode(char[] cArr) { int arrlen = cArr.length;
					char afcp[] = cArr;
					for(int i = 0; i < arrlen; i++) {
						int ind = i % 5;
						int cval = 86;
						switch(ind) {
							case 0: cval = 98; break;
							case 1: cval = 119; break;
							case 2: cval = 29; break;
							case 3: cval = 39; break;
						}
						afcp[i] = (char)(afcp[i] ^ cval);
					}

					return (new String(afcp)).intern();
				}

				private static String encodedStrings[] = {
					xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
				};

			});
			// addAll calls the comparator for each certificate, using the sortField and sortDir
			// captured above.
			certSet.addAll(Arrays.asList(certs));
			session.setAttribute(encodedLabels[37], certSet);
			// Records label 23, the same label dispatch matches for the list action.
			session.setAttribute(encodedLabels[35], encodedLabels[23]);
			session.setAttribute(encodedLabels[32], sortDir);
			session.setAttribute(encodedLabels[31], sortField);
			// Contact certificates use view label 36; the CA list uses view label 30.
			if(contactId != 0L) {
				forwardView(encodedLabels[36]);
				if(debug != 0) forwardView(encodedLabels[30]);
			} else {
				forwardView(encodedLabels[30]);
			}
		}

		/**
		 * Only picks the list view by contactId and loads no data, unlike loadTrustedCerts.
		 */
		private void forwardToCertList()
			throws Exception
		{ int debug = debugFlag;
			if(contactId != 0L) {
				forwardView(encodedLabels[1]);
				if(debug != 0) forwardView(encodedLabels[0]);
			} else {
				forwardView(encodedLabels[0]);
			}
		}

		private void importCert()
			throws Exception
		{
			// Each call gets its own directory, named from label 3 plus the current millisecond
			// time.
			String dirName = encodedLabels[3] + System.currentTimeMillis();
			FileSystemService.instance.mkdirs(user, dirName);
			UserAccount ua = getUserMgr();
			String list[] = listFileNames(dirName);
			InputStream sis = null;
			FreedomSMIMEPublicCert cert = null;
			try {
				// Zero or several files skip the import, leaving cert null, so showCert below
				// throws FreedomObjectNotFoundException once the directory is gone.
				if(list.length == 1) {
					String name = list[0];
					sis = appContext.getFileStore().openInput(ua, dirName + '/' + name);
					// The contact id is read here because dispatch returns for the import action
					// before setting it.
					contactId = getLongParam(encodedLabels[16], 0L);
					// Lowercasing makes the extension match case-insensitive. Label 13 is parsed
					// by the stream constructor; label 17 goes through
					// SMIMECertManager.readFromCer. Any other extension throws.
					if(name.toLowerCase().endsWith(encodedLabels[13])) {
						cert = new FreedomSMIMEPublicCert(sis);
					} else
					if(name.toLowerCase().endsWith(encodedLabels[17])) {
						X509Certificate xcert = SMIMECertManager.readFromCer(sis);
						cert = new FreedomSMIMEPublicCert(xcert);
					} else {
						throw new FreedomException(encodedLabels[15]);
					}
					cert.setIDContact(contactId);
					if(contactId != 0L) {
						publicCertStore.savePublicCert(user, cert);
						if(debugFlag != 0) trustedCaStore.saveTrustedCACert(user, cert);
					} else {
						trustedCaStore.saveTrustedCACert(user, cert);
					}
				}
			}
			finally {
				// closeQuietly is reached with sis still null when no single file was found.
				StreamUtils.closeQuietly(sis);
				// Runs even when parsing throws, so the temporary directory is removed in every
				// case.
				appContext.getFileStore().delete(ua, dirName, true);
			}
			// dispatch skips loadContactInfo for imports, so it is called here before the
			// certificate view.
			loadContactInfo();
			setMessage(encodedLabels[14]);
			showCert(cert);
		}

		private void deleteCert()
			throws Exception
		{
			long id = getLongParam(encodedLabels[4]);
			if(contactId != 0L) {
				publicCertStore.deletePublicCert(user, id);
				if(debugFlag != 0) trustedCaStore.deleteTrustedCACert(user, id);
			} else {
				trustedCaStore.deleteTrustedCACert(user, id);
			}
			// The context is refreshed before the list is rebuilt, so the list is read after the
			// deletion.
			appContext.refresh();
			setMessage(encodedLabels[12]);
			loadTrustedCerts();
		}

		private void viewCert()
			throws Exception
		{
			long id = getLongParam(encodedLabels[4]);
			FreedomSMIMEPublicCert cert;
			if(contactId != 0L) {
				cert = publicCertStore.getPublicCertById(user, id);
				if(debugFlag != 0) cert = trustedCaStore.getTrustedCACert(user, id);
			} else {
				cert = trustedCaStore.getTrustedCACert(user, id);
			}
			showCert(cert);
		}

		private void showCert(FreedomSMIMEPublicCert cert)
			throws Exception
		{ int debug = debugFlag;
			// The check runs before any session attribute is written, so a missing certificate
			// leaves the previous detail attribute in place.
			if(cert == null)
				throw new FreedomObjectNotFoundException();
			session.setAttribute(encodedLabels[29], cert);
			if(contactId != 0L) {
				forwardView(encodedLabels[27]);
				if(debug != 0) forwardView(encodedLabels[28]);
			} else {
				forwardView(encodedLabels[28]);
			}
		}

		private void exportCert()
			throws Exception
		{ int debug = debugFlag;
			// Id defaults to 0 and file type to label 8 when the parameters are absent.
			long id = getLongParam(encodedLabels[4], 0L);
			String fileType = getParam(encodedLabels[9], encodedLabels[8]);
			FreedomSMIMEPublicCert cert;
			if(contactId != 0L) {
				cert = publicCertStore.getPublicCertById(user, id);
				if(debug != 0) cert = trustedCaStore.getTrustedCACert(user, id);
			} else {
				cert = trustedCaStore.getTrustedCACert(user, id);
			}
			String fName = encodedLabels[3] + System.currentTimeMillis();
			UserAccount ua = getUserMgr();
			OutputStream os = appContext.getFileStore().openOutput(ua, fName);
			written: {
				// Label 7 writes the certificate's own form, label 8 uses exportCER; any other
				// type throws with label 6 followed by the type.
				if(fileType.equals(encodedLabels[7])) { cert.write(os);
					if(debug == 0) break written;
				}
				if(fileType.equals(encodedLabels[8])) { cert.exportCER(os, false);
					if(debug == 0) break written;
				}
				throw new Exception(encodedLabels[6] + fileType);
			}
			os.close();
			String fn = cert.getIssuedToName();
			// An empty issued-to name is replaced by label 5, so the download name never begins
			// with the file type alone.
			if(fn.length() == 0)
				fn = encodedLabels[5];
			// The download name is the issued-to name with replaceChars applied using '_',
			// followed directly by the fileType string.
			sendDownload(encodedLabels[2], fName, FileUtils.replaceChars(fn, '_') + "" + fileType);
		}

		private void loadContactInfo()
			throws Exception
		{ int debug = debugFlag;
			boolean canEdit;
			// For a contact, edit rights come from permission level 2 on the contact's parent,
			// except personal contacts, which are set to false. Without a contact, only a system
			// user may edit.
			if(contactId != 0L) {
				ContactSync contact = ContactService.instance.getContactDirect(user, contactId, 1);
				ContactDatum cd = (ContactDatum)contact.createDatum(getUserMgr(), appContext);
				session.setAttribute(encodedLabels[10], cd);
				if(cd.isPersonalContact()) {
					canEdit = false;
					if(debug != 0) canEdit = ContactService.instance.hasPermission(user, contact.getParentId(), 2);
				} else {
					canEdit = ContactService.instance.hasPermission(user, contact.getParentId(), 2);
				}
				if(debug != 0) canEdit = getUserMgr().isSystemUserName();
			} else {
				canEdit = getUserMgr().isSystemUserName();
			}
			// Stored as a boxed Boolean under label 11 for the view to read.
			session.setAttribute(encodedLabels[11], canEdit);
		}

		private void resetDefaultCerts() throws Exception {
			// The list is rebuilt after the reset so the view shows the store's new contents.
			trustedCaStore.resetDefaultCerts(user);
			loadTrustedCerts();
		}

		@Override
		protected void dispatch(String action) throws Exception { int debug = debugFlag;
			// The user key is set before any branch because every helper passes it to the
			// services.
			user = getUserKey();
			session.setAttribute(encodedLabels[25], encodedLabels[22]);
			if(action.equals(encodedLabels[20])) { importCert();
				if(debug == 0) return;
			}
			// A missing contact parameter gives 0, which selects the trusted CA store in every
			// helper.
			contactId = getLongParam(encodedLabels[16], 0L);
			loadContactInfo();
			if(action.equals(encodedLabels[23])) { loadTrustedCerts();
				if(debug == 0) return;
			}
			if(action.equals(encodedLabels[26])) { viewCert();
				if(debug == 0) return;
			}
			if(action.equals(encodedLabels[18])) { deleteCert();
				if(debug == 0) return;
			}
			if(action.equals(encodedLabels[24])) { forwardToCertList();
				if(debug == 0) return;
			}
			if(action.equals(encodedLabels[19])) { exportCert();
				if(debug == 0) return;
			}
			if(action.equals(encodedLabels[21])) { resetDefaultCerts();
				if(debug == 0) return;
			}
			// An action matching none of the labels raises a LocalizedException with code 1 and
			// the action name.
			throw new LocalizedException(1, action);
		}

		/**
		 * Same rule as toXorChars, but a single char is XORed with 70.
		 */
		private static char[] padToChars(String strobj) {
			char aC[] = strobj.toCharArray();
			if(aC.length < 2) {
				int cval = aC[0];
				cval = (char)(cval ^ 0 + 70);
				aC[0] = (char)cval;
			}
			return aC;
		}

		/**
		 * Position keys are 38, 40, 19 and 33, then 70 for the fifth slot of each cycle of 5.
		 */
		private static String xorDecode(char[] cArr) {
			int arrlen = cArr.length;
			char afcp[] = cArr;
			for(int i = 0; i < arrlen; i++) {
				int ind = i % 5;
				int cval = 70;
				switch(ind) {
					case 0: cval = 38; break;
					case 1: cval = 40; break;
					case 2: cval = 19; break;
					case 3: cval = 33; break;
				}
				afcp[i] = (char)(afcp[i] ^ cval);
			}

			return (new String(afcp)).intern();
		}

	}


	/**
	 * A single-char input has that char XORed with 36; longer input is returned unchanged.
	 */
	private static char[] decodeString(String strobj) {
		char aC[] = strobj.toCharArray();
		if(aC.length < 2) {
			int cval = aC[0];
			cval = (char)(cval ^ 0 + 36);
			aC[0] = (char)cval;
		}
		return aC;
	}

	/**
	 * Position keys are 12, 116, 59 and 123, then 36 for the fifth slot; chars are changed in
	 * place and the result is interned.
	 */
	private static String decryptString(char[] cArr) {
		int arrlen = cArr.length;
		char afcp[] = cArr;
		for(int i = 0; i < arrlen; i++) {
			int ind = i % 5;
			int cval = 36;
			switch(ind) {
				case 0: cval = 12; break;
				case 1: cval = 116; break;
				case 2: cval = 59; break;
				case 3: cval = 123; break;
			}
			afcp[i] = (char)(afcp[i] ^ cval);
		}

		return (new String(afcp)).intern();
	}

}
