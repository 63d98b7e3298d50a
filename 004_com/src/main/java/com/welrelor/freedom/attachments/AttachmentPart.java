package com.welrelor.freedom.attachments;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.persistence.AbstractScalar;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.mail.FileSegment;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IOUtils;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.util.Map;

import javax.mail.internet.MimeBodyPart;

public abstract class AttachmentPart extends AbstractScalar
{
  private long messageId;
  private String name;
  private String contentType;
  private String storedPath;
  private String charset;
  private long size;
  protected String checksum;
  private long offset;
  private long length;
  private long flags;

  protected void bindValues(ParamSetter setter) throws Exception
  {
    super.bindValues(setter);
    setter.setLong(messageId);
    setter.setString(name);
    setter.setString(storedPath);
    setter.setLong(size);
    setter.setString(contentType);
    setter.setString(charset);
    setter.setString(checksum);
    setter.setLong(offset);
    setter.setLong(length);
    setter.setLong(flags);
  }

  protected void readColumns(RowReader rowReader) throws Exception
  {
    super.readColumns(rowReader);
    messageId = rowReader.readLong();
    name = rowReader.readString();
    storedPath = rowReader.readString();
    size = rowReader.readLong();
    contentType = rowReader.readString();
    charset = rowReader.readString();
    checksum = rowReader.readString();
    offset = rowReader.readLong();
    length = rowReader.readLong();
    flags = rowReader.readLong();
  }

  public String getTableName()
  {
    return TYPE_NAME;
  }

  protected void describe(MessageSink sink)
  {
    super.describe(sink);
    sink.log(labels[2]);
    sink.log(labels[6]);
    sink.log(labels[5]);
    sink.log(labels[4]);
    sink.log(labels[9]);
    sink.log(labels[1]);
    sink.log(labels[10]);
    sink.log(labels[8]);
    sink.log(labels[7]);
    sink.log(labels[3]);
  }

  protected TableMetadata createPlan()
  {
    return tableMetadata;
  }

  public long getMessageId()
  {
    ensureLoaded();
    return messageId;
  }

  public String getName()
  {
    ensureLoaded();
    return name;
  }

  public long getSize()
  {
    ensureLoaded();
    return size;
  }

  public String getContentType()
  {
    ensureLoaded();
    return contentType;
  }
  public String getCharset()
  {
    ensureLoaded();
    return charset;
  }
  public long getOffset()
  {
    ensureLoaded();
    return offset;
  }
  public long getLength()
  {
    ensureLoaded();
    return length;
  }

  public void setMessageId(long messageId)
  {
    this.messageId = messageId;
    markDirty();
  }

  private void setName(String name)
  {
    this.name = name;
    markDirty();
  }

  public void setStoredPath(String storedPath)
  {
    this.storedPath = storedPath;
    markDirty();
  }

  /** The part's Content-ID, kept in the column after the charset. */
  public void setMessagePath(String messagePath)
  {
    this.checksum = messagePath;
    markDirty();
  }

  public void setSize(long size)
  {
    this.size = size;
    markDirty();
  }

  public void setContentType(String contentType)
  {
    this.contentType = contentType;
    markDirty();
  }

  public void setCharset(String charset)
  {
    this.charset = charset;
    markDirty();
  }

  public void setOffset(long offset)
  {
    this.offset = offset;
    markDirty();
  }

  public void setLength(long length)
  {
    this.length = length;
    markDirty();
  }

  public void setFlags(long flags)
  {
    this.flags = flags;
    markDirty();
  }

  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  public AttachmentPart()
  {
  }

  /** creates a part from a pending attachment */
  public AttachmentPart(Attachment pa, UserAccount user) throws Exception
  {
    super(user);
    setName(pa.name);
    setCharset(pa.charset);

    idPath = pa.idPath;
  }

  /** creates a part backed by a stored file */
  public AttachmentPart(String name, String file, UserAccount user) throws Exception
  {
    super(user);
    setName(name);
    setStoredPath(file);
    setSize(RuntimeContext.getDispatcher().getSize2(user, file));
  }

  public abstract String getKind();

  public UserAccount getContext() throws Exception
  {
    return fetch();
  }

  protected void insert(Connection connection) throws Exception
  {
    if (getMessageId() != 0L)
      super.insert(connection);
  }

  public abstract void saveTo(UserAccount user, ServerContext context, String path) throws Exception;

  public abstract TreeItem open(UserAccount user, ServerContext context) throws Exception;

  protected TreeItem requireItem(UserAccount user, int folder, int distance, int operation) throws Exception
  {
    return ConnectionManager.requireObjectById(idPath[idPath.length-1], distance);
  }

  public abstract Attachment toAttachment() throws Exception;

  /** updates the permissions of a stored file, clears the stored path and saves this part */
  public void commit(UserAccount user, ServerContext context) throws Exception
  {
    if (storedPath.length() != 0)
    {
      context.getFileSystem().setPermissions(user, storedPath, true, true);
      storedPath = "";
    }

    save();
  }

  /** copy this object; the content file, if any, is copied into the given directory
   * (by default the directory of the stored file) */
  public Object copyTo(UserAccount user, String directory) throws Exception
  {
    AttachmentPart copy = (AttachmentPart)super.clone();

    // allocate an identity for the clone
    copy.setId(user.getId());

    // detach the copy from the message
    copy.setMessageId(0L);

    // see if there is a file to copy
    String file = storedPath;
    if ((file.length() == 0) && (directory != null))
      file = getLocalPath();
    if (file.length() != 0)
    {
      // choose a default directory if needed
      if (directory == null)
      {
        directory = file;
        directory = directory.substring(0, directory.lastIndexOf('/')+1);
      }

      // copy the contents of the file to the directory
      long newId = copy.getKey();
      String ext = FileUtils.getExtension(file);
      String newFile = directory + labels[11] + newId;
      if (ext != null)
        newFile += '.' + ext;

      // carry out the copy
      RuntimeContext.getDispatcher().copy(getContext(), file, user, newFile);
      copy.setStoredPath(newFile);
    }

    return copy;
  }

  public Object copy(UserAccount user) throws Exception
  {
    return copyTo(user, null);
  }

  public abstract Map getHeaders(String valueSep);

  public boolean isAvailable()
  {
    return true;
  }

  public String getStoredPath()
  {
    return storedPath;
  }

  /** return the name of the file containing the attachment. Without a stored file, the content is
   * extracted from the raw message into a file. */
  public String getLocalPath() throws Exception
  {
    return resolveLocalPath(null);
  }

  /** return the name of the file containing the attachment. Without a stored file, the content is
   * extracted from the given mail file (or the raw message if null) into a file. */
  public String resolveLocalPath(File mailFile) throws Exception
  {
    // without a stored file the content is taken from the mail
    if ((storedPath != null) && (storedPath.length() == 0))
    {
      FileSystem dispatcher = RuntimeContext.getDispatcher();

      UserAccount user = getContext();

      // check if there is already a file holding the contents of this item
      if ((cachedFile == null) || (!dispatcher.exists2(user, cachedFile)))
      {
        File local;
        if (mailFile != null)
          local = mailFile;
        else
          local = MailManager.instance.getRawMessage(getContext().getUserKey(), getMessageId());

        if (local == null)
          throw new Exception(labels[0] + getMessageId() + "");

        // decode the mime part into the file
        OutputStream outputStream = null;
        InputStream inputStream = null;
        FileSegment segment = null;
        try
        {
          segment = new FileSegment(null, new RandomAccessFile(local, ""), getOffset(), getLength(), 2048);

          MimeBodyPart part = new MimeBodyPart(segment);
          cachedFile = dispatcher.getHomeDirectory(user);
          outputStream = dispatcher.openOutput(user, cachedFile);
          inputStream = part.getInputStream();

          StreamCopier.copyStream(inputStream, outputStream);
        }
        finally
        {
          IOUtils.closeQuietly(inputStream);
          IOUtils.closeQuietly(outputStream);

          if (segment != null)
            segment.release();
        }
      }

      return cachedFile;
    }
    else
      return storedPath;
  }

  /** return a stream that can be used to read the content of the attachment. The caller must close
   * the stream when finished. */
  public InputStream openContent() throws Exception
  {
    if (storedPath.length() == 0)
    {
      File file = MailManager.instance.getRawMessage(getContext().getUserKey(), getMessageId());
      if (file == null)
        throw new Exception(labels[0] + getMessageId() + "");

      // decode the mime part from the raw message
      final FileSegment segment = new FileSegment(null, new RandomAccessFile(file, ""), getOffset(), getLength(), 2048);

      // release the file segment from a scheduled task
      ThrowingRunnable task = new ThrowingRunnable()
      {
        public void run() throws Exception
        {
          segment.release();
        }
      };
      RuntimeContext.getContext().runTaskLater(1, task, false);

      MimeBodyPart part = new MimeBodyPart(segment);
      return part.getInputStream();
    }
    else
    {
      // grab directly from disk
      return RuntimeContext.getDispatcher().openInput(getContext(), storedPath);
    }
  }

  private long[] idPath;
  private String cachedFile;

  public static final String TYPE_NAME = decode(toXorChars(
    ""));
  private static String[] labels =
  {
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
    decode(toXorChars(
    "")),
  };
  private final static TableMetadata tableMetadata = new TableMetadata();

  private static char[] toXorChars(String s)  {         char[] chars = s.toCharArray();
if(chars.length < 2) chars[0] ^= 0x54;         return chars;     }    static private String decode(char[] r)  {          char[] _r=r;          int len = _r.length;        char c = 0;        for(int i=0;i<len;i++)        {          switch(i%5)          {            case 0: c= 0x77; break;            case 1: c= 0x47; break;            case 2: c= 0x60; break;            case 3: c= 0x4B; break;            case 4: c= 0x54; break;          }          _r[i] = (char) (_r[i] ^ c);        }        return new String(_r).intern();}
}
