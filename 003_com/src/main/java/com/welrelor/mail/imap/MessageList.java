/*
 * Wraps a list of MessageInfo in sequence order and adds a UID index. Lookups go by 1-based
 * position or by UID and give null, or -1 for the number getters, when nothing matches.
 */
package com.welrelor.mail.imap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageList {
	/**
	 * Kept as passed in, not copied; getMessages returns this same list.
	 */
	private List messages;
	/**
	 * Filled once by the constructor, so a message added to the list later cannot be found by UID;
	 * when two messages share a UID, the later one wins.
	 */
	private Map byUid = new HashMap();
    public static final int NO_INDEX = -1;
    public static final long NO_UID = -1;
    public static final long NO_MODSEQ = -1;
    
    MessageList(List list)
    {
        messages = list;
        Iterator iterator = list.iterator();

        MessageInfo messageinfo;
        // Each element must be a MessageInfo or the cast throws ClassCastException; the put in the
        // loop's update step runs after each cast.
        for(; iterator.hasNext(); byUid.put(new Long(messageinfo.uid), messageinfo))
            messageinfo = (MessageInfo)iterator.next();

    }

    public Iterator iterator()
    {
        return messages.iterator();
    }

    public MessageInfo getByIndex(int i)
    {
        // Position 1 is the first element, and 0, negative or past-the-end positions give null: in
        // a 3-message list, 3 returns element index 2 and 4 returns null.
        return i >= 1 && i <= messages.size() ? (MessageInfo)messages.get(i - 1) : null;
    }

    public MessageInfo getByUid(long l)
    {
        return (MessageInfo)byUid.get(new Long(l));
    }

    /**
     * This getter and the three below give -1, matching NO_UID, NO_MODSEQ or NO_INDEX, when the
     * position or UID has no message.
     */
    public long getUid(int i)
    {
        MessageInfo messageinfo = getByIndex(i);
        return messageinfo != null ? messageinfo.uid : -1L;
    }

    public long getModSeq(int i)
    {
        MessageInfo messageinfo = getByIndex(i);
        return messageinfo != null ? messageinfo.modSeq : -1L;
    }

    public long getModSeqByUid(long l)
    {
        MessageInfo messageinfo = getByUid(l);
        return messageinfo != null ? messageinfo.modSeq : -1L;
    }

    public int getNumberByUid(long l)
    {
        MessageInfo messageinfo = getByUid(l);
        return messageinfo != null ? messageinfo.number : -1;
    }
    
    public int size()
    {
        return messages.size();
    }

	public List getMessages() {
		return messages;
	}
    
}
