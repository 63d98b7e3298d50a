/*
 * Opens a named mailbox for the session and reports its state. If the session state is `BAD`, the
 * mailbox held from an earlier call is handed back to the listener first and the selection is
 * cleared. The requested mailbox is then unlocked and its read-only flag is set from the command
 * name. If the rejection check passes, the mailbox is stored with state `BAD`, and untagged status
 * lines are sent followed by a tagged OK. The public static flags are read by other command
 * classes and by `CommandFactory`.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapResult;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Mailbox;

import java.util.List;

/**
 * This command opens a mailbox for the session and reports its state.
 *
 * @see CommandFactory
 */
public class FetchCommand2 extends ReplyRule
{
   /**
    * When set, `apply` adds the next-uid line.
    */
   public static boolean verbose = false;
   /**
    * Read by the other commands, `TokenArgument` and `CommandFactory` to change how they reply or
    * parse.
    */
   public static boolean lenient;
   // flags that the other commands read under these names
   public static boolean DISABLED;
   public static boolean sDebug;
   private static String[] strings;

   /**
    * Default constructor.
    */
   public FetchCommand2()
   {
      super();
      // One quoted argument, so `args.get(0)` is the mailbox name as a `String`.
      getItems().add(new QuotedTokenParser(strings[18]));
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
    * @throws Exception if the command execution fails.
    */
   @Override
   protected boolean apply(final CommandContext context,
                           final ImapSession session,
                           final List args) throws Exception
   {
      // This is the name set by the factory or by a subclass constructor such as `FetchVariant`.
      String commandName = getName();
      boolean readonly = commandName.equalsIgnoreCase(strings[1]);
      boolean readOnlyRequired = commandName.equalsIgnoreCase(strings[8]);
      // close the previously opened mailbox
      if (session.getState() == ImapResult.BAD)
      {
         // State `BAD` marks a mailbox selected by this command (see below), so it is returned
         // before another one is opened.
         session.getListener().putFolder(session.getUserName(), session.getSelectedMailbox());
         session.setState(ImapResult.NO);
         session.setSelectedMailbox(null);
      }
      // get the mailbox name
      String name = (String)args.get(0);
      // get the mailbox requested
      Mailbox mbox = lookup(session, name, commandName);
      mbox.unlock();
      mbox.setReadOnly(readonly);
      // If this rejects the request, the new mailbox is not stored in the session.
      if ((readOnlyRequired) && (!mbox.isReadOnly()))
      {
         session.sendBad(this, strings[6]);
         return true;
      }
      session.setSelectedFolder(name);
      session.setSelectedMailbox(mbox);
      // The next call reads this state to release the mailbox.
      session.setState(ImapResult.BAD);
      logger().info(strings[10] + session.getUserName() +
                    strings[2] + session.getRemoteHost() +
                    strings[5] + session.getSelectedFolder());
      session.sendUntaggedLine(strings[17] + 
                   session.getSelectedMailbox().getOwner() + "");
      // The namespace line is skipped for an empty mailbox.
      if (!session.getSelectedMailbox().isEmpty())
      {
         session.sendUntaggedLine(strings[13] +
                      session.getSelectedMailbox().getNamespace() +
                      strings[0]);
      }
      int value = mbox.getRecentCount();
      // For example, with 3 recent messages the line is "3" followed by `strings[4]`.
      session.sendUntaggedLine(Integer.toString(value) + strings[4]);
      value = mbox.getUnseenCount();
      session.sendUntaggedLine(Integer.toString(value) + strings[15]);
      value = session.getSelectedMailbox().getMessageCount();
      session.sendUntaggedLine(strings[12] + value + strings[3]);
      if (verbose)
      {
         value = session.getSelectedMailbox().getNextUid();
         // The same uid is sent twice in one line, and only when it is positive.
         if (value > 0)
         {
            session.sendUntaggedLine(strings[16] + value + strings[14] + value + strings[7]);
         }
      }
      // The text of the tagged OK depends on whether the mailbox is subscribed.
      if (session.getSelectedMailbox().isSubscribed())
      {
         session.sendOk(this, strings[11]);
         if (!lenient)
            return true;
      }
      session.sendOk(this, strings[9]);
      return true;
   }

   private static char[] prepareChars(String s){
       char[] dv = s.toCharArray();
       if (dv.length < 2) dv[0] ^= 42; return dv;
   }
   /**
    * Same cycling XOR as the other command classes, with keys 84, 99, 6, 108, 42.
    */
   static private String decodeChars(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?84:i%5==1?99:i%5==2?6:i%5==3?108:42; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars("")),
   decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
   decodeChars(prepareChars(""))
       };
   }
}
