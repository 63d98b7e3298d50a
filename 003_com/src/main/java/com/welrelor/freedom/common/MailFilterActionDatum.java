/*
 * One action of a mail filter, stored as an action code with a destination folder and two
 * free-form parameters whose meaning depends on the action.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.RandomUtil;

public class MailFilterActionDatum
    extends Datum
{
    /**
     * Values for the action field, which defaults to ACTION_NONE.
     */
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
    public static final int ACTION_DISABLE_SPAM_CHECK = 11;

    public MailFilterActionDatum(String name, int action)
    {
        super(name);
        setAction(action);
    }

    public MailFilterActionDatum(int action)
    {
        // Builds a name from the current time in hex, six random characters and the action code,
        // joined by underscores. A move action gives a name ending in _1, so names made in the
        // same millisecond differ only by their random part.
        super(Long.toHexString(System.currentTimeMillis()) + '_'
            + RandomUtil.randomString(6) + '_' + action);
        setAction(action);
    }

    public void setDestFoldername(String foldername)
    {
        this.destFolder = foldername;
        return;
    }

    public void setAction(int action)
    {
        this.action = action;
        return;
    }

    public String getDestFolderName()
    {
        return this.destFolder;
    }

    public String getParam1()
    {
        return param1;
    }

    public void setParam1(String param1)
    {
        this.param1 = param1;
    }

    public String getParam2()
    {
        return param2;
    }

    public void setParam2(String param2)
    {
        this.param2 = param2;
    }

    public int getAction()
    {
        return action;
    }

    private int action = ACTION_NONE;
    private String destFolder, param1, param2;
}
