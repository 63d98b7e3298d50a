/*
 * Leaves the selected folder: the store is given the current folder for the session's last line,
 * the state drops to AUTHENTICATED, and the selection is cleared before the completion reply is
 * sent.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.ConnectionState;

import java.util.List;

/**Saves the selected folder, deselects it and returns the session to the
 * authenticated state.*/
class ForwardCommand extends StateCommand
{
    protected boolean run(CommandContext context, ClientSession2 session, List args) throws Exception
    {
        // The extra access check runs only for folders flagged as having no inferiors.
        if (session.getSelectedFolder().isNoInferiors()) {
            session.getSelectedFolder().checkAccess(session);
        }

        // Placed before selectFolder(null), so the folder passed to the store is still the
        // selected one.
        session.getStore().setSelectedFolder(session.getLastLine(), session.getSelectedFolder());
        session.setState(ConnectionState.AUTHENTICATED);
        session.selectFolder(null);
        session.processCommand(this);
        return true;
    }

    public boolean isRecordable()
    {
        return false;
    }
}
