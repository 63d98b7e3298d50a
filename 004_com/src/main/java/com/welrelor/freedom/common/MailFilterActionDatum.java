/*
 * Describes one mail filter action as a named Datum: an action code from the constants, an
 * optional destination folder and two free parameters whose meaning depends on the action.
 * setAction stores any int without checking it against those constants.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.Checksum;

public class MailFilterActionDatum extends Datum {

    public static final int ACTION_NONE = 0;
    public static final int ACTION_MOVE = 1;
    public static final int ACTION_COPY = 2;
	public static final int ACTION_MARK_READ = 3;
    public static final int ACTION_DELETE = 4;
    public static final int ACTION_MOVE_TO_MSGBOARD = 5;
    public static final int ACTION_COPY_TO_MSGBOARD = 6;
    public static final int ACTION_MOVE_TO_FILES = 7;
    public static final int ACTION_COPY_TO_FILES = 8;
    public static final int ACTION_FORWARD = 9;
    public static final int ACTION_AUTOREPLY = 10;
    private int action = 0;
    private String destFolder;
    private String param1;
    private String param2;

    public MailFilterActionDatum(String filterName, int action)
    {
	super(filterName);
	setAction(action);
    }

    public MailFilterActionDatum(int action) {
	// Builds a name from the current time in hex, Checksum.randomString(6) and the action code,
	// each joined by an underscore; at time 0x18c with action 1 it reads "18c_", then the random
	// part, then "_1".
	super((new StringBuffer()).append(Long.toHexString(System.currentTimeMillis())).append('_').append(Checksum.randomString(6)).append('_').append(action).toString());
	setAction(action);
    }

    public void setDestFoldername(String name){
	this.destFolder = name;
    }

    public void setAction(int i)
    {
	action = i;
    }

    public String getDestFolderName() {
	return destFolder;
    }

    public String getParam1()
    {
	return param1;
    }

    public void setParam1(String paramin){
	this.param1 = paramin;
    }

    public String getParam2()
    {
	return param2;
    }

    public void setParam2(String paramin){
	this.param2 = paramin;
    }

    public int getAction()
    {
	return action;
    }

}
