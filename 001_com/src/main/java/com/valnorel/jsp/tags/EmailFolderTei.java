/*
 * Declares to the JSP translator the scripting variables an email folder tag exposes: twenty-two
 * page attributes with the emailfolder_ prefix, typed as Long, String or Boolean. The static block
 * builds the array once when the class loads, and getVariableInfo hands that same array back for
 * every use of the tag. A tag handler must store each value in the page context under these exact
 * names so the generated page code can copy it into the matching variable.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailFolderTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * Shared by every instance and never reassigned after the static block; callers receive the
	 * array itself, so a change to one element would show in every later translation.
	 */
	private static VariableInfo[] vinfo;

	/**
	 * Prefix for every variable name, so each name below reads emailfolder_ plus its suffix, for
	 * example ID becomes emailfolder_id.
	 */
	private static final String nameBase = "emailfolder_";

	/**
	 * Package-private so tag handlers in this package can use the same strings as page attribute
	 * keys; a key that differs from its name here leaves the declared variable null in the page.
	 */
	final static String IS_SPAM             = nameBase+"isspam";
	final static String IS_DELETED          = nameBase+"isdeleted";
	final static String IS_DRAFTS           = nameBase+"isdrafts";
	final static String IS_SENTBOX          = nameBase+"issentbox";
	final static String IS_INBOX            = nameBase+"isinbox";
	final static String IS_OUTGOING         = nameBase+"isoutgoing";
	final static String IS_SYSTEM_FOLDER    = nameBase+"issystemfolder";
	final static String LINK_IMPORT         = nameBase+"linkimport";
	final static String LINK_MARK_SELECTED_SPAM  = nameBase+"linkmarkselectedasspam";
	final static String LINK_MOVE_SELECTED  = nameBase+"linkmoveselected";
	final static String LINK_MARK_SELECTED_UNREAD  = nameBase+"linkmarkselectedunread";
	final static String LINK_MARK_SELECTED_READ  = nameBase+"linkmarkselectedread";
	final static String LINK_DELETE_ALL     = nameBase+"linkdeleteall";
	final static String LINK_DELETE_SELECTED= nameBase+"linkdeleteselected";
	final static String LINK_COMPOSE        = nameBase+"linkcompose";
	final static String LINK_MAIL_FOLDER    = nameBase+"linkview";
	final static String DESCRITPION         = nameBase+"description";
	final static String NAMEPATH            = nameBase+"namepath";
	final static String NAME                = nameBase+"name";
	final static String ARENEWINCHILDREN    = nameBase+"arenewinchildren";
	final static String NUMNEW              = nameBase+"numnew";
	final static String ID                  = nameBase+"id";

/*
	Variables initialized as:
	- emailfolder_id
	- emailfolder_linkview
	- emailfolder_linkcompose
	- emailfolder_linkdeleteselected
	- emailfolder_linkmarkselectedread
	- emailfolder_linkmarkselectedunread
	- emailfolder_linkmoveselected
	- emailfolder_linkmarkselectedasspam
	- emailfolder_linkdeleteall
	- emailfolder_linkimport
	- emailfolder_name
	- emailfolder_namepath
	- emailfolder_description
	- emailfolder_issystemfolder: boolean
	- emailfolder_isoutgoing: boolean
	- emailfolder_isinbox: boolean
	- emailfolder_issentbox: boolean
	- emailfolder_isdeleted: boolean
	- emailfolder_isdrafts: boolean
	- emailfolder_isspam: boolean
	- emailfolder_arenewinchildren: boolean
	- emailfolder_numnew: long
*/

	static
	{
		// Each entry passes true for declare, so the translator declares a new variable of the
		// given class, and NESTED, so it is visible only between the start and end tags. The
		// generated code casts to these class names, so each stored object must match its entry;
		// numnew, for example, has to be stored as a Long.
		vinfo = new VariableInfo[] {
				new VariableInfo(ID, "java.lang.Long", true, VariableInfo.NESTED),
				new VariableInfo(LINK_MAIL_FOLDER, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_COMPOSE, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_DELETE_SELECTED, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_MARK_SELECTED_READ, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_MARK_SELECTED_UNREAD, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_MOVE_SELECTED, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_MARK_SELECTED_SPAM, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_DELETE_ALL, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(LINK_IMPORT, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(NAME, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(NAMEPATH, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(DESCRITPION, "java.lang.String", true, VariableInfo.NESTED),
				new VariableInfo(IS_SYSTEM_FOLDER, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_OUTGOING, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_INBOX, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_SENTBOX, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_DELETED, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_DRAFTS, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(IS_SPAM, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(ARENEWINCHILDREN, "java.lang.Boolean", true, VariableInfo.NESTED),
				new VariableInfo(NUMNEW, "java.lang.Long", true, VariableInfo.NESTED),
		};
	}

	/**
	 * Ignores data, so the same variables are declared whichever attributes the tag carries.
	 */
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}

}
