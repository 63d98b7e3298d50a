/*
 * Header fields of a mail message live in the MAILDATUM row, while the HTML body, plain body and
 * raw headers go through the static body-table queries and are held in transient fields. initFrom
 * fills a message from a MailMessage view: it syncs and counts attachments and adds to the account
 * quota. createView produces a view with the same field pairing, which cloneUnder relies on to
 * copy a message. insertRow and updateRow write the body table after the main row, and deletion
 * first removes the message from the server inbox.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumCollection;
import com.welrelor.freedom.datum.HasDatumCollection;
import com.welrelor.freedom.mail.MailServerPlugin;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageCopy;
import com.welrelor.freedom.model.MessageStub;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.freedom.store.SqlUpdateBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * A mail message stored as a datum. Its bodies and headers are kept in a
 * separate table and loaded on demand.
 */
public class MessageDatum extends Datum implements HasDatumCollection
{
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    /**
     * Message time in milliseconds; it is written as a timestamp and read back as milliseconds.
     */
    private long date;
    private boolean read;
    private String replyTo;
    private String pop3Id;
    /**
     * Attachment children. getChildren recreates the collection if it has been set to null.
     */
    private DatumCollection attachments = new DatumCollection(this);
    /**
     * Stored size: twice the HTML body's character count plus the attachment sizes.
     * deleteFromInbox gives this whole amount back to the quota.
     */
    private long size;
    /**
     * Target folder passed to the attachment sync in initFrom.
     */
    public static final String INMAIL_FOLDER = "/InMail//";
    /**
     * Set once deleteFromInbox has finished, so a second call, such as an explicit call followed
     * by beforeDelete, does not release the quota again.
     */
    private transient boolean deleted = false;

    /**
     * attachmentCount counts every attachment, while the visible count leaves out those named
     * message.html.
     */
    private int attachmentCount;
    private int visibleAttachmentCount;
    private boolean hasHtml;

    /**
     * These query objects are static and shared by every message instance.
     */
    private static SqlQueryBase fullInsertQuery = new MailBodyInsert();
    private static SqlQueryBase headersInsertQuery = new MailBodyUpdate2();
    private static SqlQueryBase bodyHeadersInsertQuery = new HtmlMailBodyUpdate();
    private static SqlQueryBase bodyUpdateQuery = new MailBodyUpdate();
    private static SqlUpdateBase headersSelectQuery = new MailBodyQuery();
    private static SqlUpdateBase bodySelectQuery = new HtmlBodyQuery();

    /**
     * Body texts stay null until they are loaded or set; null means not loaded, which both the
     * lazy getters and updateRow test.
     */
    private transient String htmlBody;
    private transient String body;
    private transient String headers;

    /**
     * Creates a true clone of this object and the corresponding Datum
     * object. The new copy of the Datum object is automatically added to
     * the parent's list. It is then the caller's responsibility to persist
     * the changes.
     * @param parent the parent of the new copy
     * @return the cloned Datum object
     */
    protected Datum cloneUnder(Datum parent) throws Exception
    {
        UserAccount account = getUserContext();
        ServerContext context = ServiceRegistry.getContext();

        // The view carries the HTML body in encoding and the headers in folder, the same slots
        // initFrom reads, so the constructor stores both texts. Attachments are cleared so that
        // initFrom does not sync the originals.
        MailMessage view = (MailMessage) createView(account, context);
        view.encoding = getHtmlBody(getUserContext(), context.getResourceStore());
        view.folder = getHeaders(getUserContext(), context.getResourceStore());
        view.setAttachments(null);

        MessageDatum copy = new MessageDatum(account, context.getResourceStore(), view);
        // Attachments are copied for the new message and then set, which recomputes its counts,
        // size and body.
        if (attachments != null)
            copy.setAttachments(context, attachments.copyFor(copy, account));

        parent.declareIdField(copy);
        return copy;
    }

    private static TableInfo persistenceMapping = new TableInfo();

    /**
     * Writes the changes of this object to the database.
     *
     * @param session the database connection
     * @throws Exception in case of any database related or other errors
     */
    protected void updateRow(Connection session) throws Exception
    {
        super.updateRow(session);

        // Only loaded texts are written. If both bodies are loaded, all three columns are updated;
        // otherwise the HTML or the plain body alone is written together with the headers. If
        // neither is loaded, the body table is left untouched. Parameters are bound in statement
        // order with the id last.
        if (htmlBody != null && body != null)
        {
            UpdateQuery query = bodyHeadersInsertQuery.createUpdate();

            int i = 1;
            query.setString(i++, htmlBody);
            query.setString(i++, body);
            query.setString(i++, headers);
            query.setLong(i++, getRecordId());
            query.executeUpdate();
        }
        else if (htmlBody != null)
        {
            UpdateQuery query = headersInsertQuery.createUpdate();

            int i = 1;
            query.setString(i++, htmlBody);
            query.setString(i++, headers);
            query.setLong(i++, getRecordId());
            query.executeUpdate();
        }
        else if (body != null)
        {
            UpdateQuery query = bodyUpdateQuery.createUpdate();

            int i = 1;
            query.setString(i++, body);
            query.setString(i++, headers);
            query.setLong(i++, getRecordId());
            query.executeUpdate();
        }
    }

    /**
     * Inserts a new record into the database that corresponds to the
     * fields of this object.
     *
     * @param session the database connection
     * @throws Exception in case of any database related or other errors
     */
    protected void insertRow(Connection session) throws Exception
    {
        super.insertRow(session);

        // The body row is keyed by the record id from the main insert, so it runs after
        // super.insertRow. Here the id is bound first, unlike in updateRow.
        UpdateQuery query = fullInsertQuery.createUpdate();
        int i = 1;
        query.setLong(i++, getRecordId());
        query.setString(i++, htmlBody);
        query.setString(i++, body);
        query.setString(i++, headers);

        query.executeUpdate();
    }

    /**
     * Called before this object is deleted; removes the message from the
     * inbox first.
     *
     * @throws Exception in case of any errors
     */
    protected void beforeDelete() throws Exception
    {
        UserAccount account = getUserContext();
        ServerContext context = ServiceRegistry.getContext();

        // The inbox copy, the quota share and the attachments are dealt with before
        // super.beforeDelete runs.
        deleteFromInbox(account, context);

        // make a call to super after this...
        super.beforeDelete();
    }

    /**
     * Deletes the message from the mail server inbox, releases its quota
     * and deletes its attachments. Does nothing on later calls.
     * @param account the user account
     * @param context the server context
     */
    public void deleteFromInbox(UserAccount account, ServerContext context) throws Exception
    {
        if (deleted)
            return;

        MailServerPlugin.deleteMessageFromInbox(account.getAccountName(),
                                                account.getDomain().getName(),
                                                getPop3Id());

        // first we adjust the message's size, then we delete its children...
        account.adjustQuota(-getSize());
        getChildren().updateAll(account, context, false);

        // The flag is set only after every step has succeeded, so a failure leaves the call
        // repeatable.
        deleted = true;
    }

    public String getHeaders(UserAccount account, ResourceStore store) throws Exception
    {
        // One query loads both the HTML body and the headers, so whichever getter runs first fills
        // both.
        if (headers == null)
            loadBodyAndHeaders(account, store);

        return headers;
    }

    public String getHtmlBody(UserAccount account, ResourceStore store) throws Exception
    {
        if (htmlBody == null)
            loadBodyAndHeaders(account, store);

        return htmlBody;
    }

    private void loadBodyAndHeaders(UserAccount account, ResourceStore store) throws Exception
    {
        // Column 1 goes to htmlBody and column 2 to headers. A missing row throws, and a
        // successful load marks the message as read.
        ResultSetQuery query = headersSelectQuery.createQuery();
        query.setLong(1, getRecordId());
        ResultSet results = query.executeQuery2();
        if (!results.next())
            throw new Exception("Body and headers not found for message: id="+getRecordId());

        if (!isRead())
        {
            setRead(true);
        }

        htmlBody = results.getString(1);

        // headers may be missing for messages received by older versions
        headers = results.getString(2);
        if (headers == null)
            headers = "Not available (message received with old version of ValnoRel)";

        results.close();
    }

    private String readMessageHtml(UserAccount account, ResourceStore store) throws Exception
    {
        // only the first attachment is checked for message.html
        Iterator it = attachments.iterator();
        if (it.hasNext())
        {
            // For that single attachment the name check ignores case, and its file is read whole
            // using the attachment's charset; in every other case null is returned.
            BaseAttachment at = (BaseAttachment) it.next();
            if (at.getDisplayName().equalsIgnoreCase("message.html"))
            {
                CharArrayWriter writer = new CharArrayWriter();
                String charset = at.getCharset();
                Reader reader = store.openReaderWithEncoding(account, at.getInternalFilePath(), charset);
                StreamCopier.getInstance().copy(reader, writer);
                reader.close();
                return writer.toString();
            }
        }

        return null;
    }

    public String getBody(UserAccount account, ResourceStore store) throws Exception
    {
        if (body == null)
        {
            // Uses its own query and reads only column 1; unlike loadBodyAndHeaders, it leaves
            // htmlBody and headers unchanged.
            ResultSetQuery query = bodySelectQuery.createQuery();
            query.setLong(1, getRecordId());
            ResultSet results = query.executeQuery2();
            if (!results.next())
                throw new Exception("Body not found for message: id="+getRecordId());

            if (!isRead())
            {
                // reading the body marks the message as read
                setRead(true);
            }

            body = results.getString(1);

            results.close();
        }

        return body;
    }

    /**
     * Updates only the body of the email. Unless the datum is in state 2,
     * an update of the stored body is queued for the commit.
     * @param value the new body of the email
     * @throws Exception if an error occurs
     */
    private void storeBody(String value) throws Exception
    {
        // The body is normalized first. The queued update binds body, headers and id in that
        // order, so it rewrites the headers column with whatever headers are held now.
        body = TextUtil.normalize(value);
        if (getState() != 2)
        {
            UpdateQuery query = bodyUpdateQuery.createUpdate();
            query.setString(1, body);
            query.setString(2, headers);
            query.setLong(3, getRecordId());
            query.executeOnCommit();
        }

        // hasHtml follows whether the normalized body is non-empty.
        setHasHtml(body.length() > 0);
    }

    private void storeHeadersAndBody(String html, String mailbody, String headers) throws Exception
    {
        // Sets all three texts without running a query; they reach the body table through
        // insertRow or updateRow.
        htmlBody = TextUtil.normalize(html);
        body = TextUtil.normalize(mailbody);
        this.headers = TextUtil.normalize(headers);

        setHasHtml(body.length() > 0);
    }

    public void setHeaders(String headers) throws Exception
    {
        this.headers = headers;
    }

    public TreeNode createView(UserAccount account, ServerContext context) throws Exception
    {
        MailMessage retval;
        // An empty sender yields a MessageStub; any other sender yields a MessageCopy.
        if (getFrom().compareTo("") == 0)
        {
            retval = new MessageStub();
        }
        else
        {
            retval = new MessageCopy();
        }

        retval.setNodeId(getRecordId());
        retval.encoding = null;
        retval.senderAddress = getFrom();
        // The slot pairing matches what initFrom reads back: to goes into bccAddresses, bcc into
        // toAddresses, read into draft and replyTo into senderName. The view's read and size slots
        // carry hasHtml and the visible attachment count.
        retval.bccAddresses = getTo();
        retval.ccAddresses = getCc();
        retval.toAddresses = getBcc();
        retval.subject = getSubject();
        retval.date = getDate();
        retval.draft = isRead();
        retval.read = hasHtml();
        retval.senderName = getReplyTo();
        retval.partCount = getAttachmentCount();
        retval.size = getVisibleAttachmentCount();
        retval.setName(Long.toString(getId()));
        return retval;
    }

    /**
     * Removes single quotes, double quotes and backslashes from the given
     * string.
     */
    private String stripQuotes(String stringBuffer)
    {
        if (stringBuffer==null)
            return null;

        // The buffer is created at the first removed character, holding the text before it, and
        // later kept characters are appended. If nothing is removed, the same string is returned.
        // For example, O'Neil becomes ONeil.
        StringBuffer retval = null;
        char[] chars = stringBuffer.toCharArray();
        for (int i=0; i<chars.length; i++)
        {
            char ch = chars[i];
            if (ch == '\'' || ch == '"'|| ch == '\\')
            {
                if (retval==null)
                {
                    // take pos 0 -> (i-1)
                    retval = new StringBuffer(stringBuffer.substring(0, i));
                }
            }
            else
            {
                if (retval!=null)
                    retval.append(ch);
            }
        }

        if (retval==null)
            return stringBuffer;
        else
            return retval.toString();
    }

    public void initFrom(UserAccount account, ResourceStore store, MailMessage message) throws Exception
    {
        setFrom(message.senderAddress);
        setTo(message.bccAddresses);
        setCc(message.ccAddresses);
        setBcc(message.toAddresses);
        setSubject(message.subject);
        setDate(message.date);
        setRead(message.draft);
        setReplyTo(message.senderName);

        // Size starts at the value the attachment sync returns and adds two per HTML-body
        // character. Only that body part is added to the quota here; for example, 50 characters
        // add 100 to both.
        long newSize = 0;
        Attachment2[] attachments = message.getAttachments();
        if (attachments!=null && attachments.length>0)
        {
            newSize += getChildren().syncWith(attachments, account, account, INMAIL_FOLDER);
            setAttachmentCount(attachments.length);
            int count = 0;
            // The name match is exact and case-sensitive; for example, 3 attachments including one
            // message.html give a visible count of 2.
            for (int i=0; i<attachments.length; i++)
            {
                // message.html is not counted as a visible attachment
                if (!attachments[i].name.equals("message.html"))
                    count++;
            }
            setVisibleAttachmentCount(count);
        }
        else
        {
            setAttachmentCount(0);
            setVisibleAttachmentCount(0);
        }

        if (message.encoding!=null)
        {
            int value = message.encoding.length()*2;
            newSize += value;
            account.adjustQuota(value);
        }

        setSize(newSize);

        // The plain body is taken from a message.html file only when the first attachment after
        // the sync above has that name.
        storeHeadersAndBody(message.encoding, readMessageHtml(account, store), message.folder);
    }

    public MessageDatum(UserAccount account, ResourceStore store, MailMessage message) throws Exception
    {
        super(message, account);
        initFrom(account, store, message);
    }

    public MessageDatum() throws Exception
    {
    }

    /**
     * Replaces the attachments and updates the attachment counts, the size
     * and the body.
     */
    public void setAttachments(ServerContext context, DatumCollection attachments2) throws Exception
    {
        this.attachments = attachments2;
        setAttachmentCount(attachments.size());

        ResourceStore store = context.getResourceStore();
        UserAccount account = getUserContext();

        // getHtmlBody may load the stored texts, which also puts the headers in place before
        // storeBody queues its update. Size is twice the normalized HTML length plus each
        // attachment size: 100 characters with attachments of 500 and 300 give 1000.
        long l = TextUtil.normalize(getHtmlBody(account, store)).length()*2;
        int vAttCount = 0;
        Iterator it = attachments2.iterator();
        while (it.hasNext())
        {
            BaseAttachment next = (BaseAttachment) it.next();
            l += next.getSize();
            if (!next.getName().equals("message.html"))
                vAttCount++;
        }

        setVisibleAttachmentCount(vAttCount);
        setSize(l);

        // the body is taken from the message.html attachment, if any
        storeBody(readMessageHtml(account, store));
        setHasHtml(body!=null && body.length() > 0);
    }

    public DatumCollection getChildren() throws Exception
    {
        if (attachments==null)
            attachments = new DatumCollection(this);
        return attachments;
    }

    /**
     * Like the setters below, stores the value and calls markModified; the address, reply-to and
     * POP3 id setters first pass their value through stripQuotes.
     */
    private void setHasHtml(boolean b)
    {
        hasHtml = b;
        markModified();
    }

    private void setVisibleAttachmentCount(int i)
    {
        visibleAttachmentCount = i;
        markModified();
    }

    private void setAttachmentCount(int j)
    {
        attachmentCount = j;
        markModified();
    }

    private void setSize(long l)
    {
        this.size = l;
        markModified();
    }

    public void setRead(boolean b)
    {
        read = b;
        markModified();
    }

    public void setDate(long l)
    {
        date = l;
        markModified();
    }

    public void setPop3Id(String s)
    {
        pop3Id = stripQuotes(s);
        markModified();
    }

    private void setReplyTo(String s)
    {
        replyTo = stripQuotes(s);
        markModified();
    }

    private void setSubject(String s)
    {
        subject = s;
        markModified();
    }

    private void setBcc(String s)
    {
        bcc = stripQuotes(s);
        markModified();
    }

    private void setCc(String s)
    {
        cc = stripQuotes(s);
        markModified();
    }

    private void setTo(String s)
    {
        to = stripQuotes(s);
        markModified();
    }

    public void setFrom(String s)
    {
        from = stripQuotes(s);
        markModified();
    }

    public boolean hasHtml()
    {
        // Each getter calls checkSession before returning its field.
        checkSession();
        return hasHtml;
    }

    public long getSize()
    {
        checkSession();
        return size;
    }

    public int getVisibleAttachmentCount()
    {
        checkSession();
        return visibleAttachmentCount;
    }

    public int getAttachmentCount()
    {
        checkSession();
        return attachmentCount;
    }

    public boolean isRead()
    {
        checkSession();
        return read;
    }

    public long getDate()
    {
        checkSession();
        return date;
    }

    public String getPop3Id()
    {
        checkSession();
        return pop3Id;
    }

    public String getReplyTo()
    {
        checkSession();
        return replyTo;
    }

    public String getSubject()
    {
        checkSession();
        return subject;
    }

    public String getBcc()
    {
        checkSession();
        return bcc;
    }

    public String getCc()
    {
        checkSession();
        return cc;
    }

    public String getTo()
    {
        checkSession();
        return to;
    }

    public String getFrom()
    {
        checkSession();
        return from;
    }

    /**
     * Returns the type of Datum object.
     * @return always 7
     */
    protected int getType()
    {
        return 7;
    }

    public String getTableName2()
    {
        return "MAILDATUM";
    }

    protected TableInfo getMetadata()
    {
        return persistenceMapping;
    }

    protected void checkIdMatches(PersistentReader reader) throws Exception
    {
        super.checkIdMatches(reader);

        // Fields are read in the same order that writeExtraFields writes them and declareIdField
        // names them, numbered 3 to 16, and the trailing parent id is read and dropped. Changing
        // one of these lists means changing all three.
        from = reader.readString();	 // 3)
        to = reader.readString();	 // 4)
        cc = reader.readString();	 // 5)
        bcc = reader.readString();	 // 6)
        subject = reader.readString(); // 7)
        date = reader.readTimeMillis();		 // 8)
        read = reader.readBoolean();	 // 9)
        attachmentCount = reader.readInt();	// 10)
        size = reader.readLong();			// 11)
        hasHtml = reader.readBoolean();	// 12)
        replyTo = reader.readString(); // 13)
        pop3Id = reader.readString(); // 14)
        visibleAttachmentCount = reader.readInt();// 15)
        reader.readLong();
    }

    protected void writeExtraFields(PersistentWriter query) throws Exception
    {
        super.writeExtraFields(query);

        query.writeString(from);		   // 3)
        query.writeString(to);		   // 4)
        query.writeString(cc);		   // 5)
        query.writeString(bcc);		   // 6)
        query.writeString(subject);	   // 7)
        query.writeTimestamp(date);	   // 8)
        query.writeBoolean(read);		   // 9)
        query.writeInt(attachmentCount);// 10)
        query.writeLong(size);		   // 11)
        query.writeBoolean(hasHtml);	   // 12)
        query.writeString(replyTo);	   // 13)
        query.writeString(pop3Id);	   // 14)
        query.writeInt(visibleAttachmentCount);// 15
        // The parent id comes from getParentId, not from a field of this class.
        query.writeLong(getParentId());  // 16)
    }

    protected void declareIdField(FieldNameVisitor visitor)
    {
        super.declareIdField(visitor);

        visitor.addFieldName("ffrom");		//  3)
        visitor.addFieldName("fto");		//  4)
        visitor.addFieldName("fcc");		//  5)
        visitor.addFieldName("fbcc");		//  6)
        visitor.addFieldName("fsubject");	//  7)
        visitor.addFieldName("fdate");		//  8)
        visitor.addFieldName("fread");		//  9)
        visitor.addFieldName("nattachments");// 10)
        visitor.addFieldName("fsize");		// 11)
        visitor.addFieldName("hashtml");	// 12)
        visitor.addFieldName("replyto");	// 13)
        visitor.addFieldName("pop3id");	// 14)
        visitor.addFieldName("nvattachments"); // 15)
        visitor.addFieldName("IDparent");	// 16)
    }
}
