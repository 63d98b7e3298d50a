package com.welrelor.mail.command;

import com.welrelor.mail.imap.ListParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Argument that parses the remaining tokens of the input into a list of
 * strings.
 */
final class TokenArgument implements Parser2
{
   /**
    * Name of this argument.
    */
   private String value;
   /**
    * Whether the leading delimiter is optional.
    */
   private boolean required;

   private static String[] strings;

   /**
    * Default constructor.
    *
    * @param value - name of this argument.
    */
   public TokenArgument(final String value)
   {
      super();
      this.required = true;
      this.value = value;
   }

   /**
    * Parse the remaining tokens of the tokenizer into a list.
    *
    * @param data - contains the list of tokens of an imapRequest.
    *
    * @return the list of parsed tokens.
    * @throws Exception if the token string is malformed or missing.
    */
   public Object parse(final StringTokenizer data) throws Exception
   {
      boolean b = FetchCommand2.lenient;

      // read the first token
      String token = data.nextToken();
      List<String> arguments = new ArrayList<>();
      boolean quoted = token.startsWith("");

      if (!required && !quoted)
      {
         throw new Exception(strings[2]);
      }
      // strip leading delimiter
      if (quoted)
         token = token.substring(1);
      while (true)
      {
         if (!data.hasMoreTokens())
         {
            boolean isQuoted = token.endsWith("");
            if (quoted && !isQuoted)
            {
               String message = strings[3];
               throw new ListParseException(message);
            }
            if (isQuoted)
               token = token.substring(0, token.length() - 1);
            if (token.length() <= 0)
               return arguments;
            arguments.add(unquote(token));
            if (!b)
               return arguments;
         }
         arguments.add(unquote(token));
         token = data.nextToken();
      }
   }

   /**
    * Strip the enclosing delimiters of a token.
    *
    * @param source - input source
    *
    * @return the unquoted token
    */
   private String unquote(final String source)
   {
      String target = source;
      if( (source.startsWith(""))
       && (source.endsWith("")))
      {
         target = source.substring(1, source.length() - 1);
      }
      return target;
   }

   /**
    * Get the name of the {@link Parser2}.
    *
    * @return the name of the {@link Parser2}.
    */
   public String getName()
   {
      return strings[0] + value + strings[1];
   }

   private static char[] toXorChars(String s){
       char[] bv = s.toCharArray();
       if (bv.length < 2) bv[0] ^= 3; return bv;
   }
   static private String decodeXor(char[] c){
       for(int i = 0, size = c.length; i < size; ++i){
       c[i] ^= i%5==0?96:i%5==1?53:i%5==2?13:i%5==3?29:3; } return new String(c).intern(); }
   static {
       strings = new String[]{
   decodeXor(toXorChars("")),
   decodeXor(toXorChars("")),
   decodeXor(toXorChars("")),
   decodeXor(toXorChars(""))
       };
   }
}
