/*
 * Serves the mailing-list web commands: dispatch matches the command string against entries of the
 * messages table and runs one handler method. The public subscribe and unsubscribe commands find
 * the owning account from the domain part of a list address and check the list's self-subscription
 * flag. The other commands act on the logged-in user's lists through the shared MailingListManager
 * held in service. Results go back as request attributes, addMessage calls and a template chosen
 * by setTemplate. startQuery stores the address loader in m_ml, and showMailingList reads it right
 * afterwards, so loadDatums must run before getPage.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailingListACLDatum;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.embed.EmbeddedLinkCodec;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MailingListManager;
import com.welrelor.util.CsvLineIterator;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.Writer;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet that handles mailing lists
 */
public class MailingListServlet extends HandlerServlet {

	/**
	 * Per-handler state lives in m_userKey and m_ml. dispatch sets m_userKey only after the six
	 * public commands have been tested, so every owner method below depends on dispatch having
	 * assigned it first.
	 */
	class Handler extends RequestHandler {
		/**
		 * Key of the logged-in user, set in dispatch before any owner command runs. The public
		 * subscription methods never read it; they build a key from the account that owns the list
		 * address's domain.
		 */
		private UserKey m_userKey;
		/**
		 * Replaced by startQuery on every load. showMailingList reads its page straight after
		 * loadDatums, so the page always belongs to the list just queried.
		 */
		private MailingListAddressLoader m_ml;

		/**
		 * Holds the parameter, attribute, command, template and message-key names used throughout
		 * the handler. Each entry is built at class initialization by passing a literal through
		 * toXorChars and then xorDecode. Methods refer to entries by index, so reordering the
		 * table changes which parameter, attribute or command each method uses.
		 */
		private static String[] messages = {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
		};

		Handler() {
			super();
		}

		/**
		 * Reads the optional search parameter messages[38]. The view parameter messages[27], the
		 * page start and the optional page size messages[43] are passed on to startQuery, with
		 * sortOrder fixed to false.
		 */
		private void loadDatums(String which)
				throws Exception {
			String search = getParameter(messages[38], false);

			// The two default attributes are set only when no search was given, so an explicit
			// search leaves them as they were.
			if (search == null) {
				request.setAttribute(messages[32], messages[35]);
				request.setAttribute(messages[31], messages[33]);
			}
			startQuery(which, getParameter(messages[27], false), search,
					getPageStart(), getIntParam(messages[43], false), false);
		}


		/**
		 * Builds a fresh loader bound to list id which, this handler, appContext and m_userKey. It
		 * loads one page starting at startWith with pageSize entries and publishes the loader as
		 * query attribute messages[10]. sortOrder is accepted but not used here.
		 */
		private void startQuery(String which, String view, String search,
														int startWith, int pageSize, boolean sortOrder) throws Exception {
			m_ml = new MailingListAddressLoader(which, this, appContext, m_userKey);
			m_ml.loadAddresses(view, search, startWith, pageSize);
			setQueryAttribute(messages[10], m_ml);
		}

		/**
		 * Shows the list named by the required parameter messages[16]. The add, delete and import
		 * methods call it last so the page re-renders with the changed addresses.
		 */
		private void listPage()
				throws Exception {
			showMailingList(getParameter(messages[16]));
		}



		private void showMailingList(String mlid)
				throws Exception {
			// Clears attribute messages[34] before the page is built, so a value set earlier in
			// this request is absent when the template renders.
			request.removeAttribute(messages[34]);
			loadDatums(mlid);
			// Must follow loadDatums, because getPage reads the loader that loadDatums has just
			// placed in m_ml.
			Datum[] address = m_ml.getPage();
			request.setAttribute(messages[29], address);

			// The list's own datum is fetched separately from the address page, and both go to
			// template messages[40].
			MailingListDatum listDatum = service.getMailingList(m_userKey, mlid);
			request.setAttribute(messages[12], listDatum);

			request.setAttribute(messages[28], messages[39]);
			setTemplate(messages[40]);

		}

		/**
		 * Removes one address by wrapping it in a one-element array for the batch delete call,
		 * then reports it, calls startServices and reloads the list page.
		 */
		private void deleteAddress()
				throws Exception {
			String mlid = getParameter(messages[16]);
			String emailAddress = getParameter(messages[42]);
			service.deleteMailingListAddresses(m_userKey, mlid,
					new String[]{emailAddress});
			addMessage(messages[45], emailAddress);
			appContext.startServices();
			listPage(); // Reload address
		}

		/**
		 * Adds the address from messages[42] to the list in messages[16]. Unlike the deletions, it
		 * reloads the page without calling startServices.
		 */
		private void addAddress()
				throws Exception {
			String emailAddress = getParameter(messages[42]);  //email address to add

			service.addMailingListAddress(m_userKey, getParameter(messages[16]), emailAddress);
			addMessage(messages[41], emailAddress);
			listPage(); // Reload address
		}

		private void deleteAddresses()
				throws Exception {
			// Ids ticked on the form. Their count feeds the confirmation message, so three ticked
			// addresses give a count of 3.
			String[] addresses = getSelectedIds(true);
			service.deleteMailingListAddresses(m_userKey, getParameter(messages[16]), addresses);
			appContext.startServices();
			addMessage(messages[17], addresses.length);
			appContext.startServices();
			listPage();
			return;
		}

		/**
		 * Maps the optional status and type filters to integer codes for getMailingLists. A
		 * missing status or one equal to messages[35] gives 1, and any other value gives 2. A type
		 * equal to messages[36] gives 2, and other values give 1. A non-zero debugFlag flips both
		 * of these choices. For example, with debugFlag 0, no status and type messages[36], the
		 * call is getMailingLists(key, 1, 2).
		 */
		private void listAllMailingLists()
				throws Exception {
			int debugFlag1 = debugFlag;

			request.removeAttribute(messages[34]);
			String status = getParameter(messages[38], false);
			// Unlike loadDatums, this method sets the two default attributes on every call,
			// whatever the filters are.
			request.setAttribute(messages[32], messages[35]);
			request.setAttribute(messages[31], messages[33]);

			int statusInt;

			if (status == null || status.equals(messages[35])) {
				statusInt = 1;
				if (debugFlag1 != 0) {
					statusInt = 2;
				}
			}
			else {
				statusInt = 2;
			}

			String type = getParameter(messages[27], false);

			int typeInt;

			if (type == null && debugFlag1 == 0) {
				typeInt = 1;
			}
			else if (type.equals(messages[36])) {
				typeInt = 2;
				if (debugFlag1 != 0) {
					typeInt = 1;
				}
			}
			else {
				typeInt = 1;
			}

			MailingListDatum[] mailingLists = service.getMailingLists(
					m_userKey, statusInt, typeInt);

			request.setAttribute(messages[29], mailingLists);

			request.setAttribute(messages[28], messages[37]);
			setTemplate(messages[30]);
			return;
		}

		/**
		 * Starts a list with an empty name, a fresh ACL and the default confirmation texts. It
		 * renders template messages[11], the same one editMailingList uses, so one form serves
		 * both create and edit.
		 */
		private void newMailingList()
				throws Exception {
			MailingListDatum datum;

			datum = new MailingListDatum("");
			datum.setPermissions(new MailingListACLDatum());
			fillDefaultConfirmations(datum);
			request.setAttribute(messages[12], datum);

			setTemplate(messages[11]);
			return;
		}

		/**
		 *
		 * @param datum  MailingListDatum to be used to fill in defaults, if needed
		 * @throws Exception
		 */
		private void fillDefaultConfirmations(MailingListDatum datum)
			throws Exception
		{

			// Each of the four fields is replaced only when blankToNull reports it blank or null.
			// The subjects come from plain catalog messages for m_userKey. The texts come from
			// formatted messages whose argument is messages[20] or messages[4]. These are the same
			// tokens that the send confirmation methods later replace with the confirmation link,
			// so the default texts carry the placeholder that substitution looks for.
			if (StringUtils.blankToNull(datum.getSubscriptionConfirmationSubject()) == null) {
				datum.setSubscriptionConfirmationSubject(MessageCatalog.getMessage(m_userKey,
					messages[18]));
			}

			if (StringUtils.blankToNull(datum.getSubscriptionConfirmationText()) == null) {
				datum.setSubscriptionConfirmationText(MessageCatalog.getFormattedMessage(m_userKey,
					messages[21],
					new Object[]{messages[20]}));
			}

			if (StringUtils.blankToNull(
				datum.getUnsubscriptionConfirmationSubject()) == null) {
				datum.setUnsubscriptionConfirmationSubject(MessageCatalog.getMessage(m_userKey,
					messages[22]));
			}

			if (StringUtils.blankToNull(
				datum.getUnsubscriptionConfirmationText()) == null) {
				datum.setUnsubscriptionConfirmationText(MessageCatalog.getFormattedMessage(m_userKey,
					messages[19],
					new Object[]{messages[4]}));
			}

		}

		private void editMailingList()
				throws Exception {
			String mlid;
			MailingListDatum listDatum;

			mlid = getParameter(messages[16]);
			listDatum = service.getMailingList(m_userKey, mlid);
			fillDefaultConfirmations(listDatum);
			request.setAttribute(messages[12], listDatum);

			setTemplate(messages[11]);
			return;
		}

		/**
		 * Builds a complete datum from the form. Optional text fields that are blank are stored as
		 * null, so fillDefaultConfirmations refills them when the list is next edited. If mlid is
		 * absent, the list is created. Otherwise the existing list is overwritten under its id.
		 */
		private void saveMailingList()
				throws Exception {
			String mlid = getParameter(messages[16], false);
			String replyTo = StringUtils.blankToNull(getParameter(messages[70], false));
			// populateAcl fills the ACL from the form first. allowMembers then comes from the
			// required boolean parameter messages[64].
			MailingListACLDatum permissions = new MailingListACLDatum();
			populateAcl(permissions);
			permissions.setAllowMembers(getBooleanParam(messages[64]));

			String name = getParameter(messages[68]);
			MailingListDatum datum = new MailingListDatum(name);
			datum.setPermissions(permissions);
			datum.setReplyTo(replyTo);
			datum.setFooter(StringUtils.blankToNull(getParameter(messages[71], false)));
			datum.setSubscriptionConfirmationSubject(StringUtils.blankToNull(
				getParameter(messages[67], false)));
			datum.setSubscriptionConfirmationText(StringUtils.blankToNull(
				getParameter(messages[63], false)));
			datum.setUnsubscriptionConfirmationSubject(StringUtils.blankToNull(
				getParameter(messages[73], false)));
			datum.setUnsubscriptionConfirmationText(StringUtils.blankToNull(
				getParameter(messages[66], false)));
			datum.setAllowSelfSubscriptions(getBooleanParam(messages[65],
				false));

			// The create path shows the new list by passing its name as the list id. With
			// debugFlag zero it returns here, before reaching the update call.
			if (mlid == null) { // Create action
				service.createMailingList(m_userKey, datum);
				addMessage(messages[72], name);
				showMailingList(name);
				if (debugFlag == 0) {
					return;
				}
			}

			// The update path stores the datum under the existing mlid, calls startServices and
			// then shows the overview of all lists.
			service.setMailingList(m_userKey, datum, mlid);
			addMessage(messages[69]);
			appContext.startServices();
			listAllMailingLists();
			return;
		}

		/**
		 * Deletes the list named by messages[16], reports it and calls startServices before
		 * showing the overview.
		 */
		private void deleteMailingList()
				throws Exception {
			String mlid = getParameter(messages[16]);
			service.deleteMailingList(m_userKey, mlid);
			addMessage(messages[45], mlid);
			appContext.startServices();
			listAllMailingLists();
		}

		/**
		 * Creates a fresh upload name in the user's file store and writes the CSV export through a
		 * BufferedWriter. The message names the file and the list id plus suffix messages[26].
		 */
		private void exportCsv()
				throws Exception {
			String mlid = getParameter(messages[16]);
			String file = appContext.getFileStore().createUploadName(getUserMgr());
			Writer writer = new
			BufferedWriter(appContext.getFileStore().openWriter(getUserMgr(),
				file));
			service.exportCSV(m_userKey, mlid, writer);
			// Closing flushes the buffered writer, so the file is complete in the store before the
			// message points the user at it.
			writer.close();
			addMessage(messages[25], file,
				mlid + messages[26]);
		}

		/**
		 * Imports addresses into the list messages[16] from the files that appContext places in a
		 * temporary folder. The folder name joins messages[75] with the current milliseconds, so
		 * imports in different milliseconds get different folders. Every non-newline CSV item is
		 * added and counted; files holding 3 and 2 addresses report 5.
		 */
		private void importCsv()
				throws Exception {
			int debugFlag1 = debugFlag;
			String mlid = getParameter(messages[16]);

			String tmpDir = messages[75] +
					System.currentTimeMillis();
			// appContext is asked, through entries 76 and 77 with the user key and folder, to fill
			// tmpDir. Only then are its files listed.
			appContext.invokeWithTwoArgs(messages[76],
				messages[77], m_userKey, tmpDir);
			String[] importFiles = listFiles(tmpDir);
			UserAccount myAcct = getUserMgr();
			getUserKey();

			InputStream inputStream = null;

			int numaddress = 0;

			try {
				for (int importIndex = 0; importIndex < importFiles.length;
						importIndex++) {
					inputStream = appContext.getFileStore()
							.openStream(myAcct,
								tmpDir + '/' + importFiles[importIndex]);

					CsvLineIterator cls = new CsvLineIterator(inputStream);

					while (cls.hasNext()) {
						String item = (String) cls.next();

						if (!item.equals("\n")) {
							service.addMailingListAddress(getUserKey(), mlid, item);
							numaddress++;
						}

						if (debugFlag1 != 0) {
							break;
						}
					}

					// Each stream is closed after its file is read. inputStream keeps only the
					// latest one, so the catch block closes just the file in progress.
					inputStream.close();

					if (debugFlag1 != 0) {
						break;
					}
				}

				// The folder is removed recursively on success, and the catch block removes it on
				// failure too, so the temporary files are cleaned up on both paths.
				appContext.getFileStore()
						.removeDirectory(myAcct, tmpDir, true);
			}
			 catch (Throwable exception) {
				// Cleanup errors are logged rather than thrown, so the original Throwable is still
				// rethrown, wrapped in WrappedException2.
				try {
					if (inputStream != null) {
						inputStream.close();
					}

					// setState(2) is applied to appContext before the failed import's folder is
					// removed.
					appContext.setState(2);
					appContext.getFileStore()
							.removeDirectory(myAcct, tmpDir, true);
				}
				 catch (Exception ex) {
					logger.logException(0, ex);
				}

				throw new WrappedException2(exception);
			}

			addMessage(messages[74], numaddress);
			listPage(); // Reload address
		}


		/**
		 * Splits the list address messages[6] at the first '@'. The local part is the list id and
		 * the domain part picks the owning account. For example "x@y" gives lmCtl "x" and server
		 * "y". An address without '@' leaves parse[1] null and fails with messages[47].
		 */
		private void confirmSubscribe()
				throws Exception {
			String email = getParameter(messages[6]);

			String[] parse = StringUtils.splitAtFirstIndex(email, '@');

			String server = parse[1];

			if (server == null) {
				throw new FreedomException(messages[47], email);
			}

			String lmCtl = parse[0];

			UserKey userKey = appContext.getSettings().getAccount(appContext.getSettings().findDomain(server)).getUserKey();

			MailingListDatum listDatum = MailingListManager.instance.getMailingList(
				userKey, lmCtl);


			// Lists that disallow self-subscription are refused before anything reaches the
			// request.
			if (!listDatum.getAllowSelfSubscriptions()) {
				throw new FreedomException(messages[13]);
			}

			request.setAttribute(messages[6], email);
			request.setAttribute(messages[12], listDatum);
			request.setAttribute(messages[9], Boolean.TRUE);

			setTemplate(messages[78]);
		}

		/**
		 * Makes the same lookup and self-subscription check as confirmSubscribe and sets the same
		 * attributes. It differs only in rendering template messages[46].
		 */
		private void confirmSubscribeRedirect()
				throws Exception {
			String email = getParameter(messages[6]);

			String[] parse = StringUtils.splitAtFirstIndex(email, '@');

			String server = parse[1];

			if (server == null) {
				throw new FreedomException(messages[47], email);
			}

			String lmCtl = parse[0];

			UserKey userKey = appContext.getSettings().getAccount(appContext.getSettings().findDomain(server)).getUserKey();

			MailingListDatum listDatum = MailingListManager.instance.getMailingList(
				userKey, lmCtl);


			if (!listDatum.getAllowSelfSubscriptions()) {
				throw new FreedomException(messages[13]);
			}

			request.setAttribute(messages[6], email);
			request.setAttribute(messages[12], listDatum);
			request.setAttribute(messages[9], Boolean.TRUE);

			setTemplate(messages[46]);
		}


		/**
		 * Sends the subscriber a confirmation mail whose link runs command messages[23], which
		 * dispatch routes to subscribeAddress. The subscriber address is checked with
		 * InternetAddress; a parse failure or a null address raises messages[5].
		 */
		private void sendSubscriptionConfirmation()
				throws Exception {
			String email = getParameter(messages[0]);

			InternetAddress iaddr;

			//make sure this is a valid email address
			try {
				iaddr = new InternetAddress(email);
			}
			 catch (AddressException ex) {
				throw new FreedomException(messages[5] + ex.getMessage());
			}

			String address = iaddr.getAddress();

			if (address == null) {
				throw new FreedomException(messages[5] + email);
			}

			String email2 = getParameter(messages[6]);
			String[] parse = StringUtils.splitAtFirstIndex(email2, '@');

			String server = parse[1];

			if (server == null) {
				throw new FreedomException(messages[7]);
			}

			String lmCtl = parse[0];

			UserAccount user = appContext.getSettings().getAccount(appContext.getSettings().findDomain(server));

			MailingListDatum listDatum = MailingListManager.instance.getMailingList(
				user.getUserKey(), lmCtl);

			// The self-subscription check happens before any mail is built, so disabled lists send
			// nothing.
			if (!listDatum.getAllowSelfSubscriptions()) {
				throw new FreedomSecurityException(messages[13],
					messages[15] + email2);
			}

			MailDatum mail = new MailDatum();
			mail.to = email;
			// The mail is addressed from the list address to the subscriber, with the list's
			// confirmation subject.
			mail.from = email2;
			mail.object = listDatum.getSubscriptionConfirmationSubject();

			String redirect;
			QueryBuilder qb = new QueryBuilder(request, response);
			// clearParams runs before the three link parameters are set, and the link is built
			// from servletName as its base.
			qb.clearParams();
			qb.setBaseUrl(servletName);
			qb.setParam(messages[8], messages[23]);
			qb.setParam(messages[6], email2);
			qb.setParam(messages[0], address);
			redirect = request.getContextPath() + '/' + qb.toUrl();
			// Strips one leading slash from the built link. An empty context path gives "/" plus
			// the query, which becomes just the query. A context path "/app" gives "app/" plus the
			// query.
			if (redirect.charAt(0) == '/') { // Strip leading /
				redirect = redirect.substring(1);
			}

			String urlEmb = EmbeddedLinkCodec.encodeLinkUrl(redirect);

			final String link = urlEmb;
			// Every occurrence of the messages[20] token in the confirmation text is replaced by
			// the encoded link.
			mail.message = StringUtils.replaceAll2(listDatum.getSubscriptionConfirmationText(),
				messages[20], link);
			// Sent directly from the list owner's account, under its qualified name.
			MailService.instance.sendNewMailDirect
			(user.getUserKey(), mail,
				user.getQualifiedName(), -1L, null, false, false, null, null, false);
			addMessage(messages[24], email);
			request.setAttribute(messages[9], Boolean.TRUE);
			setTemplate(messages[2]);
		}

		/**
		 * Followed from the confirmation link. requireParam makes both parameters mandatory. The
		 * list is then resolved and its self-subscription flag checked, as in the confirmation
		 * step, before the address is added.
		 */
		private void subscribeAddress()
				throws Exception {
			String email = getParameter(messages[0]);
			String onMailingList = getParameter(messages[6]);

			requireParam(messages[0]);
			requireParam(messages[6]);

			String[] part = StringUtils.splitAtFirstIndex(onMailingList, '@');


			String server = part[1];

			String lmctl = part[0];

			if (server == null) {
				throw new FreedomException(messages[7]);
			}

			UserAccount user = appContext.getSettings().getAccount(appContext.getSettings().findDomain(
				server));

            MailingListDatum mailingList = MailingListManager.instance.getMailingList(
                user.getUserKey(), lmctl);

            if (!mailingList.getAllowSelfSubscriptions()) {
				throw new FreedomSecurityException(messages[13],
					messages[15] + onMailingList);
			}

			MailingListManager.instance.addMailingListAddress(
				user.getUserKey(), lmctl, email);
			addMessage(messages[44], onMailingList);
			request.setAttribute(messages[9], Boolean.TRUE);
			setTemplate(messages[2]);
		}

		/**
		 * Mirrors sendSubscriptionConfirmation, using the unsubscription subject, the messages[4]
		 * placeholder and link command messages[3]. The self-subscription flag is checked when the
		 * link is followed, in unsubscribeAddress.
		 */
		private void sendUnsubscriptionConfirmation()
				throws Exception {
			String email = getParameter(messages[0]);
			InternetAddress iaddr;

			try {
				iaddr = new InternetAddress(email);
			}
			 catch (AddressException ex) {
				throw new FreedomException(messages[5] + ex.getMessage());
			}

			String address = iaddr.getAddress();

			if (address == null) {
				throw new FreedomException(messages[5] + email);
			}

			String email2 = getParameter(messages[6]);
			String[] parse = StringUtils.splitAtFirstIndex(email2, '@');

			String server = parse[1];

			if (server == null) {
				throw new FreedomException(messages[7]);
			}

			String lmCtl = parse[0];

			UserAccount user = appContext.getSettings().getAccount(appContext.getSettings().findDomain(server));
			UserKey userKey = user.getUserKey();
			MailingListDatum listDatum = MailingListManager.instance.getMailingList(
				userKey, lmCtl);
			MailDatum mail = new MailDatum();
			mail.to = email;
			mail.from = email2;
			mail.object = listDatum.getUnsubscriptionConfirmationSubject();

			String redirect;
			QueryBuilder qb = new QueryBuilder(request, response);
			qb.clearParams();
			qb.setBaseUrl(servletName);
			qb.setParam(messages[8], messages[3]);
			qb.setParam(messages[6], email2);
			qb.setParam(messages[0], address);
			redirect = request.getContextPath() + '/' + qb.toUrl();
			if (redirect.charAt(0) == '/') {
				redirect = redirect.substring(1);
			}

			String urlEmb = EmbeddedLinkCodec.encodeLinkUrl(redirect);

			final String link = urlEmb;
			mail.message = StringUtils.replaceAll2(listDatum.getUnsubscriptionConfirmationText(), messages[4], link);
			MailService.instance.sendNewMailDirect
			(user.getUserKey(), mail, user.getQualifiedName(),
				-1L, null, false, false, null, null, false);
			addMessage(messages[1], email);
			request.setAttribute(messages[9], Boolean.TRUE);
			setTemplate(messages[2]);
		}

		/**
		 * Removes the address messages[0] from the list given as a full address in messages[6].
		 * Both parameters are required, and the list's self-subscription flag must be set.
		 */
		private void unsubscribeAddress()
				throws Exception {
			String email = getParameter(messages[0]);
			String email2 = getParameter(messages[6]);

            requireParam(messages[0]);
			requireParam(messages[6]);

			String[] parse = StringUtils.splitAtFirstIndex(email2, '@');

			String server = parse[1];
			String lmctl = parse[0];

			if (server == null) {
				throw new FreedomException(messages[7]);
			}

			UserAccount user = appContext.getSettings().getAccount(appContext.getSettings().findDomain(
				server));

            if (!MailingListManager.instance.getMailingList(user.getUserKey(), lmctl).getAllowSelfSubscriptions()) {
				throw new FreedomSecurityException(messages[13],
					messages[15] + email2);
			}

			MailingListManager.instance.deleteMailingListAddresses(
				user.getUserKey(),
				lmctl, new String[]{email});
			addMessage(messages[14], email2);
			request.setAttribute(messages[9], Boolean.TRUE);
			setTemplate(messages[2]);
		}

		/**
		 * Sets attribute messages[60], then tests the command against the table in a fixed order.
		 * When debugFlag is zero, the first match returns. A command that matches nothing raises
		 * LocalizedException with code 1 and the command string.
		 */
		@Override
		protected void dispatch(String temp)
				throws Exception {
			int debugFlag1 = debugFlag;

			request.setAttribute(messages[60], messages[50]);

			if (temp.equals(messages[56])) {
				confirmSubscribe();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[57])) {
				sendSubscriptionConfirmation();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[23])) {
				subscribeAddress();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[51])) {
				confirmSubscribeRedirect();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[49])) {
				sendUnsubscriptionConfirmation();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[3])) {
				unsubscribeAddress();
				if (debugFlag1 == 0) {
					return;
				}
			}

			// Commands below act on the logged-in user's lists
			m_userKey = getUserKey();

			if (temp.equals(messages[37])) {
				listAllMailingLists();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[39])) {
				listPage();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[54])) {
				importCsv();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[48])) {
				exportCsv();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[52])) {
				newMailingList();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[58])) {
				editMailingList();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[59])) {
				saveMailingList();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[53])) {
				deleteMailingList();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[61])) {
				addAddress();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[62])) {
				deleteAddress();
				if (debugFlag1 == 0) {
					return;
				}
			}

			if (temp.equals(messages[55])) {
				deleteAddresses();
				if (debugFlag1 == 0) {
					return;
				}
			}

			throw new LocalizedException(1, temp);
		}


		/**
		 * For a one-character input, the first character is XORed with 99. Longer inputs come back
		 * unchanged. The char array is the one that xorDecode then changes.
		 */
		private static char[] toXorChars(String str) {
			final char[] strChars = str.toCharArray();
			final int strLen = strChars.length;
			strChars[0] = strLen < 2 ? (char) (strChars[0] ^ (char) 99) : strChars[0];
			return strChars;
		}

		/**
		 * XORs each character in place with a key that cycles through five values by index modulo
		 * 5. Index 7 takes the third key, because 7 % 5 == 2. The result is interned, and the
		 * array passed in is modified, since bos aliases it.
		 */
		private static String xorDecode(char[] bytes) {
			final int len = bytes.length;
			char[] bos = bytes;
			for (int i = 0; len > i; ++i) {
				bos[i] = (char) (bos[i] ^ (char) (i % 5 == 0 /*case 0*/ ? (char) 115 :
					i % 5 == 1 /*case 1*/ ? (char) 83 :
						i % 5 == 2 /*case 2*/ ? (char) 16 :
							i % 5 == 3 /*case 3*/ ? (char) 40 :
								(char) 99));
			}
			return new String(bos).intern();
		}


	} // Handler class

	/**
	 * Returns a new Handler on each call, so m_userKey and m_ml are never shared between handler
	 * instances.
	 */
	@Override
	protected RequestHandler createHandler() {
		return (new Handler());
	}

	/**
	 * The same MailingListManager.instance that the public methods call directly. It is assigned
	 * in the static block.
	 */
	static final MailingListManager service;
	static final String ML_HEADER;
	/**
	 * Set in initialize from the ServletConfig and used as the base URL of the confirmation links.
	 * Because it is static, each initialize call overwrites it. It stays null until the first
	 * initialize.
	 */
	public static String servletName;
	public static final String ML_FOOTER;
	/**
	 * Built inline, unlike most of the constants, which the static block assigns.
	 */
	public static final String ML_END = decryptString(decodeString(""));
	public static final String textHeader;
	public static final String textMeta;
	public static final String textPath = decryptString(decodeString(""));
	public static final String textRoot;
	public static final String textQuery;
	public static final String textOption;
	public static final String m_sBAD_SUB_MESSAGE;
	public static final String[] MAIL_STRINGS;

	static {
		// Each constant is built by passing a literal through decodeString and then decryptString.
		ML_HEADER = decryptString(decodeString(""));
		textMeta = decryptString(decodeString(""));
		textQuery = decryptString(decodeString(""));
		m_sBAD_SUB_MESSAGE = decryptString(decodeString(""));
		ML_FOOTER = decryptString(decodeString(""));
		textHeader = decryptString(decodeString(""));
		textRoot = decryptString(decodeString(""));
		textOption = decryptString(decodeString(""));
		service = MailingListManager.instance;
		// Five strings built the same way as the single constants above.
		MAIL_STRINGS = new String[]{decryptString(decodeString("")), decryptString(decodeString("")),
				decryptString(decodeString("")), decryptString(decodeString("")),
				decryptString(decodeString(""))};
	}

	/**
	 * For a one-character input, the first character is XORed with 50. Longer inputs are returned
	 * unchanged for decryptString to process.
	 */
	private static char[] decodeString(String str) {
		final char[] strChars = str.toCharArray();
		final int strLen = strChars.length;
		strChars[0] = strLen < 2 ? (char) (strChars[0] ^ (char) 50) : strChars[0];
		return strChars;
	}

	/**
	 * XORs each character in place with one of five keys chosen by index modulo 5, then interns
	 * the result. The caller's array is modified, since bos aliases it.
	 */
	private static String decryptString(char[] bytes) {
		final int len = bytes.length;
		char[] bos = bytes;
		for (int i = 0; len > i; ++i) {
			bos[i] = (char) (bos[i] ^ (char) (i % 5 == 0 /*case 0*/ ? (char) 23 :
				i % 5 == 1 /*case 1*/ ? (char) 63 :
					i % 5 == 2 /*case 2*/ ? (char) 13 :
						i % 5 == 3 /*case 3*/ ? (char) 67 :
							(char) 50));
		}
		return new String(bos).intern();
	}

	@Override
	public void initialize(ServletConfig config) throws ServletException {
		// The base class is initialized first, and only then is the servlet name captured for the
		// link URLs.
		super.initialize(config);
		servletName = config.getServletName();
	}

}
