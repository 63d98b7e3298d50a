/*
 * Session node that records start and end times, a type and a title. It also keeps the current
 * user's name and id in static fields, which are shared by every instance. `isCurrentUser`
 * compares a session's node id with that static id, so the static setter must run before the
 * check.
 */
package com.welrelor.freedom.model;

public class Session2 extends TreeNode
{
    private long startTime;

    /**
     * -1 until an end time is set; the no-argument constructor keeps this value.
     */
    private long endTime = -1L;

    /**
     * Static, so setting it affects every `Session2` in the same class loader.
     */
    private static long CURRENT_USER_ID;

    private static String CURRENT_USER;
    
    private int type;

    private String title;

    public void setEndTime(long endTime)
    {
        this.endTime = endTime;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public static String getCurrentUser()
    {
        return CURRENT_USER;
    }

    public static void setCurrentUser(String currentUser)
    {
        CURRENT_USER = currentUser;
    }

    public static long getCurrentUserId()
    {
        return CURRENT_USER_ID;
    }

    public static void setCurrentUserId(long currentUserId)
    {
        CURRENT_USER_ID = currentUserId;
    }

    /**
     * Compares this node's node id with the static current user id.
     */
    public boolean isCurrentUser()
    {
        return getNodeId() == CURRENT_USER_ID;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public int getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public boolean isContainer()
    {
        return true;
    }

    /**
     * The node id is set last, after the plain fields, through the base setter.
     */
    public Session2(long nodeId, String nodeName, String title, long startTime, long endTime, int type)
    {
        super(nodeName);
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        setNodeId(nodeId);
    }

    public Session2()
    {
        // A blank session is named "new", with start time 0 and type 0.
        super("new");
    }
}
