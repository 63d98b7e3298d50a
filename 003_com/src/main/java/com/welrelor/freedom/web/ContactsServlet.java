/*
 * Handles contact-management web requests: the servlet hands each request to a ContactsHandler,
 * whose execute dispatches on an action string to list, search, view, edit, save, delete, copy,
 * move, import or export contacts. Apart from the personal-contact and folder-creation actions,
 * every action first resolves the current folder. It then reuses a listing pager cached under that
 * folder's id, or builds and caches a new one. Mutating actions call ContactService, then
 * appContext.startServices(), and usually end by redisplaying the folder. The static field-name
 * sets limit which stored fields a save may keep, and getPersonalContactId caches the user's
 * personal contact id in the HTTP session.
 */
package com.welrelor.freedom.web;

import com.valnorel.jsp.tags.DateFormatTag;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.calendar.ical.ContactParser;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.LocalizedException;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class ContactsServlet extends BaseServlet {

	/**
	 * Assigned once in init from ContactService.instance and shared by all handlers.
	 * getPersonalContactId and several handler methods read it, so they depend on init having run.
	 * Some handler methods call ContactService.instance directly, which at init time is the same
	 * object.
	 */
	private static ContactService contactService;
	/**
	 * Public and static, so the value comes from whichever instance ran init last.
	 */
	public static String servletName;

    /**
     * Each call builds a new ContactsHandler, so that handler's folderId, contactId, fromCache and
     * listing fields start from their defaults.
     */
    @Override
    protected BaseServlet.RequestHandler createHandler() {
        return new ContactsHandler();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // super.init runs first so the base servlet is set up before this class reads the servlet
        // name and service.
        super.init(config);
        servletName = config.getServletName();
		contactService = ContactService.instance;
    }

	/**
	 * These attribute and field-name constants are built while the class initializes. Static
	 * fields initialize in textual order, so the arrays below may only use constants declared
	 * above them, such as folderFieldKey, folderFieldKeyAlt and lookupKeyEd.
	 */
	public static final String lookupKeyId = decryptString(decodeString(""));
	public static final String contactIdAttr = decryptString(decodeString(""));

	public static final String lookupKeyKd = decryptString(decodeString(""));
	public static final String folderIdAttr = decryptString(decodeString(""));

	public static final String folderFieldKey = decryptString(decodeString(""));
	public static final String lookupKeyMd = decryptString(decodeString(""));
	public static final String lookupKeyNd = decryptString(decodeString(""));
	public static final String lookupKeyOd = decryptString(decodeString(""));
	public static final String lookupKeyPd = decryptString(decodeString(""));
	public static final String lookupKeyQd = decryptString(decodeString(""));
	public static final String lookupKeyRd = decryptString(decodeString(""));
	public static final String lookupKeySd = decryptString(decodeString(""));
	public static final String lookupKeyTd = decryptString(decodeString(""));
	public static final String lookupKeyUd = decryptString(decodeString(""));
	public static final String lookupKeyVd = decryptString(decodeString(""));
	public static final String lookupKeyWd = decryptString(decodeString(""));
	public static final String lookupKeyXd = decryptString(decodeString(""));

	public static final String userKeyAttr = decryptString(decodeString(""));

	public static final String lookupKeyZd = decryptString(decodeString(""));
	public static final String lookupKeyAd = decryptString(decodeString(""));
	public static final String lookupKeyBd = decryptString(decodeString(""));
	public static final String folderFieldKeyAlt = decryptString(decodeString(""));

	public static final String lookupKeyEd = decryptString(decodeString(""));
	public static final String personalContactIdAttr = decryptString(decodeString(""));

	public static final String lookupKeyGd = decryptString(decodeString(""));
	public static final String lookupKeyHd = decryptString(decodeString(""));
	public static final String lookupKeyId2 = decryptString(decodeString(""));
	public static final String lookupKeyJd = decryptString(decodeString(""));

	public static final String lookupKeyKd2 = decryptString(decodeString(""));
	public static final String lookupKeyLd = decryptString(decodeString(""));
	public static final String lookupKeyMd2 = decryptString(decodeString(""));
	public static final String lookupKeyNd2 = decryptString(decodeString(""));
	public static final String lookupKeyOd2 = decryptString(decodeString(""));
	public static final String lookupKeyPd2 = decryptString(decodeString(""));
	public static final String lookupKeyQd2 = decryptString(decodeString(""));
	public static final String lookupKeyRd2 = decryptString(decodeString(""));
	public static final String lookupKeySd2 = decryptString(decodeString(""));

	/**
	 * Field names that count as edited when saveContact runs under the view matching strings[64].
	 * Stored values of fields outside this list are copied back into the contact being saved.
	 */
	private static final String[] folderFieldNames = new String[] {
			folderFieldKey,
			decryptString(decodeString("")),
			folderFieldKeyAlt,
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			lookupKeyEd,
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString(""))
    };

    /**
     * Same role as folderFieldNames, but for the view matching strings[65]; only these 15 names
     * are taken from the request in that view.
     */
    private static final String[] contactFieldNames = new String[] {
			folderFieldKey,
			decryptString(decodeString("")),
			folderFieldKeyAlt,
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString("")),
			decryptString(decodeString(""))
    };

    /**
     * Both sets are built once from the arrays above so saveContact can use contains checks per
     * field.
     */
    private static final Set folderFieldSet = CollectionUtils.toSet(folderFieldNames);
    private static final Set contactFieldSet = CollectionUtils.toSet(contactFieldNames);
    public static final String[] defaultFieldNames =
            new String[] {
                decryptString(decodeString("")),
                decryptString(decodeString("")),
                decryptString(decodeString("")),
                decryptString(decodeString("")),
                decryptString(decodeString("")),
                decryptString(decodeString("")),
                decryptString(decodeString(""))
	};

    /**
     * Looks up the user's personal contact id once and keeps it as a Long in the session under
     * personalContactIdAttr. Later calls in the same session return the cached value without
     * calling the service.
     */
    public static long getPersonalContactId(HttpSession session) throws Exception {
		Long pci = (Long) session.getAttribute(personalContactIdAttr);
        if (pci == null) {
            // The prior state is remembered so that only a call that found state 0 switches it to
            // 1 and later calls restartServices. Any other starting state is left as it was.
            final int oldstate = appContext.getState();
            try {
                if (oldstate == 0) {
                    appContext.setState(1);
                }
                // The user key comes from the session attribute named by userKeyAttrName, not from
                // the handler's userKey field.
                ContactDatum pc = contactService.getPersonalContact((UserKey) session.getAttribute(userKeyAttrName));
                pci = new Long(pc.getId());
                session.setAttribute(personalContactIdAttr, pci);
                if (oldstate == 0) {
                    appContext.restartServices();
                }
            } catch (Throwable t) {
                // Any Throwable from the lookup, including from restartServices, leads to
                // appContext.shutdown().
                appContext.shutdown();
            }
        }
        return pci.longValue();
    }

    /**
     * Per-request state for one contacts action. loadFolder fills folderId, currentFolder and
     * fromCache; loadListing or a cache hit fills listing; execute sets userKey first and
     * contactId before the per-contact actions.
     */
    class ContactsHandler extends BaseServlet.RequestHandler {

		private long folderId;
        private UserKey userKey;
        private long contactId;
		private boolean fromCache;
        private ContactsFolderDatum currentFolder;
        private DatumPager listing;

        /**
         * Resolves the folder named by the request parameter. A missing or zero id means the root
         * datum of kind 3, and with debugFlag 0 that case returns early, so fromCache stays false.
         * For other ids, a cached ContactSearchBlockList for the same folder id supplies the
         * folder and marks fromCache; otherwise the folder is read with getDatum.
         */
        private void loadFolder() throws Exception {
			folderId = getLongParameter(strings[45], false);
			if (folderId == 0L) {
				currentFolder = (ContactsFolderDatum) getRootDatum(3);
				folderId = currentFolder.getId();
				if (debugFlag == 0) {
					request.setAttribute(strings[46], currentFolder);
					return;
				}
			}
			Object obj;
			// The instanceof and folder-id checks reject a pager of another type, or one built for
			// a different folder, stored under the same key.
			if ((obj = getCachedObject(strings[7], folderId)) != null &&
					obj instanceof ContactSearchBlockList &&
					((ContactSearchBlockList) obj).getFolderId() == folderId) {
				currentFolder = ((ContactSearchBlockList) obj).getFolder();
				fromCache = true;
				if (debugFlag != 0) {
					currentFolder = (ContactsFolderDatum) getDatum(folderId, 3);
				}
			} else {
				currentFolder = (ContactsFolderDatum) getDatum(folderId, 3);
			}
            request.setAttribute(strings[46], currentFolder);
        }

        /**
         * Builds or reuses the pager and fetches one page, using the sort value ws2, the order
         * value ws1, page number ws4 and page size ws5. When the order parameter is absent, a
         * default is put into the request attribute strings[15].
         */
        private void loadListing() throws Exception {
            String ws1 = getParameter(strings[28], false);
            if (ws1 == null) {
				request.setAttribute(strings[15], strings[14]);
            }
            String ws2 = getParameter(strings[34], false);

			int ws4 = getPageNumber();
			int ws5 = getIntParameter(strings[17], false);
			String ws3 = getParameter(strings[35], false);

			Datum contacts[];

            // On a cached search folder, the pager stored by searchContacts is reused, so its
            // search criteria carry over to this page.
            if (fromCache) {
                listing = (ContactSearchBlockList) getCachedObject(strings[7], currentFolder.getId());
            }
            // A fresh SearchDatumPager filtered by ws3 is cached under the folder id, so the next
            // request for this folder finds it in execute.
            if (!fromCache || debugFlag != 0) {
                listing = new SearchDatumPager(this, appContext, userKey, currentFolder, ws3);

				cacheObject(strings[7], currentFolder.getId(), listing);
			}
            contacts = listing.fetch(ws2, ws1, ws4, ws5);
            // Only items from a freshly built pager get currentFolder as their would-be parent.
            // With debugFlag 0 every item is assigned; otherwise the loop stops after the first.
            if (!fromCache) {
                for (int i = 0; i < contacts.length; i++) {
					contacts[i].setWouldBeParent(currentFolder);
					if (debugFlag != 0) break;
				}
            }
        }

        /**
         * showList and showContacts differ only in the view name that refreshList stores in
         * request attribute strings[38].
         */
        private void showList() throws Exception {
            refreshList(strings[56]);
        }

        private void showContacts() throws Exception {
            refreshList(strings[40]);
        }

        /**
         * Loads the page, exposes its items, and rebuilds currentFolder's children from the
         * ContactsFolderDatum entries only, then forwards. Search folders (fromCache) go to
         * strings[39] and return when debugFlag is 0; every other case goes to strings[36].
         */
        private void refreshList(String v) throws Exception {
            loadListing();
            Datum contacts[] = listing.getItems();
            request.setAttribute(strings[37], contacts);
            // keep only the folder entries as children of the current folder
            currentFolder.removeAll();
            for (int i = 0; i < contacts.length; i++) {
                Datum c = contacts[i];
				if (c instanceof ContactsFolderDatum) {
					currentFolder.insert(c);
				}
				if (debugFlag != 0) break;
            }
            request.setAttribute(strings[38], v);
            if (fromCache) {
				forward(strings[39]);
                if (debugFlag == 0) return;
            }
            forward(strings[36]);
        }

        /**
         * Looks for contactId among the pager's loaded items. On a miss it asks the pager to load
         * that item and returns the second getItem result without checking it.
         */
        private ContactDatum currentContact()
                throws Exception {
            ContactDatum m = (ContactDatum) listing.getItem(contactId);
            if (m == null) {
                listing.loadItem(contactId);
                m = (ContactDatum) listing.getItem(contactId);
            }
            return m;
        }

        /**
         * viewContact and editContact prepare the same request attribute and parent, and differ
         * only in the target they forward to.
         */
        private void viewContact() throws Exception {
            ContactDatum e = currentContact();
            request.setAttribute(strings[2], e);
            e.setWouldBeParent(currentFolder);
            forward(strings[85]);
        }

        private void editContact() throws Exception {
            ContactDatum e = currentContact();
            request.setAttribute(strings[2], e);
            e.setWouldBeParent(currentFolder);
            forward(strings[5]);
        }

        /**
         * Runs before loadFolder in execute, so it depends only on userKey. The personal contact's
         * id is passed as the argument of message strings[3].
         */
        private void newPersonalContact() throws Exception {
            ContactDatum pc = contactService.getPersonalContact(userKey);
            addMessageWithArg(strings[3], new Long(pc.getId()));
            request.setAttribute(strings[2], pc);
            forward(strings[4]);
        }

        /**
         * Prefills a blank contact from any request parameters named like ContactFields fields.
         * Request attribute strings[47] is set to TRUE when parameter strings[48] is true or when
         * no folder id, or a zero one, was sent.
         */
        private void newContact() throws Exception {
            ContactDatum e = new ContactDatum();
			if (getBooleanParameter(strings[48], false) ||
					getLongParameter(strings[45], false) == 0L) {
                request.setAttribute(strings[47], Boolean.TRUE);
            }
            Hashtable attrs = e.getFields();
            for (int i = 0; i < ContactFields.fieldNames.length; i++) {
                String v = getParameter(ContactFields.fieldNames[i], false);
                if (v != null) {
                    attrs.put(ContactFields.fieldNames[i], v);
                }
				// With debugFlag nonzero, only the first field name is examined.
				if (debugFlag != 0) break;
            }
            e.setWouldBeParent(currentFolder);
            request.setAttribute(strings[2], e);
            forward(strings[5]);
        }

		/**
		 * The delete goes through the service using the folder's id path. currentFolder is then
		 * fetched again after expireDatum(3), replacing the instance loaded before the change. The
		 * count message uses ids.length, so an empty selection reports 0.
		 */
		private void deleteSelected() throws Exception {
			long[] ids = getSelectedIds();
			contactService.delete(userKey, currentFolder.getIdPath(), ids);
			appContext.startServices();
			expireDatum(3);
			currentFolder = (ContactsFolderDatum) getDatum(currentFolder.getId(), 3);
			addCountMessage(strings[43], ids.length);
			showContacts();
		}

		/**
		 * The target folder id comes from parameter strings[0]. The message receives the count and
		 * the target's localized display name, and the list shown afterwards is still the source
		 * folder.
		 */
		private void copySelected() throws Exception {
			long[] ids = getSelectedIds();
			ContactsFolderDatum targetFolder =
					(ContactsFolderDatum) getDatum(getIdParameter(strings[0]), 3);
			contactService.copy(userKey, currentFolder.getIdPath(),
					targetFolder.getIdPath(), ids);
			appContext.startServices();
			expireDatum(3);
			currentFolder = (ContactsFolderDatum) getDatum(currentFolder.getId(), 3);
			addFormattedMessage(strings[49], new Object[] {
				new Integer(ids.length),
				targetFolder.getDisplayName(getLocalizedPrefix())
			});
			showContacts();
		}

		/**
		 * Follows the same steps as copySelected, but also calls markDatumsChanged before the
		 * source folder is redisplayed.
		 */
		private void moveSelected() throws Exception {
			long[] ids = getSelectedIds();
			ContactsFolderDatum targetFolder =
					(ContactsFolderDatum) getDatum(getIdParameter(strings[0]), 3);
			contactService.move(userKey, currentFolder.getIdPath(),
					targetFolder.getIdPath(), ids);
			appContext.startServices();
			expireDatum(3);
			currentFolder = (ContactsFolderDatum) getDatum(currentFolder.getId(), 3);
			addFormattedMessage(strings[1], new Object[] {
				new Integer(ids.length),
				targetFolder.getDisplayName(getLocalizedPrefix())
			});
			markDatumsChanged();
			showContacts();
		}

        /**
         * Copies request parameters into the contact's field table. For the two fields named by
         * strings[42] and strings[41], parameter presence (hasParameter) decides whether they are
         * set.
         */
        private void fillFields(ContactDatum e) throws Exception {
            Hashtable attrs = e.getFields();
            for (int i = 0; i < ContactFields.fieldNames.length; i++) {
                String fn = ContactFields.fieldNames[i];
				if (fn.equals(strings[42]) ||
						fn.equals(strings[41])) {
					// these fields are only taken when the request carries them
					if (!hasParameter(fn)) {
						if (debugFlag != 0) break;
						continue;
					}
					attrs.put(fn, getParameter(fn, false));
					// With debugFlag 0 these two fields skip the generic copy below, so each is
					// written once.
					if (debugFlag == 0) continue;
				}
                String v = getParameter(fn, false);
                // Hashtable does not accept null values, so fields with no parameter are left out
                // rather than stored as null.
                if (v != null) {
					attrs.put(ContactFields.fieldNames[i], v);
				}
				if (debugFlag != 0) break;
			}
		}

        /**
         * Builds the contact from request fields, rejects an empty name before any service call,
         * then takes one of three paths: insert a new contact, save the personal contact, or
         * update an existing contact. services start afterwards, and the method either forwards to
         * strings[66] or redisplays the folder.
         */
        private void saveContact() throws Exception {
            ContactDatum e = new ContactDatum();
            fillFields(e);
            if (e.getName().length() == 0) {
                throw new FreedomException(strings[59]);
            }
            // With debugFlag 0, each path ends with break saved, which skips the remaining paths
            // and goes on to startServices.
            saved: {
                if (contactId == 0L) {
					long fid = getLongParameter(strings[0], false);
					inserted: {
						// A zero target folder parameter inserts into currentFolder. Otherwise the
						// target is looked up with getChildByID on the root, a missing one raises
						// FreedomObjectNotFoundException, and currentFolder is replaced so the
						// redisplay shows the target folder.
						if (fid == 0L) {
							e = ContactService.instance.insertContact(userKey, currentFolder.getIdPath(), e);
							if (debugFlag == 0) break inserted;
						}
						currentFolder = (ContactsFolderDatum) ((ContactsFolderDatum) getRootDatum(3)).getChildByID(fid);
						if (currentFolder == null) {
							throw new FreedomObjectNotFoundException(fid);
						}
						request.setAttribute(strings[46], currentFolder);
						e = ContactService.instance.insertContact(userKey, currentFolder.getIdPath(), e);
					}
					addMessage(strings[61]);
					if (debugFlag == 0) break saved;
				}
				// This may be the session's first lookup, in which case getPersonalContactId calls
				// the service and caches the id.
				long pci = getPersonalContactId(getSession());
				if (contactId == pci) {
					UserAccount user = getUserMgr();
					user.markActivity(strings[68]);
					e = contactService.savePersonalContact(userKey, e);
					addMessage(strings[60]);
					addMessageWithArg(strings[62], (Object) e.getFullName());
					if (debugFlag == 0) break saved;
				}
				// Loads the stored contact so its values and id path can be used in the update.
				ContactDatum c = currentContact();
				// fields outside the set edited by the current view keep their stored values
                Set psvSet;
				// Example: under the view matching strings[65], a field not among the 15
				// contactFieldNames that has a stored value is copied into the new contact. The
				// stored value replaces whatever the request sent for that field. Under any other
				// view psvSet is null, and only the request's values are saved.
				String view = getRequestedView();
				if (view.equals(strings[65])) {
					psvSet = contactFieldSet;
				} else if (view.equals(strings[64])) {
					psvSet = folderFieldSet;
				} else {
					psvSet = null;
				}
				if (debugFlag != 0) psvSet = null;
                if (psvSet != null) {
                    Hashtable oldFlds = c.getFields();
                    Hashtable newFlds = e.getFields();
                    for (int i = 0; i < ContactFields.fieldNames.length; i++) {
                        String fn = ContactFields.fieldNames[i];
                        if (!psvSet.contains(fn)) {
                            String fv = (String) oldFlds.get(fn);
                            if (fv != null) {
                                newFlds.put(fn, fv);
                            }
                        }
                        if (debugFlag != 0) break;
					}
				}
                // The update uses the stored contact's own id path, which may differ from
                // currentFolder after a search folder was resolved in execute.
                long[] idPath = c.getIdPath();
				contactService.saveContact(userKey, e, idPath);
                addMessage(strings[67]);
			}
            appContext.startServices();
			// A true value for parameter strings[63] forwards straight to strings[66]; otherwise,
			// or when debugFlag is nonzero, the folder list is shown.
			if (getBooleanParameter(strings[63], false)) {
                forward(strings[66]);
                if (debugFlag == 0) return;
            }
            showContacts();
        }

        /**
         * Deletes the single contactId from currentFolder through the same service call that
         * deleteSelected uses. Unlike deleteSelected, it does not re-fetch the folder.
         */
        private void deleteContact() throws Exception {
            long[] ids = { contactId };
            contactService.delete(userKey, currentFolder.getIdPath(), ids);
            appContext.startServices();
			// note: at this point, currentFolder is unchanged (same as before
			// deleting the contact)
			addMessage(strings[44]);
            showContacts();
        }

        /**
         * Every uploaded file is parsed as contacts and each one is inserted into currentFolder,
         * while ic counts the insertions. The temporary directory is deleted on both success and
         * failure.
         */
        private void importContacts() throws Exception {
            // temporary directory for the files to import
            String dir = strings[50] + System.currentTimeMillis();
            // The directory is created through FileSystemService for this user, but files are read
            // and deleted through appContext's file store.
            FileSystemService.instance.mkdirs(userKey, dir);
            String[] fn = saveUploadedFiles(dir);
            UserAccount user = getUserMgr();
			int ic = 0; // importCount
			long[] idPath = currentFolder.getIdPath();
			InputStream is = null;
			try {
                for (int i = 0; i < fn.length; i++) {
					is = appContext.getFileStore()
							.openFile(user, dir + '/' + fn[i]);
					ContactParser contactParser = new ContactParser();
					// The date pattern comes from the session, so dates in the files are parsed in
					// the user's chosen format.
					String dateFormat = DateFormatTag.getDatePattern(getSession());
					ContactDatum[] contactItems =
							contactParser.parseWithDateFormat(is, dateFormat);
                    for (int j = 0; j < contactItems.length; j++) {
						contactService.insertContact(userKey, idPath, contactItems[j]);
                        ic++;
						if (debugFlag != 0) break;
					}
					// Each stream is closed before the next file is opened. Because is is
					// reassigned per file, the catch block can only close the most recent stream.
					is.close();
					if (debugFlag != 0) break;
                }
				appContext.getFileStore().deleteFile(user, dir, true);
				addCountMessage(strings[51], ic);
				appContext.startServices();
				showContacts();
			} catch (Exception e) {
				// Cleanup sets state 2 and removes the directory. A cleanup failure is only
				// logged, so the original exception is the one rethrown.
				try {
					if (is != null) is.close();
					appContext.setState(2);
					appContext.getFileStore().deleteFile(user, dir, true);
				} catch (Exception e2) {
					logger.logErrorAt(0, e2);
				}
				throw e;
			}
        }

        /**
         * Exports currentFolder to the user's export path, using the two checkboxes for all-fields
         * and remove-after-export. It then offers the result as a download named after the folder
         * plus suffix strings[53].
         */
        private void exportContacts() throws Exception {
			String dir = appContext.getFileStore().getExportPath(getUserMgr());
			boolean allFields = isChecked(strings[55]);
			long[] ecIds = currentFolder.getIdPath();
            boolean removeAfterExport = isChecked(strings[52]);
            ContactService.instance.exportToOutlook(userKey,
					ecIds, dir, allFields, removeAfterExport);
			offerDownload(strings[54], dir, currentFolder.getName() + strings[53]);
		}

		/**
		 * Builds a search listing whose scope folder comes from parameter strings[23]. A zero id,
		 * or one findDatum cannot resolve, falls back to the root folder.
		 */
		private void searchContacts(ContactsFolderDatum folder)
                throws Exception {
            long pfid = getIdParameter(strings[23]);
            ContactsFolderDatum parent;
            found: {
                if (pfid == 0L) {
                    parent = (ContactsFolderDatum) getRootDatum(3);
                    if (debugFlag == 0) break found;
                }
                parent = (ContactsFolderDatum) findDatum(pfid, 3);
                if (parent == null) {
                    parent = (ContactsFolderDatum) getRootDatum(3);
                }
            }
			// Ten search terms are read as name/mode parameter pairs, the next four criteria are
			// null, and the parent's id path limits the scope.
			ContactSearchParameters psv = new ContactSearchParameters(
					getSearchTerm(strings[14], strings[32]),
					getSearchTerm(strings[25], strings[16]),
					getSearchTerm(strings[29], strings[18]),
					getSearchTerm(strings[33], strings[9]),
					getSearchTerm(strings[21], strings[18]),
					getSearchTerm(strings[26], strings[31]),
					getSearchTerm(strings[8], strings[19]),
					getSearchTerm(strings[27], strings[12]),
					getSearchTerm(strings[11], strings[24]),
					getSearchTerm(strings[22], strings[6]),
					null,
					null,
					null,
					null,
					parent.getIdPath());

			listing = new ContactSearchBlockList(
					this, appContext, userKey, folder, psv);

			// phone is set on the same psv object after it has been passed to the
			// ContactSearchBlockList constructor.
			psv.phone = getSearchTerm(strings[13], strings[10]);
			String ws1 = getParameter(strings[28], false);
            // When no order parameter is sent, defaults go into both strings[15] and strings[30].
            if (ws1 == null) {
				request.setAttribute(strings[15], strings[14]);
				request.setAttribute(strings[30], strings[20]);
            }
            String ws2 = getParameter(strings[34], false);
			int ws3 = getPageNumber();
			int ws4 = getIntParameter(strings[17], false);

			// The fetched page stays inside the pager. The pager is cached under the given
			// folder's id, which is the key loadFolder and execute check on later requests.
			listing.fetch(ws2, ws1, ws3, ws4);
            cacheObject(strings[7], folder.getId(), listing);
        }

        /**
         * Creates an unsaved folder datum under the root, with its id taken from parameter
         * strings[45], and fills it with search results. Because searchContacts caches the listing
         * under that id, a later request naming the same folder id is handled in loadFolder as a
         * cached search folder.
         */
        private void createFolder() throws Exception {
            ContactsFolderDatum folder = new ContactsFolderDatum(strings[57]);
            folder.setWouldBeParent(getRootDatum(3));
            folder.setId(getIdParameter(strings[45]));
            searchContacts(folder);
            Datum[] contacts = listing.getItems();
            request.setAttribute(strings[46], folder);
            request.setAttribute(strings[37], contacts);
            request.setAttribute(strings[38], strings[40]);
            forward(strings[58]);
        }

        /**
         * Actions run in a fixed order: newPersonalContact and createFolder run before any folder
         * is loaded; list, show, import and export run after loadFolder; selection actions run
         * once a listing exists; per-contact actions run after contactId is read. An action that
         * matches nothing raises LocalizedException(1, action).
         */
        @Override
        protected void execute(String action) throws Exception {
            UserAccount user = getUserMgr();
            user.markActivity(strings[81]);

			request.setAttribute(strings[83], strings[74]);
			userKey = getUserKey();
            // When debugFlag is nonzero, none of these branches return, so later checks and steps
            // still run.
            if (action.equals(strings[75])) {
                newPersonalContact();
                if (debugFlag == 0) return;
            }
            if (action.equals(strings[76])) {
                createFolder();
                if (debugFlag == 0) return;
            }
			// Everything below reads folderId or currentFolder, so loadFolder must run first.
			loadFolder();
            if (action.equals(strings[56])) {
                showList();
                if (debugFlag == 0) return;
            }
            if (action.equals(strings[40])) {
                showContacts();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[84])) {
				importContacts();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[79])) {
				exportContacts();
				if (debugFlag == 0) return;
			}
			Object obj;
			// A cached pager for the current folder is reused only if it was built for the same
			// folder id. Otherwise loadListing builds and caches a new one.
			if ((obj = getCachedObject(strings[7], currentFolder.getId())) != null &&
					obj instanceof DatumPager) {
                listing = (DatumPager) obj;
				if (listing.getFolderId() != folderId) {
					loadListing();
					if (debugFlag != 0) {
						loadListing();
					}
				}
            } else {
				loadListing();
			}
            if (action.equals(strings[82])) {
				deleteSelected();
                if (debugFlag == 0) return;
            }
            if (action.equals(strings[72])) {
				copySelected();
                if (debugFlag == 0) return;
            }
            if (action.equals(strings[71])) {
				moveSelected();
                if (debugFlag == 0) return;
            }
			// contactId is read only after the selection actions, so those actions work from the
			// selected ids alone.
			contactId = getLongParameter(strings[78], false);
			// A search listing can contain contacts from many folders. The contact's own parent
			// therefore becomes currentFolder, or the root when no contact id was sent. fromCache
			// is then cleared so a later refreshList forwards to strings[36].
			if (fromCache) {
				if (contactId == 0L) {
					currentFolder = (ContactsFolderDatum) getRootDatum(3);
					if (debugFlag != 0) {
						currentFolder =
								(ContactsFolderDatum) ((ContactDatum)
								listing.getItem(contactId)).getAParent();
					}
				} else {
					currentFolder = (ContactsFolderDatum) ((ContactDatum)
							listing.getItem(contactId)).getAParent();
				}
				request.setAttribute(strings[46], currentFolder);
				fromCache = false;
			}
			if (action.equals(strings[69])) {
				viewContact();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[80])) {
				editContact();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[70])) {
				saveContact();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[77])) {
				deleteContact();
                if (debugFlag == 0) return;
            }
			if (action.equals(strings[73])) {
				newContact();
                if (debugFlag == 0) return;
            }
            throw new LocalizedException(1, action);
        }

        /**
         * The handler's text table of 86 entries, indexed by position; the highest index used is
         * 85. Inserting or removing an entry shifts every strings[n] reference after it.
         */
        private static String[] strings =
            {
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt("")),
                xorDecode(decodeToCharsAlt("")), xorDecode(decodeToCharsAlt(""))
            };

        /**
         * Returns the value's characters. For arrays shorter than two characters, the first
         * character is XORed with 27 before xorDecode runs.
         */
        private static char[] decodeToCharsAlt(String value)
        {
            final char[] decodedChars = value.toCharArray();
            if (decodedChars.length < 2)
            {
                decodedChars[0] ^= 27;
            }
            return decodedChars;
        }

        /**
         * XORs each character in place with a key chosen by its index modulo 5, cycling through
         * 83, 25, 38, 102 and 27, then returns the interned result. Callers compare these strings
         * with equals, so interning is not needed for correctness.
         */
        private static String xorDecode(final char[] chars)
        {
            final int len = chars.length;
            for (int idx = 0; len > idx; idx++)
            {
                char ch = chars[idx];
                switch (idx % 5)
                {
                    case 0:
                        ch ^= 83;
                        break;
                    case 1:
                        ch ^= 25;
                        break;
                    case 2:
                        ch ^= 38;
                        break;
                    case 3:
                        ch ^= 102;
                        break;
                    default:
                        ch ^= 27;
                        break;
                }
                chars[idx] = ch;
            }
            return new String(chars).intern();
        }
    }

    /**
     * Declared after the handler class, so it initializes after the constants above. It is read
     * only when getPersonalContactId runs, after class initialization has finished.
     */
    private static String userKeyAttrName = decryptString(decodeString(""));

    /**
     * Works like the handler's xorDecode, but with the five keys '\07', 'Q', 'U', 'O' and '<'. It
     * changes the given array in place and returns an interned string.
     */
    private static String decryptString(final char[] chars)
    {
        final int len = chars.length;
        for (int idx = 0; len > idx; idx++)
        {
            char ch = chars[idx];
            switch (idx % 5)
            {
                case 0:
                    ch ^= '\07';
                    break;
                case 1:
                    ch ^= 'Q';
                    break;
                case 2:
                    ch ^= 'U';
                    break;
                case 3:
                    ch ^= 'O';
                    break;
                default:
                    ch ^= '<';
                    break;
            }
            chars[idx] = ch;
       }
       return new String(chars).intern();
    }

    /**
     * Counterpart of decodeToCharsAlt: arrays shorter than two characters get their first
     * character XORed with 60 before decryptString runs.
     */
    private static char[] decodeString(String value)
    {
        final char[] decodedChars = value.toCharArray();
        if (decodedChars.length < 2)
        {
            decodedChars[0] ^= 60;
        }
        return decodedChars;
    }

}
