package com.welrelor.folders;

// MessageEntry - metadata of one message in a folder listing
public class MessageEntry extends MessageFlags {
    /** Sequence. */
    public long sequence;
    /** UID. */
    public long uid;
    /** Flags. */
    public int flags;
    public String name;
    public long size;
}
