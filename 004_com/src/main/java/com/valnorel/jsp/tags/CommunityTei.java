/*
 * Tells the JSP translator which scripting variables the community tag's body can use. There are
 * twenty of them, each declared as new and scoped NESTED, so they exist only inside the tag body.
 * At run time the container fills each one from the page attribute with the same name. Each name
 * here must therefore equal a name that CommunityTag sets, and each class must fit the object
 * stored under it. The same static array is returned for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

 public class CommunityTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = 
		decodeChars(xorChars(""));

	/**
	 * These are package-private, so other classes in this package can refer to the variable names.
	 */
	static final String ID = decodeChars(xorChars(""));
	static final String LINK_DELETE = decodeChars(xorChars(""));
	static final String LINK_EDIT = decodeChars(xorChars(""));

	static final String LINK_EDIT_MANAGER = decodeChars(xorChars(""));
	static final String LINK_NEW_USER = decodeChars(xorChars(""));
	static final String LINK_NEW_COMMUNITY = decodeChars(xorChars(""));
	static final String LINK_UPDATE_COMMUNITY = decodeChars(xorChars(""));

    static final String LINK_DELETE_SELECTED_USERS = decodeChars(xorChars(""));
    static final String LINK_MOVE_SELECTED_USERS = decodeChars(xorChars(""));
    static final String LINK_DELETE_SELECTED_COMMUNITIES = decodeChars(xorChars(""));
    static final String LINK_COMMUNITY = decodeChars(xorChars(""));

    static final String COMMUNITYNAME = decodeChars(xorChars(""));
    static final String COMMUNITYDESCRIPTION = decodeChars(xorChars(""));
    static final String NUMUSERS = decodeChars(xorChars(""));
    static final String MANAGER = decodeChars(xorChars(""));
    static final String DISKQUOTA = decodeChars(xorChars(""));
    static final String DISKUSAGE = decodeChars(xorChars(""));

    static final String IS_NEW = decodeChars(xorChars(""));
    static final String IS_DEFAULT = decodeChars(xorChars(""));
    static final String STATUS = decodeChars(xorChars(""));

        /**
         * In each entry the second argument is the variable's Java class name. The generated page
         * casts the attribute to that class, so it must fit what the tag stores, for example a
         * Long for the id. The true flag declares a new variable, and NESTED limits it to the tag
         * body.
         */
        private static VariableInfo[] vinfo = 
	{
		new VariableInfo
		(
			ID,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_DELETE,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_EDIT,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_EDIT_MANAGER,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_NEW_USER,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
            LINK_NEW_COMMUNITY,
            decodeChars(xorChars("")),
            true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
            LINK_UPDATE_COMMUNITY,
            decodeChars(xorChars("")),
            true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_DELETE_SELECTED_USERS,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_MOVE_SELECTED_USERS,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_DELETE_SELECTED_COMMUNITIES,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			LINK_COMMUNITY,
                decodeChars(xorChars("")),
                true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			COMMUNITYNAME,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			COMMUNITYDESCRIPTION,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			NUMUSERS,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			MANAGER,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			DISKQUOTA,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			DISKUSAGE,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			IS_NEW,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			IS_DEFAULT,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
		new VariableInfo
		(
			STATUS,
			decodeChars(xorChars("")),
			true,
			VariableInfo.NESTED

		),
	};
	
	/**
	 * TagData is ignored, so every use of the tag gets this same shared array.
	 */
	public VariableInfo[] getVariableInfo(TagData d) { return vinfo; }

    /**
     * Returns a new character array for decodeChars to change. A one-character input is also XORed
     * with 98.
     */
    private static char[] xorChars( final String src )
    {
        char[] cs = src.toCharArray();
        if( cs.length < 2 ){
  		  cs[0] ^= 98;
		}
        return cs;
    }
    /**
     * XORs each character in place with the key '[', 'k', '_', '%', 'b', chosen by i % 5. For
     * example, i = 9 gives 9 % 5 = 4, so the key is 'b'. The result is interned.
     */
    private static String decodeChars( final char[] src )
    {
    char[] cs = src;
    char c;
    for( int i = 0, len = cs.length; i < len; ++i ){
		switch(i % 5) {
		  case 0:
			  c = '[';
			  break;
		  case 1:
			  c = 'k';
			  break;
		  case 2:
			  c = '_';
			  break;
		  case 3:
			  c = '%';
			  break;
		  default:
			  c = 'b';
		  }
		cs[i] =  (char) (cs[i] ^ c);
	}
    return new String( cs ).intern();
    }

}
