/*
 * Manages a spool file made of an optional Envelope record followed by the raw message bytes;
 * offset marks where the message starts. create writes such a file from a stream, open reads back
 * only the envelope to learn the offset, and forFile treats the whole file as the message.
 * createMimeMessage parses the message through a MailFile kept in source. writeTo saves the
 * message and then calls release, which disposes that source.
 */
package com.welrelor.mail.delivery.io;

import com.welrelor.mail.EncodingStream;
import com.welrelor.mail.MailFile;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CountingInputStream;
import com.welrelor.util.CountingOutputStream;
import com.welrelor.util.CrlfOutputStream;
import com.welrelor.util.PatternStopInputStream;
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

public class SpoolMessage {

	/**
	 * Shared instance with no envelope, file or message.
	 */
	public static final SpoolMessage EMPTY = new SpoolMessage();

	private MimeMessage message;
	private Envelope info;
	public static final byte[] EMPTY_BYTES = new byte[] {};
	private File file;
	private long offset; // Seek pos.
	private MailFile source;
	private static String headerName = decodeChars(SpoolMessage.xorChars(""));

	private SpoolMessage() {
		super();
	}

	private SpoolMessage( Envelope info, File file ) {
		super();
		this.info = info;
		this.file = file;
	}

	public void setFile( File file ) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * A zero offset means no envelope precedes the message, as with forFile or with create when
	 * info is null.
	 */
	public boolean hasOffset() {
		return offset != 0;
	}

	public static SpoolMessage open( File file ) throws Exception {
		FileInputStream fis = null;
		DataInputStream dis = null;
		CountingInputStream cia = null;
		BufferedInputStream bis = null;
		SpoolMessage delivery = null;

		try {
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			// The counter sits above the buffer, so it counts only the bytes DataInputStream
			// consumed for the envelope, not the buffer's read-ahead; that count becomes the
			// message offset.
			cia = new CountingInputStream(bis);
			dis = new DataInputStream(cia);
			Envelope info = Envelope.read(dis);
			delivery = new SpoolMessage(info, file);
			delivery.offset = cia.getBytesRead();
		}
		finally {
			if (bis != null) {
				try {
					bis.close();
				}
				catch (IOException ignore) {
				}
				bis = null;
			}
			if (cia != null) {
				try {
					cia.close();
				}
				catch (IOException ignore) {
				}
				cia = null;
			}
			if (dis != null) {
				try {
					dis.close();
				}
				catch (IOException ignore) {
				}
				dis = null;
			}
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException ignore) {
				}
				fis = null;
			}
		}

		return delivery;
	}

	/*-- Create from existing stored file --*/

	public static SpoolMessage forFile( File file ) throws Exception {
		Envelope info = new Envelope(file.getName(), null, null, null, null);
		SpoolMessage dm = new SpoolMessage(info, file);
		dm.offset = 0;
		return dm;
	}

	public static SpoolMessage create( Envelope info, InputStream i, File file )
		throws Exception {
		return create(info, i, file, false);
	}

	public static SpoolMessage createEncoded( Envelope info, InputStream i,
		File file ) throws Exception {
		return create(info, i, file, true);
	}

	public static SpoolMessage create( Envelope info, InputStream i,
		File file, boolean encode ) throws Exception {
		SpoolMessage sm = null;
		FileOutputStream fos = null;
		DataOutputStream dos = null;
		CountingOutputStream cos = null;
		PatternStopInputStream cin = null;

		// When encoding, the input passes through a PatternStopInputStream given EMPTY_BYTES and
		// then an EncodingStream. If that stream reports the pattern was not found, create returns
		// null after the file has already been written.
		if (encode) {
			cin = new PatternStopInputStream(i, EMPTY_BYTES);
			i = new EncodingStream(cin);
		}

		try {
			if (info == null) {
				// No envelope -- just copy the raw stream.
				info = new Envelope(file.getName(), null, null, null, null);
				sm = new SpoolMessage(info, file);
				fos = new FileOutputStream(file);
				sm.offset = 0;
				StreamCopier.getInstance().copy(i, fos);
			}
			else {
				sm = new SpoolMessage(info, file);
				fos = new FileOutputStream(file);
				cos = new CountingOutputStream(fos);
				dos = new DataOutputStream(cos);
				// The envelope is written through the counting stream, so getCount is its length;
				// an envelope of 120 bytes gives offset 120. The body is copied straight to fos
				// and leaves that count unchanged.
				info.write(dos);
				sm.offset = cos.getCount();
				StreamCopier.getInstance().copy(i, fos);
			}
			if (cin != null && !cin.wasPatternFound()) {
				return null;
			}
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException float_ignore) {
				}
				fos = null;
			}
			if (dos != null) {
				try {
					dos.close();
				}
				catch (IOException float_ignore) {
				}
				dos = null;
			}
			if (cos != null) {
				try {
					cos.close();
				}
				catch (IOException float_ignore) {
				}
				cos = null;
			}
		}

		return sm;
	}

	public void updateHeaders() throws IOException, MessagingException {
		if (this.message != null) {
			// Keep the header's first value across saveChanges()
			String[] headers = message.getHeader(headerName);
			message.saveChanges();
			if (headers != null && headers.length > 0) {
				message.setHeader(headerName, headers[0]);
			}
		}
	}

	public void writeTo( File file ) throws IOException, MessagingException {
		// createMimeMessage must have run first, because message is null otherwise. The finally
		// block calls release even when writing fails, so a second write needs a new
		// createMimeMessage.
		updateHeaders();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out = new CrlfOutputStream(out);
			message.writeTo(out);
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ignore) {
				}
			}
			release();
		}

	}

	public void release() {
		message = null;
		// A failure while disposing is logged and swallowed, so release always goes on to clear
		// source.
		if (source != null) {
			try {
				source.dispose();
			}
			catch (Throwable e) {
				AbstractLogger.getInstance().logErrorAt(0, e);
			}
		}

		source = null;
	}

	public MimeMessage createMimeMessage( Session session )
		throws IOException, MessagingException {
		// The MailFile reads from offset onward, so the envelope is never parsed as part of the
		// message.
		this.source = new MailFile(file.getAbsolutePath(), offset);
		this.message = new MimeMessage(session, this.source);
		return this.message;
	}

	public InputStream openStream() throws IOException {
		FileInputStream fis = new FileInputStream(file);
		fis.skip(offset);
		return fis;
	}

	public long remainingLength() throws MessagingException {
		// Example: a 1,000-byte file with a 120-byte envelope leaves 880 bytes of message.
		return file.length() - offset;
	}

	public Envelope getInfo() {
		return info;
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x79);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x30 : i % 5 == 1 ? 0x03
				: i % 5 == 2 ? 0x01 : i % 5 == 3 ? 0x6e : 0x79));
		}
		return new String(ca).intern();
	}

}
