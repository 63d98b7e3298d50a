package com.multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An uploaded file of a multipart request. Its data is read from the request as it is written out,
 * so it must be written (or skipped) before the next part is read.
 */
public class FilePart extends Part {
	private String fileName;
	private String contentType;
	private InputStream data;

	FilePart(String name, String fileName, String contentType, InputStream data) {
		super(name);
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	/** the file name the browser sent, which may hold the client's path; null when no file was chosen */
	public String getFileName() {
		return fileName;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Copies the file's data to out; returns the number of bytes. A failure to read the request is
	 * a PartTransferException, a failure to write out goes to the caller as it is.
	 */
	public long writeTo(OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		long size = 0;
		for (;;) {
			int n;
			try {
				n = data.read(buf);
			} catch (IOException e) {
				throw new PartTransferException(e);
			}
			if (n == -1)
				return size;
			out.write(buf, 0, n);
			size += n;
		}
	}

	public boolean isFile() {
		return true;
	}
}
