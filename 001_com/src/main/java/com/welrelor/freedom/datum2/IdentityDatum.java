/*
 * Wraps a CalendarFolder as a Datum with type code 8 and no fields beyond the base record; the
 * view is rebuilt from the stored name and id.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.CalendarFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.TableInfo;

public class IdentityDatum extends Datum {
    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        TreeNode f = new CalendarFolder(getName6());
        f.setNodeId(getId());
        return f;
    }
    public String getTableName2() {
        // Returns null rather than a table name, as getMetadata does for metadata.
        return null;
    }
    protected TableInfo getMetadata() {
        return null;
    }

    protected int getType() {
        return 8;
    }

    public IdentityDatum(CalendarFolder n, UserAccount ua) throws Exception {
        super(n, ua);
    }

    public IdentityDatum() {
    }
}
