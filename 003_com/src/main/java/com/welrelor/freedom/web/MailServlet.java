/*
 * Serves the web mail pages: it lists folders and messages, shows, composes, sends, replies to and
 * forwards mail, and manages filters, aliases, external accounts, the auto responder and mail
 * imports. Each request goes to a MailActionHandler, whose handleAction picks the action from its
 * name and calls one private method. Those methods share the handler's userKey, currentFolder,
 * listing and searchMode fields. userKey is set first, and actions that need no folder run before
 * resolveFolder sets currentFolder. A folder listing is then made sure to be in the session before
 * the message actions, which find their mail through getCurrentMail. The static service fields and
 * the address separators are set once in initialize and are shared by every handler.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.calendar.ical.FreedomPublicCertRetriever;
import com.welrelor.freedom.calendar.ical.ManagedInputStream;
import com.welrelor.freedom.calendar.ical.UserDateFormat;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.EmailExtraInfo;
import com.welrelor.freedom.common.ExternalEmailAccountDatum;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.MailAccountCheckInfo;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.common.MailFilterMatchDatum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.MailInFolderDatum;
import com.welrelor.freedom.common.MailSearchParameters;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageBoardFolderDatum;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.AttachmentService;
import com.welrelor.freedom.service.AutoResponderService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ExternalMailAccountService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.MailingListManager;
import com.welrelor.freedom.service.PublicCertService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.freedom.service.WhiteListService;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;
import com.welrelor.mail.crypto.smime.SMIMESignInfo;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IncludeRewriter;
import com.welrelor.util.Log;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Servlet whose request work is done by MailActionHandler instances made in createHandler; the
 * static fields below are filled by initialize and by static initializers and are shared by all
 * handlers.
 */
public class MailServlet extends BaseServlet {


    /**
     * Set from the servlet config in initialize; buildActionUrl uses it as the base URL and
     * loadMessage passes it to rewriteLinks, so both need initialize to have run.
     */
    public static String servletName;


    /**
     * Read from the application config in initialize under lookupStrings[1]; removeMatchingTokens
     * splits on every character of it, while appendNonSelfAddresses and removeMatchingTokens join
     * entries with its first character only.
     */
    static private String addressSeparators;

    /**
     * Holds MailService.instance once initialize has run; the handler calls both this field and
     * MailService.instance, which then name the same object.
     */
    static private MailService mailService;


    /**
     * MailingListManager.instance, set in initialize; every personal and global alias action goes
     * through it.
     */
    static private MailingListManager aliasService;
    /**
     * AttachmentService.instance, set in initialize; used to read contact attachments, import file
     * attachments and find the stored file of an inline part.
     */
    static private AttachmentService attachmentService;
    /**
     * ExternalMailAccountService.instance, set in initialize; used by the account list, check,
     * save and delete actions.
     */
    static private ExternalMailAccountService accountService;


    /**
     * Public string constants computed once at class load by decodeString followed by
     * decryptString; decryptString interns each result, so equal results share one String
     * instance.
     */
    public static final String mailConst01 = decryptString(decodeString(""));
    public static final String mailConst02 = decryptString(decodeString(""));
    public static final String mailConst03 = decryptString(decodeString(""));
    public static final String mailConst04 = decryptString(decodeString(""));
    public static final String mailConst05 = decryptString(decodeString(""));
    public static final String mailConst06 = decryptString(decodeString(""));
    public static final String mailConst07 = decryptString(decodeString(""));
    public static final String mailConst08 = decryptString(decodeString(""));
    public static final String mailConst09 = decryptString(decodeString(""));
    public static final String mailConst10 = decryptString(decodeString(""));
    public static final String mailConst11 = decryptString(decodeString(""));
    public static final String mailConst12 = decryptString(decodeString(""));
    public static final String mailConst13 = decryptString(decodeString(""));
    public static final String mailConst14 = decryptString(decodeString(""));
    public static final String mailConst15 = decryptString(decodeString(""));
    public static final String mailConst16 = decryptString(decodeString(""));
    public static final String mailConst17 = decryptString(decodeString(""));
    public static final String mailConst18 = decryptString(decodeString(""));
    public static final String mailConst19 = decryptString(decodeString(""));
    public static final String mailConst20 = decryptString(decodeString(""));
    public static final String mailConst21 = decryptString(decodeString(""));
    public static final String mailConst22 = decryptString(decodeString(""));
    public static final String mailConst23 = decryptString(decodeString(""));
    /**
     * Value given to the action parameter (lookupStrings[4]) by buildActionUrl.
     */
    public static final String actionValue = decryptString(decodeString(""));
    public static final String mailConst24 = decryptString(decodeString(""));
    public static final String mailConst25 = decryptString(decodeString(""));
    public static final String mailConst26 = decryptString(decodeString(""));
    public static final String mailConst27 = decryptString(decodeString(""));
    public static final String mailConst28 = decryptString(decodeString(""));
    public static final String mailConst29 = decryptString(decodeString(""));
    public static final String mailConst30 = decryptString(decodeString(""));
    public static final String mailConst31 = decryptString(decodeString(""));
    public static final String mailConst32 = decryptString(decodeString(""));
    public static final String mailConst33 = decryptString(decodeString(""));
    public static final String mailConst34 = decryptString(decodeString(""));
    public static final String mailConst35 = decryptString(decodeString(""));
    public static final String mailConst36 = decryptString(decodeString(""));
    public static final String mailConst37 = decryptString(decodeString(""));
    public static final String mailConst38 = decryptString(decodeString(""));
    public static final String mailConst39 = decryptString(decodeString(""));
    public static final String mailConst40 = decryptString(decodeString(""));
    public static final String mailConst41 = decryptString(decodeString(""));
    public static final String mailConst42 = decryptString(decodeString(""));
    public static final String mailConst43 = decryptString(decodeString(""));
    public static final String mailConst44 = decryptString(decodeString(""));
    public static final String mailConst45 = decryptString(decodeString(""));
    public static final String mailConst46 = decryptString(decodeString(""));
    public static final String mailConst47 = decryptString(decodeString(""));
    public static final String mailConst48 = decryptString(decodeString(""));
    public static final String mailConst49 = decryptString(decodeString(""));
    public static final String mailConst50 = decryptString(decodeString(""));
    public static final String mailConst51 = decryptString(decodeString(""));
    public static final String mailConst52 = decryptString(decodeString(""));
    public static final String mailConst53 = decryptString(decodeString(""));
    public static final String mailConst54 = decryptString(decodeString(""));
    public static final String mailConst55 = decryptString(decodeString(""));
    public static final String mailConst56 = decryptString(decodeString(""));
    public static final String mailConst57 = decryptString(decodeString(""));
    public static final String mailConst58 = decryptString(decodeString(""));
    public static final String mailConst59 = decryptString(decodeString(""));
    public static final String mailConst60 = decryptString(decodeString(""));
    public static final String mailConst61 = decryptString(decodeString(""));
    public static final String mailConst62 = decryptString(decodeString(""));
    public static final String mailConst63 = decryptString(decodeString(""));
    public static final String mailConst64 = decryptString(decodeString(""));
    public static final String mailConst65 = decryptString(decodeString(""));
    public static final String mailConst66 = decryptString(decodeString(""));
    public static final String mailConst67 = decryptString(decodeString(""));
    public static final String mailConst68 = decryptString(decodeString(""));
    public static final String mailConst69 = decryptString(decodeString(""));
    public static final String mailConst70 = decryptString(decodeString(""));
    public static final String mailConst71 = decryptString(decodeString(""));
    public static final String mailConst72 = decryptString(decodeString(""));
    public static final String mailConst73 = decryptString(decodeString(""));
    public static final String mailConst74 = decryptString(decodeString(""));
    public static final String mailConst75 = decryptString(decodeString(""));
    public static final String mailConst76 = decryptString(decodeString(""));
    public static final String mailConst77 = decryptString(decodeString(""));
    public static final String mailConst78 = decryptString(decodeString(""));
    public static final String mailConst79 = decryptString(decodeString(""));
    public static final String mailConst80 = decryptString(decodeString(""));
    public static final String mailConst81 = decryptString(decodeString(""));
    /**
     * Name of the mail id parameter in URLs built by buildActionUrl; also the first entry of
     * paramNames.
     */
    public static final String paramId  = decryptString(decodeString(""));
    /**
     * Name of the folder id parameter in URLs built by buildActionUrl; also the second entry of
     * paramNames.
     */
    public static final String paramFolder  = decryptString(decodeString(""));
    public static final String mailConst82 = decryptString(decodeString(""));
    public static final String mailConst83 = decryptString(decodeString(""));
    public static final String mailConst84 = decryptString(decodeString(""));
    public static final String mailConst85 = decryptString(decodeString(""));
    public static final String mailConst86 = decryptString(decodeString(""));
    public static final String mailConst87 = decryptString(decodeString(""));
    public static final String mailConst88 = decryptString(decodeString(""));
    public static final String mailConst89 = decryptString(decodeString(""));
    public static final String mailConst90 = decryptString(decodeString(""));
    public static final String mailConst91 = decryptString(decodeString(""));
    public static final String mailConst92 = decryptString(decodeString(""));
    public static final String mailConst93 = decryptString(decodeString(""));
    public static final String mailConst94 = decryptString(decodeString(""));
    public static final String mailConst95 = decryptString(decodeString(""));
    public static final String mailConst96 = decryptString(decodeString(""));
    public static final String mailConst97 = decryptString(decodeString(""));
    public static final String mailConst98 = decryptString(decodeString(""));
    public static final String mailConst99 = decryptString(decodeString(""));
    public static final String mailConst100 = decryptString(decodeString(""));
    public static final String mailConst101 = decryptString(decodeString(""));
    public static final String mailConst102 = decryptString(decodeString(""));
    public static final String mailConst103 = decryptString(decodeString(""));
    public static final String mailConst104 = decryptString(decodeString(""));
    public static final String mailConst105 = decryptString(decodeString(""));
    public static final String mailConst106 = decryptString(decodeString(""));
    public static final String mailConst107 = decryptString(decodeString(""));
    public static final String mailConst108 = decryptString(decodeString(""));
    public static final String mailConst109 = decryptString(decodeString(""));
    public static final String mailConst110 = decryptString(decodeString(""));
    public static final String mailConst111 = decryptString(decodeString(""));
    public static final String mailConst112 = decryptString(decodeString(""));
    public static final String mailConst113 = decryptString(decodeString(""));
    public static final String mailConst114 = decryptString(decodeString(""));
    public static final String mailConst115 = decryptString(decodeString(""));
    public static final String mailConst116 = decryptString(decodeString(""));


    /**
     * Seven parameter names: paramId and paramFolder first, then five more strings computed the
     * same way at class load.
     */
    public static final String paramNames[] = { paramId, paramFolder, decryptString(decodeString("")), decryptString(decodeString("")),
                                                decryptString(decodeString("")), decryptString(decodeString("")), decryptString(decodeString("")) };


    /**
     * Handles the mail actions of this servlet.
     */
    class MailActionHandler extends RequestHandler {


        /**
         * Block list of the folder on screen; set by showFolder, by startSearch, or taken from the
         * session object in handleAction, and read by deleteMails, moveToInbox, showFolderView and
         * showSearch.
         */
        private MailBlockList listing;
        /**
         * Filled at the start of handleAction; every service call in the handler passes it, so no
         * handler method may run before that assignment.
         */
        private UserKey userKey;
        /**
         * Set to true by resolveFolder when the folder id belongs to a stored search list; it
         * switches deleteMails, emptyFolder, showFolderRefresh and showFolder to their search
         * behaviour.
         */
        private boolean searchMode;
        /**
         * Set by resolveFolder in handleAction; actions dispatched before that call run without
         * it, while getCurrentMail, loadMessage and the delete and mark actions require it.
         */
        MailFolderDatum currentFolder;


        /**
         * HTML fragment placed first in the header block that buildReplyDraft puts above the
         * quoted original; computed once at class load.
         */
        static private final String htmlOpen = xorDecode(encodeChars(""));

        /**
         * Appended after each header row except the last (from, to, cc and date rows) in the HTML
         * header block of buildReplyDraft.
         */
        static private final String rowSeparator = xorDecode(encodeChars(""));


        /**
         * Shows the folder without forcing the default sort; same as showFolder(folderIn, false).
         */
        private void showFolder(MailFolderDatum folderIn)
            throws Exception
        {
            showFolder(folderIn, false);
        }


        /**
         * Gets the folder's listing through getFolderListing (a new MailBlockList outside search
         * mode, the stored search list inside it), sets the default sort attributes when needed,
         * and loads one page from the start, start-index and count parameters.
         */
        private void showFolder(MailFolderDatum folderIn, boolean force)
            throws Exception
        {
            listing = getFolderListing(searchMode, request, getUserKey(), folderIn);

            String sortFieldName = getParam(MailActionHandler.labels[253], false);
            // The default sort attributes labels[15] and labels[16] are set when no sort parameter
            // was sent, or when force is on and the sent sort is not labels[15]; the sent value is
            // still passed to load unchanged.
            if (sortFieldName == null || (force && !sortFieldName.equals(MailActionHandler.labels[15])))
            {
                // fall back to the default sort order
                request.setAttribute(MailActionHandler.labels[252], MailActionHandler.labels[15]);
                request.setAttribute(MailActionHandler.labels[251], MailActionHandler.labels[16]);
            }

            // Both the raw start parameter and the index from getStartIndex go to load, which
            // decides how to use them.
            String startAtStr = getParam(MailActionHandler.labels[250], false);
            int startAt = getStartIndex();

            int count = getIntParam(MailActionHandler.labels[249], false);

            listing.load(startAtStr, sortFieldName, startAt, count);
        }

        /**
         * Looks the name up among the children of root 0 cast to a mail folder group; a missing
         * folder comes back as null, and the callers below use the result without a null check.
         */
        private MailFolderDatum getFolderByName(String name) throws Exception
        {
            MailFolderDatum subfolder = (MailFolderDatum)((MailFolderGroupDatum)getRoot(0)).getChildByName(name);
            return subfolder;
        }

        /**
         * Picks this request's folder from the labels[6] parameter and also publishes it as
         * request attribute labels[11]. Id 0 means the child of root 0 named labels[35]; an id
         * under which a matching search list is stored gives that search's folder and turns on
         * search mode; any other id is fetched with getDatum.
         */
        private MailFolderDatum resolveFolder()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            MailFolderDatum folder = null;

            long id = getLongParam(labels[6], false);

            if (id == 0)
            {
                folder = (MailFolderDatum)((MailFolderGroupDatum)getRoot(0)).getChildByName(labels[35]);
                if (!debug)
                {
                    request.setAttribute(labels[11], folder);
                    return folder;
                }
            }

            // The stored object is keyed by labels[17] and the id; checking getFolderId against
            // the id keeps a stored list that belongs to another folder from being used as a
            // search.
            Object test = getStoredObject(labels[17], id);

            if (test instanceof MailSearchList && ((MailSearchList)test).getFolderId() == id)
            {
                folder = ((MailSearchList)test).getFolder();

                searchMode = true;
                // A search folder is marked so that addFolderUnreadCounts stops at it instead of
                // relabelling it as a real folder.
                folder.isSearch = true;

                if (debug)
                {
                    folder = (MailFolderDatum)getDatum(id, 0);
                }
            }
            else
            {
                folder = (MailFolderDatum)getDatum(id, 0);
            }

            request.setAttribute(labels[11], folder);
            return folder;
        }


        private String getDefaultIdentityName()
            throws Exception
        {
            // The identity name is kept in the session under labels[287]; when nothing is stored
            // the fixed name labels[288] is used.
            String name = BaseServlet.getSessionString(getSession(), labels[287]);
            if (name == null)
            {
                name = labels[288];
            }
            return name;
        }


        private MailIdentity getDefaultIdentity()
            throws Exception
        {
            return mailService.getDefaultIdentity(userKey);
        }


        /**
         * Returns the default identity's signature, or null when that identity does not exist or
         * its signature is empty, so composeMail adds the separators only around a real signature.
         */
        private String getSignature()
            throws Exception
        {
            MailIdentity identity = MailService.instance.getIdentityNoException(getUserKey(), getDefaultIdentityName());
            if (identity == null)
            {
                return null;
            }

            String signature = identity.getSignature();
            if (signature != null && signature.length() == 0)
            {
                signature = null;
            }
            return signature;
        }


        /**
         * Shows the whole thread of the mail given by labels[23]: it reads the thread id from that
         * mail, loads the thread's messages for display without the return or forwarding changes,
         * and clears their read receipt requests so viewing a thread never sends receipts.
         */
        private void showThread()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;


            long id = requireLongParam(labels[23]);

            long threadId = MailService.instance.getEmail(userKey, id).threadId;
            MailDatum[] thread = MailService.instance.getThread(userKey, threadId);

            for (int i = 0; i < thread.length; i++)
            {
                loadMessage(thread[i], false, false);
                thread[i].readReceipt = null;
                if (debug)
                {
                    break;
                }
            }

            request.setAttribute(labels[19], thread);
            // The first mail of the thread is published as the main mail, so this relies on
            // getThread returning at least one mail.
            request.setAttribute(labels[4], thread[0]);
            forward(labels[128]);
        }


        private void replyToLastReply()
            throws Exception
        {
            // Shows the most recent reply to the current mail in the labels[8] page.
            MailDatum mail = getCurrentMail();

            // A lastReply equal to the mail's own id counts as having no separate reply and raises
            // labels[242] instead of showing the same mail again.
            if (mail.lastReply == mail.getId())
                throw new FreedomException(MailActionHandler.labels[242]);

            MailDatum lastReplyMail = MailService.instance.getEmail(userKey, mail.lastReply);
            showMessage(lastReplyMail, MailActionHandler.labels[8], false, false);
        }


        /**
         * Shows the last forwarded copy of the current mail the same way replyToLastReply shows
         * the last reply, without its self-reference check.
         */
        private void forwardLast()
            throws Exception
        {
            MailDatum mail = getCurrentMail();
            MailDatum lastFwdMail = MailService.instance.getEmail(userKey, mail.lastFwd);
            showMessage(lastFwdMail, MailActionHandler.labels[8], false, false);
        }

        /**
         * Streams the stored raw file of the current mail to the response: the content length
         * comes from the file size, the content type from the servlet context's mime map for the
         * file name, and the disposition header from labels[160].
         */
        private void downloadRawMessage()
            throws Exception
        {
            long id = getCurrentMail().getId();


            File f = MailService.instance.getRawMessage(userKey, id);

            if (f != null)
            {

                ServletOutputStream output = response.getOutputStream();

                int length = (int)f.length();
                response.setContentLength(length);


                String realName = f.getName();
                // The name is made to end with labels[158] so the mime lookup and the download
                // name match; a name that already ends with it is left as it is.
                if (!realName.endsWith(labels[158]))
                {
                    realName += labels[158];
                }

                /* set the best possible content type from the mime type settings */
                String type = MailServlet.this.getContext().getMimeType(realName);
                // labels[157] is the type used when the context knows no mime type for the name.
                if (type == null)
                {
                    type = labels[157];
                }

                response.setContentType(type);

                String disp = labels[160];

                /*
                * only an ascii-only name is added to the disposition
                */
                boolean isAscii = !StringUtils.hasCharAbove(realName, 127);
                // The file name goes into the disposition only when no character is above 127; for
                // a non-ASCII name the header is sent without a name part instead of with an
                // encoded one.
                if (isAscii)
                {
                    disp += labels[159] + realName + '"';
                }

                response.setHeader(labels[156],disp);

                InputStream in = new ManagedInputStream(appContext, new FileInputStream(f));

                // A copy error is logged and not rethrown, so the handler returns normally and the
                // input is still closed below.
                try
                {
                    StreamCopier.copy(in, output);
                }
                catch (Exception e)
                {
                    logger.log(2, e);
                }

                in.close();

            }
            else
            {
                // A null file means the service holds no raw copy of this mail, which becomes a
                // not-found error for the caller.
                throw new FreedomObjectNotFoundException();
            }
        }


        /**
         * Renders the current mail through showMessage; the isSearch and returnToOriginal
         * arguments are passed in order as showMessage's returnToOriginal and forwarding flags.
         */
        private void showMail(String backToFolder, boolean isSearch, boolean returnToOriginal)
            throws Exception
        {
            MailDatum mail = getCurrentMail();
            showMessage(mail, backToFolder, isSearch, returnToOriginal);
        }



        /**
         * Checks again whether the signer of the current mail is trusted and shows it on the
         * labels[5] page without reloading its body.
         */
        private void viewMail()
            throws Exception
        {
            MailDatum mail = getCurrentMail();
            verifySmime(mail);

            request.setAttribute(labels[4], mail);
            forward(labels[5]);
        }

        /**
         * Only acts when there is a verify result with a non-zero status whose first signature is
         * an SMIMESignInfo holding a certificate; certificateTrusted is then replaced by the
         * certificate's verify result against a FreedomPublicCertRetriever built on the user
         * account.
         */
        private void verifySmime(MailDatum mail)
            throws Exception
        {
            if (mail.smimeVerifyResult != null && mail.smimeVerifyResult.status != 0)
            {
                Object signInfo = mail.smimeVerifyResult.getFirstSignature();
                if (signInfo != null && signInfo instanceof SMIMESignInfo)
                {
                    SMIMESignInfo si = (SMIMESignInfo)signInfo;
                    if (si.signingCertificate != null)
                    {
                        si.certificateTrusted = si.signingCertificate.verify(new FreedomPublicCertRetriever(getUserMgr()));
                    }
                }
            }
        }


        /**
         * Shows the current mail on the labels[93] page under attribute labels[4], without loading
         * its body.
         */
        private void viewSource()
            throws Exception
        {
            MailDatum mail = getCurrentMail();

            request.setAttribute(labels[4], mail);
            forward(labels[93]);
        }


        /**
         * Looks through the signatures of the current mail for the certificate whose unique id
         * equals the labels[95] parameter and attaches it to the user's contacts. The id reported
         * through labels[96] is the result of the last matching attach, or 0 when nothing matched.
         * It then flushes and shows the mail again through viewMail.
         */
        private void attachSigner()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            List signInfos = getCurrentMail().smimeVerifyResult.signInfos;
            String uniqueId = requireParam(labels[95]);

            int id = 0;
            for (int i = 0; i < signInfos.size(); i++)
            {
                SMIMEPublicCert cert = ((SMIMESignInfo)signInfos.get(i)).signingCertificate;
                if (cert != null && cert.getUniqueID().equals(uniqueId))
                {
                    id = PublicCertService.instance.attachPublicCertToContacts(userKey, cert);
                }

                if (debug)
                {
                    break;
                }
            }

            addMessageWithCount(labels[96], id);

            appContext.flush();

            viewMail();
        }


        /**
         * Fills a MailDatum for display. It fetches extra info for the mail, passing !mail.read as
         * the third argument, and copies the S/MIME results, the HTML or plain body, the
         * attachments and the headers. The HTML then goes through a fixed chain: link rewriting,
         * optional wrapping, the forwarding replacements, tracking-id extraction, and include
         * rewriting unless the sender is trusted.
         */
        private void loadMessage(MailDatum mail,
                              boolean returnToOriginal,
                              boolean forwarding)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long mailId = mail.getId();

            EmailExtraInfo extra = MailService.instance.getMessageExtraInfo(userKey, mailId, !mail.read);
            mail.smimeVerifyResult = extra.getSmimeVerifyResult();
            mail.smimeDecryptResult = extra.getSmimeDecryptResult();
            verifySmime(mail);

            // The HTML body is taken from the extra info only for mails flagged hasHtml.
            if (mail.hasHtml)
            {
                mail.messageHtml = extra.getHtmlBody();
            }

            // if neither html nor text was loaded, get the plain text
            if (mail.messageHtml == null && mail.message == null)
            {
                mail.message = extra.getBody();
            }

            mail.messageHtml = normalizeText(mail.messageHtml);
            mail.message = normalizeText(mail.message);

            // Attachments are fetched once per datum; their names are normalized like the bodies
            // so they display consistently.
            if (!mail.attachmentsLoaded())
            {
                Attachment[] attachments = mailService.getMessageAttachments(userKey, mailId);
                if (attachments != null)
                {
                    for (int i = 0; i < attachments.length; i++)
                    {
                        attachments[i].name = normalizeText(attachments[i].name);
                        if (debug)
                        {
                            break;
                        }
                    }
                }

                mail.setAttachments(attachments);
            }
            mail.headers = normalizeText(extra.getHeaders());

            // Link rewriting uses currentFolder's id, so this method needs resolveFolder to have
            // run in handleAction.
            if (mail.messageHtml != null)
            {
                mail.messageHtml = rewriteLinks(MailServlet.servletName,
                                                                  mail.messageHtml,
                                                                  currentFolder.getId(), 0L, mail.getId());
            }

            // With returnToOriginal set, the HTML is wrapped by MailService.wrapHtmlMailIn with
            // labels[80], the same string composeMail passes to URLDecoder as a charset name.
            if (returnToOriginal && mail.messageHtml != null)
            {
                mail.messageHtml = MailService.wrapHtmlMailIn(mail.messageHtml, MailActionHandler.labels[80]);
            }

            // When forwarding, two fixed text replacements are applied to the HTML before it is
            // quoted in the new mail.
            if (forwarding && mail.messageHtml != null)
            {
                mail.messageHtml = StringUtils.replaceAll2(mail.messageHtml, MailActionHandler.labels[100], MailActionHandler.labels[98]);
                mail.messageHtml = StringUtils.replaceAll2(mail.messageHtml, MailActionHandler.labels[102], MailActionHandler.labels[101]);
            }

            // extractTrackingId also publishes any id it finds as a request attribute, so it has
            // to run against the current request.
            if (mail.messageHtml != null)
            {
                mail.messageHtml = extractTrackingId(request, mail.messageHtml);
            }

            /*
            Rewrite the html includes unless the sender is whitelisted
            */
            if (mail.messageHtml != null && !forwarding)
            {
                String trustOriginator = getPreference(MailActionHandler.labels[99], null, MailActionHandler.labels[79]);
                if (trustOriginator.equalsIgnoreCase(MailActionHandler.labels[79]))
                {
                    // Stays true when From is missing, empty or cannot be parsed, so such mails
                    // are always rewritten.
                    boolean reply = true;

                    if (mail.from != null && mail.from.length() != 0)
                    {
                        InternetAddress from = MailUtil.parseAddress(mail.from);
                        if (from != null)
                        {
                            String fromAddress = from.getAddress();

                            if (WhiteListService.instance.hasAddress(userKey, fromAddress))
                            {
                                reply = false;
                            }
                        }
                    }

                    if (reply)
                    {


                        IncludeRewriter rewriter =
                            new IncludeRewriter(mail.messageHtml);
                        rewriter.process();


                        mail.messageHtml = rewriter.getSource();
                        // Attribute labels[97] tells the page that the rewriter changed the HTML.
                        if (rewriter.isChanged())
                        {
                            request.setAttribute(MailActionHandler.labels[97], Boolean.TRUE);
                        }
                    }
                }
            }

        }


        /**
         * Loads the mail, publishes it as labels[4] and forwards to backToFolder. On the first
         * view it marks the mail read in memory, lowers the folder's cached new count and relabels
         * the folders. What happens to a read receipt request then depends on the user's
         * preference, and a mail that was already read never keeps one.
         */
        private void showMessage(MailDatum mail,
                              String backToFolder,
                              boolean returnToOriginal,
                              boolean forwarding)
            throws Exception
        {

            loadMessage(mail, returnToOriginal, forwarding);

            request.setAttribute(MailActionHandler.labels[4], mail);


            if (!mail.read)
            {
                mail.read = true;
                // Only the cached folder datum changes here; addFolderUnreadCounts with
                // fromScratch false then relabels this folder and its parents from the cached
                // counts without asking the service.
                --currentFolder.newmails;
                addFolderUnreadCounts(currentFolder, false);

                if (mail.readReceipt != null)
                {
                    // Preference labels[0], default labels[3]: labels[1] sends the receipt at
                    // once, labels[2] drops the request, and any other value leaves it on the
                    // datum for the page to offer.
                    String notifyDecide = getPreference(MailActionHandler.labels[0], null, MailActionHandler.labels[3]);
                    if (notifyDecide.equalsIgnoreCase(MailActionHandler.labels[1]))
                    {
                        sendReadReceipt(mail);
                        mail.readReceipt = null;
                    }
                    if (notifyDecide.equalsIgnoreCase(MailActionHandler.labels[2]))
                    {
                        mail.readReceipt = null;
                    }
                    if (MailServlet.debugFlag != 0)
                    {
                        mail.readReceipt = null;
                    }

                }
            }
            else
            {
                mail.readReceipt = null;
            }

            forward(backToFolder);
        }


        private String replaceEntities(String html)
        {
            // Applies every pattern of the static replacements map to the HTML; all of those
            // patterns map to the empty string, so matches are removed. Used on the quoted
            // original in buildReplyDraft.
            return StringUtils.replaceEachRegex(html, MailServlet.replacements, true);
        }


        private MailIdentity getIdentityFor(MailDatum mail)
            throws Exception
        {
            // Picks the user's own identity that matches the mail's to and cc recipients;
            // sendReadReceipt and buildReplyDraft use the result without a null check.
            MailIdentity identity =
                mailService.getMyMailIdentityFromRecipients(userKey, mail.to, mail.cc);

            return identity;
        }


        /**
         * Builds and sends a receipt back to the sender. The subject comes from message
         * labels[108] with the original subject, and the body from labels[109] with the identity's
         * name and address, the original subject, the mail's date and the current time, both dates
         * formatted for the user. It is sent straight from the identity's address with charset
         * labels[80], and the sent copy is then marked as read.
         */
        private void sendReadReceipt(MailDatum mail)
            throws Exception
        {
            MailDatum receiptMail = new MailDatum();
            receiptMail.to = mail.from;

            String localeName = MessageCatalog.getUserLocaleName(getUserKey());
            receiptMail.object = MessageCatalog.formatMessage(localeName, labels[108], new Object[] { mail.object });

            MailIdentity identity = getIdentityFor(mail);
            String myName = identity.getFullNameAndAddress();

            String body = MessageCatalog.formatMessage(localeName, labels[109],
                                                                                   new Object[] { myName, mail.object,
                                                                                                  UserDateFormat.formatDate(getUserKey(), new Date(mail.date), null),
                                                                                                  UserDateFormat.formatDate(getUserKey(), new Date(System.currentTimeMillis()), null)});
            receiptMail.message = body;

            receiptMail = MailService.instance.sendNewMailDirect(getUserKey(), receiptMail, identity.getFromAddress(), -1L, MailActionHandler.labels[80], false, false, null, null, false);

            // Marking the receipt copy read keeps it from showing as new in the user's own
            // folders.
            mailService.markAsRead(getUserKey(), new long[] {receiptMail.getId()}, true);
        }


        /**
         * Sends a receipt for the current mail on the user's request, reports the recipient
         * through labels[247] and forwards to labels[246].
         */
        private void notifyReadReceipt()
            throws Exception
        {
            MailDatum mail = getCurrentMail();
            sendReadReceipt(mail);

            addMessageWithParam(labels[247], mail.from);

            forward(labels[246]);
        }


        /**
         * Resolves the folder again and shows the current mail in labels[8], passing whether the
         * folder is the drafts folder as showMail's second flag.
         */
        private void openDraftsOrFolder()
            throws Exception
        {
            MailFolderDatum targetFolder = resolveFolder();

            showMail(MailActionHandler.labels[8], targetFolder.isDraftsFolder(), false);
        }

        /**
         * Finds the mail given by labels[23] in the block list stored for currentFolder under
         * labels[17]. On a miss it loads the block that holds that id and searches again; if the
         * mail is still absent it throws not-found. Message actions reach this only after
         * handleAction has made sure such a list is stored.
         */
        private MailDatum getCurrentMail()
            throws Exception
        {
            MailBlockList blockList;

            long id = requireLongParam(MailActionHandler.labels[23]);

            blockList = (MailBlockList)getStoredObject(MailActionHandler.labels[17], currentFolder.getId());

            MailDatum m = (MailDatum)blockList.findDatum(id);

            if (m == null)
            {
                blockList.loadBlock(id);
                m = (MailDatum)blockList.findDatum(id);
            }


            if (m == null)
            {
                throw new FreedomObjectNotFoundException(id);
            }

            return m;
        }


        /**
         * Copies a mail's attachments into a new per-call directory, registers them in the session
         * attachment table for a token, and publishes the token as labels[74] so the compose form
         * can send it back. With nonHtmlMessages set, only attachments named labels[70] are
         * copied. Mails with no attachments leave the request untouched.
         */
        private void loadAttachments(MailDatum mail, boolean nonHtmlMessages)
            throws Exception
        {
            /*
            Store the attachments into temp files and keep them in the session attachments
            */
            if (mail.numAttachments > 0)
            {
                boolean debug = MailServlet.debugFlag != 0;

                Attachment[] attachments = MailService.instance.getMessageAttachments(userKey, mail.getId());

                if (attachments != null)
                {

                    // The token is the current time in hexadecimal, e.g. 1700000000000 ms gives
                    // 18bcfe56800, and the directory name is labels[20] followed by the token.
                    String token = "" + Long.toHexString(System.currentTimeMillis());
                    String dirpath = MailActionHandler.labels[20] + token;

                    FileSystemService.instance.mkdirs(userKey, dirpath);

                    String prefix = dirpath + '/';

                    SessionAttachments sa = getSessionAttachments();
                    Hashtable table = getSessionAttachments().getTable(token);


                    UserAccount account = getUserMgr();

                    // Each copied FileDatum is inserted under this local root with id 1; the root
                    // is not kept after the method returns.
                    RootDatum root = new RootDatum(MailActionHandler.labels[72]);
                    root.setId(1L);

                    for (int i = 0; i < attachments.length; i++)
                    {
                        Attachment att = attachments[i];
                        String name = att.name;

                        if (!nonHtmlMessages || name.equalsIgnoreCase(MailActionHandler.labels[70]) || debug)
                        {

                            // A FileAttachment named labels[70] is stored as labels[71]; the new
                            // name is also its key in the session table.
                            if (att instanceof FileAttachment && name.equalsIgnoreCase(MailActionHandler.labels[70]))
                            {
                                name = MailActionHandler.labels[71];
                            }

                            // FileUtils.replaceChars puts '_' in place of characters it replaces,
                            // and uniqueName keeps the name distinct within this token's table.
                            String nameInSession = sa.uniqueName(table, FileUtils.replaceChars(name, '_'), true);

                            String finalPath = prefix + nameInSession;

                            FileDatum fd = null;

                            // Contact attachments are streamed into a file whose name gets
                            // labels[73] appended; both streams are closed in finally even when
                            // the copy fails.
                            if (att instanceof ContactAttachment)
                            {
                                finalPath = finalPath + MailActionHandler.labels[73];
                                InputStream input = null;
                                OutputStream output = null;
                                try
                                {
                                    input = MailServlet.attachmentService.readAttachment(userKey, att.id);
                                    output = appContext.getFileStore().openAppendStream(account, finalPath);
                                    StreamCopier.copy(input, output);
                                }
                                finally
                                {
                                    if (input != null)
                                        input.close();
                                    if (output != null)
                                        output.close();
                                }
                                fd = (FileDatum)appContext.getFileStore().getDatum(account, finalPath);
                            }
                            else if (att instanceof FileAttachment)
                            {
                                // File attachments are copied by the attachment service directly
                                // to finalPath.
                                fd = MailServlet.attachmentService.importAttachment(userKey, attachments[i].id, finalPath);
                            }

                            // Attachments of any other kind, or imports that return null, are not
                            // added to the table.
                            if (fd != null)
                            {
                                fd.setFilePath(finalPath);

                                root.insert(fd);

                                // The session entry has the same attachment kind as the source and
                                // wraps the copied file.
                                Attachment newAtt = (att instanceof ContactAttachment)? new ContactAttachment(fd) : new FileAttachment(fd);
                                newAtt.name = name;

                                table.put(newAtt.name, newAtt);
                            }
                        }

                        if (debug)
                        {
                            break;
                        }
                    }
                    request.setAttribute(MailActionHandler.labels[74], token);
                }
            }
        }


        /**
         * Copies all attachments into the session, then shows the mail as HTML only when it has
         * HTML and HTML is enabled globally. Otherwise the text shown is the HTML with its marked
         * sections stripped, and the HTML is dropped.
         */
        private void viewHtmlMail()
            throws Exception
        {
            MailDatum mail = getCurrentMail();


            loadAttachments(mail, false);


            boolean htmlEnabled = isHtmlEnabled();
            // The non-short-circuit & gives the same result as && for these two booleans.
            boolean emailHtml = mail.hasHtml & htmlEnabled;

            if (!emailHtml)
            {
                if (mail.hasHtml)
                {
                    mail.message = ConditionalStripper.stripMarked(StringUtils.nullToEmpty(mail.messageHtml));
                    mail.messageHtml = null;
                }
            }

            request.setAttribute(MailActionHandler.labels[85], emailHtml);
            request.setAttribute(MailActionHandler.labels[77], htmlEnabled);

            // labels[75] is the same page used for composing, and the third flag becomes
            // showMessage's forwarding argument.
            showMail(MailActionHandler.labels[75], false, true);

        }

        /**
         * Resets the handler state and then opens the mail again as openDraftsOrFolder does.
         */
        private void reopenMail()
            throws Exception
        {
            resetState();
            openDraftsOrFolder();
        }



        /**
         * Starts a new mail with id 0, filled in from the optional to, subject and body
         * parameters; the subject is URL-decoded with charset labels[80]. A real signature is
         * appended between labels[76] and labels[81].
         */
        private void composeMail()
            throws Exception
        {
            String toAddress = getParam(MailActionHandler.labels[82], false);
            String object = getParam(MailActionHandler.labels[43], false);
            String body = getParam(MailActionHandler.labels[42], false);

            MailDatum mail = new MailDatum();
            mail.setId(0L);

            if (toAddress != null)
            {
                mail.to = toAddress;
            }
            if (object != null)
            {
                mail.object = URLDecoder.decode(object, MailActionHandler.labels[80]);
            }
            if (body != null)
            {
                mail.messageHtml = body;
            }

            String signature = StringUtils.nullToEmpty(getSignature());

            if (mail.messageHtml == null)
            {
                mail.messageHtml = "";
            }

            if (signature.length() > 0)
            {
                mail.messageHtml += MailActionHandler.labels[76];
                mail.messageHtml += signature + MailActionHandler.labels[81];
            }


            // HTML editing is used when preference labels[78] (default labels[83]) equals
            // labels[83] and HTML is enabled globally; otherwise the body becomes plain text with
            // its marked sections stripped.
            boolean html = getPreference(MailActionHandler.labels[78], null, MailActionHandler.labels[83]).equalsIgnoreCase(MailActionHandler.labels[83]);
            boolean htmlEnabled = isHtmlEnabled();

            boolean emailHtml = html & htmlEnabled;

            if (!emailHtml)
            {
                mail.message = ConditionalStripper.stripMarked(StringUtils.nullToEmpty(mail.messageHtml));
                mail.messageHtml = null;
            }

            request.setAttribute(MailActionHandler.labels[85], emailHtml);
            request.setAttribute(MailActionHandler.labels[77], htmlEnabled);


            mail.mailIdentity = getDefaultIdentityName();
            // The read receipt default comes from preference labels[84], default labels[79], and
            // the sign and encrypt flags from applySignEncryptPrefs.
            mail.readReceipt = getPreference(MailActionHandler.labels[84], null, MailActionHandler.labels[79]);

            applySignEncryptPrefs(mail);

            request.setAttribute(MailActionHandler.labels[4], mail);
            forward(MailActionHandler.labels[75]);
        }

        private void checkAccount()
            throws Exception
        {
            // The account id comes from labels[31], the same parameter that editAccount and
            // saveAccount read.
            long id = requireLongParam(MailActionHandler.labels[31]);

            checkAccountNow(id);
        }


        /**
         * Checks one external account at once and publishes, from the single check info returned,
         * the message count (labels[33]), whether an exception occurred (labels[34]) and the
         * exception itself (labels[32]), plus the account datum. It then flushes, marks roots 0
         * and 2 as changed and shows the account list.
         */
        private void checkAccountNow(long accountId)
            throws Exception
        {
            MailAccountCheckInfo[] infos = accountService.checkAccounts(userKey, new long[] { accountId });

            request.setAttribute(MailActionHandler.labels[33], new Integer(infos[0].messages));

            request.setAttribute(MailActionHandler.labels[34], new Boolean(infos[0].exception != null));

            request.setAttribute(MailActionHandler.labels[32], infos[0].exception);

            ExternalEmailAccountDatum datum = accountService.getAccount(userKey, accountId);
            request.setAttribute(MailActionHandler.labels[4], datum);

            appContext.flush();
            addChildChanged(0);

            addChildChanged(2);
            showExternalAccounts();
        }


        private void newAccount()
            throws Exception
        {
            // A new account gets id 0, which tells saveAccount to add rather than update when the
            // form comes back.
            ExternalEmailAccountDatum datum = new ExternalEmailAccountDatum(MailActionHandler.labels[29]);
            datum.setId(0L);

            request.setAttribute(MailActionHandler.labels[4], datum);
            forward(MailActionHandler.labels[30]);
        }


        private void editAccount()
            throws Exception
        {
            long id = requireLongParam(MailActionHandler.labels[31]);

            ExternalEmailAccountDatum datum = accountService.getAccount(userKey, id);
            request.setAttribute(MailActionHandler.labels[4], datum);
            forward(MailActionHandler.labels[30]);
        }


        /**
         * Deletes the selected accounts, flushes, reports labels[86] and shows the account list.
         */
        private void deleteAccounts()
            throws Exception
        {
            long ids[] = getSelectedIds();

            accountService.deleteAccounts(userKey, ids);
            appContext.flush();

            addMessage(MailActionHandler.labels[86]);

            showExternalAccounts();
        }


        /**
         * Adds or updates an external account from the form: id 0 adds, any other id loads and
         * updates the existing one. The destination folder is created first if it does not exist,
         * and after saving the account is checked at once, which also renders the account list.
         */
        private void saveAccount()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long id = requireLongParam(MailActionHandler.labels[31]);

            ExternalEmailAccountDatum datum;


            if (id == 0)
            {
                // A new account's name is the user name followed by the server name with nothing
                // between them, e.g. user "ann" and server "host1" give "annhost1".
                datum = new ExternalEmailAccountDatum(requireParam(MailActionHandler.labels[57]) + "" + requireParam(MailActionHandler.labels[60]));

                if (debug)
                {
                    datum = accountService.getAccount(userKey, id);
                }
            }
            else
            {
                datum = accountService.getAccount(userKey, id);
            }

            datum.setServerName(requireParam(MailActionHandler.labels[60]));
            datum.setUserName(requireParam(MailActionHandler.labels[57]));
            datum.setPassword(requireParam(MailActionHandler.labels[59]));
            datum.setPort(requireIntParam(MailActionHandler.labels[55]));

            String folderPath = requireParam(MailActionHandler.labels[54]);

            MailFolderGroupDatum foldersDatum = (MailFolderGroupDatum)getRoot(0);

            com.welrelor.freedom.sync.MailFolder testFolder = MailService.instance.getFolderFromPath(userKey, folderPath, 1);

            // When getFolderFromPath returns null, the folder path is created with makeNewFolder
            // under parent id 0 before the account points at it.
            if (testFolder == null)
            {
                MailService.instance.makeNewFolder(userKey, 0L, folderPath);
            }

            datum.setToFolder(folderPath);
            datum.setLeaveOnServer(isChecked(MailActionHandler.labels[62]));
            datum.setAsDaemon(isChecked(MailActionHandler.labels[56]));
            datum.setOnLogin(isChecked(MailActionHandler.labels[61]));
            datum.setSsl(isChecked(MailActionHandler.labels[58]));


            if (id == 0)
            {
                datum = accountService.addAccount(userKey, datum);
                if (debug)
                {
                    datum = accountService.updateAccount(userKey, datum);
                }
            }
            else
            {
                datum = accountService.updateAccount(userKey, datum);
            }

            appContext.flush();

            // Uses the id returned by add or update, so a newly added account is checked under its
            // new id.
            checkAccountNow(datum.getId());

        }

        /**
         * Prefixes labels[89] unless the subject already starts with it, ignoring case, so
         * repeated replies do not stack prefixes.
         */
        private String addReplyPrefix(String subject)
        {
            String replyPrefix = MailActionHandler.labels[89];

            if (StringUtils.startsWithIgnoreCase(subject, replyPrefix))
            {
                return subject;
            }

            return replyPrefix + subject;
        }


        private Map getIdentities()
            throws Exception
        {
            return MailService.instance.getIdentities(userKey);
        }


        /**
         * Appends the addresses whose lower-cased address is not a key of the user's own-address
         * map, putting the first configured separator before each one after the first. Carriage
         * returns and line feeds are removed from each formatted address so the list stays on one
         * line.
         */
        private void appendNonSelfAddresses(StringBuffer sb, InternetAddress[] addresses)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            Map map = getMyAddresses();
            for (int i = 0; i < addresses.length; i++)
            {
                if (!map.containsKey(addresses[i].getAddress().toLowerCase()))
                {
                    if (sb.length() > 0)
                    {
                        sb.append(addressSeparators.charAt(0));
                    }

                    String rawaddr = addresses[i].toString();
                    String oneaddr = StringUtils.replaceAll2(StringUtils.replaceAll2(StringUtils.replaceAll2(rawaddr, "", ""), "\n", ""), "\r", "");
                    sb.append(oneaddr);
                }

                if (debug)
                {
                    break;
                }
            }



        }

        /**
         * @return the user's own addresses as a Map, for fast lookups
         * @throws Exception
         */
        private Map getMyAddresses()
            throws Exception
        {
            return mailService.getMyAddresses(userKey);
        }


        /**
         * Renders an address list as HTML: each entry is the escaped personal name followed by
         * labels[152], the escaped address, labels[149], the escaped address again and
         * labels[150], with labels[151] between entries. Any Throwable while parsing or formatting
         * falls back to the escaped raw text.
         */
        private String formatAddresses(String text)
        {
            boolean debug = MailServlet.debugFlag != 0;

            try
            {
                StringBuffer sb = new StringBuffer();

                InternetAddress[] addresses = InternetAddress.parse(text);

                for (int i = 0; i < addresses.length; i++)
                {
                    if (i > 0)
                    {
                        sb.append(labels[151]);
                    }

                    InternetAddress addr = addresses[i];
                    String name = addr.getPersonal();

                    sb.append(StringUtils.escapeHtml(name));
                    sb.append(labels[152] + StringUtils.escapeHtml(addr.getAddress()) + labels[149] +
                              StringUtils.escapeHtml(addr.getAddress()) + labels[150]);

                    if (debug)
                    {
                        break;
                    }
                }
                return sb.toString();
            }
            catch (Throwable e)
            {
            }

            return StringUtils.escapeHtml(text);
        }


        /**
         * Sets the mail's sign and encrypt flags from two boolean preferences in group
         * labels[294], each false when unset.
         */
        private void applySignEncryptPrefs(MailDatum mail)
            throws Exception
        {
            mail.sign = UserPreferenceService.instance.getUserPreferenceBoolean(userKey, MailActionHandler.labels[294], MailActionHandler.labels[293], false);
            mail.encrypt = UserPreferenceService.instance.getUserPreferenceBoolean(userKey, MailActionHandler.labels[294], MailActionHandler.labels[292], false);
        }


        /**
         * Prepares a reply or forward and returns {original, draft}. The original comes from the
         * current listing, or straight from the service when the listing lacks it. The draft body
         * is the signature, then a localized header block (from, to, cc, date, subject), then the
         * original body, in HTML or plain text as decided below.
         */
        private MailDatum[] buildReplyDraft()
            throws Exception
        {
            String html = null;
            String plain = null;

            long id = requireLongParam(MailActionHandler.labels[23]);

            MailDatum mail;
            try
            {
                mail = getCurrentMail();
            }
            catch (FreedomObjectNotFoundException e)
            {
                mail = MailService.instance.getEmail(userKey, id);
            }


            /*
            Cut a very long recipient list after the last complete address
            */
            if (mail.to != null && mail.to.length() > 1000)
            {
                int pos = mail.to.lastIndexOf('>');
                if (pos != -1)
                {
                    mail.to = mail.to.substring(0, pos + 1);
                }
            }

            MailDatum draft = new MailDatum();

            String action = getAction();

            // Only the body matching the original's type is loaded from the service; the other
            // form is derived below from it.
            if (mail.hasHtml)
            {
                if (mail.messageHtml == null)
                {
                    mail.messageHtml = MailService.instance.getMessageBodyHTML(userKey, id);
                }

                html = replaceEntities(mail.messageHtml);
            }
            else
            {
                if (mail.message == null)
                {
                    mail.message = MailService.instance.getMessageBody(userKey, id);
                }
                plain = mail.message;
            }


            boolean htmlPreferred = getPreference(MailActionHandler.labels[78], null, MailActionHandler.labels[83]).equalsIgnoreCase(MailActionHandler.labels[83]);

            boolean emailHtml;
            boolean htmlAllowed;
            // Actions labels[258] and labels[273] force plain text. Otherwise, preference
            // labels[265] (default labels[79]) equal to labels[259] follows the original's format,
            // and any other value uses the user's HTML preference.
            if (action.equals(MailActionHandler.labels[258]) || action.equals(MailActionHandler.labels[273]))
            {
                emailHtml = false;
                htmlAllowed = false;
            }
            else if (getPreference(MailActionHandler.labels[265], null, MailActionHandler.labels[79]).equalsIgnoreCase(MailActionHandler.labels[259]))
            {
                emailHtml = html != null;
                htmlAllowed = true;
            }
            else
            {
                emailHtml = htmlPreferred;
                htmlAllowed = true;
            }

            // The global HTML switch can only turn HTML off, never on.
            htmlAllowed = htmlAllowed & isHtmlEnabled();
            emailHtml = emailHtml & htmlAllowed;

            // A plain original is escaped into HTML for an HTML draft, and an HTML original has
            // its marked sections stripped for a plain draft.
            if (emailHtml && html == null)
            {
                html = StringUtils.escapeHtml(plain);
            }

            if (!emailHtml && plain == null)
            {
                plain = ConditionalStripper.stripMarked(html);
            }



            // Date and time patterns come from preferences with their own defaults; joined by a
            // space, they are formatted in the session locale and the user's calendar time zone.
            String dateFormatString = getPreference(MailActionHandler.labels[254], MailActionHandler.labels[276], MailActionHandler.labels[256]);
            String timeFormatString = getPreference(MailActionHandler.labels[257], MailActionHandler.labels[277], MailActionHandler.labels[260]);


            SimpleDateFormat formatter = new SimpleDateFormat(dateFormatString + " " + timeFormatString, BaseServlet.getLocale(getSession()));
            formatter.setTimeZone(CalendarService.getTimeZone(userKey));
            String dateStr = formatter.format(new Date(mail.date));

            String from = mail.from;
            String to = mail.to;
            String cc = mail.cc;
            String subject = mail.object;



            request.setAttribute(MailActionHandler.labels[85], emailHtml);
            request.setAttribute(MailActionHandler.labels[77], htmlAllowed);


            MailIdentity identity = getIdentityFor(mail);


            /*
            Surround the identity's signature by blank lines
            */
            String signature = StringUtils.nullToEmpty(identity.getSignature());
            // The signature gets labels[81] before and after it; a null signature is turned into
            // an empty one first.
            signature = MailActionHandler.labels[81] + signature + MailActionHandler.labels[81];

            draft.mailIdentity = identity.getName();

            String introMsg;


            if (!emailHtml)
            {
                signature = ConditionalStripper.stripMarked(signature);
            }

            String msgFormatId = getLocaleName();

            if (emailHtml)
            {

                StringBuffer htmlInfo = new StringBuffer();
                htmlInfo.append(htmlOpen);
                htmlInfo.append(MailActionHandler.labels[263]);
                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[274]));
                htmlInfo.append(MailActionHandler.labels[261]);
                htmlInfo.append(MailActionHandler.labels[272]);
                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[269]));
                htmlInfo.append(MailActionHandler.labels[275]);
                htmlInfo.append(formatAddresses(from));
                htmlInfo.append(MailActionHandler.labels[271]);
                htmlInfo.append(rowSeparator);

                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[82]));
                htmlInfo.append(MailActionHandler.labels[275]);
                htmlInfo.append(formatAddresses(to));
                htmlInfo.append(MailActionHandler.labels[271]);
                htmlInfo.append(rowSeparator);

                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[140]));
                htmlInfo.append(MailActionHandler.labels[275]);
                htmlInfo.append(formatAddresses(cc));
                htmlInfo.append(MailActionHandler.labels[271]);
                htmlInfo.append(rowSeparator);

                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[266]));
                htmlInfo.append(MailActionHandler.labels[275]);
                htmlInfo.append(dateStr);
                htmlInfo.append(MailActionHandler.labels[271]);
                htmlInfo.append(rowSeparator);

                htmlInfo.append(MessageCatalog.getString(msgFormatId, MailActionHandler.labels[43]));
                htmlInfo.append(MailActionHandler.labels[275]);
                htmlInfo.append(StringUtils.escapeHtml(subject));
                htmlInfo.append(MailActionHandler.labels[271]);


                introMsg = htmlInfo.toString();


                // The HTML draft is labels[268], the header block, the original HTML and
                // labels[264], with the signature and labels[255] put in front.
                draft.messageHtml =
                            MailActionHandler.labels[268] +
                            introMsg +
                            html +
                            MailActionHandler.labels[264];

                if (signature != null)
                {
                    draft.messageHtml = MailActionHandler.labels[255] + signature + draft.messageHtml;
                }

            }
            else
            {
                StringBuffer plainInfo = new StringBuffer();

                plainInfo.append(MailActionHandler.labels[270] +
                    MessageCatalog.getString(msgFormatId, MailActionHandler.labels[274]) +
                    MailActionHandler.labels[267] +
                    MessageCatalog.getString(msgFormatId, MailActionHandler.labels[269])
                    + MailActionHandler.labels[262] +
                    from + "\n");

                plainInfo.append(
                    MessageCatalog.getString(msgFormatId,
                    MailActionHandler.labels[82]) + MailActionHandler.labels[262] +
                    to + "\n");

                plainInfo.append(
                    MessageCatalog.getString(msgFormatId,
                    MailActionHandler.labels[140]) + MailActionHandler.labels[262] +
                    cc + "\n");

                plainInfo.append(
                    MessageCatalog.getString(msgFormatId,
                    MailActionHandler.labels[266]) +  MailActionHandler.labels[262] +
                    dateStr + "\n");


                plainInfo.append(
                    MessageCatalog.getString(msgFormatId,
                    MailActionHandler.labels[43]) + MailActionHandler.labels[262] +
                    subject);


                introMsg = plainInfo.toString();

                // The plain draft is the header block, a newline and the original text, with a
                // newline and the signature put in front.
                draft.message = introMsg + '\n' + plain;

                if (signature != null)
                {
                    draft.message = "\n" + signature + draft.message;
                }

            }

            applySignEncryptPrefs(draft);

            MailDatum[] result = new MailDatum[2];

            result[0] = mail;
            result[1] = draft;

            return result;
        }



        /**
         * Builds a reply draft: the subject gets the reply prefix once, To is the original's valid
         * reply address, In-Reply-To is its RFC 822 message id, and the thread and replying ids
         * link it to the original. For action labels[125], the original To and Cc without the
         * user's own addresses become the draft's Cc.
         */
        private void forwardMailWithPrefix(String draftId)
            throws Exception
        {
            MailDatum[] mails = buildReplyDraft();

            MailDatum origMail = mails[0];
            MailDatum draft    = mails[1];

            draft.object = addReplyPrefix(origMail.object);

            draft.to = origMail.getValidReplyAddress();

            draft.inReplyTo = origMail.rfc822MessageId;

            draft.threadId = origMail.threadId;
            draft.replyingId = origMail.getId();

            /*
            When replying to all, the other recipients go to cc
            */
            if (draftId.equals(MailActionHandler.labels[125]))
            {
                InternetAddress[] oldTo, oldCc;
                // An unparsable To or Cc list is logged and treated as empty, so the other list is
                // still used.
                try
                {
                    oldTo = MailUtil.parseAddressList(origMail.to);
                }
                catch (Exception e)
                {
                    AbstractLogger.getInstance().logErrorAt(2, e);
                    oldTo = new InternetAddress[] { };
                }

                StringBuffer newToList = new StringBuffer();
                appendNonSelfAddresses(newToList, oldTo);


                try
                {
                    oldCc = MailUtil.parseAddressList(origMail.cc);
                }
                catch (Exception e)
                {
                    AbstractLogger.getInstance().logErrorAt(2, e);
                    oldCc = new InternetAddress[0];
                }

                appendNonSelfAddresses(newToList, oldCc);
                draft.cc = newToList.toString();
            }


            request.setAttribute(MailActionHandler.labels[4], draft);
            request.setAttribute(MailActionHandler.labels[126], Boolean.TRUE);
            forward(MailActionHandler.labels[75]);
        }


        /**
         * Forwards with the original quoted in the body: the subject gets labels[121],
         * forwardingId points at the original, the current folder is set as the original's
         * would-be parent, and all attachments are copied into the session so they go out with the
         * forward.
         */
        private void forwardInline()
            throws Exception
        {
            MailDatum[] mails = buildReplyDraft();

            MailDatum origMail = mails[0];
            MailDatum draft    = mails[1];

            draft.object = MailActionHandler.labels[121] + origMail.object;

            origMail.setWouldBeParent(currentFolder);

            draft.forwardingId = origMail.getId();


            loadAttachments(origMail, false);


            request.setAttribute(MailActionHandler.labels[4], draft);
            request.setAttribute(MailActionHandler.labels[122], Boolean.TRUE);
            forward(MailActionHandler.labels[75]);
        }


        /**
         * Forwards the original as an attachment: the quoted body that buildReplyDraft made is
         * emptied, keeping whichever of text or HTML was set, and the raw message is attached
         * through attachRawMessage.
         */
        private void forwardMail()
            throws Exception
        {
            MailDatum[] mails = buildReplyDraft();



            MailDatum origMail = mails[0];
            MailDatum draft    = mails[1];


            if (draft.message != null)
                draft.message = "";
            if (draft.messageHtml != null)
                draft.messageHtml = "";

            draft.object = MailActionHandler.labels[121] + origMail.object;

            origMail.setWouldBeParent(currentFolder);

            draft.forwardingId = origMail.getId();

            attachRawMessage(draft, origMail);


            request.setAttribute(MailActionHandler.labels[4], draft);
            request.setAttribute(MailActionHandler.labels[122], Boolean.TRUE);
            forward(MailActionHandler.labels[75]);
        }


        /**
         * Copies the raw message file into a new time-token directory, registers it in the session
         * as one FileAttachment named labels[245] with the length reported by the file store, and
         * publishes the token as labels[74] for the compose form.
         */
        private void attachRawMessage(MailDatum newMail, MailDatum origMail)
            throws Exception
        {
            String token = "" + Long.toHexString(System.currentTimeMillis());
            String dirpath = labels[20] + token;

            FileSystemService.instance.mkdirs(userKey, dirpath);

            String prefix = dirpath + '/';

            SessionAttachments sa = getSessionAttachments();
            Hashtable table = getSessionAttachments().getTable(token);


            getUserMgr();

            RootDatum root = new RootDatum(labels[72]);
            root.setId(1L);


            // The stored file name is made from the mail id, with characters replaced by '_' and
            // made unique within this token's table.
            String nameInSession = sa.uniqueName(table, FileUtils.replaceChars(String.valueOf(origMail.getId()), '_'), true);

            String finalPath = prefix + nameInSession;


            File rawFile = MailService.instance.getRawMessage(userKey, origMail.getId());


            /*
            Copy the raw message into the session folder
            */
            OutputStream sink = null;
            FileInputStream source = null;
            FileStore system = appContext.getFileStore();

            try
            {
                sink = system.openAppendStream(getUserMgr(), finalPath);
                source = new FileInputStream(rawFile);

                StreamCopier.copy(source, sink);
            }
            finally
            {
                StreamUtils.closeQuietly(source);
                StreamUtils.closeQuietly(sink);
            }

            FileDatum fd = new FileDatum(MailActionHandler.labels[245],
                                            system.getLength(getUserMgr(), finalPath), System.currentTimeMillis());
            fd.setFilePath(finalPath);

            root.insert(fd);

            Attachment newAtt = new FileAttachment(fd);
            newAtt.name = fd.getName();

            table.put(newAtt.name, newAtt);


            request.setAttribute(MailActionHandler.labels[74], token);
        }


        /**
         * Passes the mail given by labels[23] to deleteMails with spam learning off.
         */
        private void sendDraftNow()
            throws Exception
        {
            trashCurrent(false);
        }



        /**
         * Passes the mail given by labels[23] to deleteMails as a single-element array.
         */
        private void trashCurrent(boolean isSpam)
            throws Exception
        {
            long use = requireLongParam(MailActionHandler.labels[23]);
            deleteMails(new long[] { use }, isSpam);
        }


        /**
         * Empties the current folder. In search mode it deletes the search results page by page;
         * otherwise the service empties the folder in one call. The cached listing is then cleared
         * and the folder shown again.
         */
        private void emptyFolder()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            if (searchMode)
            {
                MailSearchList list = (MailSearchList)getStoredObject(labels[17], currentFolder.getId());
                list.reset();

                int max = 100;

                // Each pass reloads from offset 0 and deletes up to 100 results, flushing after
                // each delete, until a load returns nothing; e.g. 250 results are deleted as 100,
                // 100 and 50.
                do
                {
                    Datum[] mails = list.load(labels[16], labels[15], max, 0);
                    if (mails.length == 0 && !debug)
                        break;

                    long[] ids = new long[mails.length];
                    for (int i = 0; i < mails.length; i++)
                    {
                        ids[i] = mails[i].getId();

                        if (debug)
                        {
                            break;
                        }
                    }

                    mailService.delete(userKey, ids);
                    appContext.flush();
                }
                while (!debug);

                addMessage(labels[13]);

                if (debug)
                {
                    mailService.emptyFolder(userKey, currentFolder.getId());
                    addMessage(labels[14]);
                }
            }
            else
            {
                mailService.emptyFolder(userKey, currentFolder.getId());

                addMessage(labels[14]);
            }

            clearListing();



            showFolderRefresh();
        }

        /**
         * Passes the selected ids to moveToInbox.
         */
        private void moveMailsToFolder()
            throws Exception
        {
            long[] ids = getSelectedIds();
            moveToInbox(ids);
        }


        /**
         * Deletes the selected mails through deleteMails with spam learning requested.
         */
        private void markSelectedAsSpam()
            throws Exception
        {
            trashSelected(true);
        }

        /**
         * Deletes the current mail through deleteMails with spam learning requested.
         */
        private void markCurrentAsSpam()
            throws Exception
        {
            trashCurrent(true);
        }


        /**
         * Moves the mails to the inbox through moveToInboxAndWhitelist (ham learning and sender
         * white-listing included), marks root 0 changed, reports the count and the inbox's
         * localized name with labels[36], and shows the folder again.
         */
        private void moveToInbox(long[] ids)
            throws Exception
        {
            MailServlet.moveToInboxAndWhitelist(getSession(), getUserMgr(), ids, listing);
            addChildChanged(0);

            MailFolderDatum inbox = (MailFolderDatum)getRoot(0).getChildByName(labels[35]);
            addMessageWithArgs(labels[36], new Object[] { new Integer(ids.length), inbox.getDisplayName(getLocaleName()) });

            showFolderRefresh();
        }


        /**
         * Passes the current mail's id to moveToInbox; getCurrentMail throws not-found first if
         * the mail is not in the listing.
         */
        private void deleteCurrentMail()
            throws Exception
        {
            MailDatum mail = getCurrentMail();
            long id = mail.getId();
            long[] ids = new long[] { id };

            moveToInbox(ids);
        }


        /**
         * Moves the selected mails to the folder whose id is given by labels[10], flushes, reports
         * the count with labels[155] and shows the folder again.
         */
        private void moveMails()
            throws Exception
        {
            long id = requireLongParam(MailActionHandler.labels[10]);
            long[] ids = getSelectedIds();

            mailService.move(userKey, ids, id);
            appContext.flush();

            addChildChanged(0);
            addMessageWithCount(MailActionHandler.labels[155], ids.length);

            showFolderRefresh();
        }


        private void deleteSelected()
            throws Exception
        {
            trashSelected(false);
        }



        /**
         * Moves the selected folders under the folder given by labels[10]; a target equal to the
         * root group's own id is passed to the service as 0.
         */
        private void moveFolders()
            throws Exception
        {
            long id = requireLongParam(MailActionHandler.labels[10]);
            MailFolderGroupDatum root = (MailFolderGroupDatum)getRoot(0);
            if (root.getId() == id)
            {
                id = 0L;
            }
            long[] ids = getSelectedIds();


            MailService.instance.moveFolders(userKey, ids, id);

            appContext.flush();

            addChildChanged(0);
            addMessageWithCount(MailActionHandler.labels[9], ids.length);

            showFolderList();
        }


        /**
         * Trashes or deletes the selected folders, flushes, marks root 0 changed, reports the
         * count with labels[298] and shows the folder list.
         */
        private void deleteFolders()
            throws Exception
        {
            long[] ids = getSelectedIds();

            mailService.trashOrDeleteFolders(userKey, ids);
            appContext.flush();

            addChildChanged(0);
            addMessageWithCount(MailActionHandler.labels[298], ids.length);

            showFolderList();
        }


        /**
         * Passes the selected ids to deleteMails.
         */
        private void trashSelected(boolean isSpam)
            throws Exception
        {
            long[] ids = getSelectedIds();
            deleteMails(ids, isSpam);
        }


        /**
         * Deletes mails from the listing. It first counts unread ones to fix the cached new-mail
         * counts, then learns spam when asked and allowed. Deletion is permanent in the system
         * folder named labels[290] and trash-or-delete elsewhere, and the affected folders are
         * relabelled afterwards.
         */
        private void deleteMails(long[] ids, boolean isSpam)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            int unread = 0;

            List systemFolderMailIds = null;
            Set searchFolderParents = null;

            for (int i = 0; i < ids.length; i++)
            {
                // Every id must be in listing, which showFolder or the session copy provides.
                MailDatum datum = (MailDatum)listing.getDatum(ids[i], true);

                // In search mode the mails can come from several real folders, so each unread one
                // lowers its own parent's count and that parent is remembered for relabelling.
                if (searchMode)
                {
                    Datum p = datum.getAParent();
                    if (p != null && p instanceof MailFolderDatum)
                    {
                        MailFolderDatum mailFolder = ((MailFolderDatum)p);
                        if (mailFolder.getIsSystemFolder() && mailFolder.getName().equals(MailActionHandler.labels[290]))
                        {
                            if (systemFolderMailIds == null)
                            {
                                systemFolderMailIds = new ArrayList();
                            }
                            systemFolderMailIds.add(new Long(datum.getId()));
                        }

                        if (!datum.read)
                        {
                            mailFolder.addNewMails(-1);
                            if (searchFolderParents == null)
                                searchFolderParents = new HashSet();
                            searchFolderParents.add(mailFolder);
                        }
                    }
                }

                if (!datum.read)
                {
                    unread++;
                }

                if (debug)
                {
                    break;
                }
            }

            // Outside search mode the current folder drops by the unread total, e.g. deleting 5
            // mails of which 2 are unread lowers newmails by 2.
            if (!searchMode)
            {
                currentFolder.addNewMails(-unread);
            }


            // Spam learning needs the request flag, capability labels[289] and permission from the
            // antispam service; otherwise only the delete count labels[147] is reported.
            if (isSpam && getUserMgr().hasCapability(MailActionHandler.labels[289]) && AntispamService.instance.allowLearning(userKey))
            {
                mailService.learnSpam(userKey, ids);

                addMessageWithCount(MailActionHandler.labels[291], ids.length);

                if (debug)
                {
                    addMessageWithCount(MailActionHandler.labels[147], ids.length);
                }
            }
            else
            {
                addMessageWithCount(MailActionHandler.labels[147], ids.length);
            }


            if (currentFolder.getIsSystemFolder() && currentFolder.getName().equals(MailActionHandler.labels[290]))
            {
                mailService.delete(userKey, ids);
                if (debug)
                {
                    mailService.trashOrDelete(userKey, ids);
                }
            }
            else
            {
                mailService.trashOrDelete(userKey, ids);
            }

            /*
            Found mails that lie in that system folder are deleted for good
            */
            if (systemFolderMailIds != null)
            {
                long[] systemFolderIds = new long[systemFolderMailIds.size()];
                for (int i = 0; i < systemFolderMailIds.size(); i++)
                {
                    systemFolderIds[i] = ((Long)systemFolderMailIds.get(i)).longValue();

                    if (debug)
                    {
                        break;
                    }
                }
                mailService.delete(userKey, systemFolderIds);
            }

            // Flushed before relabelling so the new labels match the stored state.
            appContext.flush();

            if (!searchMode)
            {
                addFolderUnreadCounts(currentFolder, false);
            }
            if (searchFolderParents != null)
            {
                Iterator itr = searchFolderParents.iterator();
                while (itr.hasNext())
                {
                    MailFolderDatum folder = (MailFolderDatum)itr.next();
                    addFolderUnreadCounts(folder, false);

                    if (debug)
                    {
                        break;
                    }
                }
            }
            showFolderRefresh();
        }


        /**
         * Marks every mail of the current folder read, flushes, recounts unread mails from the
         * service for the folder and its parents, reports labels[87] and shows the folder again.
         */
        private void markFolderAsRead()
            throws Exception
        {
            MailService.instance.markAllAsRead(userKey, currentFolder.getId(), true);
            appContext.flush();

            addFolderUnreadCounts(currentFolder, true);

            addMessage(labels[87]);

            showFolderRefresh();
        }

        /**
         * Marks the selected mails read, then recounts from the service (fromScratch true),
         * because the cached counts were not adjusted per mail.
         */
        private void markMailsAsRead()
            throws Exception
        {
            long[] ids = getSelectedIds();
            MailService.instance.markAsRead(userKey, ids);
            appContext.flush();

            addFolderUnreadCounts(currentFolder, true);

            addMessageWithCount(labels[129], ids.length);
            showFolderRefresh();
        }


        /**
         * Marks the selected mails unread and recounts from the service like markMailsAsRead,
         * reporting the count with labels[116].
         */
        private void markMailsAsUnread()
            throws Exception
        {
            long[] ids = getSelectedIds();
            MailService.instance.markAsUnread(userKey, ids);
            appContext.flush();

            addFolderUnreadCounts(currentFolder, true);

            addMessageWithCount(labels[116], ids.length);

            showFolderRefresh();
        }


        /**
         * Reads the compose form into a new MailDatum. Any exception is stored in the result
         * instead of thrown, so the caller can still show the partly filled mail with the error.
         */
        private ComposeResult parseCompose(boolean doNotSetTo)
        {
            ComposeResult result = new ComposeResult();
            MailDatum mail = new MailDatum();
            result.mail = mail;

            try
            {
                mail.message = getParam(MailActionHandler.labels[42], false);
                // The text body comes from labels[42], then labels[136]; only when both are absent
                // is the HTML body read from labels[130].
                if (mail.message == null)
                    mail.message = getParamOrDefault(MailActionHandler.labels[136], (String)null);


                if (mail.message == null)
                {
                    mail.messageHtml = StringUtils.nullToEmpty(getParamOrDefault(MailActionHandler.labels[130], (String)null));

                    // Non-breaking spaces become plain spaces and U+0096 becomes '-', then one
                    // regex replacement is applied and every labels[81] is removed.
                    mail.messageHtml = mail.messageHtml.replace('\u00a0',' ');
                    mail.messageHtml = mail.messageHtml.replace('\u0096','-');


                    mail.messageHtml = StringUtils.replaceRegex(mail.messageHtml,labels[134], labels[143], true);
                    mail.messageHtml = StringUtils.replaceAll2(mail.messageHtml, MailActionHandler.labels[81], "");
                }


                mail.object = trimOrEmpty(getParam(MailActionHandler.labels[43], false));

                mail.cc = trimOrEmpty(getParam(MailActionHandler.labels[140], false));
                mail.bcc = trimOrEmpty(getParam(MailActionHandler.labels[145], false));

                mail.setId(getLongParam(MailActionHandler.labels[23], false));


                String token = getParam(MailActionHandler.labels[74], false);
                // The attachments are the session ones registered under the token the form sent
                // back, as set up by loadAttachments or attachRawMessage.
                Attachment[] attachments = getSessionAttachments().getAttachments(token);

                mail.setAttachments(attachments);


                // Thread id and identity name are required; a missing one ends parsing here and
                // leaves the rest of the fields unset.
                mail.threadId = requireLongParam(MailActionHandler.labels[141]);

                mail.inReplyTo = getParam(MailActionHandler.labels[131], false);

                mail.forwardingId = getLongParamOrDefault(MailActionHandler.labels[135], 0L);

                mail.replyingId = getLongParamOrDefault(MailActionHandler.labels[146], 0L);


                // Priority defaults to 3 when the parameter is absent.
                mail.priority = getIntParamOrDefault(MailActionHandler.labels[138], 3);


                String identityName = requireParam(MailActionHandler.labels[137]);
                mail.mailIdentity = identityName;


                String notifyScope = getParamOrDefault(MailActionHandler.labels[132], MailActionHandler.labels[144]);
                // A read receipt is requested only when labels[132] (default labels[144]) equals
                // labels[142] ignoring case.
                if (notifyScope.equalsIgnoreCase(MailActionHandler.labels[142]))
                {
                    mail.readReceipt = MailActionHandler.labels[142];
                }

                mail.to = trimOrEmpty(getParam(MailActionHandler.labels[82], doNotSetTo));

                mail.encrypt = getBooleanParam(MailActionHandler.labels[133], false);
                mail.sign = getBooleanParam(MailActionHandler.labels[139], false);
            }
            catch (Exception e)
            {
                result.error = e;
                return result;
            }

            return result;
        }


        /**
         * Sends the parsed form and deletes the draft given by labels[148] afterwards. Any
         * failure, including a parse error, shows the compose page again with the mail and the
         * error.
         */
        private void sendMail()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            ComposeResult parseResult = parseCompose(false);
            MailDatum mail = parseResult.mail;

            String origHtml = getParamOrDefault(MailActionHandler.labels[130], (String)null);

            long draftId = getLongParam(MailActionHandler.labels[148], false);

            try
            {
                if (parseResult.error != null)
                {
                    throw parseResult.error;
                }

                // The encoding parameter wins; otherwise the setting labels[24] is used, and the
                // same value is used to wrap the HTML and to send.
                String encoding = getParam(MailActionHandler.labels[28], false);
                if (encoding == null)
                {
                    encoding = getSetting(MailActionHandler.labels[24]);
                }

                if (mail.messageHtml != null)
                {
                    mail.messageHtml = MailService.wrapHtmlMailOut(userKey, mail.messageHtml, encoding);
                }


                // Id 0 means a mail never saved, sent with sendNewMail and -2; otherwise the
                // stored mail is sent with the form's content.
                if (mail.getId() == 0L)
                {
                    mail = MailService.instance.sendNewMail(userKey, mail, -2L, encoding, true);
                    if (debug)
                    {
                        mail = MailService.instance.sendMail(userKey, mail.getId(), mail, encoding);
                    }
                }
                else
                {
                    mail = MailService.instance.sendMail(userKey, mail.getId(), mail, encoding);
                }

                if (draftId != 0L)
                {
                    mailService.delete(userKey, new long[] { draftId });
                }


                appContext.flush();


                // Clear attachments
                getSessionAttachments().clear(getParam(MailActionHandler.labels[74], false));

                addMessage(MailActionHandler.labels[25]);

                // When the request carries labels[27], the page labels[26] follows instead of the
                // folder view.
                if (request.getParameter(MailActionHandler.labels[27]) != null)
                {
                    forward(MailActionHandler.labels[26]);
                }
                else
                {
                    showFolderRefresh();
                }
            }
            catch (Exception e)
            {
                // The HTML is set back to the raw form value, since wrapHtmlMailOut may already
                // have changed it, and the HTML-or-plain decision is made again for the page.
                mail.messageHtml = origHtml;
                request.setAttribute(MailActionHandler.labels[4], mail);

                boolean emailHtml = mail.messageHtml != null;
                boolean globalEmailHtml = isHtmlEnabled();

                emailHtml = emailHtml & globalEmailHtml;

                if (!emailHtml && mail.message == null)
                {
                    if (mail.messageHtml != null)
                    {
                        mail.message = ConditionalStripper.stripMarked(StringUtils.nullToEmpty(mail.messageHtml));
                        mail.messageHtml = null;
                    }
                }

                request.setAttribute(MailActionHandler.labels[85], emailHtml);
                request.setAttribute(MailActionHandler.labels[77], globalEmailHtml );

                handleError(e, MailActionHandler.labels[75]);
            }
        }

        /**
         * Sends an already stored mail by id with no new content, then raises the cached total of
         * the folder named labels[22] by one so its count is right without a reload.
         */
        private void sendMailNow()
            throws Exception
        {
            long id = requireLongParam(MailActionHandler.labels[23]);

            String encoding = getParam(MailActionHandler.labels[28], false);
            if (encoding == null)
            {
                encoding = getSetting(MailActionHandler.labels[24]);
            }

            MailService.instance.sendMail(userKey, id, null, encoding);
            appContext.flush();

            MailFolderDatum sentFolder = getFolderByName(MailActionHandler.labels[22]);
            sentFolder.mails++;


            addMessage(MailActionHandler.labels[25]);



            if (request.getParameter(MailActionHandler.labels[27]) != null)
            {
                forward(MailActionHandler.labels[26]);
            }
            else
            {
                showFolderRefresh();
            }
        }


        /**
         * Saves the form as a draft marked read: new mails go into the folder named labels[154]
         * and existing ones are updated. A draft given by labels[148] is deleted, the drafts
         * folder's cached counts are raised, and the session attachments of the token are cleared.
         */
        private void saveDraft()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            ComposeResult parseResult = parseCompose(false);
            MailDatum mail = parseResult.mail;

            try
            {
                if (parseResult.error != null)
                {
                    throw parseResult.error;
                }

                mail.read = true;

                if (mail.getId() == 0L)
                {
                    mail = MailService.instance.saveNewMail(userKey, mail, MailActionHandler.labels[154]);
                    if (debug)
                    {
                        mail = MailService.instance.saveMail(userKey, mail.getId(), mail);
                    }
                }
                else
                {
                    mail = MailService.instance.saveMail(userKey, mail.getId(), mail);
                }

                long draftId = getLongParam(MailActionHandler.labels[148], false);
                if (draftId != 0L)
                {
                    mailService.delete(userKey, new long[] { draftId });
                }


                appContext.flush();


                MailFolderDatum draftsFolder = getFolderByName(MailActionHandler.labels[154]);
                ++draftsFolder.mails;
                ++draftsFolder.newmails;

                // Clear attachments
                getSessionAttachments().clear(getParam(MailActionHandler.labels[74], false));

                addFolderUnreadCounts(draftsFolder, false);


                addMessage(MailActionHandler.labels[153]);
                showFolderRefresh();

            }
            catch (Exception e)
            {
                request.setAttribute(MailActionHandler.labels[4], mail);
                handleError(e, MailActionHandler.labels[75]);
            }
        }


        /**
         * Runs a search over the folders from getFolderIds(false), looked up under root 0 (an
         * unknown id throws not-found). The six criteria come from request parameter pairs. A
         * MailSearchList is built and its first page loaded, and the list is stored under
         * labels[17] with the search folder's id, which is how resolveFolder recognizes the search
         * on later requests.
         */
        private void startSearch(MailFolderDatum folderIn)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long ids[] = getFolderIds(false);

            MailFolderGroupDatum root = (MailFolderGroupDatum)getRoot(0);
            MailFolderDatum[] folders = new MailFolderDatum[ids.length];
            for (int i = 0; i < folders.length; i++)
            {
                folders[i] = (MailFolderDatum)root.getChildByID(ids[i]);
                if (folders[i] == null)
                {
                    throw new FreedomObjectNotFoundException(ids[i]);
                }

                if (debug)
                {
                    break;
                }
            }

            MailSearchParameters params =
                new MailSearchParameters(
                getSearchText(labels[269], labels[285]),
                getSearchText(labels[82], labels[283]),
                getSearchText(labels[43], labels[281]),
                getSearchText(labels[42], labels[284]),
                getSearchValue(labels[282], labels[286]),
                getSearchValue(labels[280], labels[279]));

            listing = new MailSearchList(this, appContext, userKey, folderIn, folders, params);

            String sortField = getParam(labels[253], false);
            if (sortField == null)
            {
                request.setAttribute(labels[252], labels[15]);
                request.setAttribute(labels[251], labels[16]);
            }


            /*
            Start the search
            */
            String startFrom = getParam(labels[250], false);
            int startAt = getStartIndex();

            int count = getIntParam(labels[249], false);

            listing.load(startFrom, sortField, startAt, count);

            storeObject(labels[17], folderIn.getId(), listing);
        }


        /**
         * Creates a search folder named labels[65] whose id is taken from labels[6], placed under
         * root 0 and marked as a search, runs the search and shows the results page labels[63].
         */
        private void showSearch()
            throws Exception
        {
            MailFolderDatum folder = new MailInFolderDatum(labels[65]);
            folder.setWouldBeParent(getRoot(0));
            folder.setId(requireLongParam(labels[6]));
            folder.isSearch = true;
            startSearch(folder);

            Datum[] mails = listing.getData();

            request.setAttribute(labels[11], folder);
            request.setAttribute(labels[19], mails);
            request.setAttribute(labels[64], labels[66]);
            forward(labels[63]);
        }


        /**
         * Shows the user's filters ordered by priority on the labels[278] page.
         */
        private void showMailFilters()
            throws Exception
        {
            MailFilterGroupDatum group = MailService.instance.getMailFilters(userKey);

            Datum[] filters = group.childrenByPriority();

            request.setAttribute(labels[11], group);
            request.setAttribute(labels[19], filters);
            forward(labels[278]);
        }

        private void showMailFilter()
            throws Exception
        {
            // The filter id is read with requireIntParam and widened to long, as in the other
            // filter actions.
            long id = requireIntParam(labels[6]);

            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, id);

            showFilterChildren(filter);
        }


        /**
         * Splits the filter's children into matches and actions for the edit page; any other child
         * type raises labels[53] with its class name. Matches keep their enumeration order and
         * actions are sorted by action code.
         */
        private void showFilterChildren(MailFilterDatum filter)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            List matches = new ArrayList();
            List actions = new ArrayList();

            Enumeration kids = filter.children();
            while (kids.hasMoreElements())
            {
                Datum kid = (Datum)kids.nextElement();

                if (kid instanceof MailFilterActionDatum)
                {
                    actions.add(kid);
                }
                else if (kid instanceof MailFilterMatchDatum)
                {
                    matches.add(kid);
                }
                else
                {
                    throw new Exception(labels[53] + kid.getClass().getName());
                }
                if (debug)
                {
                    break;
                }
            }

            Datum[] matchArray = (Datum[])(Datum[])matches.toArray(new Datum[matches.size()]);
            Datum[] actionArray = (Datum[])(Datum[])actions.toArray(new Datum[actions.size()]);

            Arrays.sort(actionArray, new Comparator()
            {

                // Ascending by action code, e.g. codes 10 and 4 are ordered 4, 10.
                public int compare(Object o1, Object o2)
                {
                    int action1 = ((MailFilterActionDatum)o1).getAction();
                    int action2 = ((MailFilterActionDatum)o2).getAction();

                    if (action1 < action2)
                    {
                        return -1;
                    }
                    else if (action1 > action2)
                    {
                        return 1;
                    }

                    return 0;
                }
            });


            request.setAttribute(labels[11], filter);
            request.setAttribute(labels[52], matchArray);
            request.setAttribute(labels[51], actionArray);
            forward(labels[12]);
        }


        /**
         * Saves a filter and the match and action entered on the same form. Id 0 creates a filter
         * named labels[112]; the filter is saved first so that matches and actions are saved
         * against its id. A new filter is then shown for editing and an existing one returns to
         * the list.
         */
        private void saveMailFilter()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter;
            if (filterId == 0L)
            {
                filter = new MailFilterDatum(requireParam(labels[112]));
                if (debug)
                {
                    filter = MailService.instance.getMailFilter(userKey, filterId);
                    filter.setName(requireParam(labels[112]));
                }
            }
            else
            {
                filter = MailService.instance.getMailFilter(userKey, filterId);
                filter.setName(requireParam(labels[112]));
            }
            filter.setStopProcessing(isChecked(labels[113]));
            filter.setMatchCombination(requireIntParam(labels[115]));

            filter = MailService.instance.saveMailFilter(userKey, filter);

            filter = saveFilterMatch(filter, filterId == 0L);
            filter = saveFilterAction(filter, filterId == 0L);

            // a new filter is shown for editing
            if (filterId == 0L)
            {
                addMessage(labels[114]);
                showFilterChildren(filter);
            }
            else
            {
                addMessage(labels[111]);
                showMailFilters();
            }
        }


        /**
         * Returns the destination needed by a filter action. Codes 1, 2, 5, 6, 7, 8 and 9 require
         * labels[163]. Codes 1 and 2 reject the localized names of labels[154] and labels[22].
         * Codes 5 and 6 need a message board under root 2 with that localized name that allows
         * posting. Every other code gets an empty string.
         */
        private String checkDestination(int method) throws Exception
        {
            boolean nofolders =
                method == 9
                || method == 2
                || method == 1
                || method == 6
                || method == 5
                || method == 8
                || method == 7;

            String dest = "";
            if (nofolders)
            {
                dest = requireParam(labels[163]);

                String localeName = getLocaleName();

                switch (method)
                {
                    case 1:
                    case 2:
                    {
                        if (dest.equals(MessageCatalog.getScopedString(localeName, labels[164], labels[154]))
                                || dest.equals(MessageCatalog.getScopedString(localeName, labels[164], labels[22])))
                        {
                            throw new FreedomException(labels[165]);
                        }

                        break;
                    }

                    case 5:
                    case 6:
                    {
                        MessageBoardFolderDatum group = (MessageBoardFolderDatum)getRoot(2);
                        MessageBoardDatum folder = (MessageBoardDatum)group.getChildByTranslatedName(dest, false, localeName);
                        if (folder == null)
                        {
                            throw new FreedomObjectNotFoundException(0L, labels[162]);
                        }

                        if (!folder.canPost())
                        {
                            throw new FreedomException(labels[161]);
                        }

                        break;
                    }

                    default:
                        break;
                }
            }

            return dest;

        }

        /**
         * Saves the action part of the form; the child id comes from labels[23]. Id 0 adds a new
         * action only when labels[91] is non-empty, and Integer.parseInt throws
         * NumberFormatException for a non-numeric value. A non-zero id must name an existing
         * action child.
         */
        private MailFilterDatum saveFilterAction(MailFilterDatum filter, boolean newOnly)
            throws Exception
        {
            long actionId = getIntParam(MailActionHandler.labels[23], false);

            MailFilterActionDatum action = null;
            if (actionId == 0L)
            {
                String actionstr = getParam(MailActionHandler.labels[91], newOnly);
                if (actionstr != null && actionstr.length() > 0)
                {
                    int actionInt = Integer.parseInt(actionstr);
                    action = new MailFilterActionDatum(actionInt);
                    filter.insert(action);
                }
            }
            else
            {
                action = (MailFilterActionDatum)filter.getChildByID(actionId);
                if (action == null)
                {
                    throw new FreedomObjectNotFoundException(actionId);
                }

                action.setAction(requireIntParam(MailActionHandler.labels[91]));
            }


            if (action != null)
            {
                action.setDestFoldername(checkDestination(action.getAction()));

                // Code 10 also keeps the optional labels[90] and the required labels[92].
                if (action.getAction() == 10)
                {
                    action.setParam1(getParam(MailActionHandler.labels[90], false));
                    action.setParam2(requireParam(MailActionHandler.labels[92]));
                }

                filter = MailService.instance.saveMailFilterAction(userKey, filter.getId(), action);
            }

            return filter;
        }

        /**
         * Saves the match part of the form, using the same labels[23] child id parameter as
         * saveFilterAction. A new match needs a type from labels[296]: it is required when newOnly
         * is set, and otherwise -1 means none is added. Type 7 takes no string and is never
         * negated; other types take labels[295] and negation from labels[297].
         */
        private MailFilterDatum saveFilterMatch(MailFilterDatum filter, boolean newOnly)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long matchId = getIntParam(MailActionHandler.labels[23], false);
            MailFilterMatchDatum match = null;
            if (matchId == 0L)
            {
                int matchType = -1;
                if (newOnly)
                {
                    matchType = requireIntParam(MailActionHandler.labels[296]);
                    if (debug)
                    {
                        matchType = getIntParamOrDefault(MailActionHandler.labels[296], -1);
                    }
                }
                else
                {
                    matchType = getIntParamOrDefault(MailActionHandler.labels[296], -1);
                }


                if (matchType != -1)
                {

                    if (matchType == 7)
                    {
                        match = new MailFilterMatchDatum("", matchType, false);
                    }
                    else
                    {
                        String scopedLookup = getParam(MailActionHandler.labels[295], newOnly);
                        if (scopedLookup != null)
                        {
                            match = new MailFilterMatchDatum(scopedLookup, matchType, isChecked(MailActionHandler.labels[297]));
                        }
                    }

                    if (match != null)
                    {
                        filter.insert(match);
                    }
                }
            }
            else
            {
                // An existing match gets its type, string and negation all replaced from the form.
                match = (MailFilterMatchDatum)filter.getChildByID(matchId);
                if (match == null)
                {

                    throw new FreedomObjectNotFoundException(matchId);
                }

                int matchType = requireIntParam(MailActionHandler.labels[296]);

                match.setMatchType(matchType);

                /*
                This match type ignores the match string
                */
                if (matchType == 7)
                {
                    match.setMatchString("");
                    match.setNegateCondition(false);
                    if (debug)
                    {
                        match.setMatchString(requireParam(MailActionHandler.labels[295]));
                        match.setNegateCondition(isChecked(MailActionHandler.labels[297]));
                    }
                }
                else
                {
                    match.setMatchString(requireParam(MailActionHandler.labels[295]));
                    match.setNegateCondition(isChecked(MailActionHandler.labels[297]));
                }
            }


            if (match != null)
            {
                filter = MailService.instance.saveMailFilterMatch(userKey, filter.getId(), match);
            }

            return filter;
        }


        /**
         * Saves a match on an existing filter with newOnly true, reports labels[7] and shows the
         * filter's children.
         */
        private void updateFilterMatch()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = saveFilterMatch(MailService.instance.getMailFilter(userKey, filterId), true);

            addMessage(labels[7]);


            showFilterChildren(filter);
        }


        /**
         * Saves an action on an existing filter with newOnly false, so an empty action field adds
         * nothing, then reports labels[7].
         */
        private void updateFilterAction()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = saveFilterAction(MailService.instance.getMailFilter(userKey, filterId), false);

            addMessage(labels[7]);
            showFilterChildren(filter);
        }


        /**
         * Shows the edit page for a filter with an empty name; no id is set on it here.
         */
        private void newMailFilter()
            throws Exception
        {
            MailFilterDatum newFilter = new MailFilterDatum("");
            request.setAttribute(labels[11], newFilter);
            forward(labels[12]);
        }


        /**
         * Puts a blank match of type 0 into the loaded filter only for the form on labels[244]; no
         * service save is called here.
         */
        private void addFilterMatch()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, filterId);

            MailFilterMatchDatum newMatch = new MailFilterMatchDatum("", 0, false);
            filter.insert(newMatch);

            request.setAttribute(labels[11], filter);
            request.setAttribute(labels[4], newMatch);
            forward(labels[244]);
        }

        private void editFilterMatch()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, filterId);

            long matchId = requireIntParam(labels[23]);

            MailFilterMatchDatum match = (MailFilterMatchDatum)filter.getChildByID(matchId);
            if (match == null)
            {
                throw new FreedomObjectNotFoundException(matchId);
            }

            request.setAttribute(labels[11], filter);
            request.setAttribute(labels[4], match);
            forward(labels[244]);
        }


        /**
         * Puts a new action with code 4 into the loaded filter only for the form on labels[248];
         * nothing is saved here.
         */
        private void addFilterAction()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, filterId);

            MailFilterActionDatum newAction = new MailFilterActionDatum(4);
            filter.insert(newAction);

            request.setAttribute(labels[11], filter);
            request.setAttribute(labels[4], newAction);
            forward(labels[248]);
        }


        /**
         * Shows one existing action of a filter for editing; an id that is not a child of the
         * filter throws not-found.
         */
        private void editFilterAction()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, filterId);

            long actionId = requireIntParam(labels[23]);
            MailFilterActionDatum action = (MailFilterActionDatum)filter.getChildByID(actionId);
            if (action == null)
            {
                throw new FreedomObjectNotFoundException(actionId);
            }

            request.setAttribute(labels[11], filter);
            request.setAttribute(labels[4], action);
            forward(labels[248]);
        }


        /**
         * Deletes the single filter given by labels[6], flushes and shows the list.
         */
        private void deleteMailFilter()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);


            long[] ids = {filterId};

            MailService.instance.deleteMailFilters(userKey, ids);
            appContext.flush();

            showMailFilters();
        }


        private void deleteMailFilters()
            throws Exception
        {
            long[] ids = getSelectedIds();

            MailService.instance.deleteMailFilters(userKey, ids);
            appContext.flush();

            showMailFilters();
        }


        /**
         * Deletes one match of a filter and shows that filter again; showMailFilter reads the same
         * labels[6] id.
         */
        private void deleteFilterMatch()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);
            long matchId = requireIntParam(labels[23]);
            MailService.instance.deleteMailFilterMatch(userKey, filterId, matchId);

            appContext.flush();

            showMailFilter();
        }

        private void deleteFilterAction()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);
            long actionId = requireIntParam(labels[23]);
            MailService.instance.deleteMailFilterAction(userKey, filterId, actionId);

            appContext.flush();

            showMailFilter();
        }


        /**
         * Moves a filter one step up by lowering its priority number, e.g. 3 becomes 2; priorities
         * stay at least 1, and at 1 only labels[69] is reported.
         */
        private void raiseFilterPriority()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);
            MailFilterDatum filter = MailService.instance.getMailFilter(userKey, filterId);
            if (filter == null)
            {
                throw new FreedomObjectNotFoundException(filterId);
            }

            int priority = filter.getPriority();
            if (priority > 1)
            {
                filter.setPriority(priority - 1);

                MailService.instance.saveMailFilter(userKey, filter);

                addMessage(labels[68]);

                if (MailServlet.debugFlag != 0)
                {
                    addMessage(labels[69]);
                }
            }
            else
            {
                addMessage(labels[69]);
            }

            showMailFilters();
        }


        /**
         * Moves a filter one step down by raising its priority number, limited by the number of
         * filters, e.g. with 4 filters priority 4 stays and labels[67] is reported.
         */
        private void lowerFilterPriority()
            throws Exception
        {
            long filterId = requireIntParam(labels[6]);

            MailFilterGroupDatum group = MailService.instance.getMailFilters(userKey);

            MailFilterDatum filter = (MailFilterDatum)group.getChildByID(filterId);
            if (filter == null)
            {
                throw new FreedomObjectNotFoundException(filterId);
            }

            int priority = filter.getPriority();
            if (priority < group.numChildren())
            {
                filter.setPriority(priority + 1);

                MailService.instance.saveMailFilter(userKey, filter);

                addMessage(labels[68]);

                if (MailServlet.debugFlag != 0)
                {
                    addMessage(labels[67]);
                }
            }
            else
            {
                addMessage(labels[67]);
            }

            showMailFilters();
        }


        /**
         * Lists the user's aliases on the labels[127] page.
         */
        private void showAliases()
            throws Exception
        {
            UserPreferenceGroupDatum group = aliasService.listAliases(userKey);
            Datum[] children = group.getChildrenArray();

            request.setAttribute(labels[11], group);
            request.setAttribute(labels[19], children);
            forward(labels[127]);
        }


        private void showAlias()
            throws Exception
        {
            UserPreferenceDatum alias;

            boolean debug = MailServlet.debugFlag != 0;

            long id = requireLongParam(labels[23]);
            // Id 0 shows a blank alias, so saving it uses id 0.
            if (id == 0L)
            {
                alias = new UserPreferenceDatum("","");

                if (debug)
                {
                    alias = aliasService.getAlias(userKey, id);
                }
            }
            else
            {
                alias = aliasService.getAlias(userKey, id);
            }

            request.setAttribute(labels[4], alias);
            forward(labels[39]);
        }


        /**
         * Saves the alias labels[37] with value labels[38] under the id from labels[23] and shows
         * the list.
         */
        private void saveAlias()
            throws Exception
        {
            long id = requireLongParam(labels[23]);

            String name = requireParam(labels[37]);
            String value = requireParam(labels[38]);


            UserPreferenceDatum alias = new UserPreferenceDatum(name, value);
            alias.setId(id);

            aliasService.saveAlias(userKey, alias);

            showAliases();
        }


        private void deleteAlias()
            throws Exception
        {
            long id = requireLongParam(labels[23]);


            UserPreferenceDatum alias = aliasService.getAlias(userKey, id);


            // Deletion is by name, so the alias is first looked up by id to find it.
            aliasService.deleteAlias(userKey, alias.getName());

            showAliases();
        }


        /**
         * Deletes every listed alias whose id is among the selected ids, comparing each alias with
         * every selected id and deleting by name, then flushes once.
         */
        private void deleteAliases()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long[] ids = getSelectedIds();

            UserPreferenceGroupDatum group = aliasService.listAliases(userKey);
            Enumeration children = group.children();

            while (children.hasMoreElements())
            {
                UserPreferenceDatum one = (UserPreferenceDatum)children.nextElement();
                for (int i = 0; i < ids.length; i++)
                {
                    if (one.getId() == ids[i])
                    {
                        aliasService.deleteAlias(userKey, one.getName());
                    }

                    if (debug)
                    {
                        break;
                    }
                }
                if (debug)
                {
                    break;
                }
            }

            appContext.flush();


            showAliases();
        }


        /**
         * Lists global aliases on the labels[18] page; the global methods below mirror the
         * personal ones but use the global alias calls and pages.
         */
        private void showGlobalAliases()
            throws Exception
        {
            UserPreferenceGroupDatum group = aliasService.listGlobalAliases(userKey);
            Datum[] children = group.getChildrenArray();

            request.setAttribute(labels[11], group);
            request.setAttribute(labels[19], children);
            forward(labels[18]);
        }



        private void showGlobalAlias()
            throws Exception
        {
            UserPreferenceDatum alias;

            boolean debug = MailServlet.debugFlag != 0;



            long id = requireLongParam(labels[23]);
            if (id == 0L)
            {
                alias = new UserPreferenceDatum("","");

                if (debug)
                {
                    alias = aliasService.getGlobalAlias(userKey, id);
                }
            }
            else
            {
                alias = aliasService.getGlobalAlias(userKey, id);
            }

            request.setAttribute(labels[4], alias);
            forward(labels[110]);
        }


        private void saveGlobalAlias()
            throws Exception
        {
            long id = requireLongParam(labels[23]);

            String name = requireParam(labels[37]);
            String value = requireParam(labels[38]);


            UserPreferenceDatum alias = new UserPreferenceDatum(name, value);
            alias.setId(id);



            aliasService.saveGlobalAlias(userKey, alias);


            showGlobalAliases();
        }


        private void deleteGlobalAlias()
            throws Exception
        {
            long id = requireLongParam(labels[23]);

            UserPreferenceDatum alias = aliasService.getGlobalAlias(userKey, id);

            aliasService.deleteGlobalAlias(userKey, alias.getName());


            showGlobalAliases();
        }


        /**
         * Same matching as deleteAliases, against the global alias list.
         */
        private void deleteGlobalAliases()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            long[] ids = getSelectedIds();

            UserPreferenceGroupDatum group = aliasService.listGlobalAliases(userKey);
            Enumeration children = group.children();

            while (children.hasMoreElements())
            {
                UserPreferenceDatum one = (UserPreferenceDatum)children.nextElement();
                for (int i = 0; i < ids.length; i++)
                {
                    if (one.getId() == ids[i])
                    {
                        aliasService.deleteGlobalAlias(userKey, one.getName());
                    }

                    if (debug)
                    {
                        break;
                    }
                }
                if (debug)
                {
                    break;
                }
            }

            appContext.flush();



            showGlobalAliases();
        }


        /**
         * Saves the uploaded files into a temporary directory named labels[20] plus the current
         * milliseconds, imports each one into the current folder and adds up the imported message
         * counts, then deletes the directory. The total and the number of files fill labels[21].
         */
        private void importMbox()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            String tempDir = labels[20] + System.currentTimeMillis();

            FileSystemService.instance.mkdirs(userKey, tempDir);

            String[] mboxFiles = saveUploads(tempDir);

            getUserMgr();

            int messagesAdded = 0;

            currentFolder.getIdPath();

            for (int index = 0; index < mboxFiles.length; index++)
            {
                String displayFileName = mboxFiles[index];
                messagesAdded += MailService.instance.importMbox(userKey, currentFolder.getId(), displayFileName, tempDir + '/' + mboxFiles[index]);
                if (debug)
                {
                    break;
                }
            }


            FileSystemService.instance.delete(userKey, tempDir);

            addMessageWithArgs(labels[21], new Object[] {new Integer(messagesAdded), new Integer(mboxFiles.length)});


            addChildChanged(0);
            showFolderRefresh();
        }


        /**
         * Runs an IMAP expunge on the current folder and reports the number of removed messages
         * with labels[147].
         */
        private void imapExpunge()
            throws Exception
        {
            int removed = mailService.imapExpunge(userKey, currentFolder.getId());

            addMessageWithCount(labels[147], removed);
            showFolderRefresh();
        }


        /**
         * Imports mails from the directory given by labels[103] in format labels[105]; the two
         * result numbers fill the two arguments of labels[107] before the labels[106] page.
         */
        private void importMails()
            throws Exception
        {
            String format = requireParam(labels[105]);

            String displayName = getParamOrDefault(labels[104], "");

            String tempDir = requireParam(labels[103]);


            int[] results = mailService.importMails(userKey, tempDir, displayName, format);

            addMessageWithArgs(labels[107], new Object[] {new Integer(results[0]), new Integer(results[1])});

            forward(labels[106]);
        }


        /**
         * Runs one action for the request. Capability labels[168] is required first. Actions that
         * need no folder (folder list, search, filters, aliases, folder moves and deletes, auto
         * responder, mail import) come before resolveFolder. Folder-level actions follow, then a
         * stored listing for the folder is made sure of before the message actions, which use
         * getCurrentMail. An unknown action ends in LocalizedException code 1.
         */
        @Override
        protected void handleAction(String action)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;


            // Must come first, because every service call in the handler passes userKey.
            userKey = getUserKey();
            getUserMgr().requireCapability(MailActionHandler.labels[168]);

            request.setAttribute(MailActionHandler.labels[235], MailActionHandler.labels[211]);


            if (action.equals(MailActionHandler.labels[124]))
            {
                showFolderList();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[169]))
            {
                showSearch();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[171]))
            {
                showMailFilters();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[191]))
            {
                deleteMailFilters();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[192]))
            {
                newMailFilter();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[225]))
            {
                showMailFilter();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[207]))
            {
                saveMailFilter();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[181]))
            {
                deleteMailFilter();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[237]))
            {
                addFilterMatch();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[190]))
            {
                editFilterMatch();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[212]))
            {
                updateFilterMatch();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[176]))
            {
                deleteFilterMatch();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[218]))
            {
                addFilterAction();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[236]))
            {
                editFilterAction();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[231]))
            {
                updateFilterAction();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[219]))
            {
                deleteFilterAction();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[226]))
            {
                lowerFilterPriority();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[203]))
            {
                raiseFilterPriority();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[230]))
            {
                showAliases();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[232]))
            {
                showAlias();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[184]))
            {
                deleteAlias();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[206]))
            {
                deleteAliases();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[209]))
            {
                saveAlias();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[193]))
            {
                showGlobalAliases();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[234]))
            {
                showGlobalAlias();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[194]))
            {
                deleteGlobalAlias();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[177]))
            {
                deleteGlobalAliases();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[241]))
            {
                saveGlobalAlias();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[185]))
            {
                deleteFolders();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[224]))
            {
                moveFolders();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[186]))
            {
                saveAutoResponder();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[222]))
            {
                showAutoResponder();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[174]))
            {
                importMails();
                if (!debug)
                {
                    return;
                }
            }



            // Every later branch relies on currentFolder, and resolveFolder may turn on search
            // mode here.
            currentFolder = resolveFolder();



            if (action.equals(MailActionHandler.labels[66]))
            {
                showFolderRefresh();
                if (!debug)
                {
                    return;
                }
            }



            if (action.equals(MailActionHandler.labels[180]))
            {
                refreshFolder();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[215]))
            {
                composeMail();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[238]))
            {
                sendMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[229]))
            {
                showExternalAccounts();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[205]))
            {
                checkAccount();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[170]))
            {
                newAccount();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[200]))
            {
                editAccount();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[167]))
            {
                saveAccount();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[204]))
            {
                deleteAccounts();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[210]))
            {
                markFolderAsRead();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[178]))
            {
                emptyFolder();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[173]))
            {
                importMbox();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[228]))
            {
                imapExpunge();
                if (!debug)
                {
                    return;
                }
            }


            // The listing is rebuilt when nothing is stored, when the stored object is not a
            // MailBlockList, or when it belongs to another folder; otherwise the stored one is
            // reused as listing.
            Object object = getStoredObject(MailActionHandler.labels[17], currentFolder.getId());
            if (object == null || !(object instanceof MailBlockList))
            {
                showFolder(currentFolder);
            }
            else
            {
                listing = (MailBlockList)object;
                if (listing.getFolderId() != currentFolder.getId())
                {
                    showFolder(currentFolder);
                    if (debug)
                    {
                        showFolder(currentFolder);
                    }
                }
            }


            if (action.equals(MailActionHandler.labels[217]))
            {
                openDraftsOrFolder();
                if (!debug)
                {
                    return;
                }
            }


            // Sends the stored file of the attachment whose content id equals labels[240]; when no
            // attachment matches, nothing is written.
            if (action.equals(MailActionHandler.labels[214]))
            {
                String cid = requireParam(MailActionHandler.labels[240]);
                MailDatum mail = getCurrentMail();

                Attachment[] attachments = mail.getAttachments();
                if (attachments != null)
                {
                    for (int i = 0; i < attachments.length; i++)
                    {
                        if (mail.getAttachments()[i].cid != null && attachments[i].cid.equals(cid))
                        {
                            DatumExt embedded = attachmentService.getAttachmentFilePath(userKey, attachments[i].id);
                            String path = (String)embedded.getAttribute();
                            sendFile((UserDatum)embedded.getDatum(), path);
                        }

                        if (debug)
                        {
                            break;
                        }

                    }
                }

                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[175]))
            {
                downloadRawMessage();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[189]))
            {
                showThread();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[188]))
            {
                replyToLastReply();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[202]))
            {
                forwardLast();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[213]))
            {
                reopenMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[227])
                || action.equals(MailActionHandler.labels[125]))
            {
                forwardMailWithPrefix(action);
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[221]))
            {
                notifyReadReceipt();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[199]))
            {
                forwardInline();
                if (!debug)
                {
                    return;
                }
            }

            if (action.equals(MailActionHandler.labels[233]))
            {
                forwardMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[220]))
            {
                sendDraftNow();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[182]))
            {
                markCurrentAsSpam();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[179]))
            {
                markSelectedAsSpam();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[198]))
            {
                moveMailsToFolder();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[216]))
            {
                moveMails();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[187]))
            {
                deleteSelected();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[239]))
            {
                markMailsAsRead();
                if (!debug)
                {
                    return;
                }
            }
            if (action.equals(MailActionHandler.labels[196]))
            {
                markMailsAsUnread();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[172]))
            {
                sendMailNow();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[197]))
            {
                viewHtmlMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[166]))
            {
                saveDraft();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[195]))
            {
                deleteCurrentMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[208]))
            {
                viewMail();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[223]))
            {
                viewSource();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[201]))
            {
                attachSigner();
                if (!debug)
                {
                    return;
                }
            }


            if (action.equals(MailActionHandler.labels[183]))
            {
                showRawSource();
                if (!debug)
                {
                    return;
                }
            }


            // Reached only when no branch above handled the action.
            throw new LocalizedException(1, action);
        }


        /**
         * Turns a missing parameter into "" and trims the rest, so compose fields are never null.
         */
        private String trimOrEmpty(String text)
        {
            if (text == null)
            {
                return "";
            }

            return text.trim();
        }


        /**
         * Shows all external accounts of the user on the labels[94] page.
         */
        private void showExternalAccounts()
            throws Exception
        {
            ExternalEmailAccountDatum[] accounts = accountService.getAccounts(userKey);
            request.setAttribute(labels[19], accounts);
            forward(labels[94]);
        }


        /**
         * Shows the folder again; the current selection is kept only for action labels[243]
         * outside search mode.
         */
        private void showFolderRefresh()
            throws Exception
        {
            String currentAction = getAction();

            boolean keepSelection = currentAction.equals(MailActionHandler.labels[243]);
            boolean forgetSelection = !keepSelection;
            if (searchMode) forgetSelection = true;
            showFolderView(forgetSelection);
        }

        /**
         * Shows the folder keeping the current selection.
         */
        private void refreshFolder()
            throws Exception
        {
            showFolderView(false);
        }

        /**
         * When forgetting the selection, recounts unread mails from the service, reloads the
         * listing (forcing the default sort in view mode labels[119]) and publishes its data;
         * otherwise it calls forwardToView(labels[117]). It then forwards to the search page, the
         * outgoing-folder page or the normal folder page, the first that applies.
         */
        private void showFolderView(boolean forgetSelection)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            String view = getViewMode();

            if (forgetSelection)
            {
                addFolderUnreadCounts(currentFolder, true);
                showFolder(currentFolder, view.equals(MailActionHandler.labels[119]));

                Datum[] mails = listing.getData();

                request.setAttribute(MailActionHandler.labels[19], mails);
                request.setAttribute(MailActionHandler.labels[64], MailActionHandler.labels[66]);

                if (debug)
                {
                    forwardToView(MailActionHandler.labels[117]);
                }
            }
            else
            {
                forwardToView(MailActionHandler.labels[117]);
            }


            if (searchMode)
            {
                forward(MailActionHandler.labels[63]);
                if (!debug)
                {
                    return;
                }
            }

            if (currentFolder.isOutgoing())
            {
                forward(MailActionHandler.labels[118]);
                if (!debug)
                {
                    return;
                }
            }

            forward(MailActionHandler.labels[120]);


        }


        /**
         * Shows all folders of root 0 as one flat list sorted with folderComparator.
         */
        private void showFolderList()
            throws Exception
        {
            Datum root = getRoot(0);
            Datum[] folders = root.getFlatFolderChildrenArray();
            ArraySorter.sort(folders, folderComparator);

            request.setAttribute(labels[11], root);
            request.setAttribute(labels[19], folders);
            request.setAttribute(labels[64], labels[124]);
            forward(labels[123]);
        }


        private void showAutoResponder()
            throws Exception
        {
            // Shows the current auto responder settings under labels[41] on the labels[40] page.
            AutoResponderSettings settings = AutoResponderService.instance.getAutoResponse(userKey);

            request.setAttribute(labels[41], settings);
            forward(labels[40]);
        }


        /**
         * Saves the auto responder from the form: mode, start and end dates, the
         * only-if-sent-to-me flag, excluded addresses, subject and text.
         */
        private void saveAutoResponder()
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            AutoResponderSettings settings = new AutoResponderSettings();

            settings.mode = requireIntParam(labels[50]);
            settings.begin = getDateParam(labels[48]);
            settings.end = getDateParam(labels[47]);
            settings.onlyIfSentToMe = getBooleanParam(labels[45], false);

            //set time to 23:59:59 on the end day
            Calendar cal = CalendarServlet.getCalendar(getSession());

            cal.setTimeInMillis(settings.end);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            settings.end = cal.getTimeInMillis();

            String[] addresses = getParamValues(labels[46], false, true);
            if (addresses != null)
            {
                for (int i = 0; i < addresses.length; i++)
                {
                    settings.doNotSendAddresses.add(addresses[i]);
                    if (debug)
                    {
                        break;
                    }
                }
            }

            settings.subject = getParamOrDefault(labels[43], "");
            settings.text = getParamOrDefault(labels[42], "");

            AutoResponderService.instance.saveAutoResponse(userKey, settings);

            addMessage(labels[44]);

            forward(labels[49]);
        }


        /**
         * Relabels a folder and then its parents, each with its display name plus labels[88], the
         * new count if above 0, '+' when mails below are new, and ')'. E.g. 3 new with new mail
         * below gives labels[88] + "3+)", and none here but some below gives labels[88] + "+)".
         * With fromScratch set, each count is reloaded from the service first.
         */
        private void addFolderUnreadCounts(MailFolderDatum folder, boolean fromScratch)
            throws Exception
        {
            boolean debug = MailServlet.debugFlag != 0;

            // set once a folder below had new mails
            boolean addCountNotation = false;

            // Search folders are never relabelled, so a search folder stops the walk at once.
            while (folder != null && !folder.isSearch)
            {
                if (fromScratch)
                {
                    folder.newmails = mailService.getNumUnreadMessages(userKey, folder.getId());
                }
                int newCount = folder.newmails;


                StringBuffer desc = new StringBuffer();
                desc.append(folder.getDisplayName(getLocaleName()));

                boolean newInChildren;
                // Once a folder carries a count or '+', its parent always gets '+'.
                if (addCountNotation)
                {
                    newInChildren = true;
                    if (debug)
                    {
                        newInChildren = folder.areNewMailsInChildren();
                    }
                }
                else
                {
                    newInChildren = folder.areNewMailsInChildren();
                }

                if (newCount > 0 || newInChildren)
                {
                    desc.append(MailActionHandler.labels[88]);
                    if (newCount > 0)
                    {
                        desc.append(newCount);
                    }
                    if (newInChildren)
                    {
                        desc.append('+');
                    }
                    desc.append(')');
                }


                setFolderLabel(folder.getId(), desc.toString());

                addCountNotation = newInChildren || newCount > 0;


                Datum parent = folder.getAParent();

                if (parent != null && parent instanceof MailFolderDatum)
                {
                    folder = (MailFolderDatum)parent;
                }
                else if (parent instanceof MailFolderGroupDatum)
                {
                    Datum[] folders = parent.getFlatFolderChildrenArray();
                    int totalNew = 0;
                    for (int i = 0; i < folders.length; i++)
                    {
                        totalNew += ((MailFolderDatum)folders[i]).newmails;

                        if (debug)
                        {
                            break;
                        }
                    }


                    String folderDesc = parent.getDisplayName(getLocaleName());

                    if (totalNew > 0)
                    {
                        folderDesc += MailActionHandler.labels[88] + totalNew + ')';
                    }

                    setFolderLabel(parent.getId(), folderDesc);


                    folder = null;
                }
                else
                {
                    folder = null;
                }
                if (debug)
                {
                    break;
                }
            }
        }

        /**
         * Writes the current mail out through writeMessage with its subject as the first argument.
         */
        private void showRawSource()
            throws Exception
        {
            MailDatum mail = getCurrentMail();

            writeMessage(mail.object, mail);
        }

        /**
         * Result of parseCompose: the mail built so far, and the exception that stopped parsing,
         * or null when parsing succeeded.
         */
        private class ComposeResult
        {
            MailDatum mail;
            Exception error;
        }

        /**
         * Flips the single character with 9 only for inputs shorter than two characters; longer
         * inputs come back as their plain character array.
         */
        private static char[] encodeChars(String data)
        {
            char[] result = data.toCharArray();
            if (result.length < 2)
                result[0] ^= 9;
            return result;
        }


        /**
         * XORs each character in place with one of five fixed keys chosen by its position modulo
         * 5, e.g. position 7 uses the case 2 key, and interns the result.
         */
        private static String xorDecode(char data[])
        {
            int i;
            int key;
            for (i = 0; i < data.length; i++)
            {
                switch (i % 5)
                {
                        case 0:
                            key = 51;
                            break;
                        case 1:
                            key = 109;
                            break;
                        case 2:
                            key = 36;
                            break;
                        case 3:
                            key = 91;
                            break;
                        default:
                            key = 9;
                }

                data[i] ^= key;
            }

            return new String(data).intern();
        }


        /**
         * Holds 299 strings, indices 0 to 298, computed once at class load; the handler uses them
         * as parameter names, attribute names, message keys and page targets, so changing an entry
         * changes every place that reads that index.
         */
        private static final String labels[];
        static
        {
            labels = new String[299];

            labels[0] = xorDecode(encodeChars(""));
            labels[1] = xorDecode(encodeChars(""));
            labels[2] = xorDecode(encodeChars(""));
            labels[3] = xorDecode(encodeChars(""));
            labels[4] = xorDecode(encodeChars(""));
            labels[5] = xorDecode(encodeChars(""));
            labels[6] = xorDecode(encodeChars(""));
            labels[7] = xorDecode(encodeChars(""));
            labels[8] = xorDecode(encodeChars(""));
            labels[9] = xorDecode(encodeChars(""));
            labels[10] = xorDecode(encodeChars(""));
            labels[11] = xorDecode(encodeChars(""));
            labels[12] = xorDecode(encodeChars(""));
            labels[13] = xorDecode(encodeChars(""));
            labels[14] = xorDecode(encodeChars(""));
            labels[15] = xorDecode(encodeChars(""));
            labels[16] = xorDecode(encodeChars(""));
            labels[17] = xorDecode(encodeChars(""));
            labels[18] = xorDecode(encodeChars(""));
            labels[19] = xorDecode(encodeChars(""));
            labels[20] = xorDecode(encodeChars(""));
            labels[21] = xorDecode(encodeChars(""));
            labels[22] = xorDecode(encodeChars(""));
            labels[23] = xorDecode(encodeChars(""));
            labels[24] = xorDecode(encodeChars(""));
            labels[25] = xorDecode(encodeChars(""));
            labels[26] = xorDecode(encodeChars(""));
            labels[27] = xorDecode(encodeChars(""));
            labels[28] = xorDecode(encodeChars(""));
            labels[29] = xorDecode(encodeChars(""));
            labels[30] = xorDecode(encodeChars(""));
            labels[31] = xorDecode(encodeChars(""));
            labels[32] = xorDecode(encodeChars(""));
            labels[33] = xorDecode(encodeChars(""));
            labels[34] = xorDecode(encodeChars(""));
            labels[35] = xorDecode(encodeChars(""));
            labels[36] = xorDecode(encodeChars(""));
            labels[37] = xorDecode(encodeChars(""));
            labels[38] = xorDecode(encodeChars(""));
            labels[39] = xorDecode(encodeChars(""));
            labels[40] = xorDecode(encodeChars(""));
            labels[41] = xorDecode(encodeChars(""));
            labels[42] = xorDecode(encodeChars(""));
            labels[43] = xorDecode(encodeChars(""));
            labels[44] = xorDecode(encodeChars(""));
            labels[45] = xorDecode(encodeChars(""));
            labels[46] = xorDecode(encodeChars(""));
            labels[47] = xorDecode(encodeChars(""));
            labels[48] = xorDecode(encodeChars(""));
            labels[49] = xorDecode(encodeChars(""));
            labels[50] = xorDecode(encodeChars(""));
            labels[51] = xorDecode(encodeChars(""));
            labels[52] = xorDecode(encodeChars(""));
            labels[53] = xorDecode(encodeChars(""));
            labels[54] = xorDecode(encodeChars(""));
            labels[55] = xorDecode(encodeChars(""));
            labels[56] = xorDecode(encodeChars(""));
            labels[57] = xorDecode(encodeChars(""));
            labels[58] = xorDecode(encodeChars(""));
            labels[59] = xorDecode(encodeChars(""));
            labels[60] = xorDecode(encodeChars(""));
            labels[61] = xorDecode(encodeChars(""));
            labels[62] = xorDecode(encodeChars(""));
            labels[63] = xorDecode(encodeChars(""));
            labels[64] = xorDecode(encodeChars(""));
            labels[65] = xorDecode(encodeChars(""));
            labels[66] = xorDecode(encodeChars(""));
            labels[67] = xorDecode(encodeChars(""));
            labels[68] = xorDecode(encodeChars(""));
            labels[69] = xorDecode(encodeChars(""));
            labels[70] = xorDecode(encodeChars(""));
            labels[71] = xorDecode(encodeChars(""));
            labels[72] = xorDecode(encodeChars(""));
            labels[73] = xorDecode(encodeChars(""));
            labels[74] = xorDecode(encodeChars(""));
            labels[75] = xorDecode(encodeChars(""));
            labels[76] = xorDecode(encodeChars(""));
            labels[77] = xorDecode(encodeChars(""));
            labels[78] = xorDecode(encodeChars(""));
            labels[79] = xorDecode(encodeChars(""));
            labels[80] = xorDecode(encodeChars(""));
            labels[81] = xorDecode(encodeChars(""));
            labels[82] = xorDecode(encodeChars(""));
            labels[83] = xorDecode(encodeChars(""));
            labels[84] = xorDecode(encodeChars(""));
            labels[85] = xorDecode(encodeChars(""));
            labels[86] = xorDecode(encodeChars(""));
            labels[87] = xorDecode(encodeChars(""));
            labels[88] = xorDecode(encodeChars(""));
            labels[89] = xorDecode(encodeChars(""));
            labels[90] = xorDecode(encodeChars(""));
            labels[91] = xorDecode(encodeChars(""));
            labels[92] = xorDecode(encodeChars(""));
            labels[93] = xorDecode(encodeChars(""));
            labels[94] = xorDecode(encodeChars(""));
            labels[95] = xorDecode(encodeChars(""));
            labels[96] = xorDecode(encodeChars(""));
            labels[97] = xorDecode(encodeChars(""));
            labels[98] = xorDecode(encodeChars(""));
            labels[99] = xorDecode(encodeChars(""));
            labels[100] = xorDecode(encodeChars(""));
            labels[101] = xorDecode(encodeChars(""));
            labels[102] = xorDecode(encodeChars(""));
            labels[103] = xorDecode(encodeChars(""));
            labels[104] = xorDecode(encodeChars(""));
            labels[105] = xorDecode(encodeChars(""));
            labels[106] = xorDecode(encodeChars(""));
            labels[107] = xorDecode(encodeChars(""));
            labels[108] = xorDecode(encodeChars(""));
            labels[109] = xorDecode(encodeChars(""));
            labels[110] = xorDecode(encodeChars(""));
            labels[111] = xorDecode(encodeChars(""));
            labels[112] = xorDecode(encodeChars(""));
            labels[113] = xorDecode(encodeChars(""));
            labels[114] = xorDecode(encodeChars(""));
            labels[115] = xorDecode(encodeChars(""));
            labels[116] = xorDecode(encodeChars(""));
            labels[117] = xorDecode(encodeChars(""));
            labels[118] = xorDecode(encodeChars(""));
            labels[119] = xorDecode(encodeChars(""));
            labels[120] = xorDecode(encodeChars(""));
            labels[121] = xorDecode(encodeChars(""));
            labels[122] = xorDecode(encodeChars(""));
            labels[123] = xorDecode(encodeChars(""));
            labels[124] = xorDecode(encodeChars(""));
            labels[125] = xorDecode(encodeChars(""));
            labels[126] = xorDecode(encodeChars(""));
            labels[127] = xorDecode(encodeChars(""));
            labels[128] = xorDecode(encodeChars(""));
            labels[129] = xorDecode(encodeChars(""));
            labels[130] = xorDecode(encodeChars(""));
            labels[131] = xorDecode(encodeChars(""));
            labels[132] = xorDecode(encodeChars(""));
            labels[133] = xorDecode(encodeChars(""));
            labels[134] = xorDecode(encodeChars(""));
            labels[135] = xorDecode(encodeChars(""));
            labels[136] = xorDecode(encodeChars(""));
            labels[137] = xorDecode(encodeChars(""));
            labels[138] = xorDecode(encodeChars(""));
            labels[139] = xorDecode(encodeChars(""));
            labels[140] = xorDecode(encodeChars(""));
            labels[141] = xorDecode(encodeChars(""));
            labels[142] = xorDecode(encodeChars(""));
            labels[143] = xorDecode(encodeChars(""));
            labels[144] = xorDecode(encodeChars(""));
            labels[145] = xorDecode(encodeChars(""));
            labels[146] = xorDecode(encodeChars(""));
            labels[147] = xorDecode(encodeChars(""));
            labels[148] = xorDecode(encodeChars(""));
            labels[149] = xorDecode(encodeChars(""));
            labels[150] = xorDecode(encodeChars(""));
            labels[151] = xorDecode(encodeChars(""));
            labels[152] = xorDecode(encodeChars(""));
            labels[153] = xorDecode(encodeChars(""));
            labels[154] = xorDecode(encodeChars(""));
            labels[155] = xorDecode(encodeChars(""));
            labels[156] = xorDecode(encodeChars(""));
            labels[157] = xorDecode(encodeChars(""));
            labels[158] = xorDecode(encodeChars(""));
            labels[159] = xorDecode(encodeChars(""));
            labels[160] = xorDecode(encodeChars(""));
            labels[161] = xorDecode(encodeChars(""));
            labels[162] = xorDecode(encodeChars(""));
            labels[163] = xorDecode(encodeChars(""));
            labels[164] = xorDecode(encodeChars(""));
            labels[165] = xorDecode(encodeChars(""));
            labels[166] = xorDecode(encodeChars(""));
            labels[167] = xorDecode(encodeChars(""));
            labels[168] = xorDecode(encodeChars(""));
            labels[169] = xorDecode(encodeChars(""));
            labels[170] = xorDecode(encodeChars(""));
            labels[171] = xorDecode(encodeChars(""));
            labels[172] = xorDecode(encodeChars(""));
            labels[173] = xorDecode(encodeChars(""));
            labels[174] = xorDecode(encodeChars(""));
            labels[175] = xorDecode(encodeChars(""));
            labels[176] = xorDecode(encodeChars(""));
            labels[177] = xorDecode(encodeChars(""));
            labels[178] = xorDecode(encodeChars(""));
            labels[179] = xorDecode(encodeChars(""));
            labels[180] = xorDecode(encodeChars(""));
            labels[181] = xorDecode(encodeChars(""));
            labels[182] = xorDecode(encodeChars(""));
            labels[183] = xorDecode(encodeChars(""));
            labels[184] = xorDecode(encodeChars(""));
            labels[185] = xorDecode(encodeChars(""));
            labels[186] = xorDecode(encodeChars(""));
            labels[187] = xorDecode(encodeChars(""));
            labels[188] = xorDecode(encodeChars(""));
            labels[189] = xorDecode(encodeChars(""));
            labels[190] = xorDecode(encodeChars(""));
            labels[191] = xorDecode(encodeChars(""));
            labels[192] = xorDecode(encodeChars(""));
            labels[193] = xorDecode(encodeChars(""));
            labels[194] = xorDecode(encodeChars(""));
            labels[195] = xorDecode(encodeChars(""));
            labels[196] = xorDecode(encodeChars(""));
            labels[197] = xorDecode(encodeChars(""));
            labels[198] = xorDecode(encodeChars(""));
            labels[199] = xorDecode(encodeChars(""));
            labels[200] = xorDecode(encodeChars(""));
            labels[201] = xorDecode(encodeChars(""));
            labels[202] = xorDecode(encodeChars(""));
            labels[203] = xorDecode(encodeChars(""));
            labels[204] = xorDecode(encodeChars(""));
            labels[205] = xorDecode(encodeChars(""));
            labels[206] = xorDecode(encodeChars(""));
            labels[207] = xorDecode(encodeChars(""));
            labels[208] = xorDecode(encodeChars(""));
            labels[209] = xorDecode(encodeChars(""));
            labels[210] = xorDecode(encodeChars(""));
            labels[211] = xorDecode(encodeChars(""));
            labels[212] = xorDecode(encodeChars(""));
            labels[213] = xorDecode(encodeChars(""));
            labels[214] = xorDecode(encodeChars(""));
            labels[215] = xorDecode(encodeChars(""));
            labels[216] = xorDecode(encodeChars(""));
            labels[217] = xorDecode(encodeChars(""));
            labels[218] = xorDecode(encodeChars(""));
            labels[219] = xorDecode(encodeChars(""));
            labels[220] = xorDecode(encodeChars(""));
            labels[221] = xorDecode(encodeChars(""));
            labels[222] = xorDecode(encodeChars(""));
            labels[223] = xorDecode(encodeChars(""));
            labels[224] = xorDecode(encodeChars(""));
            labels[225] = xorDecode(encodeChars(""));
            labels[226] = xorDecode(encodeChars(""));
            labels[227] = xorDecode(encodeChars(""));
            labels[228] = xorDecode(encodeChars(""));
            labels[229] = xorDecode(encodeChars(""));
            labels[230] = xorDecode(encodeChars(""));
            labels[231] = xorDecode(encodeChars(""));
            labels[232] = xorDecode(encodeChars(""));
            labels[233] = xorDecode(encodeChars(""));
            labels[234] = xorDecode(encodeChars(""));
            labels[235] = xorDecode(encodeChars(""));
            labels[236] = xorDecode(encodeChars(""));
            labels[237] = xorDecode(encodeChars(""));
            labels[238] = xorDecode(encodeChars(""));
            labels[239] = xorDecode(encodeChars(""));
            labels[240] = xorDecode(encodeChars(""));
            labels[241] = xorDecode(encodeChars(""));
            labels[242] = xorDecode(encodeChars(""));
            labels[243] = xorDecode(encodeChars(""));
            labels[244] = xorDecode(encodeChars(""));
            labels[245] = xorDecode(encodeChars(""));
            labels[246] = xorDecode(encodeChars(""));
            labels[247] = xorDecode(encodeChars(""));
            labels[248] = xorDecode(encodeChars(""));
            labels[249] = xorDecode(encodeChars(""));
            labels[250] = xorDecode(encodeChars(""));
            labels[251] = xorDecode(encodeChars(""));
            labels[252] = xorDecode(encodeChars(""));
            labels[253] = xorDecode(encodeChars(""));
            labels[254] = xorDecode(encodeChars(""));
            labels[255] = xorDecode(encodeChars(""));
            labels[256] = xorDecode(encodeChars(""));
            labels[257] = xorDecode(encodeChars(""));
            labels[258] = xorDecode(encodeChars(""));
            labels[259] = xorDecode(encodeChars(""));
            labels[260] = xorDecode(encodeChars(""));
            labels[261] = xorDecode(encodeChars(""));
            labels[262] = xorDecode(encodeChars(""));
            labels[263] = xorDecode(encodeChars(""));
            labels[264] = xorDecode(encodeChars(""));
            labels[265] = xorDecode(encodeChars(""));
            labels[266] = xorDecode(encodeChars(""));
            labels[267] = xorDecode(encodeChars(""));
            labels[268] = xorDecode(encodeChars(""));
            labels[269] = xorDecode(encodeChars(""));
            labels[270] = xorDecode(encodeChars(""));
            labels[271] = xorDecode(encodeChars(""));
            labels[272] = xorDecode(encodeChars(""));
            labels[273] = xorDecode(encodeChars(""));
            labels[274] = xorDecode(encodeChars(""));
            labels[275] = xorDecode(encodeChars(""));
            labels[276] = xorDecode(encodeChars(""));
            labels[277] = xorDecode(encodeChars(""));
            labels[278] = xorDecode(encodeChars(""));
            labels[279] = xorDecode(encodeChars(""));
            labels[280] = xorDecode(encodeChars(""));
            labels[281] = xorDecode(encodeChars(""));
            labels[282] = xorDecode(encodeChars(""));
            labels[283] = xorDecode(encodeChars(""));
            labels[284] = xorDecode(encodeChars(""));
            labels[285] = xorDecode(encodeChars(""));
            labels[286] = xorDecode(encodeChars(""));
            labels[287] = xorDecode(encodeChars(""));
            labels[288] = xorDecode(encodeChars(""));
            labels[289] = xorDecode(encodeChars(""));
            labels[290] = xorDecode(encodeChars(""));
            labels[291] = xorDecode(encodeChars(""));
            labels[292] = xorDecode(encodeChars(""));
            labels[293] = xorDecode(encodeChars(""));
            labels[294] = xorDecode(encodeChars(""));
            labels[295] = xorDecode(encodeChars(""));
            labels[296] = xorDecode(encodeChars(""));
            labels[297] = xorDecode(encodeChars(""));
            labels[298] = xorDecode(encodeChars(""));
        };


    }


    /**
     * Ten strings used outside the handler: [0] is the session key for folder listings, [1] the
     * config property for the separators, [2] the inbox name, [3] a capability, [4] the action
     * parameter name, and [5] to [9] are used in extractTrackingId.
     */
    private static String lookupStrings[] = new String[10];

    static
    {
        lookupStrings[0] = decryptString(decodeString(""));
        lookupStrings[1] = decryptString(decodeString(""));
        lookupStrings[2] = decryptString(decodeString(""));
        lookupStrings[3] = decryptString(decodeString(""));
        lookupStrings[4] = decryptString(decodeString(""));
        lookupStrings[5] = decryptString(decodeString(""));
        lookupStrings[6] = decryptString(decodeString(""));
        lookupStrings[7] = decryptString(decodeString(""));
        lookupStrings[8] = decryptString(decodeString(""));
        lookupStrings[9] = decryptString(decodeString(""));
    };


    /**
     * Patterns applied by replaceEntities; every value is the empty string, so each pattern
     * removes what it matches. One key is lookupStrings[7], which extractTrackingId also removes.
     */
    private static Map replacements;

    static
    {

        replacements = new HashMap();

        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(decryptString(decodeString("")), "");
        replacements.put(lookupStrings[7], "");
    }

    /**
     * Pattern whose group 1 is taken as the tracking id in extractTrackingId.
     */
    private static Pattern attachmentIdPattern = Pattern.compile(decryptString(decodeString("")));


    /**
     * A new handler per call, so the handler's fields belong to that handler only.
     */
    @Override
    protected RequestHandler createHandler()
    {
        return new MailActionHandler();
    }


    private String removeMatchingTokens(String haystack, String lookFor, String trim)
    {
        boolean debug = MailServlet.debugFlag != 0;


        if (lookFor == null)
            return haystack;

        StringBuffer result = new StringBuffer(haystack);
        StringTokenizer token = new StringTokenizer(lookFor, addressSeparators);
        while (token.hasMoreElements())
        {
            String op = token.nextToken();
            if (!extractAddress(op).equals(trim))
            {
                if (result.length() != 0)
                {
                    result.append(addressSeparators.charAt(0));
                }
                result.append(" ").append(op.trim());
            }

            if (debug)
            {
                break;
            }
        }
        return result.toString().trim();
    }

    private String extractAddress(String text)
    {
        String address = null;


        int pos;
        if ((pos = text.indexOf("")) >= 0)
        {
            address = text.substring(pos + 1).trim();
            pos = address.indexOf("");

            if (pos >= 0)
            {
                address = address.substring(0, pos);

                if (debugFlag == 0)
                {
                    return address.trim();
                }
            }

            return text.trim();
        }

        return text.trim();
    }

    /**
     * Must run before any request work: it stores the servlet name, the address separators and the
     * service references that the static fields hold.
     */
    @Override
    public void initialize(ServletConfig arg0) throws ServletException
    {
        super.initialize(arg0);

        servletName = arg0.getServletName();

        addressSeparators = appContext.getConfig().getProperty(lookupStrings[1]);

        mailService = MailService.instance;

        attachmentService = AttachmentService.instance;
        aliasService = MailingListManager.instance;
        accountService = ExternalMailAccountService.instance;
    }

    /**
     * Removes matches of lookupStrings[7], replaces matches of lookupStrings[8] with
     * lookupStrings[5], and searches for attachmentIdPattern. The first match's group 1 becomes
     * request attribute lookupStrings[6] and is cut from the body together with the 11 characters
     * before it; matches of lookupStrings[9] are then removed.
     */
    static String extractTrackingId(HttpServletRequest request, String messageBody)
    {
        messageBody = StringUtils.replaceRegex(StringUtils.replaceRegex(messageBody, lookupStrings[7], "", true), lookupStrings[8], lookupStrings[5], true);
        Matcher match = attachmentIdPattern.matcher(messageBody);
        String tid;

        if (match.find())
        {
            tid = match.group(1);
            request.setAttribute(lookupStrings[6], tid);

            // E.g. group 1 at indexes 40 to 51 keeps characters 0 to 28 and everything from 52 on.
            messageBody = messageBody.substring(0, match.start(1) - 11) + messageBody.substring(match.end(1));
        }

        return StringUtils.replaceRegex(messageBody, lookupStrings[9], "", true);
    }


   /**
    * Builds a link back to this servlet with the action set to actionValue and the mail and folder
    * ids as parameters, passed through appContext.encodeQuery and then percent-encoded.
    */
   public static String buildActionUrl(long mailId, long folderId)
        throws Exception
    {
        QueryBuilder builder = new QueryBuilder();
        builder.setBaseUrl(servletName);
        builder.setParam(lookupStrings[4], actionValue);
        builder.setParam(paramId, Long.toString(mailId));
        builder.setParam(paramFolder, Long.toString(folderId));
        String url = builder.toUrl();
        return StringUtils.percentEncode(appContext.encodeQuery(url));
    }

    /**
     * Moves mails back to the inbox and trusts their senders. It learns ham when the account has
     * capability lookupStrings[3] and learning is allowed, adds the sender addresses to the white
     * list, moves the ids to the child of root 0 named lookupStrings[2], marks them unread and
     * flushes.
     */
    static public void moveToInboxAndWhitelist(HttpSession session, UserAccount account, long[] ids, final MailBlockList folder)
        throws Exception
    {
        boolean debug = MailServlet.debugFlag != 0;

        UserKey userKey = account.getUserKey();

        if (account.hasCapability(lookupStrings[3]) && AntispamService.instance.allowLearning(userKey))
        {
            mailService.learnHam(account.getUserKey(), ids);
        }

        // A set, so several mails from one sender add one white-list entry, e.g. three mails from
        // the same address add one.
        Set whitelistSet = new HashSet();
        for (int i = 0; i < ids.length; i++)
        {
            try
            {
                MailDatum mail = (MailDatum)folder.getDatum(ids[i], true);
                whitelistSet.add(new InternetAddress(mail.from).getAddress());
            }
            catch (AddressException ix)
            {
                Log.log(2, ix);
            }

            if (debug)
            {
                break;
            }
        }

        Iterator iter = whitelistSet.iterator();
        while (iter.hasNext())
        {
            WhiteListDatum whitelist = new WhiteListDatum((String)iter.next());
            WhiteListService.instance.addAddress(userKey, whitelist, false);

            if (debug)
            {
                break;
            }
        }

        MailFolderDatum inbox = (MailFolderDatum)getRootFolder(session, 0).getChildByName(lookupStrings[2]);

        mailService.move(userKey, ids, inbox.getId());
        mailService.markAsUnread(userKey, ids);

        appContext.flush();
    }

    /**
     * Outside search mode, creates a new MailBlockList for the folder and stores it in the session
     * under lookupStrings[0] and the folder id; in search mode it returns the list stored earlier
     * under that same key instead of building one.
     */
    static public MailBlockList getFolderListing(boolean searchMode, HttpServletRequest request, UserKey userKey, MailFolderDatum folder)
        throws Exception
    {
        MailBlockList listing;

        /*
        A search listing is not put into the session here; it is read back from it
        */
        if (!searchMode)
        {
            listing = new MailBlockList(request, appContext, userKey, folder);
            putSessionObject(request.getSession(false), lookupStrings[0], folder.getId(), listing);
        }
        else
        {
            listing = (MailBlockList)getSessionObject(request, lookupStrings[0], folder.getId());
        }

        return listing;
    }

    /**
     * Flips the single character with 0x11 only for inputs shorter than two characters; longer
     * inputs come back as their plain character array.
     */
    private static char[] decodeString(String data)
    {
        char[] result = data.toCharArray();
        if (result.length < 2)
            result[0] ^= 0x11;
        return result;
    }


    /**
     * XORs each character in place with one of five fixed keys chosen by its position modulo 5,
     * e.g. position 7 uses the case 2 key, and interns the result so equal strings share one
     * instance.
     */
    private static String decryptString(char data[])
    {
        int i;
        int key;
        for (i = 0; i < data.length; i++)
        {
            switch (i % 5)
            {
                    case 0:
                        key = 79;
                        break;
                    case 1:
                        key = 24;
                        break;
                    case 2:
                        key = 22;
                        break;
                    case 3:
                        key = 18;
                        break;
                    default:
                        key = 17;
            }

            data[i] ^= key;
        }

        return new String(data).intern();
    }
}
