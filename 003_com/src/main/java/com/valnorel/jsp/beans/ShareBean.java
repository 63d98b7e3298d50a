/*
 * Prepares a JSP page for one share: DatumServlet URLs, the share's name, flags and ACL password
 * checks. setPageContext must be called first. It creates the encoder with the servlet and its
 * menu items and stores one URL before any share ID is set. setSourceBean keeps the ShareData and
 * adds its ID, then stores three URLs, the stored and localized names, a type flag read from a
 * page attribute, a new-share flag and one last URL. isPasswordUseful and isPasswordRequired test
 * the current user against the share's ACLs, using the ShareData kept by setSourceBean.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.DatumServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ShareBean extends DynamicBean
{
   protected SessionUrlEncoder      reqparams;
   /**
    * Set by setSourceBean and read by both password methods, so those methods need setSourceBean
    * to have run.
    */
   private ShareData sharedata;
   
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
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars("")),
      decodeString(toScrambledChars(""))
   };

   @Override
   public void setPageContext(PageContext context) throws Exception
   {
      super.setPageContext(context);

      
      reqparams = new SessionUrlEncoder(pageContext);
      reqparams.setServlet(DatumServlet.servletName);
      reqparams.setMenuItems(DatumServlet.menuItems);
      reqparams.setParameter($_strs[15], $_strs[17]);
      put($_strs[18], reqparams.getUrl());
   }

   public void setSourceBean(ShareData data) throws Exception
   {
      this.sharedata = data;

      // Added after the URL stored in setPageContext, so only the URLs built from here on carry
      // the share ID.
      reqparams.setParameter($_strs[4], Long.toString(data.ID));

      reqparams.setParameter($_strs[15], $_strs[5]);
      put($_strs[13], reqparams.getUrl());

      reqparams.setParameter($_strs[15], $_strs[1]);
      put($_strs[3], reqparams.getUrl());

      reqparams.setParameter($_strs[15], $_strs[14]);
      put($_strs[12], reqparams.getUrl());


      //  the share name as stored
      String language = BaseServlet.getUserLanguage(pageContext.getSession());
      String shareName = data.shareName;
      put($_strs[9], shareName);

      //  the share name, looked up in the catalog when the request has a MIME type
      String mimeType = BaseServlet.getMimeTypeForRequest((HttpServletRequest)pageContext.getRequest());
      // Without a MIME type, both names put here are the stored name.
      if(mimeType != null)
         shareName = MessageCatalog.getScopedString(language, mimeType, shareName);
      put($_strs[11], shareName);



      // findAttribute searches the page, request, session and application scopes in turn.
      String docname = (String)pageContext.findAttribute($_strs[7]);
      // When the attribute is missing, the method stops here; the URLs and names put above stay in
      // place.
      if(docname == null) throw new Exception($_strs[10]);
      int type = DatumFactory.indexOfName(docname);

      // True only when indexOfName returns 4 for the attribute's value.
      put($_strs[2], (type == 4) ? true : false );

      // True when the share's ID is 0.
      put($_strs[16], (sharedata.ID == 0) ? true : false);


      reqparams.setParameter($_strs[15], $_strs[8]);
      put($_strs[6], reqparams.getUrl());
   }

   /**
    * Returns true at the first ACL that has a password and does not allow the current user. With
    * ACLs [no password, password that denies], for example, it returns true on the second. An
    * empty ACL map gives false.
    */
   public boolean isPasswordUseful() throws Exception
   {
      int flag = DynamicBean.flag;

      // load the current user
      UserKey uk  = (UserKey)pageContext.findAttribute($_strs[0]);
      // The account is loaded through DatabaseManager, using the UserKey found in a page-visible
      // attribute.
      UserAccount user = DatabaseManager.getHandler().getAccount(uk);

      // Loop through the ACL list
      for (ACLDatum acl : (Collection<ACLDatum>) sharedata.getAcls().values())
      {
         if(acl.getPassword() != null && !(acl.isAllowed(user)))
         {
              return true;
         }
         // When DynamicBean.flag is nonzero, only the first ACL is checked.
         if (flag != 0) break;
      }

      // no ACL that denies the user has a password
      return false;
   }

   /**
    * Returns true unless some ACL allows the user, so an empty ACL map means a password is
    * required.
    */
   public boolean isPasswordRequired() throws Exception
   {
      int flag = DynamicBean.flag;

      // load the current user
      UserKey uk  = (UserKey)pageContext.findAttribute($_strs[0]);
      UserAccount user = DatabaseManager.getHandler().getAccount(uk);

      for (ACLDatum acl : (Collection<ACLDatum>) sharedata.getAcls().values())
      {
         // Now, check to see if any of the acl's permit access to this user.
         if( acl.isAllowed(user) ) return false;
         // The same early stop as in isPasswordUseful applies when DynamicBean.flag is nonzero.
         if (flag != 0) break;
      }
      
      return true;
   }



   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x2F;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // The key depends on n1 % 5: position 3 uses 0x0A, and position 5 wraps back to 0x15.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x15; 
               break;

            case 1:
               nseed = 0x4C; 
               break;

            case 2:
               nseed = 0x4B; 
               break;

            case 3:
               nseed = 0x0A; 
               break;

            default:
               nseed = 0x2F; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      // Interned so that equal constants share one instance.
      return new String(cline).intern();
   }
}
