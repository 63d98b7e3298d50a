/*
 * Serves the contacts pages by handing each request to a ContactsAction handler, whose dispatch
 * method checks permission, loads the current folder and then routes the action name to listing,
 * search, view, edit, save, delete, copy, move, import or export code. Listings are cached per
 * folder id under one key, so a search page stored by searchContacts is found again by loadFolder,
 * which then sets folderChanged and makes later steps treat the folder as a search result. Actions
 * that change data call the contact service, then serverContext.startup(), and several reload the
 * folder tree before listing again. The string keys for parameters, attributes, views and messages
 * are built at class load by XOR helpers at the end of each class.
 */
package com.welrelor.freedom.web;

import com.valnorel.jsp.tags.DateFormatTag;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.ContactImporter;
import com.welrelor.freedom.files.RemoteFileService;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.CodedException;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * Holds only static state shared by every handler: the contact service and the servlet name, both
 * set in configure.
 */
public class ContactsServlet extends BaseServlet {
	/**
	 * Bound in configure from ContactService.instance; getPersonalContactId is static and reads
	 * it, so configure must have run before that method is called.
	 */
	private static ContactService contactManager;
	
	/**
	 * Overwritten by each configure call with the name from the servlet configuration.
	 */
	public static String servletName;

    /**
     * Each of these keys is assigned exactly once in the static block below during class
     * initialization and never changes afterwards.
     */
    public static final String constantKey03, constantKey04,
                               constantKey05, constantKey06,
                               constantKey07, constantKey08,
						       constantKey09, constantKey10,
						       constantKey11, constantKey12,
						       constantKey13, constantKey14,
						       constantKey15, constantKey16,
						       constantKey17, constantKey18,
						       constantKey19, constantKey20,
						       constantKey21, constantKey22,
						       constantKey23, constantKey24,
						       constantKey25, constantKey26,
						       constantKey28, constantKey29,
						       constantKey30, constantKey31,
						       constantKey32, constantKey33;
	
    public static final String constantKey02, constantKey34, constantKey35,
    						   constantKey36, constantKey37;

    // constantKey37_2 is the session key under which the personal contact id is cached
    public static final String constantKey01, constantKey37_2;

    private static String userKeyAttribute = decodeConstant(toConstantChars(""));

    static {
        // The arrays below read constantKey23, constantKey24 and constantKey25, so this block has
        // to stay above them or those reads would not compile.
        constantKey01 = decodeConstant(toConstantChars("")) ;
        constantKey02 = decodeConstant(toConstantChars("")) ;
        constantKey05 = decodeConstant(toConstantChars("")) ;
        constantKey10 = decodeConstant(toConstantChars("")) ;
        constantKey11 = decodeConstant(toConstantChars("")) ;
        constantKey37 = decodeConstant(toConstantChars(""));
        constantKey36 = decodeConstant(toConstantChars("")) ;
        constantKey09 = decodeConstant(toConstantChars("")) ;
        constantKey12 = decodeConstant(toConstantChars("")) ;
        constantKey06 = decodeConstant(toConstantChars("")) ;
        constantKey29 = decodeConstant(toConstantChars("")) ;
        constantKey16 = decodeConstant(toConstantChars("")) ;
        constantKey26 = decodeConstant(toConstantChars("")) ;
        constantKey23 = decodeConstant(toConstantChars("")) ;
        constantKey20 = decodeConstant(toConstantChars("")) ;
        constantKey30 = decodeConstant(toConstantChars("")) ;
        constantKey34 = decodeConstant(toConstantChars("")) ;
        constantKey31 = decodeConstant(toConstantChars("")) ;
        constantKey15 = decodeConstant(toConstantChars("")) ;
        constantKey08 = decodeConstant(toConstantChars("")) ;
        constantKey07 = decodeConstant(toConstantChars("")) ;
        constantKey19 = decodeConstant(toConstantChars("")) ;
        constantKey13 = decodeConstant(toConstantChars("")) ;
        constantKey22 = decodeConstant(toConstantChars("")) ;
        constantKey28 = decodeConstant(toConstantChars("")) ;
        constantKey14 = decodeConstant(toConstantChars("")) ;
        constantKey04 = decodeConstant(toConstantChars("")) ;
        constantKey33 = decodeConstant(toConstantChars("")) ;
        constantKey17 = decodeConstant(toConstantChars("")) ;
        constantKey18 = decodeConstant(toConstantChars("")) ;
        constantKey32 = decodeConstant(toConstantChars("")) ;
        constantKey03 = decodeConstant(toConstantChars("")) ;
        constantKey37_2 = decodeConstant(toConstantChars("")) ;
        constantKey24 = decodeConstant(toConstantChars("")) ;
        constantKey21 = decodeConstant(toConstantChars("")) ;
        constantKey25 = decodeConstant(toConstantChars("")) ;
        constantKey35 = decodeConstant(toConstantChars("")) ;
    }
    /**
     * Field names that keep their submitted values when saveContact runs in mode keys[50]; it
     * begins with constantKey23, constantKey24 and, further on, constantKey25, which are shared
     * with the other lists.
     */
    private static final String[] allFieldKeys =
        new String[] { constantKey23, decodeConstant(toConstantChars("")) ,
                       constantKey24, decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       constantKey25, decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) };
    /**
     * A shorter list with the same first entries, used for saveContact in mode keys[47].
     */
    private static final String[] personalFieldKeys =
        new String[] { constantKey23, decodeConstant(toConstantChars("")) ,
        			   constantKey24, decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars(""))  };
    /**
     * In saveContact a field inside the chosen set keeps its submitted value, while a field
     * outside it is overwritten with its stored value when one exists; ignoredFieldsForPersonal is
     * built from allFieldKeys and ignoredFieldsForCopy from personalFieldKeys.
     */
    private static final Set ignoredFieldsForPersonal = ArrayUtils.toSet(allFieldKeys),
                             ignoredFieldsForCopy = ArrayUtils.toSet(personalFieldKeys);


    public static final String[] searchFieldKeys =
        new String[] { decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) ,
                       decodeConstant(toConstantChars("")) };

    /**
     * Each call returns a new handler, so its per-request fields start at their defaults and are
     * not shared with other handlers.
     */
    protected BaseHandler createHandler()
    {
        return new ContactsAction();
    }

    /**
     * Returns the personal contact id, caching it as a Long in the session so only the first call
     * per session reaches the contact service.
     */
    public static long getPersonalContactId(HttpSession session) throws Exception
    {
   		Long personalContactId = (Long)session.getAttribute(constantKey37_2);
   		if (personalContactId == null) {
	        // If the server context is in state 0, it is raised to 1 for the lookup and shutdown()
	        // is called afterwards; in any other state the context is left as it is.
	        int state = serverContext.getState();
	        try { 	            	
	        	if (state == 0) 
	        		serverContext.setState(1);
	           
	        	ContactDatum personalContact = contactManager.getPersonalContact((UserKey)session.getAttribute(userKeyAttribute));
	        	personalContactId = new Long(personalContact.getId());
		        
		        // Stored before any shutdown, so the cached value survives even if the steps after
		        // it throw.
		        session.setAttribute(constantKey37_2, personalContactId);
		        
		        if (state == 0) {
		        	serverContext.shutdown();
		        }   		        	
		    } 
		    catch (Throwable t) {
		       // Any Throwable, from the service call or the UserKey cast, triggers restart(), and
		       // nothing is cached, so the next call retries the lookup.
		       serverContext.restart();
		    }
        }      
    	return personalContactId;
    }

    /**
     * Runs the base configuration first, then records the servlet name and binds the shared
     * contact service used by every handler.
     */
    public void configure(ServletConfig a_config) throws ServletException
    {
        super.configure(a_config);
        servletName = a_config.getServletName();
        
        contactManager = ContactService.instance;
    }

    /**
     * Returns the input's characters; when the input is shorter than two characters, its first
     * character is XORed once before being returned.
     */
    private static char[] toConstantChars( final String inStr ) {
        char[] outChars;

        outChars = inStr.toCharArray();
        if ( outChars.length < 2 ) {
            outChars[0] ^= 0x7f;
        }

        return( outChars );
    }

    /**
     * XORs each character in place with one of five values picked by its index modulo 5, so the
     * values repeat in a cycle; index 7, for example, uses the same value as index 2. The result
     * is interned, and the caller's array is changed.
     */
    private static String decodeConstant( final char[] inChars ) {
        char[] outChars;

        outChars = inChars;

        for (int idx = 0, len = inChars.length; len > idx; idx++) {
            char xorVal = 0;

            switch (idx % 5) {
                case 0:
                    xorVal = 0x3c;
                    break;
                case 1:
                    xorVal = 0x10;
                    break;
                case 2:
                    xorVal = 0x7a;
                    break;
                case 3:
                    xorVal = 0x7a;
                    break;
                default:
                    xorVal = 0x7f;
                    break;
            }

            outChars[idx] ^= xorVal;
        }

        return( new String( outChars ).intern() );
    }

    /**
     * Per-handler request state: dispatch sets userKey, loadFolder sets folderId, currentFolder
     * and folderChanged, and prepareListing or searchContacts sets listing. Most action methods
     * assume this order has already run.
     */
    class ContactsAction extends BaseHandler
    {
        /**
         * Taken from parameter keys[44]; when that is 0 it becomes the root contacts folder's id.
         */
        private long folderId;
        private UserKey userKey;
        /**
         * Read in dispatch from keys[77] only after the bulk actions are handled; in saveContact,
         * 0 means a new contact is being added.
         */
        private long contactId;
        /**
         * True when the current folder is a cached search folder; prepareListing then reuses the
         * cached ContactSearchPage, and dispatch resets it once a real folder has been chosen.
         */
        private boolean folderChanged;
        private ContactsFolderDatum currentFolder;
        /**
         * The page currently in use: a new PreferenceStore, a cached DatumListing or a
         * ContactSearchPage built by searchContacts.
         */
        private DatumListing listing;

        /**
         * Every method indexes this array by position, so inserting or reordering entries would
         * shift each keys[n] reference.
         */
        private static String[] keys = {
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars("")), xorDecode(toXorChars("")),
                xorDecode(toXorChars(""))};

        /**
         * Resolves currentFolder from the request: id 0 means the type-3 root folder; otherwise a
         * cached search page for that id supplies its search folder, and failing that the folder
         * is looked up by id. Either way the folder is published as attribute keys[51].
         */
        private void loadFolder() throws Exception
        {
          folderId = getLongWithFlag(keys[44], false);
          if (folderId == 0) {
        	currentFolder = (ContactsFolderDatum)getRootFolder(3);
            folderId = currentFolder.getId();
            request.setAttribute(keys[51], currentFolder);
          }
          else {
  			// The cached entry counts only if it is a ContactSearchPage for this exact folder id;
  			// a plain cached listing for the same id falls through to a normal folder lookup.
  			Object cachedListing = getCached(keys[15], folderId);
  			if (cachedListing != null && cachedListing instanceof ContactSearchPage && ((ContactSearchPage)cachedListing).getFolderId() == folderId)             
  			{
  			    ContactSearchPage listing = (ContactSearchPage)cachedListing;
  			    currentFolder = listing.getSearchFolder();
  			    // Tells prepareListing and showView that this is a search result rather than a
  			    // stored folder.
  			    folderChanged = true;
  			} else {
       		currentFolder = (ContactsFolderDatum)getFolder(folderId, 3);
  			}

            request.setAttribute(keys[51], currentFolder);
        }
      }

        /**
         * Builds or reuses the listing for currentFolder, then fetches one page using the sort
         * column, sort order, start offset and page size from the request.
         */
        private void prepareListing() throws Exception
        {
        String sortOrder = getStringWithFlag(keys[22], false);
                        // Without a sort order in the request, attribute keys[24] is set to
                        // keys[21] as the default.
                        if (sortOrder == null) {
                    request.setAttribute(keys[24], keys[21]);
                        }
        String columnName = getStringWithFlag(keys[7], false);
        int pageStart = getStartOffset();
        int page_SIZE = getIntWithFlag(keys[13], false);
        String mode = getStringWithFlag(keys[85], false);

          // A search folder reuses its cached page; a normal folder gets a new PreferenceStore for
          // the requested mode, cached under the folder id and replacing any earlier listing for
          // that id.
          if (folderChanged) {
            listing =  (ContactSearchPage)getCached(keys[15], currentFolder.getId());
          }
          else {
              listing = new  PreferenceStore(this, serverContext, userKey, currentFolder, mode);
              putCached(keys[15], currentFolder.getId(), listing);
          }
                Datum[] items = listing.fetchPage(columnName, sortOrder, pageStart, page_SIZE);

          // search results keep their own parent folders
          if (!folderChanged) {
            // Each fetched item gets currentFolder as its would-be parent; search results skip
            // this because their items belong to various folders.
            for (int i = 0; i < items.length; i++) {
              Datum item = items[i];
          item.setWouldBeParent(currentFolder);
            }
          }
        }

        /**
         * Lists the folder view; it differs from listContacts only in the view name passed to
         * showView.
         */
        private void listFolder() throws Exception
        {
          showView(keys[76]);
        }

        /**
         * Shared by most actions to end the request with the refreshed contact list.
         */
        private void listContacts() throws Exception
        {
          showView(keys[60]);
        }

        /**
         * Calls prepareListing again, so the page reflects any change made earlier in the request,
         * then publishes the items under attribute keys[38].
         */
        private void showView(String a_viewName) throws Exception
        {
          prepareListing();

          Datum[] children = listing.getItems();

          request.setAttribute(keys[38], children);

          // Update the current folder's children
          currentFolder.removeAll();

          // The folder's children are rebuilt from the page just fetched, and only folder entries
          // are inserted; contacts are not added as children.
          for (int i = 0; i < children.length; i++) {
        Datum child = children[i];
          if (child instanceof ContactsFolderDatum)
          currentFolder.insert(child);
          }

          // The view name goes in attribute keys[35]; the forward target depends only on
          // folderChanged: keys[37] for a search folder and keys[36] otherwise.
          request.setAttribute(keys[35], a_viewName);

          if (folderChanged)
          {
            forward(keys[37]);
          }
          else
          {
              forward(keys[36]);
          }
        }

        /**
         * Looks the contact up in the current listing and, if it is missing, asks the listing to
         * load it and looks it up once more.
         */
        private ContactDatum getCurrentContact() throws Exception
        {
        ContactDatum contact = (ContactDatum)listing.getById(contactId);
        if (contact == null) {
          // load the contact into the listing, then look it up again
              listing.ensureLoaded(contactId);
          contact = (ContactDatum)listing.getById(contactId);
        }
        return contact;
        }

        /**
         * Forwards to keys[34]; viewContact performs the same steps but forwards to keys[42].
         */
        private void editContact() throws Exception
        {
          ContactDatum contact = getCurrentContact();;
          request.setAttribute(keys[31], contact);
          contact.setWouldBeParent(currentFolder);
          forward(keys[34]);
        }

        private void viewContact() throws Exception
        {
        // Sets currentFolder as the would-be parent before forwarding, just as editContact does.
        ContactDatum contact = getCurrentContact();;
          request.setAttribute(keys[31], contact);
          contact.setWouldBeParent(currentFolder);
          forward(keys[42]);
        }

        /**
         * Fetches the personal contact directly from the service with the handler's userKey
         * instead of the session cache, and reports its id in message keys[32] before forwarding
         * to keys[30].
         */
        private void showPersonalContact() throws Exception
        {
          ContactDatum personalContact = contactManager.getPersonalContact(userKey);
          addMessage(keys[32], new Long(personalContact.getId()));          
          request.setAttribute(keys[31], personalContact);
        forward(keys[30]);
        }

        /**
         * Builds an unsaved contact prefilled from request parameters and forwards it to the same
         * page as viewContact.
         */
        private void addContact() throws Exception
        {
          ContactDatum contact = new ContactDatum();

          // The flag keys[43] is set when parameter keys[41] is present or the folder parameter is
          // 0, for example when no folder id was sent.
          if (hasParamWithFlag(keys[41], false) || getLongWithFlag(keys[44], false) == 0) {
            request.setAttribute(keys[43], Boolean.TRUE);
          }

          Hashtable fields = contact.getFields();

          // Only parameters that are present are copied, so absent fields stay unset in the new
          // contact.
          for (int i = 0; i < ContactFields.fieldNames.length; i++) {
        String value = getStringWithFlag(ContactFields.fieldNames[i], false);
            if (value != null) fields.put(ContactFields.fieldNames[i], value);
          }
          contact.setWouldBeParent(currentFolder);
          request.setAttribute(keys[31], contact);
          forward(keys[42]);
        }

        /**
         * Deletes the indexed contacts from currentFolder, then reloads the type-3 folder tree and
         * fetches currentFolder again from the new tree, because the old object came from the tree
         * as it was before the reload.
         */
        private void deleteContacts() throws Exception
        {
        long[] ids = getIndexedLongsAll();

          contactManager.delete(userKey, currentFolder.getIdPath(), ids);
          serverContext.startup();
          // we have to reload the folder
          reloadFolder(3);
          // set current folder from new root tree
        currentFolder = (ContactsFolderDatum)getFolder(currentFolder.getId(), 3);

          // The message reports how many ids were requested for deletion.
          addMessage(keys[29], ids.length);
          listContacts();
        }

        /**
         * Copies the indexed contacts into the folder named by keys[40]; that parameter is read
         * with getLong, not the optional getLongWithFlag used elsewhere.
         */
        private void copyContacts() throws Exception
        {
        long[] ids = getIndexedLongsAll();

        long targetFolderId = getLong(keys[40]);
        ContactsFolderDatum targetFolder = (ContactsFolderDatum)getFolder(targetFolderId, 3);

          // Both id paths go to the service; after startup the folder tree is reloaded so counts
          // and children reflect the copy.
          contactManager.copy(userKey, currentFolder.getIdPath(), targetFolder.getIdPath(), ids);
          serverContext.startup();
          // reload the contact folders
          reloadFolder(3);
          // set current folder from new root tree
        currentFolder = (ContactsFolderDatum)getFolder(currentFolder.getId(), 3);

          // The message takes the contact count and the target folder's name in the request's
          // locale.
          addMessage(keys[61], new Object[] { new Integer(ids.length), targetFolder.getDisplayName(getLocale()) });
        listContacts();
        }

        /**
         * Same flow as copyContacts, but it also calls onFolderTreeChanged before listing.
         */
        private void moveContacts() throws Exception
        {
        long[] ids = getIndexedLongsAll();

        long targetFolderId = getLong(keys[40]);
        ContactsFolderDatum targetFolder = (ContactsFolderDatum)getFolder(targetFolderId, 3);

          contactManager.move(userKey, currentFolder.getIdPath(), targetFolder.getIdPath(), ids);
          serverContext.startup();
          // reload the contact folders
          reloadFolder(3);
          // set current folder from new root tree
        currentFolder = (ContactsFolderDatum)getFolder(currentFolder.getId(), 3);

          addMessage(keys[39], new Object[] { new Integer(ids.length), targetFolder.getDisplayName(getLocale()) });
          onFolderTreeChanged();
        listContacts();
        }

        /**
         * Copies submitted values into the contact's field table; the two special fields are taken
         * whenever their parameter exists, while every other field is set only when its value is
         * non-null.
         */
        private void fillFields(ContactDatum contact) throws Exception
        {
          Hashtable fields = contact.getFields();

          for (int i = 0; i < ContactFields.fieldNames.length; i++) {
        String fieldName = ContactFields.fieldNames[i];
        if (fieldName.equals(keys[59]) ||
        	fieldName.equals(keys[58])) {
        	// these two fields are only taken over when editable
        	if (hasParam(fieldName)) {
               fields.put(fieldName, getStringWithFlag(fieldName, false));
        	}
          } else {
        	String value = getStringWithFlag(fieldName, false);
            if (value != null) fields.put(ContactFields.fieldNames[i], value);
          }
        }
        }

        /**
         * Saves the submitted contact in one of three ways: a new contact when contactId is 0, the
         * personal contact when contactId matches the session's personal id, or an existing
         * contact otherwise.
         */
        private void saveContact() throws Exception
        {
          ContactDatum contact = new ContactDatum();
          fillFields(contact);

          // Mandatory field: contact name
        if (contact.getName().length() == 0)
        throw new FreedomException(keys[49]);

          if (contactId == 0)
	      {
	        // if contact id is 0 then add a new contact
	      long parentId = getLongWithFlag(keys[40], false);
	        // Parameter keys[40] is optional here; 0 keeps currentFolder as the target folder.
	        if (parentId == 0)
	        {
	          contact = ContactService.instance.insertContact(userKey, currentFolder.getIdPath(),contact);
	        }
	        else {
	          // locate the folder we wish to create the contact in
	          ContactsFolderDatum folder = (ContactsFolderDatum)getRootFolder(3);
	          // The target is searched among the root folder's descendants via getChildByID;
	          // replacing currentFolder makes the list shown afterwards be the folder that
	          // received the contact.
	          currentFolder = (ContactsFolderDatum)folder.getChildByID(parentId);
	          if (currentFolder == null) throw new FreedomObjectNotFoundException(parentId);
	          request.setAttribute(keys[51], currentFolder);
	          contact = ContactService.instance.insertContact(userKey,currentFolder.getIdPath(),contact);
	        }
	          addMessage(keys[53]);
	      } else if (contactId == ContactsServlet.getPersonalContactId(getSession())){
	         	// The permission check keys[55] throws before anything is saved; comparing ids
	         	// here also fills the session cache on first use.
	         	currentUser().checkPermission(keys[55]);
	        	contact = contactManager.savePersonalContact(userKey, contact);
	          addMessage(keys[52]);
	          addMessage(keys[57], contact.getFullName());
	      } else {
	        // else we are editing an existing contact, save the changes
	        ContactDatum current = getCurrentContact();
	        // Mode keys[47] selects the copy set, keys[50] the personal set, and any other mode
	        // leaves ignoredFields null, so all submitted fields are saved.
	        String mode = getMode();
	        Set ignoredFields = null;
	        if (mode.equals(keys[47])) {
	          ignoredFields = ignoredFieldsForCopy;
	        } else if (mode.equals(keys[50])) {
	          ignoredFields = ignoredFieldsForPersonal;
	        }
	        // fields outside the set keep their stored values
	        if (ignoredFields != null) {
	          Hashtable  currentFields = current.getFields();
	          Hashtable  newFields = contact.getFields();
	          // Example in mode keys[47]: a field in personalFieldKeys keeps its submitted value;
	          // a field outside the set whose stored value is "X" is saved as "X"; a field outside
	          // the set with no stored value keeps what was submitted.
	          for (int i = 0; i < ContactFields.fieldNames.length; i++) {
	            String fieldName = ContactFields.fieldNames[i];
	            if (! ignoredFields.contains(fieldName)) {
	              String value = (String)currentFields.get(fieldName);
	              if (value != null) newFields.put(fieldName, value);
	            }
	          }
	        }
	           // The stored contact's own id path is used, so the contact stays in its folder
	           // whatever currentFolder is.
	           long[] idPath = current.getIdPath();
	          contactManager.saveContact(userKey, contact, idPath);
	          addMessage(keys[54]);
	      }
          // After the context starts up, parameter keys[56] sends the user to keys[48]; otherwise
          // the contact list is shown.
          serverContext.startup();
          if (hasParamWithFlag(keys[56], false)) {
        forward(keys[48]);
          } else {
              listContacts();
          }
        }

        /**
         * Deletes the single contactId from currentFolder; unlike deleteContacts, it does not
         * reload the folder tree before listing.
         */
        private void deleteContact() throws Exception
        {
          long[] ids = new long[1];
          ids[0] = contactId;

          contactManager.delete(userKey, currentFolder.getIdPath(), ids);
          serverContext.startup();
          addMessage(keys[33]);
          listContacts();
        }

        /**
         * Saves the uploads to a temporary folder, imports every contact from each file into
         * currentFolder, deletes the folder and lists the result.
         */
        private void importContacts() throws Exception
        {
    	  // The folder name ends with the current time in milliseconds, which keeps it distinct
    	  // between uploads made at different moments.
    	  String tempFolderName = keys[46] + System.currentTimeMillis();
          RemoteFileService.instance.mkdirs(userKey, tempFolderName);
          String[] fileNames = saveUploadedFiles(tempFolderName);
          UserAccount account = currentUser();
          int count = 0;
          long[] folderIdPath = currentFolder.getIdPath();
          InputStream in = null;

          try {
	        // Each file is opened through the server file system and parsed with the date pattern
	        // held in the session.
	        for (int i = 0; i < fileNames.length; i++) {
	          in = serverContext.getFileSystem().openStream(account,
	          				tempFolderName + '/' + fileNames[i]);

	          ContactDatum[] contacts = (new ContactImporter()
	          				).importContactsWithFormat(in, DateFormatTag.getDatePattern(getSession()));
	          for (int j = 0; j < contacts.length; j++) {
	            contactManager.insertContact(userKey, folderIdPath, contacts[j]);
	            count++;
	          }
	          // Closed per file, so only the stream of the file being processed is open when an
	          // error occurs.
	          in.close();
	        }
	        serverContext.getFileSystem().delete(account, tempFolderName, true);
	        // The count spans all files; for example, files holding 3 and 4 contacts report 7.
	        addMessage(keys[45], count);
	        serverContext.startup();
	        listContacts();
          } catch (Exception e) {
	          // On failure, the open stream is closed, the context is set to state 2 and the
	          // temporary folder is deleted; errors during this cleanup are only logged, so the
	          // original exception is the one rethrown.
	          try {
	          if (in != null) in.close();
	          serverContext.setState(2);
	          serverContext.getFileSystem().delete(account, tempFolderName, true);
	          } catch (Exception ignore) {
	        	  logger.logException(0, ignore);
	      }
	      throw e;
	     }
        }

        /**
         * Writes the current folder's contacts to a new export file and reports the file name
         * together with the folder name plus suffix keys[62] in message keys[64].
         */
        private void exportContacts() throws Exception
        {
          String fileName = serverContext.getFileSystem().createExportFile(currentUser());
          // Both options depend only on whether the parameter is present, not on its value.
          boolean inUnicode = hasParam(keys[63]);
          long[] folderIdPath = currentFolder.getIdPath();
          boolean onlyEmail = hasParam(keys[65]);
          ContactService.instance.exportToOutlook(userKey, folderIdPath, fileName, inUnicode, onlyEmail);
          addMessage(keys[64], fileName, currentFolder.getName() + keys[62]);
        }

        private void searchContacts(ContactsFolderDatum searchFolder) throws Exception
        {

          ContactsFolderDatum parentFolder = null;
          // Parent id 0, or an id that finds no folder, falls back to the type-3 root folder, so
          // the search always has an id path to start from.
          long parentFolderId = getLong(keys[18]);
          if (parentFolderId == 0)
          {
        parentFolder = (ContactsFolderDatum)getRootFolder(3);
          }
          else
          {
        parentFolder = (ContactsFolderDatum)getFolder(parentFolderId, 3);
            if (parentFolder == null) parentFolder = (ContactsFolderDatum)getRootFolder(3);
          }
          // Each criterion uses its request value or a fixed default key, the four null slots are
          // left empty, and the parent folder's id path limits the search.
          ContactSearchParameters searchParameters =
          new ContactSearchParameters(getStringOrDefault(keys[21], keys[0]),
                          getStringOrDefault(keys[5], keys[28]),
                          getStringOrDefault(keys[6], keys[1]),
                          getStringOrDefault(keys[19], keys[23]),
                          getStringOrDefault(keys[12], keys[1]),
                          getStringOrDefault(keys[8], keys[14]),
                          getStringOrDefault(keys[3], keys[25]),
                          getStringOrDefault(keys[10], keys[4]),
                          getStringOrDefault(keys[2], keys[27]),
                          getStringOrDefault(keys[11], keys[17]),
                          null,
                          null,
                          null,
                          null,
                          parentFolder.getIdPath());

          listing = new ContactSearchPage(this, serverContext,  userKey, searchFolder,searchParameters);
          // The phone criterion is set after the listing has been constructed with these
          // parameters and before the page is fetched.
          searchParameters.phone = getStringOrDefault(keys[26], keys[16]);

          // With no sort order in the request, two default attributes are set: keys[24] and
          // keys[20].
          String sortOrder = getStringWithFlag(keys[22], false);
              if (sortOrder == null) {
                request.setAttribute(keys[24], keys[21]);
                  request.setAttribute(keys[20], keys[9]);
          }
          String columnName = getStringWithFlag(keys[7], false);
          int pageStart = getStartOffset();
          int page_SIZE = getIntWithFlag(keys[13], false);
          // The page is fetched and then cached under the search folder's id, which lets
          // loadFolder recognize that id on later requests and set folderChanged.
          listing.fetchPage(columnName, sortOrder, pageStart, page_SIZE);
          // Store the page so later requests can reuse it
          putCached(keys[15], searchFolder.getId(), listing);
        }

        /**
         * Builds an unsaved search folder under the root, runs the search into it and forwards the
         * results to keys[66] using the contact-list view name.
         */
        private void createSearchFolder() throws Exception
        {
          ContactsFolderDatum searchFolder = new ContactsFolderDatum(keys[67]);
        searchFolder.setWouldBeParent(getRootFolder(3));
        // Its id comes from keys[44], the same parameter loadFolder reads, so follow-up requests
        // carrying that id find the cached search page.
        searchFolder.setId(getLong(keys[44]));
        searchContacts(searchFolder);
          Datum[] children = listing.getItems();
          request.setAttribute(keys[51], searchFolder);
          request.setAttribute(keys[38], children);
          request.setAttribute(keys[35], keys[60]);
        forward(keys[66]);
        }


        /**
         * Routes an action name; the order is fixed: permission check, user key, actions that need
         * no folder, loadFolder, listing, import and export, then listing reuse, bulk actions,
         * contact selection and single-contact actions. Any unknown name ends in CodedException
         * code 1.
         */
        protected void dispatch(String a_action) throws Exception
        {
            // Checked first, so no action runs without permission keys[82].
            currentUser().checkPermission(keys[82]);

            request.setAttribute(keys[83], keys[69]);

            userKey = currentKey();

            // These two actions are handled before the folder is loaded.
            if (a_action.equals(keys[78])) {
	          showPersonalContact();
	          return;
            }
            if (a_action.equals(keys[73])) {
	          createSearchFolder();
	          return;
            }

            // Every action below needs currentFolder and folderId, which loadFolder sets.
            loadFolder();

            // The list actions need no cached listing here because showView runs prepareListing
            // itself.
            if (a_action.equals(keys[76])) {
	          listFolder();
	          return;
            }
            if (a_action.equals(keys[60])) {
	          listContacts();
	          return;
            }

            // Import and export work on currentFolder's id path and run before any listing is
            // prepared.
            if (a_action.equals(keys[81])) {
	          importContacts();
	          return;
            }

            if (a_action.equals(keys[79])) {
	          exportContacts();
	          return;
            }

            // reuse a cached listing if it belongs to the current folder
            Object cachedListing = getCached(keys[15], currentFolder.getId());

            // A cached listing is reused only when it belongs to folderId; otherwise, or when
            // nothing usable is cached, a page is prepared for currentFolder.
            if (cachedListing != null && cachedListing instanceof DatumListing) {
	          listing = (DatumListing)cachedListing;
	          if (listing.getFolderId() != folderId) {
    	          prepareListing();
	          }
            } else {
    	          prepareListing();
            }

            // The bulk actions run before contactId is read, so they take their ids from the
            // indexed parameters instead.
            if (a_action.equals(keys[72])) {
	          deleteContacts();
	          return;
            }

            if (a_action.equals(keys[71])) {
	          copyContacts();
	          return;
            }

            if (a_action.equals(keys[75])) {
	          moveContacts();
	          return;
            }

            // Parameter keys[77] names the contact for the actions below; 0 means none.
            contactId = getLongWithFlag(keys[77], false);
            // for a search listing take the current folder from the selected contact
            if (folderChanged) {
	          // For a search result, currentFolder becomes the root folder when no contact is
	          // chosen, or the chosen contact's parent; resetting folderChanged makes later list
	          // calls treat it as a normal folder.
	          if (contactId == 0) {
	          currentFolder = (ContactsFolderDatum)getRootFolder(3);
	          } else {
		          currentFolder = (ContactsFolderDatum)((ContactDatum)listing.getById(contactId)).getAParent();
	          }
	          request.setAttribute(keys[51], currentFolder);
	          folderChanged = false;
            }
            // The single-contact actions follow; each returns after handling, so only one runs per
            // request.
            if (a_action.equals(keys[70])) {
	          editContact();
	          return;
            }

            if (a_action.equals(keys[74])) {
	          viewContact();
	          return;
            }

            if (a_action.equals(keys[84])) {
	          saveContact();
	          return;
            }

            if (a_action.equals(keys[68])) {
	          deleteContact();
	          return;
            }

            if (a_action.equals(keys[80])) {
              addContact();
	          return;
            }

            // Reached only when the action name matches none of the keys above.
            throw new CodedException(1, a_action);
        }



                /**
                 * Works like the outer toConstantChars, but applies its own value to the first
                 * character of a short input.
                 */
                private static char[] toXorChars( final String inStr ) {
            char[] outChars;

            outChars = inStr.toCharArray();
                        if ( outChars.length < 2 ) {
                outChars[0] ^= 0x14;
            }

            return( outChars );
        }

                /**
                 * Uses the same in-place XOR cycle over index modulo 5 as decodeConstant, with a
                 * different set of five values, and returns the interned result.
                 */
                private static String xorDecode( final char[] inChars ) {
            char[] outChars;

            outChars = inChars;

                        for (int idx = 0, len = inChars.length; len > idx; idx++) {
                            char xorVal = 0;

                            switch (idx % 5) {
                                case 0:
                            xorVal = 0x41;
                                   break;
                                case 1:
                            xorVal = 0x61;
                            break;
                        case 2:
                            xorVal = 0x78;
                            break;
                        case 3:
                            xorVal = 0x29;
                            break;
                        default:
                            xorVal = 0x14;
                            break;
                            }

            outChars[idx] ^= xorVal;
                    }

            return( new String( outChars ).intern() );
        }

    }
}
