/*
 * Deferred Task that asks MailService to fire an insert event for the folder id, passing the child
 * id as a one-element list; moveItemInto schedules it after moving a mail item when the caller
 * asks for an event.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.service.MailService;
import com.welrelor.util.Task;

import java.util.Collections;

class FireInsertEventTask implements Task {

    final long folderId;

    final long childId;

    final MailFolder owner;

    FireInsertEventTask(MailFolder folder, long folderId, long childId)
        throws Exception {
        this.owner = folder;
        this.folderId = folderId;
        this.childId = childId;
    }

    public void execute() throws Exception {
        MailService.instance.fireInsertEvent(folderId,
            Collections.singletonList(new Long(childId)));
    }
}
