package com.welrelor.freedom.common;

import com.welrelor.oldutil.TNode;

/**
 *
 * A TNode with a basic ID. For subclassing and greater functionality.
 *
 *
 */
public class IdNode extends TNode {

    protected long id;

    public IdNode(long id) {
        this.id = id;
    }
    public long getId() {
        return id;
    }
}
