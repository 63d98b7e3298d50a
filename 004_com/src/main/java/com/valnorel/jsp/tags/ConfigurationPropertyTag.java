/*
 * Looks up one configuration value by name and publishes it as a page attribute for the tag body.
 * The name comes from the tag attribute, or else from an attribute found in any scope. A lookup
 * that fails falls back to the given default. A null result is logged and becomes empty. Two
 * case-insensitive matches replace the value with fixed strings from the table before it is
 * published, and the outcome of the first depends on ThemeResTag.resourceFlag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ConfigurationPropertyTag extends TagSupport implements DatumKinds {
	private String name;
	private String def;

	/**
	 * Clears both attributes after each use, so a reused handler does not keep an old name or
	 * default.
	 */
	private void reset(){
		def = null;
		name = null;
	}
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	public void setName(String name) throws Exception {
		this.name = name;
	}

	public void setDefault(String value) throws Exception {
		def = value;
	}

	public int doStartTag() throws JspException {
		try {
			String value;
			// A name found this way stays in the field until doEndTag calls reset.
			if( null == name ) { name = (String) pageContext.findAttribute(strings[6]); }
			if( null == name ){
				throw new Exception( strings[5]);
			}
			// Any Throwable from the configuration lookup falls back to def, so a failing lookup
			// still yields the default.
			try {
                value = RuntimeContext.getContext().getConfiguration().getStringDefault(name, def);
			} catch (Throwable e) {
				value = def;
			}
			// value is null when there is no value and no default. It is replaced with "" so the
			// equalsIgnoreCase calls below get a non-null string.
			if( null == value ){
				AbstractLogger.getInstance().logMessage(0,
                    strings[4] + name);
				value = "";
			}

                        // On a match the value becomes strings[7]. When resourceFlag is 0 it is
                        // published at once and the second check is skipped. Otherwise the
                        // replaced value goes on to the second check.
                        if( value.equalsIgnoreCase(strings[2]) ){
                                value = strings[7];
                                if( ThemeResTag.resourceFlag == 0 ) {
				                pageContext.setAttribute(strings[1],
                                        value);
				                return EVAL_BODY_INCLUDE;
                                }
			}
                        if( value.equalsIgnoreCase(strings[0]) ){
				value = strings[3];
			}
            pageContext.setAttribute(strings[1], value);
            return EVAL_BODY_INCLUDE;
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, 
				e);
			throw new JspTagException(
                strings[8] +
                e.getMessage());
		}
	}

                private static char[] xorChars( final String src )
        {
                char[] cs = src.toCharArray();
                if( cs.length < 2 ){
						  cs[0] ^= 59;
					  }
            return cs;
        }
        /**
         * XORs each character in place with the key 'L', '*', 'Q', '"', ';', chosen by i % 5. A
         * one-character input is also XORed with 59 first. The result is interned.
         */
        private static String decodeChars( final char[] src )
        {
                char[] cs = src;
                char c;
                for( int i = 0, len = cs.length; i < len; ++i ){
		        	switch(i % 5) {
		        	case 0:
		        		c = 'L';
		        		break;
		        	case 1:
		        		c = '*';
		        		break;
		        	case 2:
		        		c = 'Q';
		        		break;
		        	case 3:
		        		c = '"';
		        		break;
		        	default:
		        		c = ';';
		        	}
		        	cs[i] =  (char) (cs[i] ^ c);
	        	}
            return new String( cs ).intern();
        }
	/**
	 * This table is read only by index in doStartTag, so the order of its entries must stay fixed.
	 */
	private static String[] strings = { decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars("")),
                                            decodeChars(xorChars(""))};


}
