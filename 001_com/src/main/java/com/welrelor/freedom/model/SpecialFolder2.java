/*
 * Mail folder subclass with no behavior beyond MailFolder.
 */
package com.welrelor.freedom.model;

public class SpecialFolder2 extends MailFolder{

	public SpecialFolder2(String nodeName){
		super(nodeName);
	}
}
