package com.welrelor.mail.daemon;

import java.io.File;

/**
 * This class is just a message block for lightly connecting the 
 * file-scanning thread with the delivery pool. 
 *
 */
class OutgoingFileItem extends FileQueueItem {

	OutgoingFileItem(File file) {
		super(file);
	}

}
