package com.welrelor.freedom.api;

import com.welrelor.freedom.common.UserKey;

/**
 * Told of a change that concerns one user, e.g. a changed preference (group and name).
 */
public interface UserNotifier {
    public void notifyUser(UserKey userKey, String group, String name);

    public void notifyUserWithDetail(UserKey userKey, String group, String name, String detail);
}
