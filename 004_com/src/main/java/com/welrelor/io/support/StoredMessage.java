/*
 * Represents a message kept in one file: an optional serialized MessageHeader followed by the raw
 * message bytes, with offset marking where the body starts. load reads only the header and records
 * the offset. storeStream writes a header, or none, and copies the input after it. openMessage
 * builds a MimeMessage over the bytes from offset onward through a FileSegment. writeTo or release
 * must follow it, to drop the message and dispose of the segment. openRawStream and getBodySize
 * use the same offset.
 */
package com.welrelor.io.support;

import com.welrelor.mail.FileSegment;
import com.welrelor.mail.Terminator;
import com.welrelor.util.CountingInputStream;
import com.welrelor.util.CountingOutputStream;
import com.welrelor.util.CrlfOutputStream;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.StreamCopier;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class StoredMessage
{

  private MessageHeader header;
  private File file;
  private FileSegment source;
  private MimeMessage message;
  /**
   * Byte length of the serialized header at the start of the file. It is 0 when the file holds
   * only the body, as with createEmpty or storeStream given a null header.
   */
  private long offset;

  /**
   * Name of a MIME header whose first value updateHeaders puts back after saveChanges.
   */
  private static String headerName =
    fromXorChars(toXorChars(""));

  public static final StoredMessage EMPTY = new StoredMessage();

  private StoredMessage()
  {
    // for the EMPTY constant.
  }

  private StoredMessage(MessageHeader header, File file)
  {
    this.header = header;
    this.file = file;
  }

  public void setFile(File file)
  {
    this.file = file;
  }

  public File getFile()
  {
    return file;
  }

  /**
   * False for files without a header, since their body starts at byte 0.
   */
  public boolean hasOffset()
  {
    return offset != 0;
  }

  /**
   * The stream chain is file, buffer, counter, data. The counter sits below DataInputStream, which
   * does not read ahead, so its count after MessageHeader.read equals the header's length in
   * bytes.
   */
  public static StoredMessage load(File file) throws Exception
  {
    FileInputStream fis = null;
    DataInputStream dis = null;
    CountingInputStream cis = null;
    BufferedInputStream bis = null;

    try
    {
      fis = new FileInputStream(file);
      bis = new BufferedInputStream(fis);
      cis = new CountingInputStream(bis);
      dis = new DataInputStream(cis);

      MessageHeader header = MessageHeader.read(dis);
      StoredMessage item = new StoredMessage(header, file);
      item.offset = cis.getCount();
      return item;
    }
    finally
    {
      // Closes every stream that was opened and ignores close errors, so they do not replace the
      // result or exception of the read.
      while (true)
      {
        if (bis != null)
        {
          try
          {
            bis.close();
          }
          catch (IOException e)
          {}
          bis = null;
        }
        if (cis != null)
        {
          try
          {
            cis.close();
          }
          catch (IOException e)
          {}
          cis = null;
        }
        if (dis != null)
        {
          try
          {
            dis.close();
          }
          catch (IOException e)
          {}
          dis = null;
        }
        if (fis != null)
        {
          try
          {
            fis.close();
          }
          catch (IOException e)
          {}
          fis = null;
        }
        break;
      }
    }
  }

  /**
   * Nothing is read or written. The header takes the file name as subject with all other fields
   * null, and offset 0 treats the whole file as body.
   */
  public static StoredMessage createEmpty(File file) throws Exception
  {
    MessageHeader header = new MessageHeader(file.getName(), null, null, null, null);
    StoredMessage item = new StoredMessage(header, file);
    item.offset = 0;
    return item;
  }

  public static StoredMessage store(MessageHeader header, InputStream in, File file) throws Exception
  {
    return storeStream(header, in, file, false);
  }

  public static StoredMessage storeEncrypted(MessageHeader header, InputStream in, File file) throws Exception
  {
    return storeStream(header, in, file, true);
  }

  public static StoredMessage storeStream(MessageHeader header, InputStream in, File file, boolean encrypt) throws Exception
  {
    boolean inter = MailAddress.strictMode;
    FileOutputStream fos = null;
    CountingOutputStream cos = null;
    DataOutputStream dos = null;

    if (encrypt)
    {
      in = new Terminator(in);
    }

    StoredMessage result;
    try
    {
      // With no header, the file gets only the raw input and offset stays 0. The finally block
      // still closes fos after this early return.
      if (header == null)
      {
        MessageHeader head = new MessageHeader(file.getName(), null, null, null, null);
        StoredMessage item = new StoredMessage(head, file);
        fos = new FileOutputStream(file);
        item.offset = 0;

        StreamCopier.copyStream(in, fos);
        return item;
      }

      StoredMessage item = new StoredMessage(header, file);
      fos = new FileOutputStream(file);
      cos = new CountingOutputStream(fos);
      dos = new DataOutputStream(cos);

      // The header goes through dos and cos, which count its length into offset. The body is then
      // copied straight to fos, which relies on the header bytes having reached fos first.
      header.write(dos);
      item.offset = cos.getCount();

      StreamCopier.copyStream(in, fos);
      result = item;
    }
    finally
    {
      while (true)
      {
        if (fos != null)
        {
          try
          {
            fos.close();
          }
          catch (IOException e)
          {}
          fos = null;
        }
        if (dos != null)
        {
          try
          {
            dos.close();
          }
          catch (IOException e)
          {}
          dos = null;
        }
        if (cos != null)
        {
          try
          {
            cos.close();
          }
          catch (IOException e)
          {}
          cos = null;
        }
        break;
      }
    }
    if (SharedCounters.level != 0)
    {
      MailAddress.strictMode = !inter;
    }
    return result;
  }

  /**
   * Does nothing unless openMessage has set message.
   */
  public void updateHeaders() throws IOException, MessagingException
  {
    if (message != null)
    {
      String[] values = message.getHeader(headerName);

      // saveChanges may replace this header, so its first value is put back
      message.saveChanges();

      if (values != null && values.length > 0)
      {
        message.setHeader(headerName, values[0]);
      }
    }
  }

  /**
   * openMessage must be called first, because message is dereferenced here. Output passes through
   * CrlfOutputStream. The finally block calls release, so the message must be reopened before
   * further use.
   */
  public void writeTo(File file) throws IOException, MessagingException
  {
    updateHeaders();
    OutputStream os = null;

    try
    {
      os = new FileOutputStream(file);
      os = new CrlfOutputStream(os);
      message.writeTo(os);
    }
    finally
    {
      if (os != null)
      {
        try
        {
          os.close();
        }
        catch (IOException e)
        {}
      }

      release();
    }
  }

  /**
   * Errors from disposing the segment are logged through SharedCounters and not rethrown, so
   * release can run inside a finally block.
   */
  public void release()
  {
    message = null;
    if (source != null)
    {
      try
      {
        source.dispose();
      }
      catch (Throwable e)
      {
        SharedCounters.getInstance().logException(0, e);
      }
    }
    source = null;
  }

  /**
   * The MimeMessage is parsed only from the bytes after the header, starting at offset.
   */
  public MimeMessage openMessage(Session session) throws IOException, MessagingException
  {
    source = new FileSegment(file.getAbsolutePath(), offset);
    message = new MimeMessage(session, source);
    return message;
  }

  /**
   * Skips past the header to the raw body. The caller owns the stream and must close it.
   */
  public InputStream openRawStream() throws IOException
  {
    FileInputStream fis = new FileInputStream(file);
    fis.skip(offset);
    return fis;
  }

  /**
   * File size minus header length, measured from the file currently on disk.
   */
  public long getBodySize() throws MessagingException
  {
    return file.length() - offset;
  }

  public MessageHeader getHeader()
  {
    return header;
  }

  private static char[] toXorChars(String string)
  {
    char[] chars = string.toCharArray();
    int xor = 'H';
    if (chars.length < 2)
    {
      chars[0] = (char) (chars[0] ^ xor);
    }
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by index i % 5, then interns the resulting
   * string.
   */
  private static String fromXorChars(char[] chars)
  {
    int xor = 'H';
    for (int i = 0, j = chars.length; i < j; i++)
    {
      switch (i % 5)
      {
        case 0:
          xor = 'v';
          break;
        case 1:
          xor = 'f';
          break;
        case 2:
          xor = 'm';
          break;
        case 3:
          xor = ',';
          break;
        default:
          xor = 'H';
          break;
      }
      chars[i] = (char) (chars[i] ^ xor);
    }
    return new String(chars).intern();
  }
}
