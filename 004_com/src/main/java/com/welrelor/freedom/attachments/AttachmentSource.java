/*
 * Implemented by objects that can open their own attachment list.
 */
package com.welrelor.freedom.attachments;

public interface AttachmentSource {

	AttachmentList open()  throws Exception;
	
}
