/*
 * Heading tag for a grid that renders start and end templates strings[1] and strings[2] and stores
 * a classname attribute as parameter strings[3]. While setting up its default parameters, it
 * registers itself with the nearest enclosing Grid tag.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;

public class GridHeading extends DNTemplateTag{

	@Override
	protected String getStartTemplateId() {
		return strings[1];}
	@Override
	protected String getEndTemplateId() {
		return strings[2];
	}

	private static String[] strings = {
		decodeString(decodeChars("")), 
		decodeString(decodeChars("")), 
		decodeString(decodeChars("")), 
		decodeString(decodeChars(""))
	};public void setClassname(String attribute) 
	{	addParameter(strings[3], attribute);
	}
@Override
	
	  protected void initDefaultParameters() throws JspException {
	      // findAncestorWithClass walks up the parent tag chain. A heading outside any Grid fails
	      // with a JspException carrying strings[0] and is not registered.
	      Grid gridParent = (Grid) findAncestorWithClass(	  this,
	            Grid.class);
	
	      if (gridParent == null) {
	          throw	  new JspException(strings[0]);
	      }
	      gridParent.setHasHeading();
	     
	  }
	    private static char[] decodeChars(String string) {
	    char[] chars = string.toCharArray();
	    	                       if(chars.length < 2) chars[0] ^= 120;
	    return chars;
	    }

	    /**
	     * Applies the same cyclic XOR with keys 10, 69, 74, 116 and 120.
	     */
	    private static String decodeString(char[] chars) {
		int len = chars.length;
	    for (int i = 0; i < len; i++) {
		int c = i % 5;
		switch(c) {
				case 0 :c= 10;break;   
	    		case 1 :c= 69;break;
	    		case 2 :c= 74;break;
	    		case 3 :c= 116;break;
	    	
		default:c= 120;break;
		}chars[i] ^= c;
	    }return new String(chars).intern();}
}
