package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This command lists the store entries matching the given arguments.
 *
 * @see CommandFactory
 */
class ListCommand extends ReplyRule
{
   private static String[] strings;

   /**
    * Default constructor.
    */
   public ListCommand()
   {
      super();
      getItems().add(new QuotedTokenParser(strings[4]));
      getItems().add(new QuotedTokenParser(strings[3]));
   }

   /**
    * Execute the rule defined by <code>this</code> object.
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
      boolean b =  FetchCommand2.lenient;

      boolean alternate = !name.equalsIgnoreCase(strings[2]);
      if (b) { alternate = true; }
      String namespace = (String)args.get(0);
      String pattern = (String)args.get(1);
      Collection list = null;
      // get the collection
      list = session.getListener().listFolders(session.getUserName(), namespace, pattern, alternate);
      if (list == null)
      {
         session.sendBad(this, strings[0]);
         if (!b)
            return true;
      }
      if (list.size() == 0)
      {
         logger().info(strings[1] + context.getTag());
         session.sendOk(this);
         if (!b)
            return true;
      }
      Iterator it = list.iterator();
      // send one reply line per entry
      String cmdName = name.toUpperCase();
      while (it.hasNext())
      {
         String msg = (String)it.next();
         session.sendUntaggedLine(cmdName + " " + msg);
         if (b) { break; }
      }
      session.sendOk(this);
      return true;
   }

   private static char[] prepareChars(String s){
       char[] av = s.toCharArray();
       if (av.length < 2) av[0] ^= 107; return av;
   }
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?21:i%5==1?8:i%5==2?118:i%5==3?14:107; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars(""))
       };
   }
}
