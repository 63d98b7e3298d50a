/*
 * Tells the JSP translator which scripting variables the message board tag introduces. The
 * declared names are the package-visible constants, and each variable's class name comes from its
 * own table entry. Every variable is declared as new and NESTED, so it exists only between the
 * tag's start and end. getVariableInfo ignores the tag's attributes and always returns the same
 * prebuilt array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo class for MessageBoardTag...
 */
public class MessageBoardTei
extends TagExtraInfo
implements TeiClasses {
	private static final String nameBase = decodeXor( toXorChars( "" ) );
	// names of variables
	static final String ID = decodeXor( toXorChars( "" ) );
	/**
	 * Package-visible so that other tag classes in this package can refer to the same variable
	 * names.
	 */
	static final String CAN_POST = decodeXor( toXorChars( "" ) );
	static final String CAN_DELETE = decodeXor( toXorChars( "" ) );
	static final String NAME = decodeXor( toXorChars( "" ) );
	static final String LINK_MSGBOARD = decodeXor( toXorChars( "" ) );
	static final String LINK_NEW_TOPIC = decodeXor( toXorChars( "" ) );
	static final String LINK_DELETE_SELECTED = decodeXor( toXorChars( "" ) );
	static final String LINK_MARK_ALL_READ = decodeXor( toXorChars( "" ) );
	static final String LINK_MARK_SELECTED_READ = decodeXor( toXorChars( "" ) );
    static final String LINK_MARK_SELECTED_UNREAD = decodeXor( toXorChars( "" ) );
	static final String NUMNEW = decodeXor( toXorChars( "" ) );
	
	/**
	 * For each entry the arguments are the variable name, its class name, true so the translator
	 * declares a new variable, and NESTED so the variable is visible only inside the tag body.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo( ID, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_MSGBOARD, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_NEW_TOPIC, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_DELETE_SELECTED, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_MARK_ALL_READ, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_MARK_SELECTED_READ, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( LINK_MARK_SELECTED_UNREAD, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( CAN_POST, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( CAN_DELETE, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( NAME, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED ),
		new VariableInfo( NUMNEW, decodeXor( toXorChars( "" ) ), true, VariableInfo.NESTED )
	};
	
	
	public MessageBoardTei() {
	}
	
	
	/**
	 * Returns the shared static array whatever TagData holds, so a caller that modified it would
	 * change the result for every later translation.
	 */
	public VariableInfo[] getVariableInfo( TagData data ) {
		return vinfo;
	}

    // Decodes an entry of the obfuscated string table.
    private static char[] toXorChars(String str) {
        char[] a = str.toCharArray();
        if (a.length < 2) {
            a[0] ^= 55;
        }
        return a;
    }

    private static String decodeXor(char[] a) {
        int len = a.length;
        // The key for each character depends on its position modulo 5, cycling through five fixed
        // values; the result is interned so equal decoded strings share one instance.
        for (int i = 0; i < len; ++i) {
            switch (i % 5) {
            case 0:
                a[i] ^= 115;
                break;
            case 1:
                a[i] ^= 3;
                break;
            case 2:
                a[i] ^= 85;
                break;
            case 3:
                a[i] ^= 47;
                break;
            default:
                a[i] ^= 55;
            }
        }
        return new String(a).intern();
    }

}
