package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

import java.io.IOException;

/**
 * Tree node whose title starts with its formatted creation time.
 */
public class DatedEntry extends TreeNode {

    public long createdAt;
    public long modifiedAt;
    public String title;
    public String owner;
    public String location;


    public String getTitle() {
        return com.welrelor.freedom.time.DateUtil.format(createdAt,
                com.welrelor.freedom.time.DateUtil.getDefault()) + title;
    }

    protected int getType() {
        return 4;
    }

    /** Constructor for a new, empty entry. */
    public DatedEntry() {
        super(0L, "new", 15);
    }

    public DatedEntry(long id, long createdAt, long modifiedAt, String title, String owner, String location, int type) {
        super(id, title, type);
        this.title = title;
        this.owner = owner;
        this.location = location;
        this.createdAt = createdAt;
        this.modifiedAt = modifiedAt;
    }

    /** Constructor which takes a stream for reading a binary instance. */
    public DatedEntry(ValueReader stream) throws Exception {
        super(stream);

        createdAt = stream.readLong();
        modifiedAt = stream.readLong();
        title = stream.readString();
        owner = stream.readString();
        location = stream.readString();
    }

    /** Method for writing the binary content of the object to a stream. */
    public void writeTo(ValueWriter stream) throws IOException {
        super.writeTo(stream);
        stream.writeLong(createdAt);
        stream.writeLong(modifiedAt);
        TreeNode.writeString(title, stream);
        TreeNode.writeString(owner, stream);
        TreeNode.writeString(location, stream);
    }
}
