/*
 * Restricts a JSP page to system accounts and gives it one MailServlet URL. setPageContext first
 * runs the parent setup so that getUser works. It then throws FreedomSecurityException, with a
 * message built around the user's qualified name, for any user that is not a system account. Only
 * after that check passes is the URL built and stored.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;

import javax.servlet.jsp.PageContext;

public class SuperAdminBean extends DynamicBean
{
    /**
     * Message parts, a parameter name and value, and a put key, read by index.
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

   public SuperAdminBean()
   {
      super();
   }

   @Override
   public void setPageContext(PageContext c) throws Exception
   {
      super.setPageContext(c);

      // is the current user a superadministrator?
      if (!getUser().isSystemAccount())
         throw new FreedomSecurityException($_strs[4], $_strs[3] + getUser().getQualifiedName() + $_strs[5]);

      // Local to this call; the bean keeps no encoder once the URL is stored.
      SessionUrlEncoder reqparams;

      reqparams = new SessionUrlEncoder(pageContext);
      reqparams.setServlet(MailServlet.servletName);

      reqparams.setParameter($_strs[1], $_strs[2]);
      put($_strs[0], reqparams.getUrl());
   }

   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x6F;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // The keys repeat every five positions: position 2 and position 7 both use 0x4C.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x16; 
               break;

            case 1:
               nseed = 0x06; 
               break;

            case 2:
               nseed = 0x4C; 
               break;

            case 3:
               nseed = 0x25; 
               break;

            default:
               nseed = 0x6F; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      return new String(cline).intern();
   }
}
