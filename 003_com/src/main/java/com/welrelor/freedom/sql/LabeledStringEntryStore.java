/*
 * Text-entry store whose blank records are labeled entries, so the rows it loads also fill the
 * label.
 */
package com.welrelor.freedom.sql;

import com.welrelor.data.EntityRecord;

class LabeledStringEntryStore extends StringEntryStore {
    LabeledStringEntryStore(String name) {
        super(name);
    }

    @Override
    protected EntityRecord createEmpty() throws Exception {
        return new LabeledStringEntry(this);
    }
}
