/*
 * Replies according to whether the context's folder needs syncing: if it does, the session
 * processes the command normally; otherwise it sends an error reply; true is returned either way.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;

import java.util.List;

/**Command whose answer depends on whether the context's folder needs
 * syncing.*/
class ConditionalCommand extends StateCommand
{
    protected boolean run(CommandContext context, ClientSession2 session, List args) throws Exception
    {
        context.getTokenCount();

        if (context.getFolder().needsSync()) {
            session.processCommand(this);
        }
        else {
            session.sendError(this);
        }
        return true;
    }
}
