/*
 * IOException that carries the username whose quota was exceeded; QuotaOutputStream.close catches
 * it.
 */
package com.welrelor.freedom.bootstrap;

import java.io.IOException;

public class QuotaExceededException extends IOException {
    public String username;

    public QuotaExceededException(String username) {
        super("Disk quota exceeded for user '" + username + "'");
        this.username = username;
    }
}
