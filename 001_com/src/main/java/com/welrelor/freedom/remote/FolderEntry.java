package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

import java.io.IOException;

/**
 * Tree node describing a folder.
 */
public class FolderEntry extends TreeNode {

    public String owner;
    public String label3;
    public long timestamp;
    public String source;
    /** When false, the title is prefixed with '*'. */
    public boolean enabled;


    public String getTitle() {
        return enabled ?
                label3 :
                "*" + label3;
    }

    /** Method for writing the binary content of the object to a stream. */
    public void writeTo(ValueWriter stream) throws IOException {
        super.writeTo(stream);
        stream.writeLong(timestamp);
        TreeNode.writeString(owner, stream);
        TreeNode.writeString(label3, stream);
        TreeNode.writeString(source, stream);
        stream.writeBoolean(enabled);
    }

    protected int getType() {
        return 2;
    }

    /** Constructor which takes an initial set of values. */
    public FolderEntry(long sentTime, String owner, String label3, String source) {
        super(0L, "new", 9);
        this.timestamp = sentTime;
        this.owner = owner;
        this.label3 = label3;
        this.source = source;
    }

    /** Constructor which takes a set of initial values. */
    public FolderEntry(long id, long sentTime, String owner, String label3, String source, boolean enabled, int tag) {
        super(id, Long.toString(id), tag);
        this.timestamp = sentTime;
        this.owner = owner;
        this.label3 = label3;
        this.source = source;
        this.enabled = enabled;
    }

    /** Constructor which takes a stream for reading a binary instance. */
    public FolderEntry(ValueReader stream) throws Exception {
        super(stream);

        this.timestamp = stream.readLong();
        this.owner = stream.readString();
        this.label3 = stream.readString();
        this.source = stream.readString();
        this.enabled = stream.readBoolean();
    }
}
