package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

/**
 * This command replies with the current mailbox of the session user.
 *
 * @see CommandFactory
 */
class MailboxCommand extends ReplyRule
{
   private static String[] strings;
   /**
    * Default constructor.
    */
   public MailboxCommand()
   {
      super();
      name = strings[0];
   }

   /**
    * Execute the rule defined by <code>this</code>
    * {@link Command}.
    *
    * @param context - command context
    * @param session - session data
    * @param args - command arguments
    *
    * @return always true
    * @throws Exception if the command execution fails
    */
   @Override
   public boolean apply(final CommandContext context,
                        final ImapSession session,
                        final List args) throws Exception
   {
      String address = session.getListener().getNamespace(session.getUserName());
      session.sendUntaggedLine(strings[1] + address);
      logger().warn(strings[2] + address);
      session.sendOk(context.getCommand());
      return true;
   }

   private static char[] prepareChars(String s){
       char[] bv = s.toCharArray();
       if (bv.length < 2) bv[0] ^= 79; return bv;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?117:i%5==1?111:i%5==2?55:i%5==3?97:79; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars(""))
       };
   }
}
