/*
 * Gives a JSP page two SpellCheckServlet URLs and a table of lexicons. The static block fills one
 * HashMap from fourteen key/value pairs when the class loads; a repeated key would keep only its
 * last value. setPageContext resets a new encoder and points it at the servlet. It then stores two
 * URLs that differ only in the value of parameter $_strs[3], and finally stores the lexicon map.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.SpellCheckServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class SpellCheckBean extends DynamicBean
{
   
   /**
    * Static, so one map serves every instance; setPageContext passes this same object to put
    * rather than building a new map.
    */
   private static Map lexicons;
   private static String defaultLexicon;

   /**
    * Runs once at class load, before any bean is created.
    */
   static
   {
      lexicons = new HashMap();

      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
      lexicons.put(decodeString(toScrambledChars("")), decodeString(toScrambledChars("")));
   }

   protected SessionUrlEncoder reqparams;
   
   /**
    * Parameter names, parameter values and put keys used by setPageContext, read by index.
    */
   private static String[] $_strs = 
   {
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars(""))
   };

   public SpellCheckBean()
   {
      super();
   }

   @Override
   public void setPageContext(PageContext context) throws Exception
   {
      super.setPageContext(context);

      reqparams = new SessionUrlEncoder(pageContext);
      // Called before setServlet and the parameters, so the URLs below are built from a reset
      // encoder.
      reqparams.reset();
      reqparams.setServlet(SpellCheckServlet.servletName);

      reqparams.setParameter($_strs[3], $_strs[5]);
      put($_strs[0], reqparams.getUrl());

      reqparams.setParameter($_strs[3], $_strs[2]);
      // Uses the same parameter name as above with a new value, giving the second URL.
      put($_strs[1], reqparams.getUrl());

      put($_strs[4], lexicons);
   }

   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x41;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // Position n1 is XORed with the key for n1 % 5; position 9, for example, gives 4 and so the
      // default key 0x41.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x6C; 
               break;

            case 1:
               nseed = 0x55; 
               break;

            case 2:
               nseed = 0x78; 
               break;

            case 3:
               nseed = 0x4B; 
               break;

            default:
               nseed = 0x41; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      return new String(cline).intern();
   }
}
