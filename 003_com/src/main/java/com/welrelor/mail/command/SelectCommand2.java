package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;
import java.util.Objects;

/**
 * This command renames a mailbox to the new name provided as the final
 * argument.
 *
 * @see CommandFactory
 */
class SelectCommand2 extends ReplyRule
{
   private static String[] strings;

   /**
    * Default constructor.
    */
   public SelectCommand2()
   {
      super();
      getItems().add(new QuotedTokenParser(strings[6]));
      getItems().add(new QuotedTokenParser(strings[7]));
   }
   /**
    * Execute the rule defined by <code>this</code>
    * {@link SelectCommand2}.
    *
    * @param context - command context
    * @param session - session data
    * @param args - command arguments
    *
    * @return always true
    * @throws Exception if the command execution fails.
    */
   @Override
   public boolean apply(final CommandContext context,
                        final ImapSession session,
                        final List args) throws Exception
   {
      boolean b =  FetchCommand2.lenient;
      String source = (String)args.get(0);
      String target = (String)args.get(1);
      if (Objects.equals(session.getSelectedFolder(), source))
      {
         session.sendBad(this, strings[5]);
         return true;
      }
      boolean success =
         session.getListener().rename(session.getUserName(), source, target);
      if (success)
      {
         session.sendOk(this);
         if (!b)
            return true;
      }
      session.sendBad(this, strings[2]);
      logger().warn(strings[1] + source + strings[4] + target +
                    strings[0] + session.getUserName() + strings[3]);
      return true;
   }

   private static char[] prepareChars(String s){
       char[] rv = s.toCharArray();
       if (rv.length < 2) rv[0] ^= 110; return rv;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?35:i%5==1?68:i%5==2?48:i%5==3?60:110; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars(""))
       };
   }
}
