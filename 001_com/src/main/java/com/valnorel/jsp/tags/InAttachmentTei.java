package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the per-attachment variables that InAttachmentTag sets. Each name must match its
 * constant below.
 */
public class InAttachmentTei extends TagExtraInfo implements TeiClasses {
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("inattachment_name", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("inattachment_type", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("inattachment_size", "java.lang.Long", true, VariableInfo.NESTED),
		new VariableInfo("inattachment_linkview", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("inattachment_linksave", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("inattachment_linkdownload", "java.lang.String", true, VariableInfo.NESTED),
		};
	
	/*
	 * The link to download the attachment
	 */
	static final String LINK_DOWNLOAD = "inattachment_linkdownload";
	/*
	 * The save link for the cur attachment
	 */
	static final String LINK_SAVE = "inattachment_linksave";
	/*
	 *The link to stream the attachment contents to the Web client
	 */
	static final String LINK_VIEW = "inattachment_linkview";
	/*
	 * The size of the current attachment 
	 */
	static final String SIZE = "inattachment_size";
	/*
	 * The type of the current attachment
	 */
	static final String TYPE = "inattachment_type";
	/*
	 * The name of the current attachment
	 */
	static final String NAME = "inattachment_name";
	
	private static final String nameBase = "inattachment_";
	
	/**
	 * TYPE_CONTACT and TYPE_FILE are the values of inattachment_type. They are also sent as the
	 * AttachmentType request parameter in every link.
	 */
	public static final String TYPE_CONTACT = "contact";
	
	public static final String TYPE_FILE = "file";
	
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
