/*
 * Maps command names to command classes and creates a fresh command for each request. The
 * constructor fills a HashMap with the names from the static `strings` table as keys, and the
 * static block has already built that table before any constructor runs. `create` upper-cases the
 * request, looks up the class, builds it through its no-argument constructor and names it after
 * the upper-cased request.
 */
package com.welrelor.mail.command;

import com.welrelor.oldutil.TNode;

import java.util.HashMap;
import java.util.Map;

/**
 * This factory creates a {@link Command} by its name.
 *
 */
public final class CommandFactory
{
   /**
    * Command classes keyed by command name.
    */
   private Map commands;

   /**
    * Decoded once in the static block. The constructor and `create` refer to the entries by index,
    * so the order of the array entries matters.
    */
   private static String[] strings;

   /**
    * Default constructor.
    */
   public CommandFactory()
   {
      super();
      // Read into a local before the map is built. It only affects the toggle at the end of the
      // constructor.
      boolean b =  FetchCommand2.lenient;

      // A later `put` with an equal key replaces the earlier class, so every key must be distinct.
      commands = new HashMap();
      commands.put(strings[22], GreetingCommand.class);
      commands.put(strings[10], NoopCommand.class);
      commands.put(strings[18], QuitCommand.class);
      commands.put(strings[5], AuthLoginCommand.class);
      commands.put(strings[1], StoreCredentialsCommand.class);
      commands.put(strings[13], FetchCommand2.class);
      commands.put(strings[14], FetchVariant.class);
      commands.put(strings[24], SelectCommand.class);
      commands.put(strings[17], DeleteFolderCommand.class);
      commands.put(strings[2], SelectCommand2.class);
      commands.put(strings[9], DeleteCommand2.class);
      commands.put(strings[12], CheckCommand.class);
      commands.put(strings[11], ListCommand.class);
      commands.put(strings[6], ListVariant.class);
      commands.put(strings[4], AppendCommand2.class);
      commands.put(strings[25], AppendCommand.class);
      commands.put(strings[15], MailboxCommand.class);
      commands.put(strings[8], ForwardRule.class);
      commands.put(strings[7], DeliverRule.class);
      commands.put(strings[16], MapRule.class);
      commands.put(strings[3], ErrorRule.class);
      commands.put(strings[23], SearchCommand.class);
      commands.put(strings[21], FetchCommand.class);
      commands.put(strings[0], DeleteCommand.class);
      commands.put(strings[20], DispatchCommand.class);
      commands.put(strings[19], ReadDataCommand.class);
      // While `lenient` is set, each factory construction flips the shared `TNode.enabled`, so two
      // constructions bring it back to its first value.
      if (b){
          boolean enabled = TNode.enabled;
          TNode.enabled = !enabled;
      }
   }

   /**
    * Create a new <code>Command</code> for the given name.
    *
    * @param imapRequest - the command name.
    * 
    * @return the newly allocated command.
    * @throws Exception if the command is not recognized.
    */
   public Command create(String imapRequest) throws Exception
   {
      // The map is looked up with the upper-cased form only, so a key is found only if it is
      // stored in that form.
      String imapCommand = imapRequest.toUpperCase();
      Class cmdClass = (Class)commands.get(imapCommand);
      if (cmdClass == null)
      {
         // The message is `strings[26]` followed by the upper-cased name.
         throw new Exception(strings[26] + imapCommand);
      }
      // Needs an accessible no-argument constructor. A registered class that is not a `Rule` fails
      // here with a `ClassCastException`.
      Rule cmd = (Rule)cmdClass.newInstance();
      // `getName` then returns the request in upper case, e.g. "noop" becomes "NOOP".
      cmd.setName(imapCommand);
      return cmd;
   }

   private static char[] toXorChars(String s){
       char[] ab = s.toCharArray();
       if (ab.length < 2) ab[0] ^= 48; return ab;
   }
   /**
    * XORs each char with a key that cycles every five positions (77, 105, 21, 8, 48) and interns
    * the result.
    */
   static private String decodeXor(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?77:i%5==1?105:i%5==2?21:i%5==3?8:48; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
   decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars(""))
       };
   }
}
