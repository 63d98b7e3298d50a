package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapResult;
import com.welrelor.mail.imap.ImapSession;

/**
 * Interface for all imap commands.
 *
 */
public interface Command
{
   /**
    * Get the name of the <code>Command</code>.
    *
    * @return the name of the <code>Command</code>.
    */
   String getName();

   /**
    * Whether the <code>Command</code> is repeatable.
    *
    * @return <code>true</code> if the <code>Command</code> is repeatable.
    */
   boolean isRepeatable();

   /**
    * Check the given result.
    *
    * @param result - current result.
    *
    * @return whether this command accepts the result.
    */
   boolean accepts(ImapResult result);

   /**
    * Execute the <code>Command</code>.
    *
    * @param context - processor context.
    * @param session - current session.
    *
    * @return the outcome of the execution.
    * @throws Exception if the execution fails.
    */
   boolean execute(final CommandContext context, final ImapSession session)
      throws Exception;

}
