/*
 * Attachment part for a contact card. saveTo either renames a local file to a key-based stored
 * path or exports the item returned by requireItem as a versit component through VcardParser and
 * LineWriter, then records the size. open parses the local file back into a contact item and turns
 * parse failures into FreedomException. toAttachment removes the strings[1] suffix that saveTo and
 * getKind append to build a base name, and getHeaders returns one fixed content-type header that
 * depends on no instance data.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.ContactAttachment;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.contactimport.VcardParser;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IOUtils;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VersitContactBuilder;
import com.welrelor.versit.VersitException;
import com.welrelor.versit.VersitObject;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class ContactAttachmentHandler extends AttachmentPart {
	protected int getTypeCode() {
		return 1;
	}

	public ContactAttachmentHandler() {
	}

	public ContactAttachmentHandler(ContactAttachment contactattachment,
			UserAccount useraccount) throws Exception {
		super(contactattachment, useraccount);
	}

	public ContactAttachmentHandler(String name, String file, UserAccount useraccount)
			throws Exception {
		super(name, file, useraccount);
	}

	public void saveTo(UserAccount useraccount, ServerContext servercontext,
			String path) throws Exception {
		String fileRef = getLocalPath();
		// Key plus the strings[1] suffix; set before branching so both the rename and the export
		// record the same path.
		String storedPath = (new StringBuffer()).append(path).append("").append(getKey()).append(strings[1]).toString();
		setStoredPath(storedPath);
		if (fileRef != null) {
			servercontext.getFileSystem().rename(useraccount, fileRef,
					storedPath);
			// Unless Config.fallThrough is set, a renamed local file needs nothing but its size.
			if (!Config.fallThrough) {
				setSize(servercontext.getFileSystem().getSize2(getContext(),
						storedPath));
				return;
			}
		}
		// The contact record comes from requireItem; null means there is nothing to export and
		// raises FreedomException naming the part.
		ContactRecord contactrecord = (ContactRecord) requireItem(useraccount, 2, 1, 1);
		if (contactrecord == null) {
			throw new FreedomException(strings[0], new Object[] {
				getName()
					});
		}
		ContactDatum contactdatum = (ContactDatum) contactrecord.buildDatum(
				useraccount, servercontext);
		VersitContactBuilder versitcontactbuilder = VcardParser.exportCard(
				contactdatum, useraccount, servercontext);
		Writer writer = servercontext.getFileSystem().openWriter(getContext(),
				storedPath);
		// The builder is written as one component, and the LineWriter is closed before the size is
		// read so the size covers everything written.
		LineWriter linewriter = new LineWriter(writer);
		linewriter.writeComponent(versitcontactbuilder);
		linewriter.close();
		setSize(servercontext.getFileSystem().getSize2(getContext(), storedPath));
	}

	public TreeItem open(UserAccount useraccount, ServerContext servercontext)
			throws Exception {
		Reader reader = null;
		try {
			// Reads from the local path, not from the stored path that saveTo sets.
			reader = servercontext.getFileSystem().openReader(getContext(),
					getLocalPath());
			ContentLineReader contentlinereader = new ContentLineReader(reader);
			VersitObject obj;
			try {
				// A VersitException is logged at level 0 and replaced by a FreedomException
				// carrying strings[7], so callers only see FreedomException and the parse detail
				// stays in the log.
				obj = contentlinereader.readComponent();
			} catch (VersitException versitexception) {
				AbstractLogger
						.getInstance().logException(0, versitexception);
				throw new FreedomException(strings[7]);
			}
			// Any other component type, or a null result (instanceof is false for null), is
			// rejected with strings[6].
			if (!(obj instanceof VersitContactBuilder)) {
				throw new FreedomException(strings[6]);
			} else {
				return VcardParser.importCard(
						(VersitContactBuilder) obj, useraccount,
						servercontext);
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	public Attachment toAttachment() throws Exception {
		String lowerName = getName().toLowerCase();
		// The suffix is searched in the lowercased name. For a lowercased name where the suffix
		// starts at index 5, the base name is its first 5 characters in lowercase; if the suffix
		// is absent, the base name is the original name with its case kept.
		int i = lowerName.lastIndexOf(strings[1]);
		String baseName;
		if (i == -1) {
			baseName = getName();
			if (Config.fallThrough) {
				baseName = lowerName.substring(0, i);
			}
		} else {
			baseName = lowerName.substring(0, i);
		}
		return new ContactAttachment(
				getKey(), getName(), baseName);
	}

	public String getKind() {
		return (new StringBuffer()).append(getName()).append(strings[1]).toString();
	}

	/**
	 * The header map has a single entry built only from constants; the encoding argument is not
	 * used, and a ContentType parse failure is rethrown as WrappedThrowable.
	 */
	public Map getHeaders(String encoding) {
		try {
			final HashMap hashmap = new HashMap();
			ContentType contenttype = new ContentType(strings[4]);
			contenttype.setParameter(strings[5], strings[3]);
			String s1 = contenttype.toString();
			hashmap.put(strings[2], s1);
			return hashmap;
		} catch (ParseException parseexception) {
			throw new WrappedThrowable(parseexception);
		}
	}

	private static char[] toXorChars(String s) {
		final char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 73);
		}
		return cs;
	}

	// Reverses the position-keyed XOR applied to embedded strings.
	private static String decode(char[] xored) {
	    int mod;
	    for (int length = xored.length, i = 0; length > i; i++) {
	      xored[i] = (char) (xored[i] ^ (((mod = i % 5) == 0) ? 121
	          : ((mod == 1) ? 84 : ((mod == 2) ? 88
	          : ((mod == 3) ? 127 : 73)))));
	    }
	    return new String(xored).intern();
	  }

	private static String[] strings = {
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")),
		decode(toXorChars("")) };

}
