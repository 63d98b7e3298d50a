/*
 * Publishes the contact stored under "Base_Item" to the page. Every field listed in
 * ContactFields.FIELD_NAMES becomes "contact_<field>", alongside derived values such as the full
 * name, the e-mail line, the primary phone and several flags. It then builds ContactServlet links
 * for deleting, editing, viewing and updating that contact, all sharing one IDItem and IDFolder
 * and differing only in Action. Any failure, such as a missing contact or a parent that is not a
 * ContactFolder, is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.ContactFolder;
import com.welrelor.freedom.model.ContactFields;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            Contact contact = (Contact)pageContext.findAttribute("Base_Item");
            // A null parent passes the cast and leads to IDFolder 0 below.
            TreeNode folder= (ContactFolder) contact.getParentNode();
            for(int i=0;i<ContactFields.FIELD_NAMES.length;i++) {
                pageContext.setAttribute("contact_" +ContactFields.FIELD_NAMES[i], contact.getAttribute(ContactFields.FIELD_NAMES[i]));
            }
            String fullName = contact.getFullName();
            pageContext.setAttribute("contact_fullname", fullName);
            String email=contact.getAttribute("email");
            // An e-mail made only of blanks counts as none, so hasemail is false for it.
            boolean hasEmail=TextUtil.nullIfBlank(email)!=null;
            pageContext.setAttribute("contact_hasemail", new Boolean(hasEmail));
            // The line is the full name, a space and the e-mail in angle brackets, built from the
            // raw attribute rather than the blank-checked value.
            pageContext.setAttribute("contact_fullemail", fullName+" <"+contact.getAttribute("email")+'>');
            pageContext.setAttribute("contact_id", new Long(contact.getId()));
            pageContext.setAttribute("contact_hasimage", new Boolean(contact.hasSource()));
            pageContext.setAttribute("contact_isuser", new Boolean(contact.isRegistered()));
            // The primary phone is the first non-blank value of wphone, mobile and phone, in that
            // order; for example, a blank wphone and a set mobile give the mobile number.
            String phone = TextUtil.nullIfBlank(contact.getAttribute("wphone"));
            if(phone==null){
            	phone = TextUtil.nullIfBlank(contact.getAttribute("mobile"));            	
            }
            if(phone==null){
            	phone = TextUtil.nullIfBlank(contact.getAttribute("phone"));            	
            }
            phone = TextUtil.normalize(phone);
            pageContext.setAttribute("contact_primaryphone", phone);
            // Contact id 0 marks an unsaved contact, so isnew is true only then.
            Boolean isnew =new Boolean(contact.getId()==0);
            pageContext.setAttribute("contact_isnew",isnew);
            ServletUrlBuilder bldr = new WapUrlBuilder(this, pageContext);
            bldr.setServletName(ContactServlet.servletName);            
            bldr.retainParameters(ContactServlet.attributeKeys);
            // IDItem and IDFolder are set once here and stay the same for all four links below.
            bldr.setParameter("IDItem",Long.toString(contact.getId()));
            if(folder!=null)
                bldr.setParameter("IDFolder",Long.toString(folder.getId()));
            else
                bldr.setParameter("IDFolder","0");
            bldr.setParameter("Action","DeleteItem");            
            pageContext.setAttribute("contact_linkdelete", bldr.buildUrl());
            bldr.setParameter("Action","EditItem");
            pageContext.setAttribute("contact_linkedit", bldr.buildUrl());
            bldr.setParameter("Action","ViewItem");
            pageContext.setAttribute("contact_linkview", bldr.buildUrl());
            bldr.setParameter("Action","UpdateContact");            
            pageContext.setAttribute("contact_linkupdate", bldr.buildUrl());
            return EVAL_BODY_INCLUDE;
        }
        catch(Exception ex) {
            LeveledLogger.getInstance().log(0,ex);
            throw new JspTagException("ContactTag: " + ex.getMessage());
        }
    }
}
