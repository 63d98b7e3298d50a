package com.welrelor.freedom.remote;

import com.welrelor.util.text.ValueReader;
import com.welrelor.util.text.ValueWriter;

import java.io.IOException;

/**
 * Tree node with an index and a count shown in its title.
 */
public class IndexedEntry extends TreeNode {

    /** Index value. */
    int index;
    /** Count appended to the title when positive. */
    int count;


    public String getTitle() {
        if (count > 0) {
            return getLabel() + " (" + count + ")";
        } else {
            return getLabel();
        }
    }

    protected int getType() {
        return 0;
    }

    /** Method for writing the binary content of the object to a stream. */
    public void writeTo(ValueWriter stream) throws IOException {
        super.writeTo(stream);
        stream.writeInt(count);
        stream.writeInt(index);
    }

    public int getIndex() {
        return index;
    }
    public void setIndex(int i) {
        index = i;
    }

    public int getCount2() {
        return count;
    }
    public void setCount2(int c) {
        count = c;
    }

    /** Constructor which takes an initial set of values. */
    public IndexedEntry(long id, String label3, int count, int type) throws Exception {
        super(id, label3, type);
        this.count = count;
    }

    /** Constructor which takes a stream for reading a binary instance. */
    public IndexedEntry(ValueReader stream) throws Exception {
        super(stream);
        index = 0;
        count = stream.readInt();
        index = stream.readInt();
    }
}
