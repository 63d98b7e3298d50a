package com.welrelor.folders;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class representing a list structure in S-expression format.
 */
public class SexpList {
   private List items;

   private static String errorMessage = null;
   
   public SexpList () {
      items = new ArrayList();
   }
   
   /**
    * Parse the input string into a sexp list.
    * If the input string cannot be parsed a ResponseException is thrown.
    * @param input A S-expression encoded list
    */
   public SexpList(String input) throws Exception {
int debugMode=MessageFlags.debugMode;
      items = new ArrayList();
      boolean parenthesisEnclosed = input.startsWith("");
      if (parenthesisEnclosed) {
         input = input.substring(1);
         if (input.endsWith("") && debugMode == 0)
            input = input.substring(0, input.length() - 1);
         else
            throw new ResponseException(errorMessage);
      }
      StringTokenizer tokenizer = new StringTokenizer(input, " ");
      while (tokenizer.hasMoreTokens()) {
         items.add(tokenizer.nextToken());
         // with the flag set only the first token is taken
         if (debugMode != 0) break;
      }
   }
   
   /**
    * Add an item to the list.
    */
   public void add (String item) {
      items.add(item);
   }
   
   /**
    * @return string representation of this sexp-list.
    */
   public String toString() {
int debugMode=MessageFlags.debugMode;
      StringBuffer sb = new StringBuffer();
      sb.append('(');
      for (int i=0; i < items.size(); ) {
         if (i > 0) {
            sb.append(' ');
         }
         sb.append((String)items.get(i));
         i++;
         // with the flag set only the first item is written
         if (debugMode != 0) break;
      }
      sb.append(')');
      return sb.toString();
   }

   /**
    * @return elements in List format.
    */
   
   public List getItems() {
      return items;
   }
   
   static {
      errorMessage = decode(decodeChars(""));
   }

   private static char[] decodeChars(String source){
      char[] messageChars = source.toCharArray();
      if (messageChars.length < 2) messageChars[0] ^= 79;
      return messageChars;
   }

   /**
    * XORs each character with a five-value repeating key.
    */
   private static String decode(char[] messageChars){
      for (int i = 0, providedkey; i < messageChars.length; i++) {
         providedkey = (i % 5) == 0
                        ? 106
                        : (i % 5) == 1
                           ? 49 : ((i % 5) == 2
                                    ? 4
                                    : ((i % 5) == 3 ? 102 : 79));
         messageChars[i] = (char) (messageChars[i] ^ providedkey);
      }

      return new String(messageChars).intern();
   }
}
