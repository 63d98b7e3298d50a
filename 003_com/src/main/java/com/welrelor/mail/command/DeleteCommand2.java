package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

/**
 * This command deletes a mailbox from the store.
 *
 * @see CommandFactory
 */
class DeleteCommand2 extends ReplyRule
{
   private static String argumentName = 
   decodeChars(prepareChars(""));

   /**
    * Default constructor.
    */
   public DeleteCommand2()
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
      // delete the mailbox
      boolean success = session.getListener().removeMailbox(session.getUserName(), name);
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
       char[] iv = s.toCharArray();
       if (iv.length < 2) iv[0] ^= 22; return iv;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?49:i%5==1?120:i%5==2?98:i%5==3?28:22; } return new String(c).intern(); }
}
