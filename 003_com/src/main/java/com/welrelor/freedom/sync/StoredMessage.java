/*
 * Represents a stored mail message as a persistent Item. The constructor fills in the sender,
 * subject, date, topic id, body text and attachments from a MessageDatum and charges the text size
 * to the account, while writeValues and onRead move the same fields to and from storage. Getters
 * call onLoad before reading, and createDatum turns the record back into a MessageDatum.
 * writeAttachments, also reached from beforeDelete, refunds the size and applies the lazily
 * created attachment list; MailFolder.loopGuard alters attachment counting, text sizing and
 * setParentId.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.share.MessageHolder;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.util.Iterator;

public class StoredMessage extends Item implements MessageHolder
{
    public static final String className = 
    decode(toChars(""));
    
    private String sender;
    private String subject;
    private long date;
    private int attachmentCount;
    private long size;
    private long idTopic;
    private String body;
    private String htmlBody;
    private static QueryInfo helper = new QueryInfo();
    private AttachmentList attachments;
    /**
     * Transient guard for writeAttachments, so it is not carried through Java serialization.
     */
    private transient boolean saved = false;
    public static String attachmentFolder = decode(toChars(""));
    
    protected int getParentType()
    {
        return 4;
    }
    
    /**
     * Fields after the superclass values are written in a fixed order that onRead must read back
     * identically; reordering either side misaligns every later field.
     */
    protected void writeValues(ValueWriter writer) throws Exception
    {
        super.writeValues(writer);
        writer.writeString(sender);
        writer.writeString(subject);
        writer.writeTime(date);
        writer.writeInt(attachmentCount);
        writer.writeLong(size);
        writer.writeLong(idTopic);
        writer.writeString(body);
        writer.writeString(htmlBody);
    }
    
    protected void onRead(ResultReader reader) throws Exception
    {
        super.onRead(reader);
        sender = reader.readString();
        subject = reader.readString();
        date = reader.readTime();
        attachmentCount = reader.readInt();
        size = reader.readLong();
        idTopic = reader.readLong();
        body = reader.readString();
        htmlBody = reader.readString();
    }
    
    /**
     * Shows eight of the nine strings6 entries in a fixed order; entry 8 is used instead by
     * readTextPart as an attachment kind.
     */
    protected void describe(MessageSink sink)
    {
        super.describe(sink);
        sink.showMessage(strings6[7]);
        sink.showMessage(strings6[6]);
        sink.showMessage(strings6[4]);
        sink.showMessage(strings6[3]);
        sink.showMessage(strings6[2]);
        sink.showMessage(strings6[0]);
        sink.showMessage(strings6[5]);
        sink.showMessage(strings6[1]);
    }
    
    protected int schemaVersion()
    {
        return 3;
    }
    
    protected QueryInfo createQueryInfo()
    {
        return helper;
    }
    
    public String getTableName()
    {
        return className;
    }
    
    /**
     * Every getter calls onLoad before returning its field, while the private setters skip it and
     * call markChanged.
     */
    public String getFrom()
    {
        onLoad();
        return sender;
    }
    
    public String getSubject()
    {
        onLoad();
        return subject;
    }
    
    public String getBody()
    {
        onLoad();
        return body;
    }
    
    public String getHtmlBody()
    {
        onLoad();
        return htmlBody;
    }
    
    public long getDate()
    {
        onLoad();
        return date;
    }
    
    public int getAttachmentCount()
    {
        onLoad();
        return attachmentCount;
    }
    
    public long getSize()
    {
        onLoad();
        return size;
    }
    
    public long getIdTopic()
    {
        onLoad();
        return idTopic;
    }
    
    private void setFrom(String s)
    {
        sender = s;
        markChanged();
    }
    
    private void setSubject(String s)
    {
        subject = s;
        markChanged();
    }
    
    private void setDate(long l)
    {
        date = l;
        markChanged();
    }
    
    private void setAttachmentCount(int ac)
    {
        attachmentCount = ac;
        markChanged();
    }
    
    private void setSize(long s)
    {
        size = s;
        markChanged();
    }
    
    public void setIdTopic(long id)
    {
        idTopic = id;
        markChanged();
    }
    
    public StoredMessage()
    {
    }
    
    public StoredMessage(UserAccount author, UserAccount account, ServerContext context, MessageDatum source) throws Exception {
        this(author, account, context, source, null);
    }
    
    /**
     * Attachment cost enters only the stored message size through usage; in every branch
     * account.addUsage is charged with the text size alone.
     */
    public StoredMessage(UserAccount author, UserAccount account, ServerContext context, MessageDatum source, AttachmentList parts) throws Exception {
        super(source, account);
        boolean mark = MailFolder.loopGuard;
        setFrom(source.from);
        setSubject(StringUtils.nullToEmpty(source.subject));
        setDate(System.currentTimeMillis());
        setIdTopic(source.idTopic);
        long usage = 0;
    
        if (parts == null)
        {
            Attachment[] attachments = source.getAttachments();
            
            if (attachments != null && attachments.length > 0)
            {
                // syncAttachments returns a size that is added to usage and later becomes part of
                // the stored message size.
                usage += getAttachmentList().syncAttachments(source.getAttachments(), account, author, attachmentFolder);
                setAttachmentCount(attachments.length);
                // With loopGuard set, the count is forced back to zero even though the attachments
                // were synced.
                if (mark) setAttachmentCount(0);
            }
            else
            {
                setAttachmentCount(0);
            }
        
            if (mark)
            {
                this.attachments = parts.copyWith(this, account, attachmentFolder);
                setAttachmentCount(this.attachments.size2());
                usage += this.attachments.totalSize();
            }
        }
        else
        {
            // Supplied parts are copied onto this message, and the count and usage come from the
            // copy, not from the source's attachments.
            attachments = parts.copyWith(this, account, attachmentFolder);
            setAttachmentCount(attachments.size2());
            usage += attachments.totalSize();
        }
        
        // Runs after the attachment list is filled, since the text part is looked up among those
        // attachments.
        String text = readTextPart(account, context.getFileStore());
        
        if (source.htmlBody == null)
        {
            // A readable text part becomes the HTML body; sizes count two bytes per character, so
            // 1,000 characters give 2,000.
            if (text != null)
            {
                htmlBody = text;
                int size = htmlBody.length()*2;
                // Without loopGuard, this branch ends here with body left unset; with loopGuard it
                // falls through and the size is taken from the bodies below.
                if (! mark)
                {
                    setSize(usage+size);
                    account.addUsage(size);
                    return;
                }
            }
    	    body = StringUtils.nullToEmpty(source.body);
    	    int size = body.length()*2;
    	    if (mark)
    	    {
               htmlBody = StringUtils.nullToEmpty(source.htmlBody);
               size = htmlBody.length()*2;
            }
            // For example, usage 500 from attachments and a 100-character body give size 200 and a
            // message size of 700, and the account is charged 200.
            setSize(usage+size);
            account.addUsage(size);
    	}
    	else
    	{
    	    // An HTML body in the source takes precedence, and the plain body is not copied in
    	    // this case.
    	    htmlBody = StringUtils.nullToEmpty(source.htmlBody);
    	    int size = htmlBody.length()*2;
            setSize(usage+size);
            account.addUsage(size);
    	}
    }
    
    /**
     * Goes through the getters so each value is loaded first; the id also serves as the datum name
     * in decimal, so 42 becomes "42".
     */
    public Datum createDatum(UserAccount account, ServerContext context) throws Exception
    {
        MessageDatum md = new MessageDatum();
        md.date = getDate();
        md.from = getFrom();
        md.subject = getSubject();
        md.body = getBody();
        md.htmlBody = getHtmlBody();
        long idm = getId();
        md.setId(idm);
        md.setName(Long.toString(idm));
        md.size = getSize();
        md.idTopic = getIdTopic();
        
        // Attachments are fetched only when the stored count is positive, so a message whose count
        // was forced to zero returns none.
        if (getAttachmentCount() > 0)
        {
            md.setAttachments(getAttachmentList().toAttachments());
        }
        
        return md;
    }
    
    public AttachmentList getAttachmentList() throws Exception
    {
        if (attachments == null)
        {
            attachments = new AttachmentList(this);
        }
        return attachments;
    }
    
    private void setBody(String b) throws Exception
    {
        body = StringUtils.nullToEmpty(b);
    }
    
    /**
     * Only the first attachment is checked. If its kind matches strings6[8], ignoring case, its
     * content names a file that is opened through the store with the attachment's charset, and the
     * whole text is returned; otherwise null is returned.
     */
    private String readTextPart(UserAccount account, FileStore store) throws Exception
    {
        AttachmentList attachments = getAttachmentList();
        Iterator iter = attachments.iterator2();
        if (iter.hasNext())
        {
            MessageAttachment pt = (MessageAttachment) iter.next();
            if (pt.getKind().equalsIgnoreCase(strings6[8]))
            {
                CharArrayWriter out = new CharArrayWriter();
                Reader reader = store.openReader(account, pt.getContentAsString(), pt.getCharset());
                StreamCopier.getInstance().copyBuffered(reader, out);
                reader.close();
                return out.toString();
            }
        }
        return null;
    }
    
    public MessageTopicRecord loadTopic() throws Exception
    {
        // Looks up the record by topic id with type code 25 and casts it to MessageTopicRecord.
        return (MessageTopicRecord) DatabaseManager.getObject(getIdTopic(), 25);
    }
    
    public void writeAttachments(UserAccount account, ServerContext context) throws Exception
    {
        /* runs at most once per instance */
        if (! saved)
        {
            // The refund mirrors the size recorded at construction, so a second call would
            // subtract it twice.
            account.addUsage(- getSize());
            getAttachmentList().applyToAll(account, context);
            saved = true;
        }
    }
    
    protected void beforeDelete() throws Exception
    {
        // Cleanup runs before the superclass delete, using the owner account and the current
        // service.
        writeAttachments(getOwner(), RuntimeState.getService());
        super.beforeDelete();
    }
    
    /**
     * Every attachment is relinked to the new parent id, except that with loopGuard set only the
     * first is updated before returning; failures are rethrown wrapped in WrappedException2.
     */
    protected void setParentId(long id)
    {
        boolean mark = MailFolder.loopGuard;
        super.setParentId(id);
        try
        {
            Iterator parts = getAttachmentList().iterator2();
            while (parts.hasNext())
            {
                ((MessageAttachment) parts.next()).setMessageId(id);
                if (mark) return;
            }
        }
        catch (Exception e)
        {
            throw new WrappedException2(e);
        }
    }
    
    /* ----------------------------------------------------------------------------------
        string constants are kept XOR-encoded and decoded when the class loads
    */
    
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x12;
        return chars;
    }
    
    /**
     * Uses the same XOR scheme as Scheduler's with different keys: the position mod 5 picks the
     * key, so index 3 uses 0x0e, and the decoded text is interned.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; i++)
        {
            int mod = 0;
            switch (i % 5)
            {
                case 0: mod = 0x15; break;
                case 1: mod = 0x38; break;
                case 2: mod = 0x66; break;
                case 3: mod = 0x0e; break;
                default: mod = 0x12; break;
            }
            chars[i] ^= mod;
        }
        return (new String(chars)).intern();
    }
    
    /**
     * Declared last, so these are decoded after className and attachmentFolder during class
     * initialisation; the nine entries are indexed by describe and readTextPart.
     */
    private static String[] strings6 = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };
}
