package com.multipart;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the parts of a multipart/form-data request one after the other.
 */
public class MultipartParser {
	private PushbackInputStream in;
	private byte[] delimiter; // CR LF "--" boundary
	private boolean done;
	private PartStream current;

	/**
	 * Refuses a request that is not multipart/form-data, or whose length exceeds maxSize bytes.
	 */
	public MultipartParser(HttpServletRequest request, int maxSize) throws IOException {
		String type = request.getContentType();
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
			throw new IOException("Posted content type isn't multipart/form-data");
		int length = request.getContentLength();
		if (length > maxSize)
			throw new SizeLimitExceededException(length, maxSize);
		String boundary = parameter(type, "boundary");
		if (boundary == null)
			throw new IOException("Separation boundary was not specified");
		delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		in = new PushbackInputStream(new BufferedInputStream(request.getInputStream(), 8192), delimiter.length);
		// the body starts with the boundary line, without the CR LF before it
		String first = readLine();
		while (first != null && first.length() == 0)
			first = readLine();
		if (first == null || !first.startsWith("--" + boundary))
			throw new IOException("Corrupt form data: no leading boundary");
		done = first.startsWith("--" + boundary + "--");
	}

	/** a parameter of a header value: parameter("form-data; name=\"a\"", "name") gives a */
	private static String parameter(String header, String name) {
		String lower = header.toLowerCase();
		int at = lower.indexOf(name.toLowerCase() + "=");
		while (at > 0 && lower.charAt(at - 1) != ';' && lower.charAt(at - 1) != ' ')
			at = lower.indexOf(name.toLowerCase() + "=", at + 1);
		if (at == -1)
			return null;
		String value = header.substring(at + name.length() + 1).trim();
		if (value.startsWith("\"")) {
			int end = value.indexOf('"', 1);
			return end == -1 ? value.substring(1) : value.substring(1, end);
		}
		int end = value.indexOf(';');
		return (end == -1 ? value : value.substring(0, end)).trim();
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * The next part, or null after the last. What was left unread of the previous part is skipped.
	 */
	public Part readNextPart() throws IOException {
		if (current != null) {
			byte[] skip = new byte[4096];
			while (current.read(skip) != -1)
				;
			// after the delimiter: "--" ends the body, else the rest of the boundary line
			String rest = readLine();
			done = rest == null || rest.startsWith("--");
			current = null;
		}
		if (done)
			return null;
		String disposition = null;
		String contentType = null;
		String line;
		while ((line = readLine()) != null && line.length() > 0) {
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:"))
				disposition = line.substring(20).trim();
			else if (lower.startsWith("content-type:"))
				contentType = line.substring(13).trim();
		}
		if (line == null) {
			done = true;
			return null;
		}
		current = new PartStream();
		String name = disposition == null ? null : parameter(disposition, "name");
		String fileName = disposition == null ? null : parameter(disposition, "filename");
		if (fileName == null)
			return new Part(name);
		return new FilePart(name, fileName.length() == 0 ? null : fileName,
				contentType == null ? "application/octet-stream" : contentType, current);
	}

	/**
	 * The data of one part: the bytes up to the next delimiter.
	 */
	private class PartStream extends InputStream {
		private boolean ended;

		public int read() throws IOException {
			if (ended)
				return -1;
			int b = in.read();
			if (b == -1)
				throw new IOException("Corrupt form data: premature ending");
			if (b != delimiter[0])
				return b;
			// read on while the bytes follow the delimiter
			byte[] held = new byte[delimiter.length];
			held[0] = (byte) b;
			for (int n = 1; n < delimiter.length; n++) {
				int c = in.read();
				if (c == -1)
					throw new IOException("Corrupt form data: premature ending");
				held[n] = (byte) c;
				if (c != (delimiter[n] & 0xFF)) {
					// no delimiter here: the first byte is data, the others are read again
					in.unread(held, 1, n);
					return b;
				}
			}
			ended = true;
			return -1;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			int count = 0;
			while (count < len) {
				int c = read();
				if (c == -1)
					break;
				b[off + count++] = (byte) c;
			}
			return count == 0 && len > 0 ? -1 : count;
		}
	}
}
