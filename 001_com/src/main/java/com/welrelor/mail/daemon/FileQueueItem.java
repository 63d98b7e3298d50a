package com.welrelor.mail.daemon;

import com.welrelor.mail.ConnectionSource;

import java.io.File;

/**
 * A queue item that carries a file to the worker pool.
 *
 */
class FileQueueItem implements ConnectionSource {

	private File file;
		
	File getFile() {
		return file;
	}
	
	FileQueueItem(File file) {
		this.file=file;
	}
}
