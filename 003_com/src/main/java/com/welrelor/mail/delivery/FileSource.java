/*
 * Event that carries the File it refers to; subclasses add no state and only tag the kind of file
 * source.
 */
package com.welrelor.mail.delivery;

import com.welrelor.mail.Event2;

import java.io.File;

class FileSource implements Event2{

/* File fields  ------------------------------------------------------------*/
	private File file;

/* File Constructors ---------------------------------------------------------*/
	FileSource(File file) {
		this.file=file;
	}

	File getFile() {
		return this.file;
	}
}
