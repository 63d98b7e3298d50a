/*
 * Exposes one contact to the tag body as page attributes. doStartTag finds a ContactDatum by name
 * in any scope and copies every contact field under a prefixed name. It then derives the display
 * name, two e-mail flags and formatted addresses, the id, image and user flags, a primary phone
 * and a new-contact flag. Finally it builds four contact-servlet URLs that differ only in one
 * parameter. Any failure, including a missing datum, is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactTag extends TagSupport {
    public int doStartTag() throws JspException {
	try {
	   // findAttribute searches page, request, session and application scope in turn; when nothing
	   // is found datum is null and the next line throws, which the catch turns into a
	   // JspTagException.
	   ContactDatum datum = (ContactDatum) pageContext.findAttribute(strings[15]);
	   // The cast throws ClassCastException when the parent is of another type; a null parent
	   // passes and is handled when the folder parameter is set below.
	   ContactsFolderDatum parent = (ContactsFolderDatum) datum.getAParent();

	   // Each field value is stored under strings[2] joined to that field's name, giving one
	   // attribute per entry of ContactFields.fieldNames.
	   for (int i = 0; i < ContactFields.fieldNames.length; ++i)
	      pageContext.setAttribute(strings[2] + ContactFields.fieldNames[i],
				       datum.getField(ContactFields.fieldNames[i]));

	   // The format is read from the current session, and the resulting name is reused in both
	   // full-address strings below.
	   String displayName = datum.getDisplayName(BaseServlet.getDisplayNameFormat(pageContext.getSession()));
	   pageContext.setAttribute(strings[5], displayName);

	   // A field counts as present only when emptyToNull gives a non-null result, so an empty
	   // value sets the flag to false.
	   boolean hasEmail=
	      TextUtils.emptyToNull(datum.getField(strings[11])) != null;
	   pageContext.setAttribute(strings[6], Boolean.valueOf(hasEmail));
	   boolean hasEmail2=
	      TextUtils.emptyToNull(datum.getField(strings[9])) != null;
	   pageContext.setAttribute(strings[21], Boolean.valueOf(hasEmail2));

	   // Each full address joins the display name, the separator strings[19], the raw field value
	   // and a closing '>'; it is built even when the address is absent, and the flags above tell
	   // the page which case applies.
	   pageContext.setAttribute(strings[16],
				    displayName + strings[19] +
				    datum.getField(strings[11]) + '>');
	   pageContext.setAttribute(strings[7],
				    displayName + strings[19] +
				    datum.getField(strings[9]) + '>');

	   pageContext.setAttribute(strings[13], new Long(datum.getId()));
	   pageContext.setAttribute(strings[4], new Boolean(datum.hasImage()));

	   pageContext.setAttribute(strings[26], new Boolean(datum.isFreedomUser()));

	   // Takes the first of three fields that is non-null after emptyToNull; for example,
	   // strings[29] empty and strings[22] set gives the strings[22] value. If all three are
	   // empty, the value stored is what nullToEmpty returns for null.
	   String primaryPhone = TextUtils.emptyToNull(datum.getField(strings[29]));
	   if (primaryPhone == null)
	      primaryPhone = TextUtils.emptyToNull(datum.getField(strings[22]));
	   if (primaryPhone == null)
	      primaryPhone = TextUtils.emptyToNull(datum.getField(strings[27]));
	   primaryPhone = TextUtils.nullToEmpty(primaryPhone);
	   pageContext.setAttribute(strings[10], primaryPhone);

	   // An id of 0 is taken to mean a new contact.
	   Boolean isNew = new Boolean(datum.getId() == 0);
	   pageContext.setAttribute(strings[18], isNew);

	   // retainOnly limits the parameters the builder carries to ContactsServlet.searchFieldKeys
	   // before the contact id and folder are added.
	   SessionUrlBuilder qu = new SessionUrlBuilder(this, pageContext);
	   qu.setUrl(ContactsServlet.servletName);
	   qu.retainOnly(ContactsServlet.searchFieldKeys);

	   qu.setParam(strings[3], Long.toString(datum.getId()));
	   // Without a parent folder the folder parameter is still set, to an empty string, so every
	   // link carries the same set of parameters.
	   if (parent != null) {
	      qu.setParam(strings[12], Long.toString(parent.getId()));
	   }
	   else
	      qu.setParam(strings[12], "");
	   // One builder serves all four URLs and only strings[20] changes between toUrl calls, so
	   // each setParam must stay directly before its own toUrl.
	   qu.setParam(strings[20], strings[25]);
	   pageContext.setAttribute(strings[0], qu.toUrl());

	   qu.setParam(strings[20], strings[1]);
	   pageContext.setAttribute(strings[23], qu.toUrl());

	   qu.setParam(strings[20], strings[14]);
	   pageContext.setAttribute(strings[17], qu.toUrl());

	   qu.setParam(strings[20], strings[8]);
	   pageContext.setAttribute(strings[28], qu.toUrl());

	} catch (Exception ex) {
	   // The exception is logged first because only its message text is carried into the
	   // JspTagException.
	   AbstractLogger.getInstance().logException(0, ex);

	   throw new JspTagException(strings[24] + ex.getMessage());
	}

	// The body is written straight to the page output, with all the attributes above visible to
	// it.
	return EVAL_BODY_INCLUDE;
    }

/**
 * Attribute names, parameter names and values, the separator and the error prefix, read by index
 * in doStartTag; reordering entries changes which key each value uses.
 */
private static String[]strings={
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
};

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x52;return cs;}

/**
 * XORs each char in place with a five-entry key cycled by position, then returns the interned
 * string.
 */
private static String decode(char[] cs){
for(int i=0,n=0,value[]={71,8,25,75,82},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
