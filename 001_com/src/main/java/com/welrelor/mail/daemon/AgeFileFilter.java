/*
 * Accepts files whose last-modified time is before a cutoff, or every file when the cutoff is -1.
 */
package com.welrelor.mail.daemon;

import java.io.File;
import java.io.FileFilter;

class AgeFileFilter implements FileFilter {
	private long cutoff;

	AgeFileFilter(MailSpool spool, long cutoff) {
		this.cutoff = cutoff;
	}

	public boolean accept(File f) {
		if (cutoff == -1)
			return true;
		return f.lastModified() < cutoff;
	}
}
