/*
 * Plain holder for one request's user key, path and remote address.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.UserKey;

public class ContextData {
    public UserKey userKey;
    public String requestPath;
    public String remoteAddress;
}
