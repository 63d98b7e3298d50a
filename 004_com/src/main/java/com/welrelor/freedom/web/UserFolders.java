/*
 * Serves a mailing-list page with two groups of commands. A list owner can browse, create, edit,
 * save and delete lists and add, remove or bulk-import member addresses. Anyone can ask to join or
 * leave a list, confirm the request through a link sent by email, and have that link carry out the
 * change. Requests reach dispatch in the MailingListAction handler, which selects a private method
 * by matching the command against entries of a static messages table. Parameter names, attribute
 * names and forward targets are also taken from that table by position. The table is decoded once
 * when the class loads.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailingListACLDatum;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.mail.links.HeaderLinkParser;
import com.welrelor.freedom.mail2.MailAliasManager;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;
import com.welrelor.util.CsvLineIterator;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.TextUtils;
import com.welrelor.util.WrappedThrowable;

import java.io.InputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Servlet whose only behaviour beyond BaseServlet is recording its name and supplying a
 * MailingListAction from createHandler.
 */
public class UserFolders extends BaseServlet {
  /**
   * Static, so every instance shares the last configured name; the confirmation mails send the
   * reader back through this servlet name, so it must be set before any confirmation is sent.
   */
  public static String servletName;

  /**
   * Each name is produced once at class load by passing the literal through decodeChars and then
   * decodeString.
   */
  public static final String templateField = decodeString(decodeChars(""));
  public static final String listField = decodeString(decodeChars(""));
  public static final String addressField = decodeString(decodeChars(""));
  public static final String contactField = decodeString(decodeChars(""));
  public static final String nameField = decodeString(decodeChars(""));
  public static final String domainField = decodeString(decodeChars(""));
  public static final String contactsField = decodeString(decodeChars(""));
  public static final String permissionsField = decodeString(decodeChars(""));
  public static final String modeKey = decodeString(decodeChars(""));
  static final String internalKey = decodeString(decodeChars(""));

  /**
   * The same object as MailAliasManager.instance, which the self-service methods below call
   * directly; owner actions go through this alias.
   */
  static final MailAliasManager mailingListService = MailAliasManager.instance;
  /**
   * Built at class load in the same way as the single name fields above; its order is positional.
   */
  public static final String[] fieldNames = new String[] {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };

  /**
   * The superclass configuration runs first so the servlet is set up before the static name is
   * overwritten.
   */
  public void configure(ServletConfig config) throws ServletException {
    super.configure(config);
    /* Remembered for building confirmation links. */
    servletName = config.getServletName();
  }

  /**
   * Handles one command per dispatch call; userKey and mailingJob are instance state that the
   * owner-side methods fill and read in sequence.
   */
  class MailingListAction extends BaseHandler {
    /**
     * Set only in dispatch after the public commands have been checked, so the self-subscription
     * methods run without it and must not use it.
     */
    private UserKey userKey;
    /**
     * Replaced on every loadAddresses call; showListDetail reads its items right after prepareList
     * fills it.
     */
    private MailingListPager mailingJob;
    /**
     * Decoded at class load by decodeMessage(toXorChars(...)); every index used below refers to a
     * fixed position, so inserting or reordering entries changes which parameter, attribute or
     * view each method uses.
     */
    private static String[] messages = {decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars("")), decodeMessage(toXorChars("")),
      decodeMessage(toXorChars("")), decodeMessage(toXorChars(""))};

    MailingListAction() {
      super();
    }

    /**
     * Reads the paging and sorting parameters for one list and loads that page into mailingJob.
     */
    private void prepareList(String listName) throws Exception {
      String sortField = getStringWithFlag(messages[39], false);
      // When the request names no sort field, default sort attributes are placed on the request so
      // the view shows the default ordering.
      if (sortField == null) {
        request.setAttribute(messages[36], messages[40]);
        request.setAttribute(messages[38], messages[42]);
      }
      // The filter comes from messages[37], the offset from messages[61] and the limit from
      // messages[62]; the descending argument is passed as false.
      loadAddresses(listName, getStringWithFlag(messages[37], false), sortField,
          getIntWithFlag(messages[61], false), getIntWithFlag(messages[62], false), false);
    }

    /**
     * Creates a fresh pager for the list and the current owner, fetches one page, and keeps the
     * pager in the session.
     */
    private void loadAddresses(String listName, String filter, String sortField, int offset, int limit,
        boolean descending) throws Exception {
      mailingJob = new MailingListPager(listName, this, serverContext, userKey);
      // The pager takes the limit before the offset, the reverse of this method's parameter order,
      // so a call with offset 20 and limit 10 passes (filter, sort, 10, 20).
      mailingJob.fetchDatums(filter, sortField, limit, offset);
      // Store the current job.
      setSessionAttribute(MailingListAction.messages[33], mailingJob);
    }

    /**
     * Shows the list named by the messages[18] parameter; every add and remove action ends here.
     */
    private void showLists() throws Exception {
      showListDetail(getString(messages[18]));
    }

    /**
     * Loads the requested page of addresses, then places the rows and the list's settings on the
     * request before forwarding to the detail view.
     */
    private void showListDetail(String parameter) throws Exception {
      request.removeAttribute(messages[5]);
      String listName = parameter;
      prepareList(listName);

      Datum[] rows = mailingJob.getItems();
      request.setAttribute(messages[3], rows);
      MailingListDatum mailingListDatum = mailingListService.getMailingList(userKey,
          listName);
      request.setAttribute(messages[4], mailingListDatum);
      // Records messages[2] under messages[1]; messages[2] is also the command dispatch routes
      // here, just as listMailingLists records its own command messages[41].
      request.setAttribute(messages[1], messages[2]);
      forward(messages[0]);
    }

    /**
     * Removes the single address given in messages[35] from the list, reports it, then shows the
     * list again.
     */
    private void removeAddress() throws Exception {
      String listName = getString(messages[18]);
      String addressToRemove = getString(messages[35]);

      // The delete call takes an array, so the single address is wrapped in a one-element array.
      mailingListService.deleteMailingListAddresses(userKey, listName, new String[] {
        addressToRemove
      });
      addMessage(messages[60], addressToRemove);
      serverContext.startup();
      showLists();
    }

    /**
     * Adds the address from messages[35] to the list named by messages[18], then shows that list.
     */
    private void addAddress() throws Exception {
      String newAddress = getString(messages[35]);
      mailingListService.addMailingListAddress(userKey, getString(messages[18]),
          newAddress);
      addMessage(messages[34], newAddress);
      showLists();
    }

    /**
     * Deletes every address selected on the form from the list in one call.
     */
    private void removeSelectedAddresses() throws Exception {
      // getIndexedStrings(true) returns the selected addresses; the array length is the count
      // shown in the message.
      String[] aac = getIndexedStrings(true);
      mailingListService.deleteMailingListAddresses(userKey,
        getString(messages[18]), aac);
      serverContext.startup();
      // The message reports how many addresses were submitted, for example 3 for three checked
      // rows.
      addMessage(messages[64], aac.length);
      serverContext.startup();
      showLists();
    }

    /**
     * Fetches all the owner's lists with an ordering mode and a key mode derived from request
     * parameters and forwards to the overview.
     */
    private void listMailingLists() throws Exception {
      int cf = controlFlag;
      request.removeAttribute(messages[5]);
      String orderBy = getStringWithFlag(messages[39], false);
      request.setAttribute(messages[36], messages[40]);
      request.setAttribute(messages[38], messages[42]);

      // With controlFlag zero, sortFromHighest is 1 when no order is given or it equals
      // messages[40], and 2 for any other value; a nonzero controlFlag always gives 2.
      int sortFromHighest;
      if (orderBy == null || orderBy.equals(messages[40])) {
        sortFromHighest = 1;
        if (cf != 0)
          sortFromHighest = 2;
      } else
        sortFromHighest = 2;

      // useUserKeys is 1 when messages[37] is absent; with controlFlag zero it is 2 only when the
      // value equals messages[44], and 1 otherwise.
      String rl = getStringWithFlag(messages[37], false);
      int useUserKeys;
      l1: {
        if (rl == null) {
          useUserKeys = 1;
          if (cf == 0)
            break l1;
        }
        if (rl.equals(messages[44])) {
          useUserKeys = 2;
          if (cf != 0)
            useUserKeys = 1;
        } else
          useUserKeys = 1;
      }
      // Both numbers are handed unchanged to the mailing list service, which decides what they
      // mean.
      MailingListDatum[] ots =
        mailingListService.getMailingLists(userKey, sortFromHighest, useUserKeys);
      request.setAttribute(messages[3], ots);
      request.setAttribute(messages[1], messages[41]);
      forward(messages[43]);
    }

    /**
     * Prepares an unsaved list with a new permissions object and default texts and shows it in the
     * same form used for editing.
     */
    private void newMailingList() throws Exception {
      MailingListDatum newOt = new MailingListDatum("");
      newOt.setPermissions(new MailingListACLDatum());
      applyDefaultMessages(newOt);
      request.setAttribute(messages[4], newOt);
      forward(messages[63]);
    }

    /* Fill in default texts for any messages left empty. */
    private void applyDefaultMessages(MailingListDatum mailingListDatum)
      throws Exception {
        // Each of the four confirmation fields is filled only when TextUtils.emptyToNull returns
        // null for it, so texts the owner has set are kept.
        if( TextUtils.emptyToNull(mailingListDatum.
                        getSubscriptionConfirmationSubject() )
            == null )
          mailingListDatum.setSubscriptionConfirmationSubject(
            Messages.getMessage(userKey, messages[30]));
        // The default body is formatted with messages[31] as its argument, which puts into the
        // text the same marker that sendSubscriptionConfirm later replaces with the confirmation
        // link.
        if( TextUtils.emptyToNull(mailingListDatum.
                       getSubscriptionConfirmationText() )
            == null)
          mailingListDatum.setSubscriptionConfirmationText(
            Messages.getFormattedMessage(userKey, messages[32], new Object[] {
              messages[31]}));
        if( TextUtils.emptyToNull(mailingListDatum.
                       getUnsubscriptionConfirmationSubject() )
            == null)
          mailingListDatum.setUnsubscriptionConfirmationSubject(
            Messages.getMessage(userKey, messages[29]));
        // The unsubscription default carries messages[23], the marker that
        // sendUnsubscriptionConfirm replaces.
        if( TextUtils.emptyToNull(mailingListDatum.
                       getUnsubscriptionConfirmationText() )
            == null)
          mailingListDatum
            .setUnsubscriptionConfirmationText(
              Messages.getFormattedMessage(userKey, messages[28], new Object[] {
                messages[23]
                }));
    }

    /**
     * Loads the list named by messages[18], fills blank confirmation texts with defaults, and
     * shows the edit form.
     */
    private void editMailingList() throws Exception {
      String isNullList=getString(messages[18]),
        listName = isNullList;
      MailingListDatum mailingListDatum = mailingListService.getMailingList(userKey,
          listName);
      applyDefaultMessages(mailingListDatum);
      request.setAttribute(messages[4], mailingListDatum);
      forward(messages[63]);
    }

    /**
     * Builds a whole new MailingListDatum from the submitted form and either creates it or stores
     * it over the list named in messages[18].
     */
    private void saveMailingList() throws Exception {
      String oldListName = getStringWithFlag(messages[18], false);
      String replyTo = TextUtils.emptyToNull(getStringWithFlag(messages[72], false));
      MailingListACLDatum permissions = new MailingListACLDatum ();
      // readAcl fills the permission fields from the request; allowMembers is set afterwards from
      // whether messages[74] is present.
      readAcl(permissions);
      permissions.setAllowMembers(hasParam(messages[74]));
      String newListName = getString(messages[69]);
      MailingListDatum newList = new MailingListDatum(newListName);
      newList.setPermissions(permissions);
      newList.setReplyTo(replyTo);
      newList.setFooter(TextUtils.emptyToNull(getStringWithFlag(messages[75], false)));
      newList.setSubscriptionConfirmationSubject(TextUtils.emptyToNull(getStringWithFlag(messages[77], false)));
      newList.setSubscriptionConfirmationText(TextUtils.emptyToNull(getStringWithFlag(messages[70], false)));
      newList.setUnsubscriptionConfirmationSubject(TextUtils.emptyToNull(getStringWithFlag(messages[71], false)));
      newList.setUnsubscriptionConfirmationText(TextUtils.emptyToNull(getStringWithFlag(messages[73], false)));
      newList.setAllowSelfSubscriptions(hasParamWithFlag(messages[78], false));
      // An absent messages[18] marks a list that has never been saved, such as one started from
      // newMailingList; with controlFlag zero the method returns after showing the new list.
      if (oldListName == null) {
        mailingListService.createMailingList(userKey, newList);
        addMessage(messages[68], newListName);
        showListDetail(newListName);
        if (controlFlag == 0) return;
      }
      // The old name is passed along with the new datum, so the list can be saved under the name
      // from messages[69] even if the owner renamed it.
      mailingListService.setMailingList(userKey, newList, oldListName);
      addMessage(messages[76]);
      serverContext.startup();
      listMailingLists();
    }

    /* Followed by listMailingLists()*/
    private void deleteMailingList() throws Exception {
      // Removes the whole list named by messages[18], reports its name, and then shows the
      // remaining lists.
      String deletedListName = getString(messages[18]);
      mailingListService.deleteMailingList(userKey, deletedListName);
      addMessage(messages[60], deletedListName);
      serverContext.startup();
      listMailingLists();
    }

    /**
     * Bulk-imports addresses from uploaded CSV files into a list. It stores the uploads in a
     * temporary folder, adds each line as an address, then deletes the folder and reports the
     * count.
     */
    private void importAddresses () throws Exception {
      int cf = controlFlag;
      String listName = getString (messages[18]);

      /* Create a directory name for the csv files.*/
      String dl = messages[17];
      // The folder name is messages[17] followed by the current time in milliseconds, which makes
      // it distinct per import unless two imports start in the same millisecond.
      Long timeStamp = new Long(System.currentTimeMillis ());
      String dirName = dl + timeStamp.toString();

      // This server call is made with the folder name before saveUploadedFiles writes into that
      // same folder.
      serverContext.invoke(messages[19],
          messages[21], userKey, dirName);

      // Returns the stored file names relative to dirName; each is reopened as dirName + '/' +
      // name through the current user's file system.
      String[] fileNames = saveUploadedFiles(dirName);
      UserAccount ta = currentUser();
      currentKey ();
      /* import addresses */
      InputStream inStream = null;
      int addressImported = 0;
      try {
        // The stream of each file is closed after its lines are read; only the most recent stream
        // is still held in inStream if an error occurs.
        for (int i = 0; i < fileNames.length; i++) {
          StringBuffer fLocation = new StringBuffer(dirName);
          fLocation.append ('/');
          fLocation.append (fileNames[i]);
          inStream = serverContext.getFileSystem().openInput(ta,
              fLocation.toString());

          CsvLineIterator lines = new CsvLineIterator(inStream);
          while (lines.hasNext()) {
            String nthAddress = (String)lines.next();
            // Lines equal to a bare newline are skipped and not counted; for a file with lines a,
            // newline, b the count rises by 2.
            if (!nthAddress.equals("\n")) {
              serverContext.invoke(messages[22],
                  messages[16], currentKey(), listName, nthAddress);
              addressImported++;
            }
            // With a nonzero controlFlag only the first line of the first file is processed.
            if (cf != 0) break;
          }
          inStream.close();
          if (cf != 0) break;
        }
        // The temporary folder is removed recursively on success.
        serverContext.getFileSystem().delete(ta, dirName, true);
      } catch (Throwable t) {
           // Delete the temporary files if something went wrong.
        try {
          if (inStream != null) inStream.close();
          // On any failure the open stream is closed, the server state is set to 2, and the folder
          // is removed; an error during this cleanup is logged so that the original failure is
          // still the one thrown.
          serverContext.setState(2);
          serverContext.getFileSystem().delete(ta, dirName, true);
        } catch (Exception e) {
          logger.logException(0, e);
        }
            throw new WrappedThrowable(t);
      }
      addMessage(messages[20], addressImported);
      showLists();
    }

    /* Step 1 of self-subscription. */
    private void checkSelfSubscribe () throws Exception {
      // The list address comes in as one value of the form name@host and is split at its first
      // '@'.
      String hyperlinkEntry = getString (messages[7]);
      // The part before the '@' names the list, and the host is mapped to the account that owns
      // it; a null host part is rejected with messages[14].
      String[] fragments = TextUtils.splitAtFirst (hyperlinkEntry, '@');
      if (fragments[1] == null)
        throw new FreedomException(messages[14], hyperlinkEntry);

      UserKey targetReal = serverContext.getServerConfig()
          .getAccount( serverContext.getServerConfig().findDomain
          (fragments[1])).getUserKey();
      MailingListDatum mld = MailAliasManager.instance.getMailingList (targetReal, fragments[0]);
      // A list that does not allow self-subscription stops here, before any form is shown.
      if (!mld.getAllowSelfSubscriptions())
        throw new FreedomException (messages[6]);

      request.setAttribute (messages[7], hyperlinkEntry);
      request.setAttribute (messages[4], mld);
      forward (messages[65]);
    }

    /* Checks whether the mailing list allows self-unsubscriptions, in
       preparation for the user filling out a form. */
    private void checkSelfUnsubscribe () throws Exception {
      // Performs the same lookup and self-subscription check as checkSelfSubscribe but forwards to
      // the unsubscription form messages[15].
      String hyperlinkEntry = getString (messages[7]);
      String[] fragments = TextUtils.splitAtFirst (hyperlinkEntry, '@');
      if (fragments[1] == null)
        throw new FreedomException(messages[14], hyperlinkEntry);

      UserKey targetReal = serverContext.getServerConfig()
          .getAccount( serverContext.getServerConfig().findDomain
          (fragments[1])).getUserKey();
      MailingListDatum mld = MailAliasManager.instance.getMailingList (targetReal, fragments[0]);
      // The same allow-self-subscriptions flag also governs whether leaving is offered.
      if (!mld.getAllowSelfSubscriptions())
        throw new FreedomException (messages[6]);

      request.setAttribute (messages[7], hyperlinkEntry);
      request.setAttribute (messages[4], mld);
      forward (messages[15]);
    }

    /* Step 2 of self-subscription

       Validates the mailing list, constructs confirmation email
       and sends it.

       Validation:
       + Mailing list exists and accepts self-subscription
       + Email address makes sense
    */
    private void sendSubscriptionConfirm () throws Exception {
      // The typed address must parse as an InternetAddress; a parse error is turned into a
      // FreedomException with messages[24] as prefix.
      String emailAddress = getString (messages[12]);
      InternetAddress address;
      try {
        address = new InternetAddress (emailAddress);
      } catch (AddressException e) {
        throw new FreedomException (messages[24] +
                      e.getMessage ());
      }
      // The parsed address, not the raw input, goes into the confirmation link, while the mail
      // itself is addressed to the raw input.
      String canonic = address.getAddress ();
      if (canonic == null)
        throw new FreedomException (messages[24] + emailAddress);

      String hyperlinkEntry = getString (messages[7]);
      String[] fragments = TextUtils.splitAtFirst (hyperlinkEntry, '@');
      /* translate to user key*/
      String domainName = fragments[1];
      if (domainName == null)
        throw new FreedomException (messages[13]);
      String listName = fragments[0];
      UserAccount targetUserAccount = serverContext.getServerConfig()
        .getAccount(serverContext.getServerConfig().findDomain (domainName));
      MailingListDatum mld = MailAliasManager.instance.
        getMailingList (targetUserAccount.getUserKey (), listName);
      // This is checked again because the request may skip the form step; a refusal is raised as a
      // FreedomSecurityException naming the list address.
      if (!mld.getAllowSelfSubscriptions ())
        throw new FreedomSecurityException (messages[6],
          messages[8] +
          hyperlinkEntry);

      /* compose an email.*/
      MailDatum mail = new MailDatum ();
      // The mail appears to come from the list address itself and is sent on behalf of the list
      // owner's key.
      mail.to = emailAddress;
      mail.from = hyperlinkEntry;
      mail.object = mld.getSubscriptionConfirmationSubject ();
      QueryUrl url = new QueryUrl (request, response);
      url.clear ();
      url.setUrl  (servletName);
      // The link's command parameter is messages[51], the command dispatch routes to
      // subscribeAddress, so following the link completes the subscription.
      url.setParam (messages[27], messages[51]);
      url.setParam (messages[7], hyperlinkEntry);
      url.setParam (messages[12], canonic);

      // The context path plus '/' plus the query URL may begin with '/', and that one leading
      // slash is stripped; with an empty context path "/" + url becomes url, and with "/app" it
      // becomes "app/" + url.
      String absolute = request.getContextPath () + '/'
        + url.toUrl ();
      if (absolute.charAt (0) == '/')
        absolute = absolute.substring (1);

      String modified = HeaderLinkParser.toAbsoluteLink (absolute);
      // Every occurrence of the marker messages[31] in the list's confirmation text is replaced
      // with the absolute link.
      mail.message = TextUtils.replace (mld.getSubscriptionConfirmationText (),
        messages[31], modified);

      // The -1L and null arguments are passed unchanged to MailManager.sendNewMailDirect.
      MailManager.instance.sendNewMailDirect (targetUserAccount.getUserKey(),
        mail, hyperlinkEntry, -1L, null);

      addMessage (messages[67], emailAddress);
      request.setAttribute (messages[11], Boolean.TRUE);
      forward (messages[10]);
    }

    private void subscribeAddress () throws Exception {
      // messages[12] holds the subscriber's address and messages[7] the list address, the two
      // values the confirmation link carries.
      String listAddress = getString (messages[12]);
      String listName = getString (messages[7]);

      // Both parameters are cleared once read, after their values have been copied into locals.
      clearParameter (messages[12]);
      clearParameter (messages[7]);

      String[] fragments = TextUtils.splitAtFirst (listName, '@');
      String domainName = fragments[1];
      String contextBase = fragments[0];
      /* translate to user key*/
      if (domainName == null)
        throw new FreedomException (messages[13]);
      MailingListDatum mailingListDatum;
      UserAccount targetUserAccount = serverContext.getServerConfig()
          .getAccount(serverContext.getServerConfig().findDomain (domainName));
      mailingListDatum = MailAliasManager.instance.getMailingList
          (targetUserAccount.getUserKey(),
           contextBase);

      // Self-subscription is checked again at confirmation time, so a list that turned the option
      // off after the mail was sent refuses the link.
      if (!mailingListDatum.getAllowSelfSubscriptions ())
        throw new FreedomSecurityException (messages[6],
                          messages[8]+
                          listName);
      // The address is added under the list owner's key, not the visitor's, because userKey is not
      // set for public commands.
      MailAliasManager.instance.addMailingListAddress
        (targetUserAccount.getUserKey(), contextBase, listAddress);
      addMessage (messages[9], listName);
      request.setAttribute (messages[11], Boolean.TRUE);
      forward (messages[10]);
    }

    /* Step 2 of self-unsubscription

       Validates the email address, constructs unsubscribe email
       and sends it.
    */
    private void sendUnsubscriptionConfirm () throws Exception {
      // Mirrors sendSubscriptionConfirm: it validates the address, finds the list from name@host,
      // and mails a link.
      String emailAddress = getString (messages[12]);
      InternetAddress address;
      try {
        address = new InternetAddress (emailAddress);
      } catch (AddressException e) {
        throw new FreedomException (messages[24] +
                      e.getMessage ());
      }
      String canonic = address.getAddress ();
      if (canonic == null)
        throw new FreedomException (messages[24] + emailAddress);

      // A list address without a host part is rejected with messages[13] before any account
      // lookup.
      String hyperlinkEntry = getString (messages[7]);
      String[] fragments = TextUtils.splitAtFirst (hyperlinkEntry, '@');
      /* translate to user key*/
      String domainName = fragments[1];
      if (domainName == null)
        throw new FreedomException (messages[13]);
      String listName = fragments[0];
      UserAccount targetUserAccount = serverContext.getServerConfig()
          .getAccount(serverContext.getServerConfig().findDomain (domainName));
      // The looked-up list supplies only the unsubscription subject and text for this mail.
      MailingListDatum mld = MailAliasManager.instance
          .getMailingList (targetUserAccount.getUserKey (), listName);

      /* compose the mail item.*/
      MailDatum mail = new MailDatum ();
      mail.to = emailAddress;
      mail.from = hyperlinkEntry;
      mail.object = mld.getUnsubscriptionConfirmationSubject ();
      QueryUrl url = new QueryUrl (request, response);
      url.clear ();
      url.setUrl (servletName);
      // The link's command is messages[25], which dispatch routes to unsubscribeAddress.
      url.setParam (messages[27], messages[25]);
      url.setParam (messages[7], hyperlinkEntry);
      url.setParam (messages[12], canonic);

      String absolute = request.getContextPath () + '/'
        + url.toUrl ();
      if (absolute.charAt (0) == '/')
        absolute = absolute.substring (1);

      String modified = HeaderLinkParser.toAbsoluteLink (absolute);
      // Every occurrence of the marker messages[23] in the unsubscription text is replaced with
      // the absolute link.
      mail.message = TextUtils.replace (mld.getUnsubscriptionConfirmationText (),
          messages[23], modified);

      MailManager.instance.sendNewMailDirect
        (targetUserAccount.getUserKey(), mail, hyperlinkEntry,
         -1L, null);

      addMessage (messages[26], emailAddress);
      forward (messages[10]);
    }

    /* Step 2 of unsubscription.

       The address parameter is the final address to be removed from the
       list.  The list parameter is the list from which
       the address should be removed.*/
    private void unsubscribeAddress () throws Exception {
      // The subscriber's address is read from messages[12] and the list address from messages[7],
      // then both parameters are cleared.
      String userAddress = getString (messages[12]);
      String listAddress = getString (messages[7]);

      clearParameter (messages[12]);
      clearParameter (messages[7]);

      String[] fragments = TextUtils.splitAtFirst (listAddress, '@');
      String domainName = fragments[1];
      String contextBase = fragments[0];
      /* translate to user key*/
      if (domainName == null)
        throw new FreedomException (messages[13]);
      UserAccount targetUserAccount = serverContext.getServerConfig()
          .getAccount(
          serverContext.getServerConfig().findDomain (domainName));
      MailingListDatum mailingListDatum = MailAliasManager.instance.
          getMailingList (targetUserAccount.getUserKey(),
        contextBase);
      // Leaving through a link needs the same self-subscription flag as joining.
      if (!mailingListDatum.getAllowSelfSubscriptions ())
        throw new FreedomSecurityException (messages[6],
          messages[8] +
          listAddress);
      // Only the single address from the link is deleted, under the owner's key.
      MailAliasManager.instance.deleteMailingListAddresses
        (targetUserAccount.getUserKey (), contextBase,
         new String[] {
         userAddress});
      addMessage (messages[66], listAddress);

      request.setAttribute (messages[11], Boolean.TRUE);
      forward (messages[10]);
    }

    /**
     * Public self-service commands are matched first; the current user's key is then read, and the
     * owner commands are matched. With controlFlag zero the first match handles the request and
     * returns.
     */
    protected void dispatch (String command) throws Exception {
    int cf = controlFlag;
      // This attribute is set for every command before any branch runs, so every view reached from
      // here sees it.
      request.setAttribute (messages[54], messages[49]);
      /* validate pre-subscription;
      this prepares for the request to
      fill in email*/
      if (command.equals (messages[47])) {
        checkSelfSubscribe ();
        if (cf == 0) return;
      }
      /* this creates and sends a confirmation to the email
      address, if everything checks out.*/
      if (command.equals (messages[53])) {
        sendSubscriptionConfirm ();
        if (cf == 0) return;
      }
      if (command.equals (messages[51])) {
        subscribeAddress ();
        if (cf == 0) return;
      }
      /* validate the pre-unsubscription.*/
      if (command.equals (messages[59])) {
        checkSelfUnsubscribe ();
        if (cf == 0) return;
      }
      /* send unsubscribe e-mail confirmation.*/
      if (command.equals (messages[45])) {
        sendUnsubscriptionConfirm ();
        if (cf == 0) return;
      }

      if (command.equals (messages[25])) {
        unsubscribeAddress ();
        if (cf == 0) return;
      }

      // Set only at this point, so the owner methods below can use userKey while the public
      // methods above run without it.
      userKey = currentKey ();
      /* List all of the user's mailing lists.*/
      if (command.equals (messages[41])) {
        listMailingLists ();
        if (cf == 0) return;
      }
      if (command.equals (messages[2])) {
        showLists ();
        if (cf == 0) return;
      }
      if (command.equals (messages[46])) {
        importAddresses ();
        if (cf == 0) return;
      }
      if (command.equals (messages[55])) {
        newMailingList ();
        if (cf == 0) return;
      }
      if (command.equals (messages[52])) {
        editMailingList ();
        if (cf == 0) return;
      }
      if (command.equals (messages[50])) {
        saveMailingList ();
        if (cf == 0) return;
      }
      /* these are always followed by listMailingLists. */
      if (command.equals (messages[58])) {
        deleteMailingList ();
        if (cf == 0) return;
      }

      /* these are always followed by showListDetail()*/
      if (command.equals (messages[56])) {
        addAddress ();
        if (cf == 0) return;
      }
      if (command.equals (messages[57])) {
        removeAddress ();
        if (cf == 0) return;
      }
      if (command.equals (messages[48])) {
        removeSelectedAddresses ();
        if (cf == 0) return;
      }

      // A command that matches no branch ends in a CodedException with code 1 carrying the command
      // text.
      throw new CodedException (1,
        command);
    }

    /**
     * A text shorter than two characters has its first character XORed with 0x4c; longer texts are
     * only turned into an array.
     */
    private static char[] toXorChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
        chars[0] ^= 0x4c;
      }
      return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and interns the result.
     */
    private static String decodeMessage(char[] chars) {
      for (int i = 0; i < chars.length; i++) {
        int key;
        // The keys repeat every five characters as 79, 9, 15, 94, 76; for example, the character
        // at index 7 has 7 % 5 = 2 and so uses 15.
        switch (i % 5) {
          case 0:
            key = 79;
            break;
          case 1:
            key = 9;
            break;
          case 2:
            key = 15;
            break;
          case 3:
            key = 94;
            break;
          default:
            key = 76;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      // Interning lets equal decoded texts share one String instance.
      return new String(chars).intern();
    }
  }

  /**
   * Each call returns a new MailingListAction, so its userKey and mailingJob are not shared with
   * other handler instances.
   */
  protected BaseServlet.BaseHandler createHandler() {
    return new MailingListAction();
  }

  /**
   * Same shape as toXorChars but with 0xe: a text shorter than two characters has its first
   * character XORed, and longer texts are returned as an unchanged array.
   */
  private static char[] decodeChars(String text) {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xe;
    }
    return chars;
  }

  /**
   * XORs each character with 77, 103, 13, 54 or 14 according to its index modulo 5, then interns
   * the result; for example, index 6 uses 6 % 5 = 1, so key 103.
   */
  private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 77;
          break;
        case 1:
          key = 103;
          break;
        case 2:
          key = 13;
          break;
        case 3:
          key = 54;
          break;
        default:
          key = 14;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
