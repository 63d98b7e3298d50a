/*
 * Contact record as a leaf tree node that carries email, phone, several epoch-style timestamps, a
 * starred flag and a record type. Constructors that don't take these values leave `recordType` at
 * 89 and `lastContact` at -1. The full constructor also sets the node id from its argument.
 */
package com.welrelor.freedom.model;

public class Contact2 extends TreeNode
{
    String email;

    String phone;

    long birthday;

    long lastContact;

    long joined;

    boolean starred;

    long lastSeen;

    private long recordType;

    public Contact2(long nodeId, String nodeName, String email, String phone, long birthday, long lastContact, long joined, boolean starred, long lastSeen, long recordType)
    {
        super(nodeName);
        this.recordType = 89L;
        this.lastContact = -1L;
        setNodeId(nodeId);
        this.email = email;
        this.phone = phone;
        this.birthday = birthday;
        this.lastContact = lastContact;
        this.joined = joined;
        this.starred = starred;
        this.lastSeen = lastSeen;
        this.recordType = recordType;
    }

    /**
     * Short form that passes `joined` 0 and `starred` false, and puts `groupId` into `recordType`.
     */
    public Contact2(long nodeId, String nodeName, String email, String phone, long birth, long lastContact, long lastSeen, long groupId)
    {
        this(nodeId, nodeName, email, phone, birth, lastContact, 0L, false, lastSeen, groupId);
    }

    public Contact2(String nodeName)
    {
        super(nodeName);
        recordType = 89L;
        lastContact = -1L;
    }

    /**
     * Builds an unnamed contact with an empty node name and the same defaults as the name-only
     * constructor.
     */
    public Contact2()
    {
        super("");
        recordType = 89L;
        lastContact = -1L;
    }

    public void setRecordType(long recordType)
    {
        this.recordType = recordType;
    }

    public long getRecordType()
    {
        return recordType;
    }

    public long getLastSeen()
    {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    public void setJoined(long joined)
    {
        this.joined = joined;
    }

    public void setLastContact(long lastContact)
    {
        this.lastContact = lastContact;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public String getEmail()
    {
        return email;
    }

    public long getJoined()
    {
        return joined;
    }

    public long getLastContact()
    {
        return lastContact;
    }

    public long getBirthday()
    {
        return birthday;
    }

	public String getIconPath() {
		return "ic/contact_desk_now.gif";

	}
	
    /**
     * Admin status depends only on the node name being exactly "admin", compared case-sensitively.
     */
    public boolean isAdmin()
    {
        return getName2().equals("admin");
    }
    
    public boolean isStarred()
    {
        return starred;
    }

    /**
     * Contacts are leaves in the tree and never expand.
     */
    public boolean isExpandable()
    {
        return false;
    }

}
