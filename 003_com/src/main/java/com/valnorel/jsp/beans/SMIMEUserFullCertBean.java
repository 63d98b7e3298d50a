/*
 * Builds CertificateServlet URLs for a JSP page and stores them on the bean with put. The bean
 * also gives access to one certificate and to the user's certificate list. setPageContext must run
 * first: it creates the SessionUrlEncoder, clears it, points it at CertificateServlet and stores
 * five URLs that differ only in the value of parameter $_strs[4]. setSourceBean then keeps the
 * certificate, adds its ID to the same encoder and stores five more URLs.
 * getPropertyDecoratedObject returns the kept certificate, and getCerts asks FullCertService for
 * every full certificate of the current user.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.FreedomSMIMEFullCert;
import com.welrelor.freedom.service.FullCertService;
import com.welrelor.freedom.web.CertificateServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.util.WrappedException2;

import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class SMIMEUserFullCertBean extends DynamicBean implements PropertyDecorated 
{
   /**
    * Shared by setPageContext and setSourceBean, so parameters set earlier stay on the encoder and
    * appear in the URLs built later.
    */
   protected SessionUrlEncoder           reqparams;   
   protected FreedomSMIMEFullCert           cert;
   
   /**
    * Parameter names, parameter values and put keys, looked up by index; every entry is built once
    * when the class loads.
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

   public SMIMEUserFullCertBean()
   {
      super();
   }

   @Override
   public void setPageContext(PageContext context) throws Exception
   {
      super.setPageContext(context);

      reqparams = new SessionUrlEncoder(pageContext);
      // Cleared before the base URL is set, so the page-level URLs carry no leftover parameters.
      reqparams.clearParams();
      reqparams.setBaseUrl(CertificateServlet.servletName);

      reqparams.setParam($_strs[4], $_strs[21]);
      put($_strs[15], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[12]);
      put($_strs[14], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[20]);
      put($_strs[16], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[18]);
      put($_strs[13], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[19]);
      put($_strs[17], reqparams.toUrl());
   }

   /**
    * Needs the reqparams created by setPageContext; if it is called first, it fails with a
    * NullPointerException.
    */
   public void setSourceBean(FreedomSMIMEFullCert cert) throws Exception
   {
      this.cert = cert;

      // Set once before the five URLs below, so each of them carries the certificate ID; an ID of
      // 42, for example, becomes the text 42.
      reqparams.setParam($_strs[5], Long.toString(cert.getID()));

      reqparams.setParam($_strs[4], $_strs[1]);
      put($_strs[7], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[3]);
      put($_strs[6], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[8]);
      put($_strs[2], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[9]);
      put($_strs[10], reqparams.toUrl());

      reqparams.setParam($_strs[4], $_strs[0]);
      put($_strs[11], reqparams.toUrl());

   }

   public Object getPropertyDecoratedObject()
   {
      return cert;
   }

   public Collection getCerts()
   {
      try
      {
         // values() gives the certificates held in the map that FullCertService returns for the
         // user's key.
         return FullCertService.instance.getFullCerts(getUserKey()).values();
      }
      catch (Throwable e)
      {
         // getCerts declares no checked exception, so any failure, checked or not, leaves this
         // method as WrappedException2.
         throw new WrappedException2(e);
      }
   }

   
   // single-character strings get an extra XOR on their only character
   private static char[] toScrambledChars(String pString)
   {
      char[] chars = pString.toCharArray();
      if (chars.length < 2)
         chars[0] ^= 0x46;
      return chars;
   }

   
   
   // undoes the XOR scrambling of the string constants, cycling through five keys
   private static String decodeString(char[] pcrap)
   {
      int n = 0;
      char[] cline = pcrap;

      // Each position n1 is XORed with the key chosen by n1 % 5; position 6, for example, gives 6
      // % 5 = 1 and so key 0x6D.
      for (int n1 = 0, n2 = ((n = cline.length)); ((n1 < n2)); n1++)
      {
         int nseed = 0; 

         switch(n1 % 5)
         {
            case 0:
               nseed = 0x60; 
               break;

            case 1:
               nseed = 0x6D; 
               break;

            case 2:
               nseed = 0x30; 
               break;

            case 3:
               nseed = 0x01; 
               break;

            default:
               nseed = 0x46; 
         }                   
                             

         cline[n1] ^= nseed;
      }
      // intern makes equal decoded constants share one String instance.
      return new String(cline).intern();
   }
}
