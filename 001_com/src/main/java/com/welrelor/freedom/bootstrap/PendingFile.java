/*
 * Pairs a user account with a temporary file; both start null.
 */
package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.accounts.UserAccount;

import java.io.File;

class PendingFile {
    UserAccount session;
    File tempFile;

    PendingFile(FileStore store) {
    }
}
