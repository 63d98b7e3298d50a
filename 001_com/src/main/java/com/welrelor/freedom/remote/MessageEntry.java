package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

import java.io.IOException;

/**
 * Tree node describing a message.
 */
public class MessageEntry extends TreeNode {

    public String folder;
    public String from;
    public String to;
    public long sentTime;
    public String subject;
    public String cc;
    /** Set only by the short constructor; not written to the stream. */
    public String preview;
    /** When false, the title is prefixed with '*'. */
    public boolean visible;

    public String getTitle() {
        return visible ?
                subject :
                "*" + subject;
    }


    /** Method for writing the binary content of the object to a stream. */
    public void writeTo(ValueWriter stream) throws IOException {
        super.writeTo(stream);
        stream.writeLong(sentTime);
        TreeNode.writeString(folder, stream);
        TreeNode.writeString(from, stream);
        TreeNode.writeString(to, stream);
        TreeNode.writeString(cc, stream);
        TreeNode.writeString(subject, stream);
        stream.writeBoolean(visible);
    }

    protected int getType() {
        return 1;
    }

    /** Constructor which takes an initial set of values. */
    public MessageEntry(long sentTime, String folder, String from, String to, String cc, String subject, String preview) {
        super(0L, "new", 5);
        this.sentTime = sentTime;
        this.folder = folder;
        this.from = from;
        this.to  = to;
        this.cc = cc;
        this.subject = subject;
        this.preview = preview;
        this.visible = true;
    }

    /** Constructor which takes a more complete set of initial values. */
    public MessageEntry(long messageId, long sentTime, String folder, String from, String to, String cc, String subject, boolean visible, int tag) {
        super(messageId, Long.toString(messageId), tag);
        this.sentTime = sentTime;
        this.folder = folder;
        this.from = from;
        this.to  = to;
        this.cc = cc;
        this.subject = subject;
        this.visible = visible;
    }

    /** Constructor which takes a stream for reading a binary instance. */
    public MessageEntry(ValueReader stream) throws Exception {
        super(stream);
        this.sentTime = stream.readLong();
        this.folder = stream.readString();
        this.from = stream.readString();
        this.to  = stream.readString();
        this.cc = stream.readString();
        this.subject = stream.readString();
        this.visible = stream.readBoolean();
    }
}
