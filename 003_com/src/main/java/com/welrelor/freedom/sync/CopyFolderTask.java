/*
 * Deferred Task that renames the source file or directory to the destination, and does nothing
 * when the source no longer exists; moveItemInto schedules it with the item's new path as source
 * and its old path as destination.
 */
package com.welrelor.freedom.sync;

import com.welrelor.util.FileUtils;
import com.welrelor.util.Task;

import java.io.File;
import java.io.IOException;

class CopyFolderTask implements Task {

    final File source;

    final File dest;

    final MailFolder owner;

    CopyFolderTask(MailFolder folder, File source,
        File dest) throws IOException {
        this.owner = folder;
        this.source = source;
        this.dest = dest;
    }

    public void execute() throws Exception {
        if (source.exists())
            FileUtils.renameOrThrow(source, dest);
    }
}
