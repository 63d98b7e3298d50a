/*
 * Copies one contact onto the page so a tag body can render it. doStartTag finds a ContactDatum
 * under a fixed name in any scope and stores each field under a prefixed name. It then stores
 * values derived from the contact: display name, email flags and name-plus-address strings, id,
 * image and user flags, a primary phone, a new-contact flag and four links to ContactsServlet. All
 * attributes are set before the body runs, so the body must come after the contact is placed in a
 * scope. Any failure is logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ContactTag extends TagSupport
{
	/**
	 * doStartTag reads these entries only by fixed index, as numbered in the trailing comments, so
	 * inserting or removing an entry shifts every later lookup.
	 */
	private static String[] labels =
	{
		decode(prepare("")),		      						/*-----  0 -----*/
		decode(prepare("")),								 	/*-----  1 -----*/
		decode(prepare("")),						 				/*-----  2 -----*/
		decode(prepare("")),								 	/*-----  3 -----*/
		decode(prepare("")),									 	/*-----  4 -----*/
		decode(prepare("")), 											/*-----  5 -----*/
		decode(prepare("")),									/*-----  6 -----*/	
		decode(prepare("")),											/*-----  7 -----*/
		decode(prepare("")),		/*-----  8 -----*/
		decode(prepare("")),									      /*-----  9 -----*/
		decode(prepare("")),									    /*----- 10 -----*/
		decode(prepare("")),										  /*----- 11 -----*/
		decode(prepare("")),										    /*----- 12 -----*/
		decode(prepare("")),									    /*----- 13 -----*/
		decode(prepare("")),									 /*----- 14 -----*/
		decode(prepare("")),									     /*----- 15 -----*/
		decode(prepare("")),											 /*----- 16 -----*/
		decode(prepare("")),									 /*----- 17 -----*/
		decode(prepare("")),									  /*----- 18 -----*/
		decode(prepare("")),									  /*----- 19 -----*/
		decode(prepare("")),                         /*----- 20 -----*/
		decode(prepare("")),                         /*----- 21 -----*/
		decode(prepare("")),                              /*----- 22 -----*/
		decode(prepare("")),                                   /*----- 23 -----*/
		decode(prepare("")),               /*----- 24 -----*/
		decode(prepare("")),               /*----- 25 -----*/
		decode(prepare("")),                 /*----- 26 -----*/
		decode(prepare("")),                                             /*----- 27 -----*/
		decode(prepare("")),                                        /*----- 28 -----*/
		decode(prepare("")),                                           /*----- 29 -----*/
		decode(prepare("")),                                        /*----- 30 -----*/
	};
	
	public int doStartTag() throws JspException
	{
		boolean devMode = ThemeResTag.devMode;
		try
		{
			// findAttribute searches page, request, session and application scope in that order;
			// if no scope holds the name, contact is null and the first use throws, which the
			// catch reports.
			ContactDatum contact = (ContactDatum) pageContext.findAttribute(labels[17]);
			for (int i = 0; i < ContactFields.fieldNames.length; i++)
			{
				// Each name in ContactFields.fieldNames gets its own attribute, so a body can read
				// any single field by prefix plus field name.
				pageContext.setAttribute(labels[7] + ContactFields.fieldNames[i], contact.getField(ContactFields.fieldNames[i]));
				if (devMode) break;
			}
			// The display name depends on the language stored for the session's user.
			String fullName = contact.getDisplayName(BaseServlet.getUserLanguage(pageContext.getSession()));
			pageContext.setAttribute(labels[27], fullName);
			boolean hasEmail = StringUtils.blankToNull(contact.getField(labels[2])) != null;
			pageContext.setAttribute(labels[1], Boolean.valueOf(hasEmail));
         boolean hasEmail2 = StringUtils.blankToNull(contact.getField(labels[29])) != null;
         pageContext.setAttribute(labels[26], Boolean.valueOf(hasEmail2));
			// Both combined strings are built even when an address is blank; the body must check
			// the has-email flags above before using them.
			pageContext.setAttribute(labels[25], fullName + labels[16] + contact.getField(labels[2]) + '>');
         pageContext.setAttribute(labels[24], fullName + labels[16] + contact.getField(labels[29]) + '>');
         pageContext.setAttribute(labels[28], new Long(contact.getId()));
			pageContext.setAttribute(labels[6], new Boolean(contact.hasImage()));
			pageContext.setAttribute(labels[4], new Boolean(contact.isFreedomUser()));
			
			// The phone comes from the first of three fields in this order whose value blankToNull
			// does not turn into null; when none qualifies, null is passed to nullToEmpty before
			// storing.
			String _primaryPhone = StringUtils.blankToNull(contact.getField(labels[10]));
			if (_primaryPhone == null)
				_primaryPhone = StringUtils.blankToNull(contact.getField(labels[23]));
			if (_primaryPhone == null)
				_primaryPhone = StringUtils.blankToNull(contact.getField(labels[13]));
			String primaryPhone = StringUtils.nullToEmpty(_primaryPhone);
			pageContext.setAttribute(labels[18], primaryPhone);

         // A contact counts as new only when its id is exactly 0.
         Boolean _isNew = new Boolean(contact.getId() == 0);
         pageContext.setAttribute(labels[30], _isNew);

			// One encoder builds all four links: base URL, retained parameters, the id and the
			// optional text parameter are set once. Each link is read with toUrl right after
			// labels[3] gets a new value, so every setParam and toUrl pair must stay in that
			// order.
			SessionUrlEncoder qb = new SessionUrlEncoder(this, pageContext);
			qb.setBaseUrl(ContactsServlet.servletName);
			qb.retainParams(ContactsServlet.defaultFieldNames);
			qb.setParam(labels[14], Long.toString(contact.getId()));

			// The request parameter is passed into the links under a different name, and only when
			// the request carries it.
			String fultext = pageContext.getRequest().getParameter(labels[11]);
			if (fultext != null) qb.setParam(labels[0], fultext);

			qb.setParam(labels[3], labels[9]);
			pageContext.setAttribute(labels[22], qb.toUrl());

         qb.setParam(labels[3], labels[15]);
         pageContext.setAttribute(labels[21], qb.toUrl());

         qb.setParam(labels[3], labels[12]);
         pageContext.setAttribute(labels[19], qb.toUrl());	

			qb.setParam(labels[3], labels[5]);
			pageContext.setAttribute(labels[20], qb.toUrl());						
		}
		catch (Exception e)
		{
			// Only the message is carried into the JspTagException, so the full stack trace is
			// available only in the log.
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(labels[8] + e.getMessage());
		}
		// The body is written straight to the current output, with the attributes above in place.
		return EVAL_BODY_INCLUDE;
	}


	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= 'P';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		// Each character is XORed with one of five keys chosen by position modulo 5; for example,
		// index 7 uses the key for remainder 2. Interning makes equal results share one String
		// instance.
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? 'Z' : (i % 5 == 1) ? 'o' : (i % 5 == 2) ? '\u001B' : (i % 5 == 3) ? '\u0013' : 'P';
		}		
		return new String(arr).intern();
	}	
}
