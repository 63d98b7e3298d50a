/*
 * Builds UserGroupServlet URLs for a JSP page about one user group. setPageContext creates the
 * encoder with the servlet's menu items and name. It stores two URLs that differ only in the value
 * of parameter $_strs[4]. setSourceBean, which needs that encoder, adds the group's name as a
 * parameter, stores three more URLs that carry it, and stores a flag for a blank name.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.UserGroupServlet;

import javax.servlet.jsp.PageContext;

/**
 * Represents a particular user group for Freedom.
 *
 */
public class UserGroupBean extends DynamicBean
{
   protected SessionUrlEncoder reqparams;   
   
   /**
    * Parameter names, parameter values and put keys, read by index.
    */
   private static String[] $_strs = 
   {
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars(""))

   };
    
   public UserGroupBean()
   {
      super();
   }

   @Override
   public void setPageContext(PageContext context) throws Exception
   {
      super.setPageContext(context);

      reqparams = new SessionUrlEncoder(pageContext);
      reqparams.setMenuItems(UserGroupServlet.menuItems);
      reqparams.setServlet(UserGroupServlet.servletName);

      reqparams.setParameter($_strs[4], $_strs[3]);
      put($_strs[2], reqparams.getUrl());

      reqparams.setParameter($_strs[4], $_strs[1]);
      put($_strs[0], reqparams.getUrl());

   }

   public void setSourceBean(UserGroupDatum ugd) throws Exception
   {
      // Set before the three URLs below so that each carries the group name; the two URLs from
      // setPageContext do not.
      reqparams.setParameter($_strs[10], ugd.getName());

      reqparams.setParameter($_strs[4], $_strs[5]);
      put($_strs[8], reqparams.getUrl());

      reqparams.setParameter($_strs[4], $_strs[7]);
      put($_strs[6], reqparams.getUrl());

      reqparams.setParameter($_strs[4], $_strs[12]);
      put($_strs[9], reqparams.getUrl());

      // true when the group name is blank
      put($_strs[11], ugd.getName().trim().length()==0);
   }

   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x4B;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // The key index is n1 % 5; position 8, for example, gives 3 and so key 0x2F.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x78; 
               break;

            case 1:
               nseed = 0x11; 
               break;

            case 2:
               nseed = 0x73; 
               break;

            case 3:
               nseed = 0x2F; 
               break;

            default:
               nseed = 0x4B; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      // Interned so that equal constants share one String instance.
      return new String(cline).intern();
   }
}
