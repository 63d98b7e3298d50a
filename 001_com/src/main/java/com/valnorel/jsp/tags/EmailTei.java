package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailTei extends TagExtraInfo implements TeiClasses
{
	private static final VariableInfo[] vinfo;

	static final String nameBase = "email_";

	final static String VI_LINKSEND = nameBase+"linksend";
	final static String VI_LINKEDIT = nameBase+"linkedit";
	final static String VI_LINKFORWARD = nameBase+"linkforward";
	final static String VI_LINKREPLYALL = nameBase+"linkreplyall";
	final static String VI_LINKREPLY = nameBase+"linkreply";
	final static String VI_LINKMARKASNOTSPAM = nameBase+"linkmarkasnotspam";
	final static String VI_LINKMARKASSPAM = nameBase+"linkmarkasspam";
	final static String VI_LINKDELETE = nameBase+"linkdelete";
	final static String VI_LINKVIEW   = nameBase+"linkview";
	final static String VI_HASATTACHMENTS      = nameBase+"hasattachments";
	final static String VI_ISRAW      = nameBase+"israwbody";
	final static String VI_ISREAD     = nameBase+"isread";
	final static String VI_ISSENT     = nameBase+"issent";
	final static String VI_DATE       = nameBase+"date";
	final static String VI_HEADERS    = nameBase+"headers";
	final static String VI_BODY       = nameBase+"body";
	final static String VI_HASHTMLBODY= nameBase+"hashtmlbody";
	final static String VI_HTMLBODY   = nameBase+"htmlbody";
	final static String VI_SUBJECT    = nameBase+"subject";
	final static String VI_HAS_BCC    = nameBase+"hasbcc";
	final static String VI_BCC        = nameBase+"bcc";
	final static String VI_CC         = nameBase+"cc";
	final static String VI_TO         = nameBase+"to";
	final static String VI_TONAME     = nameBase+"toname";
	final static String VI_FROM       = nameBase+"fromemail";
	final static String VI_FROMNAME   = nameBase+"fromname";
	final static String VI_ID         = nameBase+"id";

/* Variables initialized as:
	- email_issent: boolean; true if message has date attribute set
	- email_date: Date, if the message has date attribute set
	- email_headers: all headers of this email
	- email_body: email message body
	- email_htmlbody: email message HTML body, if any
	- email_hashtmlbody: boolean; true if message contains HTML body
	- email_subject: email subject
	- email_cc: List of carbon copies; separated by semicolon
	- email_bcc: List of blind carbon copies; separated by semicolon
	- email_hasbcc: boolean; true if list of bcc is not empty
	- email_to: List of addresses; separated by semicolon
	- email_toname: List of addresses names; separated by semicolon
	- email_fromemail: sender email address
	- email_fromname: sender name
	- email_id: long value
	- email_isread: boolean; true if email has been read
	- email_hasattachments: boolean; true if email has attachments
	- email_linkview: link to view single email directly through the URL
	- email_linkdelete: link to delete email directly through the URL
	- email_linkmarkasspam: link to mark as spam this email
	- email_linkmarkasnotspam: link to mark as not spam this email
	- email_linkreply: link to reply this email
	- email_linkreplyall: link to reply all this email
	- email_linkforward: link to forward this email
	- email_linkedit: link to edit draft email, if applicable
	- email_linksend: link to send draft email, if applicable
	- email_israwbody: true if body is in RAW format
*/

	static
	{
		vinfo = new VariableInfo[] {
				new VariableInfo(VI_ID, "java.lang.Long", true, VariableInfo.NESTED),
				new VariableInfo(VI_FROMNAME, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_FROM,      "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_TONAME,    "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_TO,        "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_CC,        "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_BCC,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_HAS_BCC,   "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(VI_SUBJECT,   "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_BODY,      "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_HEADERS,   "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_HTMLBODY,   "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_HASHTMLBODY,   "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(VI_DATE,   "java.util.Date", true, VariableInfo.NESTED),
				new VariableInfo(VI_ISREAD,  "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(VI_HASATTACHMENTS,  "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKVIEW,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKDELETE,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKMARKASSPAM,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKMARKASNOTSPAM,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKREPLY,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKREPLYALL,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKFORWARD,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKEDIT,       "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(VI_LINKSEND,       "java.lang.String", true, VariableInfo.NESTED),			
				new VariableInfo(VI_ISSENT,   "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(VI_ISRAW,   "java.lang.Boolean", true, VariableInfo.NESTED)
		};
	}

	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

}
