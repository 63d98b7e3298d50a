/*
 * Tells the JSP container which scripting variables the EmailFolderTag body may use. Each variable
 * name is a package-visible constant. The static block pairs each name with a class-name string in
 * a 25-entry VariableInfo table, marked as declared and NESTED so the variables exist only between
 * the tag's start and end. getVariableInfo ignores its TagData and returns that same table every
 * time. All strings are built at class load by textToChars and xorToString, using this class's own
 * key.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag Extra Information Class for {@linkplain com.valnorel.jsp.tags.EmailFolderTag EmailFolderTag}.
 */
public class EmailFolderTei 
	extends TagExtraInfo 
	implements TeiClasses
	{
	
    private static final String nameBase =
	xorToString(textToChars(""));

    /**
     * Each constant names a page attribute that the tag handler sets. The container copies
     * attributes into variables by name, so these strings must match the names the handler stores.
     */
    static final String ID =
	xorToString(textToChars(""));

    static final String NUMNEW =
	xorToString(textToChars(""));

    static final String ARENEWINCHILDREN =
	xorToString(textToChars(""));

    static final String NAME =
	xorToString(textToChars(""));

    static final String NAMEPATH =
	xorToString(textToChars(""));

    static final String DESCRITPION =
	xorToString(textToChars(""));

    static final String LINK_MAIL_FOLDER =
	xorToString(textToChars(""));

    static final String LINK_COMPOSE =
	xorToString(textToChars(""));

    static final String LINK_DELETE_SELECTED =
	xorToString(textToChars(""));

    static final String LINK_DELETE_ALL =
	xorToString(textToChars(""));

    static final String LINK_MARK_ALL_READ =
	xorToString(textToChars(""));

    static final String LINK_MARK_SELECTED_READ =
	xorToString(textToChars(""));

    static final String LINK_MARK_SELECTED_UNREAD =
	xorToString(textToChars(""));

    static final String LINK_MOVE_SELECTED =
	xorToString(textToChars(""));

    static final String LINK_MARK_SELECTED_SPAM =
	xorToString(textToChars(""));

    static final String LINK_MARK_SELECTED_NOT_SPAM =
	xorToString(textToChars(""));

    static final String LINK_IMPORT =
	xorToString(textToChars(""));

    static final String LINK_IMAPEXPUNGE =
	xorToString(textToChars(""));


    static final String IS_SYSTEM_FOLDER =
	xorToString(textToChars(""));

    static final String IS_OUTGOING =
	xorToString(textToChars(""));

    static final String IS_INBOX =
	xorToString(textToChars(""));

    static final String IS_SENTBOX =
	xorToString(textToChars(""));

    static final String IS_DRAFTS =
	xorToString(textToChars(""));

    static final String IS_DELETED =
	xorToString(textToChars(""));

    static final String IS_SPAM =
	xorToString(textToChars(""));

    /**
     * Sized for the 25 entries filled in the static block. The array is built once and shared by
     * every use of the tag.
     */
    private static VariableInfo[] vinfo = new VariableInfo[25];


      static {
    	 // The second argument is the variable's Java class name. true marks the variable as newly
    	 // declared by the tag, and NESTED limits its visibility to the tag body.
    	 vinfo[0] = new VariableInfo(ID, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[1] = new VariableInfo(LINK_MAIL_FOLDER, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[2] = new VariableInfo(LINK_COMPOSE, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[3] = new VariableInfo(LINK_DELETE_SELECTED, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[4] = new VariableInfo(LINK_MARK_ALL_READ, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[5] = new VariableInfo(LINK_MARK_SELECTED_READ, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[6] = new VariableInfo(LINK_MARK_SELECTED_UNREAD, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[7] = new VariableInfo(LINK_MOVE_SELECTED, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[8] = new VariableInfo(LINK_MARK_SELECTED_SPAM, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[9] = new VariableInfo(LINK_MARK_SELECTED_NOT_SPAM, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[10] = new VariableInfo(LINK_DELETE_ALL, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[11] = new VariableInfo(LINK_IMPORT, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[12] = new VariableInfo(LINK_IMAPEXPUNGE, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[13] = new VariableInfo(NAME, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[14] = new VariableInfo(NAMEPATH, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[15] = new VariableInfo(DESCRITPION, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[16] = new VariableInfo(IS_SYSTEM_FOLDER, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[17] = new VariableInfo(IS_OUTGOING, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[18] = new VariableInfo(IS_INBOX, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[19] = new VariableInfo(IS_SENTBOX, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[20] = new VariableInfo(IS_DELETED, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[21] = new VariableInfo(IS_DRAFTS, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[22] = new VariableInfo(IS_SPAM, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 vinfo[23] = new VariableInfo(ARENEWINCHILDREN, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	 // The slot order here need not follow the order of the constants above. Every slot from 0
    	 // to 24 is filled, so no entry in the returned array is null.
    	 vinfo[24] = new VariableInfo(NUMNEW, xorToString(textToChars("")), true, VariableInfo.NESTED);
    	}


	
    /**
    * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo
    */
    @Override
    public VariableInfo[] getVariableInfo(TagData data)
        { return vinfo; }
        
        /**
         * Works as in EmailFolderTag, but with 121, which matches the fifth entry of this class's
         * key.
         */
        private static char[] textToChars(String str)
     		{char[] ret = str.toCharArray();
     		if (ret.length < 2)
     			ret[0] ^= 121;
     		return ret;}
     
     // Decodes the characters by XOR with a repeating five-value key.
     private static String xorToString(char[] values)
     		{int l = (values = values).length;
     		// Index i uses key entry i % 5, so index 5 wraps back to 32. The array is modified in
     		// place, and interning lets equal names share one instance.
     		for (int i = 0; l > i; i++)
     			{int idx = i ;
     			 values [idx]^=(new int[] {32, 52, 23, 93, 121})[i%5];}
     		return new String(values).intern();}
}
