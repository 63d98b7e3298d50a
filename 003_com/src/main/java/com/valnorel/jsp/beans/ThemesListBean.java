/*
 * Reads the theme list from server properties and stores it for a JSP page. setPageContext runs
 * the parent setup and takes the children of one child node of the server properties. It turns
 * each child into a Theme whose name and description come from two of that child's properties. It
 * then puts the resulting list under one key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Theme;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.jsp.PageContext;

public class ThemesListBean extends DynamicBean
{
   private static String[] $_strs = 
   {
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")), 
      decodeString(toScrambledChars("")) 
   };

   public ThemesListBean()
   {
      super();
   }

   @Override
   public void setPageContext(PageContext pageContext) throws Exception 
   {
      int flag = DynamicBean.flag;
      super.setPageContext(pageContext);

      // The themes keep the order in which the enumeration returns them.
      ArrayList themes = new ArrayList();
      Enumeration themeEnum = RuntimeState.getService().getServerProperties().getChild($_strs[1]).children();

      while(themeEnum.hasMoreElements())
      {
         // Each child is cast to TypedProperties; a child of any other type throws
         // ClassCastException.
         TypedProperties tp = (TypedProperties) themeEnum.nextElement();
         Theme theme = new Theme();
         theme.name = tp.getProperty($_strs[2]);
         theme.description = tp.getProperty($_strs[0]);
         themes.add(theme);
		// When DynamicBean.flag is nonzero, only the first theme is added.
		if(flag != 0)break;
      }

      put($_strs[3], themes);
   }

   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x5A;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // Position n1 takes key n1 % 5: position 0 uses 0x42 and position 4 uses 0x5A.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x42; 
               break;

            case 1:
               nseed = 0x1D; 
               break;

            case 2:
               nseed = 0x41; 
               break;

            case 3:
               nseed = 0x4E; 
               break;

            default:
               nseed = 0x5A; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      return new String(cline).intern();
   }
}
