/*
 * Declares one nested scripting variable for the configuration property tag's body. Its name must
 * equal the page attribute that ConfigurationPropertyTag sets, because the container fills the
 * variable from that attribute. Unlike the community declaration, the array here is an instance
 * field, built once for each instance of this class.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ConfigurationPropertyTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = decodeChars(xorChars(""));
        static final String VALUE = decodeChars(xorChars(""));
        private static String className = decodeChars(xorChars(""));

        private VariableInfo[] vinfo = 
	{
		new VariableInfo
		(
                        VALUE,
                        className,
			true,
			VariableInfo.NESTED

		),
	};
	
	public VariableInfo[] getVariableInfo(TagData d) { return vinfo; }

        private static char[] xorChars( final String src )
        {
                char[] cs = src.toCharArray();
                if( cs.length < 2 ){
						  cs[0] ^= 64;
					  }
            return cs;
        }
        /**
         * XORs each character in place with the key 27, 22, '_', 127, 64, chosen by i % 5. A
         * one-character input is also XORed with 64 in xorChars. The result is interned.
         */
        private static String decodeChars( final char[] src )
        {
                char[] cs = src;
                char c;
                for( int i = 0, len = cs.length; i < len; ++i ){
		        	switch(i % 5) {
		        	case 0:
		        		c = 27;
		        		break;
		        	case 1:
		        		c = 22;
		        		break;
		        	case 2:
		        		c = '_';
		        		break;
		        	case 3:
		        		c = 127;
		        		break;
		        	default:
		        		c = 64;
		        	}
		        	cs[i] =  (char) (cs[i] ^ c);
	        	}
            return new String( cs ).intern();
        }

}
