package com.multipart;

import java.io.IOException;

/**
 * The data of a part could not be read from the request, e.g. because the client went away during
 * the upload.
 */
public class PartTransferException extends IOException {
	public PartTransferException(IOException cause) {
		super(cause.getMessage());
		initCause(cause);
	}
}
