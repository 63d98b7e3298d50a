/*
 * Attachment part for a plain file taken from the user's storage. saveTo sets a stored path built
 * from the key and a sanitized name, records the size of the source, and then either moves the
 * source into the part's context and hands runTaskNow a task that moves it back, or copies it.
 * loadFileDatum copies the local copy into user storage and returns its metadata, while open
 * always throws. setId moves a stored file from one account to another when the owning id changes,
 * before the new id is applied.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.FileAttachment;
import com.welrelor.freedom.common.FileDatum;
import com.welrelor.freedom.files.Exporter;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.FileUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.WrappedThrowable;

import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;

public class FileAttachmentHandler extends AttachmentPart {
	protected int getTypeCode() {
		return 2;
	}

	public FileAttachmentHandler(FileAttachment fileattachment,
			UserAccount useraccount) throws Exception {
		super(fileattachment, useraccount);
		// The source path is only set here; the other constructors leave it null.
		filePath = fileattachment.filePath;
	}

	public void saveTo(UserAccount useraccnt, final ServerContext context,
			String attPathRoot) throws Exception {
		final FileSystem fileSystem = context.getFileSystem();
		// Characters that replaceIllegalChars treats as illegal in the name become '_' so the name
		// can be used as a path segment.
		setStoredPath((new StringBuffer()).append(attPathRoot).append("")
				.append(getKey()).append("").append(FileUtils.replaceIllegalChars(getName(), '_')).toString());
		// The size is taken from the source before it is moved or copied.
		setSize(fileSystem.getSize2(useraccnt, filePath));
		// For a valid source name the file is moved, and the task passed to runTaskNow moves the
		// local copy back to the sender's original path; the locals are final so the anonymous
		// task can capture them.
		if (fileSystem.isValidName(filePath)) {
			final String localCopy = getLocalPath();
			final UserAccount senderUser = useraccnt;
			fileSystem.move(senderUser, filePath, getContext(), localCopy);
			context.runTaskNow(2, new ThrowingRunnable() {
				public void run() throws Exception {
					fileSystem.move(getContext(), localCopy, senderUser, filePath);
				}
			}, false);
			if (!Config.fallThrough) {return;}
		}
		// Reached for invalid names, or when Config.fallThrough is set; copying leaves the source
		// where it is.
		fileSystem.copy(useraccnt, filePath, getContext(), getLocalPath());
	}

	public TreeItem open(UserAccount useraccnt, ServerContext servercontext)
			throws Exception {
		// This part kind cannot be opened as an item; callers use loadFileDatum.
		throw new Exception(strings[6]);
	}

	/**
	 * Copies the local copy to path s2 in the user's storage and returns the metadata for that
	 * path, cast to FileDatum.
	 */
	public FileDatum loadFileDatum(UserAccount useraccnt,
			ServerContext servercontext, String s2) throws Exception {
		servercontext.getFileSystem().copy(getContext(), getLocalPath(),
				useraccnt, s2);
		return (FileDatum) servercontext.getFileSystem().getMetadata(
				useraccnt, s2);
	}

	public FileAttachmentHandler() {
	}

	public FileAttachmentHandler(String name, String file, UserAccount useraccnt)
			throws Exception {
		super(name, file, useraccnt);
	}

	public Attachment toAttachment() throws Exception {
		final String s = getStoredPath();
		// The attachment carries the stored path and size; its cid field receives the content
		// type.
		FileAttachment fileattachment = new FileAttachment(getKey(), getName(),
				s, getSize());
		fileattachment.cid = getContentType();
		fileattachment.charset = getCharset();
		return fileattachment;
	}

	public String getKind() {
		return getName();
	}

	public Map getHeaders(final String encoding) {
		try {
			final HashMap hashmap = new HashMap();
			// Both headers wrap the same MIME-encoded name in different prefixes; an encoding
			// failure is rethrown as WrappedThrowable.
			String kindName = MimeUtility.encodeText(getKind(), encoding, null);
			hashmap.put(strings[4], (new StringBuffer()).append(strings[1]).append(kindName).append("")
					.toString());
			hashmap.put(strings[3], (new StringBuffer()).append(strings[2]).append(kindName)
					.append("").toString());
			return hashmap;
		} catch (Exception exception) {
			throw new WrappedThrowable(exception);
		}
	}

	public boolean isAvailable() {
		// True only when the name differs from strings[0] and no content type has been set.
		return (!getName().equals(strings[0]))
				&& (getContentType() == null);
	}

	public void setId(long newId) {
		String storedPath = getStoredPath();
		// Acts only for stored paths starting with strings[5] and for a real id change. If the
		// file exists under the old account, it is moved to the same path under the new one; this
		// runs before super.setId so getId2 still returns the old id.
		if (storedPath != null && storedPath.startsWith(strings[5])
				&& newId != getId2()) {
			Exporter exporter = RuntimeContext.getDispatcher();
			AccountService comp = RuntimeContext.getContext()
					.getServerConfig();
			try {
				UserAccount useraccount = comp.fetchById(getId2());
				if (exporter.exists2(useraccount, storedPath)) {
					exporter.move(useraccount, storedPath,
							comp.fetchById(newId), storedPath);
				}
			} catch (Exception exception) {
				throw new WrappedThrowable(exception);
			}
		}
		super.setId(newId);
	}

	private static char[] toXorChars(String s) {
		final char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 122);
		}
		return cs;
	}

	// Reverses the position-keyed XOR applied to embedded strings.
	private static String decode(char[] xored) {
	    int mod;
	    for (int length = xored.length, i = 0; length > i; i++) {
	      xored[i] = (char) (xored[i] ^ (((mod = i % 5) == 0) ? 16
	          : ((mod == 1) ? 47 : ((mod == 2) ? 71
	          : ((mod == 3) ? 50 : 122)))));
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
		decode(toXorChars("")) };

	/**
	 * Source path in the sender's storage, used by saveTo for the size, the move and the copy.
	 */
	private String filePath;

}
