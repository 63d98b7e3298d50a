package com.welrelor.mail.format;

import com.welrelor.mail.MailFile;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.mail.imap.MessageInfo;
import com.welrelor.mail.imap.MessagePart;
import com.welrelor.util.Log;

import java.io.File;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/**
 * This class provides access to a message's summary info, headers and content from its store, and caches each of
 * them while the message is being rendered.
 */
public class MessageContext
{
	private MessagePart summary;
	private String messageId;
	private Mailbox store;
	private InternetHeaders headers;
	private MimeMessage message;
	private MessageInfo ref;
	private MailFile file;
	private String path;

	private static final Properties sessionProps = new Properties();

	public MessageContext(Mailbox aStore, MessageInfo aInfo)
	{
		store = aStore;
		ref = aInfo;
	}

	/**
	 * Gets the 'summary' structure for the message, loading it from the store on first use.
	 * 
	 * @return the message summary.
	 */
	public MessagePart getSummary() throws Exception
	{
		if (summary == null)
		{
			summary = store.getMessagePart(ref);
			if (summary == null)
			{
				throw new WriterException(ref.uid);
			}
		}
		return summary;
	}

	public String getMessageId() throws Exception
	{
		if (messageId == null)
		{
			messageId = store.getFlagsByUid(ref.uid);
			if (messageId == null)
			{
				throw new WriterException(ref.uid);
			}
		}
		return messageId;
	}

	/**
	 * Gets the headers for the message. The headers are only retrieved from
	 * the store on the first call and kept for later calls.
	 * 
	 * @return an <tt>InternetHeaders</tt> object containing the headers of the message.
	 */
	public InternetHeaders getHeaders() throws Exception
	{
		if (headers == null)
		{
			headers = store.getHeadersByUid(ref.uid);
			if (headers == null)
			{
				throw new WriterException(ref.uid);
			}
		}
		return headers;
	}

	/**
	 * Gets the JavaMail <tt>MimeMessage</tt> object for the message, opening
	 * its file on the first call.
	 * 
	 * @return a <tt>MimeMessage</tt> which provides access to the message
	 *         headers, content parts and structure. It is cached for later reuse.
	 * @see #getHeaders
	 * @see #getSummary
	 */
	public MimeMessage getMessage() throws Exception
	{
		if (message == null)
		{
			File f = store.getMessageFile(ref);
			if (f == null)
			{
				throw new Exception(literals[0]);
			}
			path = f.getAbsolutePath();
			Log.logLevel(31, literals[1] + path);
			this.file = new MailFile(path);
			message = new MimeMessage(Session.getInstance(sessionProps), file);
		}
		return message;
	}

	public long getUid()
	{
		return ref.uid;
	}

	/**
	 * Closes the message, freeing up any resources used to hold its summary and content.
	 */
	public void close() throws Exception
	{
		Log.logLevel(31, literals[3] + path);
		if (summary != null)
		{
			summary.close();
		}
		if (file != null)
		{
			this.file.close();
		}
		Log.logLevel(31, literals[2] + path);
	}

	/**
	 * Gets the path of the message file, or null if the message has not been opened.
	 */
	public String getPath()
	{
		return path;
	}

	public MessageInfo getRef()
	{
		return ref;
	}

	private static char[] toChars(String s)
	{
		char[] crs = s.toCharArray();
		if (crs.length < 2)
		{
			crs[0] ^= 0x4a;
		}
		return crs;
	}

	private static String decode(char[] crs)
	{
		int i = 0;
		int len = crs.length;
		for (; len > i; i = i + 1)
		{
			int m;
			switch (i % 5)
			{
				case 0:
					m = 0x67;
					break;
				case 1:
					m = 0x22;
					break;
				case 2:
					m = 0x6C;
					break;
				case 3:
					m = 0x2E;
					break;
				default:
					m = 0x4A;
					break;
			}
			crs[i] = (char) (crs[i] ^ m);
		}
		return new String(crs).intern();
	}

	// Cached literals
	private static String[] literals =
	{
	decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
	};

}
