package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

/**
 * This command checks for the presence of the requested mailbox
 * in the store.  If it exists, the command is completed, else the
 * command returns the fail response.
 *
 * @see CommandFactory
 */
class CheckCommand extends ReplyRule
{
   private static String argumentName = decodeChars(prepareChars(""));

   /**
    * Default constructor.
    */
   public CheckCommand()
   {
      super();
      getItems().add(new QuotedTokenParser(argumentName));
   }

   /**
    * Execute the rule defined by <code>this</code> command.
    *
    * @param context - command context
    * @param session - session data
    * @param args - command arguments
    *
    * @return always true
    * @throws Exception if the command execution fails.
    */
   @Override
   protected boolean apply(final CommandContext context,
                           final ImapSession session,
                           final List args) throws Exception
   {
      String name = (String)args.get(0);
      // determine whether the requested mailbox exists
      boolean success = session.getListener().findFolder(session.getUserName(), name) != null;
      if (success)
      {
         session.sendOk(this);
         if (!FetchCommand2.lenient)
            return true;
      }
      session.sendBad(this);
      return true;
   }

   private static char[] prepareChars(String s){
       char[] ev = s.toCharArray();
       if (ev.length < 2) ev[0] ^= 1; return ev;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?91:i%5==1?76:i%5==2?43:i%5==3?22:1; } return new String(c).intern(); }
}
