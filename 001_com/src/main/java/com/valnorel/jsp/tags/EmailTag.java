/*
 * Exposes one mail message, read from the Base_Item attribute, to the tag body as email_ page
 * attributes: addresses, names, subject, bodies, flags and action links. The static helpers pull
 * display names or addresses out of header-style address strings. doStartTag fills the attributes
 * in one pass, building every link from one URL builder after changing its Action; doEndTag drops
 * the message reference so a reused handler starts empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailTag extends TagSupport
{
	private MailMessage msg;
	
	/**
	 * Returns the trimmed text between the first '<' and the next '>': "Ann <a@b>" gives "a@b".
	 * Without a '<', or without a '>' after it, the line comes back unchanged.
	 */
	static String getMailAddress(String line)
	{
		int b = line.indexOf("<");
		if(b == -1)
			return line;
		
		int e = line.indexOf(">", b);
		if(e == -1)
			return line;
		
		String res = line.substring(b + 1, e).trim();
		return res;
	}
	
	/**
	 * Splits on ';', maps each trimmed part through getSingleNameAddress and joins with "; ":
	 * "\"Ann\" <a@b>; Bob <c@d>" gives "Ann; Bob". The tokenizer skips empty parts, so an empty
	 * line gives an empty result.
	 */
	static String getNameAddress(String line)
	{
		String decoded_line = "";
		StringTokenizer token = new StringTokenizer(line, ";");

		while(token.hasMoreElements())
		{
			String part = token.nextToken().trim();
			if(decoded_line.length() > 0)
				decoded_line += "; ";
	
			decoded_line += getSingleNameAddress(part);
		}
		
		return decoded_line;
	}
	
	/**
	 * A quoted name wins: the trimmed text between the first two double quotes, or the whole line
	 * if the quote never closes. Otherwise the text before '<' is taken only when '<' sits at
	 * index 2 or later, so "Bob <c@d>" gives "Bob" while "A<a@b>" comes back whole.
	 */
	static String getSingleNameAddress(String line)
	{
		String decoded_line = null;
		
		int b = line.indexOf("\"");
		if(b >= 0)
		{
			decoded_line = line.substring(b + 1).trim();
			int e = decoded_line.indexOf("\"");
			if(e >= 0)
				decoded_line = decoded_line.substring(0, e).trim();
			else
				return line;
		}
		else
		{
			b = line.indexOf("<");
			if(b < 2)
				return line;
	
			decoded_line = line.substring(0, b).trim();
		}

		return decoded_line;
	}
	
	public int doStartTag() throws JspException
	{
		try
		{
			// findAttribute searches every scope; a missing or non-MailMessage Base_Item throws
			// here or at first use, and the catch turns it into a JspTagException.
			msg = (MailMessage)super.pageContext.findAttribute("Base_Item");
			String htmlmsg = (String)super.pageContext.findAttribute("Mail_HTML");

			ServletUrlBuilder builder = new WapUrlBuilder(this, super.pageContext);
			builder.setServletName(MailServlet2.servletName);
			builder.retainParameters(MailServlet2.defaultParams);
	
			super.pageContext.setAttribute("email_headers", TextUtil.normalize(msg.folder));

			//sender
			String fromnameaddr = getNameAddress(msg.senderAddress);
			super.pageContext.setAttribute("email_fromname", TextUtil.normalize(fromnameaddr));
			super.pageContext.setAttribute("email_fromemail", TextUtil.normalize(msg.senderAddress));

			//to
			super.pageContext.setAttribute("email_toname", TextUtil.normalize(getNameAddress(msg.bccAddresses)));
			super.pageContext.setAttribute("email_to", TextUtil.normalize(msg.bccAddresses));

			//ccs
			super.pageContext.setAttribute("email_cc", TextUtil.normalize(msg.ccAddresses));

			//bccs
			super.pageContext.setAttribute("email_bcc", TextUtil.normalize(msg.toAddresses));
			super.pageContext.setAttribute("email_hasbcc", new Boolean(msg.toAddresses != null && msg.toAddresses.length() > 0));

			//subject
			String sbj = TextUtil.normalize(msg.subject);
			super.pageContext.setAttribute("email_subject", sbj);

			// A date above zero marks the message as sent; email_date is set only then, so the
			// body should test email_issent before reading it.
			super.pageContext.setAttribute("email_issent", new Boolean( msg.date > 0));
			if(msg.date > 0)
				super.pageContext.setAttribute("email_date", new Date(msg.date));

/*
 * Raw body support: a raw body is stored with a prefix that is stripped here
 */
			boolean isRaw = msg.isHidden();
			String body;
			
			// A raw body drops as many leading characters as the prefix literal has, without
			// checking the prefix is there; a shorter or null encoding throws and surfaces as a
			// JspTagException.
			if(isRaw)
				body = msg.encoding.substring( "{B64B64}".length() );
			else
				body = TextUtil.normalize(msg.encoding);
			
			super.pageContext.setAttribute("email_body", body);
			super.pageContext.setAttribute("email_israwbody", new Boolean(isRaw));
			super.pageContext.setAttribute("email_hashtmlbody", new Boolean(htmlmsg != null));

			// strip a local-file BASE tag from the HTML body
		    if (htmlmsg != null)
			{
		    	String qu = "<BASE \r\nhref=\"file://";
		    	int pos = htmlmsg.indexOf(qu);
		    	if (pos != -1) 
				{
		    		int pos2 = htmlmsg.indexOf('>', pos);
		    		if (pos2 != -1) 
					{
		    			htmlmsg = htmlmsg.substring(0, pos) + htmlmsg.substring(pos2 + 1);
		    		}
		    	}
		    }

			super.pageContext.setAttribute("email_htmlbody", TextUtil.normalize(htmlmsg));
			super.pageContext.setAttribute("email_isread", new Boolean(msg.draft));

			boolean hasAttachments = msg.size > 0;
			super.pageContext.setAttribute("email_hasattachments", new Boolean( hasAttachments) );
			long id = msg.getId();
			super.pageContext.setAttribute("email_id", new Long(id));

			//view
			builder.setParameter("IDItem", Long.toString(msg.getId()));
			// Each link is built right after its Action is set, so all links share IDItem and the
			// retained parameters.
			builder.setParameter("Action", "ViewItem");
			super.pageContext.setAttribute("email_linkview", builder.buildUrl());

			//delete
			builder.setParameter("Action", "Delete");
			super.pageContext.setAttribute("email_linkdelete", builder.buildUrl());

			//mark as spam
			builder.setParameter("Action", "MarkSpam");
			super.pageContext.setAttribute("email_linkmarkasspam", builder.buildUrl());

			//mark as not spam
			builder.setParameter("Action", "MarkNotSpam");
			super.pageContext.setAttribute("email_linkmarkasnotspam", builder.buildUrl());

			//reply
			builder.setParameter("Action", "Reply");
			super.pageContext.setAttribute("email_linkreply", builder.buildUrl());

			//replyall
			builder.setParameter("Action", "ReplyAll");
			super.pageContext.setAttribute("email_linkreplyall", builder.buildUrl());

			//forward
			builder.setParameter("Action", "Forward");
			super.pageContext.setAttribute("email_linkforward", builder.buildUrl());
			
			// Edit and send links are set only for an unsent message (date 0) with a non-zero id;
			// otherwise this call leaves those attributes alone.
			if(msg.date == 0 && msg.getId() != 0)
			{
				builder.setParameter("Action", "EditDraft");
				super.pageContext.setAttribute("email_linkedit", builder.buildUrl());
				
				builder.setParameter("Action", "SendDraft");
				super.pageContext.setAttribute("email_linksend", builder.buildUrl());
			}

			return EVAL_BODY_INCLUDE;
		}
		catch(Exception ex)
		{
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("EmailTag: " + ex.getMessage());
		}
	}
	
	public int doEndTag() throws JspException
	{
		// Handlers may be pooled, so the message reference is dropped after each use.
		reset();
		return super.doEndTag();
	}
	
	private void reset()
	{
		msg = null;
	}
}
