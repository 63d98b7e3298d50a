package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.SharedLink;

public class ObjectResolver {
    public static Item resolve(UserAccount account, long[] ids, int typeId, int roleTypeId, int maxDepth) throws Exception {
        // Read once, so every branch sees the same value. When it is nonzero, each shortcut stores
        // a result but falls through to the general lookup.
        int flag = RuntimeState.interruptFlag;
        Item result;
        resolved: {
            if (ids.length == 1 && typeId == 2) {
                result = DatabaseManager.getObject(ids[0], typeId);
                if (flag == 0) break resolved;
            }
            if (ids.length == 2 && typeId == 2 && roleTypeId == 1) {
                result = DatabaseManager.getObject(ids[1], roleTypeId);
                if (flag == 0) break resolved;
            }
            // ids needs at least two elements here, or ids[1] throws
            // ArrayIndexOutOfBoundsException. A one-id call reaches this line whenever typeId is
            // not 2.
            Item source = DatabaseManager.findObjectForUser(account, ids[1], typeId);
            if (source == null)
                throw new FreedomObjectNotFoundException(ids[1]);
            if (source instanceof SharedLink)
                source = ((SharedLink) source).resolveLink(maxDepth);
            UserAccount res_a = source.resolve();
            if (ids.length > 2) {
                // With ids {a, b, c}, b picks the source and c is searched for under res_a. When
                // the flag is nonzero, the source itself is returned instead.
                result = DatabaseManager.findObjectForUser(res_a, ids[ids.length - 1], roleTypeId);
                if (flag != 0) result = source;
            } else
                result = source;
        }
        if (result == null) throw new FreedomObjectNotFoundException();
        return result;
    }
}
