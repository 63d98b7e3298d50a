/*
 * Describes one spooled message by its POP3 id, backing file and size.
 */
package com.welrelor.mail.delivery.io;

import java.io.File;

public interface SpoolEntry {

	public String getPop3Id() throws Exception;

	public File getFile() throws Exception;

	public long getSize() throws Exception;
}
