/*
 * Heading column tag that renders template strings[4] and stores four attributes as template
 * parameters: sort action, sort name, width and column title. Only the title is first passed
 * through I18nTag.replaceI18n with the page context.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.jsp.tags.I18nTag;

public class GridHeadingColumn extends DNTemplateTag {


	@Override
	protected String getStartTemplateId() {
		return strings[4];
	}

	public void setSortAction(String attribute) 
	{	addParameter(strings[0], attribute);
	}


	public void setSortName(String attribute) 
	{	addParameter(strings[1], attribute);
	}

	public void setWidth(String attribute) 
	{	addParameter(strings[3], attribute);
	}


	public void setColumnTitle(String attribute) 
	{	attribute = I18nTag.replaceI18n(pageContext,attribute);
		addParameter(strings[2], attribute);
	}
	
	 private static String[] strings = {
		    decodeString(decodeChars("")), 
		    decodeString(decodeChars("")), 
		    decodeString(decodeChars("")), 
		    decodeString(decodeChars("")), 
		    decodeString(decodeChars(""))
		  };

		  /**
		   * A one-char array has its first char XORed with 60 before decodeString applies its own
		   * key.
		   */
		  private static char[] decodeChars(String string) {
		    char[] chars = string.toCharArray();
		    if(chars.length < 2) chars[0] ^= 60;
		    return chars;
		  }

		  /**
		   * Applies an index-modulo-5 XOR with keys 16, 2, 57, 110 and 60; index 5 wraps back to
		   * key 16.
		   */
		  private static String decodeString(char[] chars) {
		    int len = chars.length;
		    for (int i = 0; i < len; i++) {
		      int c = i % 5;
		      switch(c) {
		case 0: c = 16;break; 
		case 1: c = 2;break; 
		case 2: c= 57;break;
		case 3: c =110;break;
		default:c=60;break;
		    	    	
		      }
		      chars[i] ^= c;
		    }
		    return new String(chars).intern();
		  }
}
