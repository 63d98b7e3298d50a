package com.welrelor.freedom.model;

/**
 * Mail folder type adding nothing to MailFolder beyond its own class.
 */
public class SystemFolder extends MailFolder{

	public SystemFolder(String nodeName){
		super(nodeName);
	}

}
