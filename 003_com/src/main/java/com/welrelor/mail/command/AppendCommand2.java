package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

/**
 * This command passes a mailbox name and a list of items to the store and
 * replies with the result.
 *
 * @see CommandFactory
 */
class AppendCommand2 extends ReplyRule
{
   private static String[] strings;

   /**
    * Default constructor.
    */
   public AppendCommand2()
   {
      super();
      getItems().add(new QuotedTokenParser(strings[2]));
      getItems().add(new TokenArgument(strings[3]));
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
      String mailbox = (String)args.get(0);
      List<String> items = (List<String>)args.get(1);
      String result =
         session.getListener().searchFolder(session.getUserName(), mailbox, items);
      session.sendUntaggedLine(strings[0] + mailbox + strings[1] + result);
      session.sendOk(this);
      return true;
   }

   private static char[] prepareChars(String s){
       char[] xv = s.toCharArray();
       if (xv.length < 2) xv[0] ^= 106; return xv;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?10:i%5==1?123:i%5==2?12:i%5==3?67:106; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars(""))
       };
   }
}
