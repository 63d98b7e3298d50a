/*
 * Names the seven object-group types and gives each a fixed index from 0 (Mail) to 6 (WhiteList);
 * ObjectGroupNames orders its per-group arrays by these indexes.
 */
package com.welrelor.freedom.web;

public interface ObjectGroupConstants
{
    public String GROUP_NAME_PARAM = "GroupName";

    public String WHITE_LIST_TYPE = "WhiteList";
    public String USER_TYPE = "User";
    public String FILE_TYPE = "File";
    public String CONTACT_TYPE = "Contact";
    public String MESSAGE_TYPE = "Message";
    public String CALENDAR_TYPE = "Calendar";
    public String MAIL_TYPE = "Mail";

    public int WHITE_LIST_INDEX = 6;
    public int USER_INDEX = 5;
    public int FILE_INDEX = 4;
    public int CONTACT_INDEX = 3;
    public int MESSAGE_INDEX = 2;
    public int CALENDAR_INDEX = 1;
    public int MAIL_INDEX = 0;
}
