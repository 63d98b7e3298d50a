/*
 * Persists a message attachment record and locates its bytes. The record holds the owning message
 * id, name, temp file path, size, content type, charset, content id, two offsets and a folder id.
 * Content comes from the temp file in the account's file store when tempPath is set, from a byte
 * range of the raw stored message when startOffset is not -1, or else from the part that
 * SmimeMailParser finds with index endOffset. Streams over the raw message are closed by tasks
 * scheduled on the runtime service, not by the caller. Subclasses supply the kind, save/open and
 * the client Attachment form; insert is skipped while the message id is 0.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.cache.MailSource;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.sql.TrackedRecordBase;
import com.welrelor.mail.MailFile;
import com.welrelor.mail.SmimeMailParser;
import com.welrelor.util.FileUtils;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.Task;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

public abstract class MessageAttachment extends TrackedRecordBase {

    private long messageId;
    private String name;
    private String contentType;
    private String tempPath;
    private String charset;
    private long size;
    protected String contentId;
    private long startOffset;
    private long endOffset;
    private long folderId;
    private static QueryInfo serializer = new QueryInfo();
    public static final String typeName = decode(toChars(""));
    /**
     * Set only by the Attachment constructor and not written by writeValues, so it stays null on
     * instances read back through onRead.
     */
    private long[] idPath;
    /**
     * Store path of content materialized by readContent, reused while the file still exists; it is
     * not persisted.
     */
    private String cachedFile;
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    @Override
    protected void writeValues(ValueWriter valueWriter) throws Exception {
        super.writeValues(valueWriter);
        // The order must match onRead exactly, and describe lists the same ten values in the same
        // order.
        valueWriter.writeLong(this.messageId);
        valueWriter.writeString(this.name);
        valueWriter.writeString(this.tempPath);
        valueWriter.writeLong(this.size);
        valueWriter.writeString(this.contentType);
        valueWriter.writeString(this.charset);
        valueWriter.writeString(this.contentId);
        valueWriter.writeLong(this.startOffset);
        valueWriter.writeLong(this.endOffset);
        valueWriter.writeLong(this.folderId);
    }

    @Override
    protected void onRead(ResultReader resultReader) throws Exception {
        super.onRead(resultReader);
        this.messageId = resultReader.readLong();
        this.name = resultReader.readString();
        this.tempPath = resultReader.readString();
        this.size = resultReader.readLong();
        this.contentType = resultReader.readString();
        this.charset = resultReader.readString();
        this.contentId = resultReader.readString();
        this.startOffset = resultReader.readLong();
        this.endOffset = resultReader.readLong();
        this.folderId = resultReader.readLong();
    }

    @Override
    public String getTableName() {
        return typeName;
    }

    @Override
    protected void describe(MessageSink messageSink) {
        super.describe(messageSink);
        // Ten entries, one per value that writeValues adds after the base class.
        messageSink.showMessage(strings[2]);
        messageSink.showMessage(strings[4]);
        messageSink.showMessage(strings[3]);
        messageSink.showMessage(strings[1]);
        messageSink.showMessage(strings[9]);
        messageSink.showMessage(strings[8]);
        messageSink.showMessage(strings[5]);
        messageSink.showMessage(strings[7]);
        messageSink.showMessage(strings[6]);
        messageSink.showMessage(strings[0]);
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return serializer;
    }

    public long getMessageId() {
        onLoad();
        return this.messageId;
    }

    public String getAttachmentName() {
        onLoad();
        return this.name;
    }

    public long getSize() {
        onLoad();
        return this.size;
    }

    public String getContentType() {
        onLoad();
        return this.contentType;
    }

    public String getCharset() {
        onLoad();
        return this.charset;
    }

    public long getStartOffset() {
        onLoad();
        return this.startOffset;
    }

    public long getEndOffset() {
        onLoad();
        return this.endOffset;
    }

    public void setMessageId(long messageId2) {
        this.messageId = messageId2;
        delete();
    }

    private void setName(String name2) {
        this.name = name2;
        delete();
    }

    public boolean hasMessageId() {
        // A value of 0 means the attachment is not yet tied to a message, and insert skips such
        // records.
        return this.messageId != 0;
    }

    /** The id that the attachment's client form (toAttachment) carries. */
    public long getAttachmentId() throws Exception {
        return getId();
    }

    public void setContentId(String contentId2) {
        this.contentId = contentId2;
        delete();
    }

    public boolean isVisible() throws Exception {
        return toAttachment().isVisible();
    }

    public void setTempPath(String tempPath2) {
        this.tempPath = tempPath2;
        delete();
    }

    public void setSize(long x) {
        this.size = x;
        delete();
    }

    public void setContentType(String contentType2) {
        this.contentType = contentType2;
        delete();
    }

    public void setCharset(String charset2) {
        this.charset = charset2;
        delete();
    }

    public void setStartOffset(long x) {
        this.startOffset = x;
        delete();
    }

    public void setEndOffset(long x) {
        this.endOffset = x;
        delete();
    }

    public void setFolderId(long x) {
        this.folderId = x;
        delete();
    }

    public MessageAttachment() {
    }

    public MessageAttachment(Attachment attachment, UserAccount userAccount) throws Exception {
        super(userAccount);
        setName(attachment.name);
        setCharset(attachment.charset);
        this.idPath = attachment.idPath;
    }

    public MessageAttachment(String name, String tempPath, UserAccount userAccount) throws Exception {
        super(userAccount);
        setName(name);
        setTempPath(tempPath);
        // The charset is detected from the temp file in the account's store.
        setCharset(RuntimeState.getStore().detectCharset(userAccount, tempPath));
    }

    public abstract String getKind();

    public UserAccount getFolder() throws Exception {
        return resolve();
    }

    @Override
    protected void insert(Connection connection) throws Exception {
        // Records without a message id are not inserted. A copy made by copyTo keeps id 0 until
        // setMessageId is called.
        if (getMessageId() != 0) {
            super.insert(connection);
        }
    }

    public abstract void save(UserAccount userAccount, ServerContext serverContext, String str) throws Exception;

    public abstract Item open(UserAccount userAccount, ServerContext serverContext) throws Exception;

    protected Item openRange(UserAccount userAccount, int i, int i2, int i3) throws Exception {
        // Only the last id in idPath and i2 are passed to DatabaseManager.getObject.
        return DatabaseManager.getObject(this.idPath[this.idPath.length - 1], i2);
    }

    public abstract Attachment toAttachment() throws Exception;

    public void flushTemp(UserAccount userAccount, ServerContext serverContext) throws Exception {
        // tempPath must be non-null here. A non-empty temp file has its permissions set through
        // the file store and is dropped from this record before remove2().
        if (this.tempPath.length() != 0) {
            serverContext.getFileStore().setPermissions(userAccount, this.tempPath, true, true);
            this.tempPath = "";
        }
        remove2();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Plain cloning is refused; copyTo calls super.clone() directly to make its copy.
        throw new CloneNotSupportedException();
    }

    public Object copyTo(UserAccount userAccount, String targetDir) throws Exception {
        MessageAttachment messageAttachment = (MessageAttachment) super.clone();
        // The copy gets the target account's id as its record id and message id 0, so insert skips
        // it until it is attached to a message.
        messageAttachment.setRecordId(userAccount.getId());
        messageAttachment.setMessageId(0);
        String sourcePath = this.tempPath;
        // With no temp file and a target directory given, the content is first materialized
        // through getContentAsString, which returns a store path.
        if (sourcePath.length() == 0 && targetDir != null) {
            sourcePath = getContentAsString();
            if (Item.loopMode != 0) {
                sourcePath = this.tempPath;
            }
        }
        if (sourcePath.length() != 0) {
            if (targetDir == null) {
                // With no directory given, the source's own directory is reused, up to and
                // including the last '/'; a path without '/' gives the empty string.
                targetDir = sourcePath.substring(0, sourcePath.lastIndexOf(47) + 1);
            }
            long version = messageAttachment.getVersion();
            String extension = FileUtils.getExtension(sourcePath);
            // The target name is the directory, a fixed prefix and the copy's version, plus the
            // source extension. For example, a source dir/a.pdf with version 7 gives dir/, then
            // the prefix, then 7.pdf.
            String targetPath = targetDir + strings[14] + version;
            if (extension != null) {
                targetPath = targetPath + '.' + extension;
            }
            // Copies the file from this record's account to the target account.
            RuntimeState.getStore().copyFile(getFolder(), sourcePath, userAccount, targetPath);
            messageAttachment.setTempPath(targetPath);
        }
        return messageAttachment;
    }

    public Object copy(UserAccount userAccount) throws Exception {
        // With a null target directory, a record whose tempPath is empty is copied without any
        // file.
        return copyTo(userAccount, null);
    }

    public abstract Map getHeaders(String str);

    public boolean isSaveable() {
        return true;
    }

    public String getTempPath() {
        return this.tempPath;
    }

    public String getContentAsString() throws Exception {
        return readContent(null);
    }

    public String readContent(File file) throws Exception {
        // Only an empty, non-null tempPath triggers materializing. A set tempPath, or a null one,
        // is returned as is.
        if (this.tempPath != null && this.tempPath.length() == 0) {
            FileStore store = RuntimeState.getStore();
            UserAccount folder = getFolder();
            // Reuses the earlier materialized file while it still exists in the store.
            if (this.cachedFile == null || !store.fileExists(folder, this.cachedFile)) {
                MailFile mailFile = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    this.cachedFile = store.getHomePath(folder);
                    outputStream = store.openOutputStream(folder, this.cachedFile);
                    // With a file given, the body part is read from that file's
                    // startOffset..endOffset range; otherwise it comes from openStream().
                    if (file != null) {
                        mailFile = new MailFile(null, new RandomAccessFile(file, ""), getStartOffset(), getEndOffset(), 2048);
                        inputStream = new MimeBodyPart(mailFile).getInputStream();
                    } else {
                        inputStream = openStream();
                    }
                    StreamCopier.copyStream(inputStream, outputStream);
                } finally {
                    StreamUtils.closeQuietly(inputStream);
                    StreamUtils.closeQuietly(outputStream);
                    if (mailFile != null) {
                        mailFile.close();
                    }
                }
            }
            return this.cachedFile;
        }
        return this.tempPath;
    }

    public InputStream openStream() throws Exception {
        int i = Item.loopMode;
        if (this.tempPath.length() == 0) {
            // The raw message is looked up by the account's user key and the message id.
            File rawMessage = MailService.instance.getRawMessage(getFolder().getUserKey(), getMessageId());
            if (rawMessage == null) {
                throw new Exception(strings[13] + getMessageId() + "");
            } else if (getStartOffset() != -1) {
                final MailFile mailFile = new MailFile(null, new RandomAccessFile(rawMessage, ""), getStartOffset(), getEndOffset(), 2048);
                // The returned stream reads from mailFile, so closing is handed to a scheduled
                // task instead of being done here.
                RuntimeState.getService().scheduleTask(1, new Task() {
                    public void execute() throws Exception {
                        mailFile.close();
                    }
                }, false);
                return new MimeBodyPart(mailFile).getInputStream();
            } else {
                final SmimeMailParser parser = new SmimeMailParser();
                long endOffset = getEndOffset();
                final MailFile messageFile = new MailFile(rawMessage.getAbsolutePath());
                RuntimeState.getService().scheduleTask(1, new Task() {
                    public void execute() throws Exception {
                        messageFile.close();
                        parser.cleanup();
                    }
                }, false);
                // The whole raw message is parsed, after the parser is configured for the resolved
                // account.
                MimeMessage mimeMessage = new MimeMessage(Session.getDefaultInstance(System.getProperties()), messageFile);
                MailSource.configureParser(parser, resolve());
                parser.parse((Part) mimeMessage);
                List partInfos = parser.getPartInfos();
                if (partInfos == null) {
                    throw new Exception(strings[12] + rawMessage.getAbsolutePath());
                }
                SmimeMailParser.PartInfo partInfo = null;
                int i2 = 0;
                // Linear search for the matching part. For example, endOffset 3 picks the PartInfo
                // whose getIndex() is 3.
                while (i2 < partInfos.size() && partInfo == null) {
                    SmimeMailParser.PartInfo partInfo2 = (SmimeMailParser.PartInfo) partInfos.get(i2);
                    if (partInfo2.getIndex() == endOffset) {
                        partInfo = partInfo2;
                    }
                    i2++;
                    if (i != 0) {
                        break;
                    }
                }
                if (partInfo != null) {
                    final InputStream openStream = partInfo.openStream();
                    // Closing the stream and cleaning up the parser are deferred to a task, so the
                    // caller can still read the returned stream.
                    RuntimeState.getService().scheduleTask(1, new Task() {
                        public void execute() throws Exception {
                            StreamUtils.closeQuietly(openStream);
                            parser.cleanup();
                        }
                    }, false);
                    return openStream;
                }
                throw new Exception(strings[10] + endOffset + strings[11] + rawMessage.getAbsolutePath());
            }
        } else {
            // A set temp path is read straight from the account's store.
            return RuntimeState.getStore().openInputStream(getFolder(), this.tempPath);
        }
    }

    private static char[] toChars(String str) {
        char[] charArray = str.toCharArray();
        if (charArray.length < 2) {
            charArray[0] = (char) (charArray[0] ^ 26);
        }
        return charArray;
    }

    // Reverses the XOR mask applied to string constants.
    private static String decode(char[] cArr) {
        int i;
        int length = cArr.length;
        // Each char is XORed with a key picked by its position modulo 5, and the result is
        // interned.
        for (int i2 = 0; length > i2; i2++) {
            switch (i2 % 5) {
                case 0:
                    i = 82;
                    break;
                case 1:
                    i = 114;
                    break;
                case 2:
                    i = 116;
                    break;
                case 3:
                    i = 81;
                    break;
                default:
                    i = 26;
                    break;
            }
            cArr[i2] = (char) (cArr[i2] ^ i);
        }
        return new String(cArr).intern();
    }
}
