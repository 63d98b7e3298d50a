/*
 * Tag for one grid row. It finds the enclosing GridBody, passes that body's current row number and
 * an even-row flag to its template, and advances the counter when it ends. Link, vlink, selection
 * value and dhtmlid go through BpathGetter string replacement first. Click handlers and the hover
 * flag are passed as given.
 */
package com.valnorel.jsp.templatetags;

public class GridBodyRow extends DNTemplateTag{
	private GridBody gridBody;

	protected String getStartTemplateId() {
		return encodedStrings[13];
	}

	protected String getEndTemplateId() {
		return encodedStrings[11];
	}

	public void setLink(String link) {
		link=com.welrelor.util.jsp.tags.BpathGetter.replaceBpathString(pageContext,link);
		addParameter(encodedStrings[7],link);
	}

	public void setVlink(String vlink) {
		vlink=com.welrelor.util.jsp.tags.BpathGetter.replaceBpathString(pageContext,vlink);
		addParameter(encodedStrings[3],vlink);
	}

	public void setJsOnClick(String jsOnClick) {
		addParameter(encodedStrings[4],jsOnClick);
	}

	public void setJsOnDoubleClick(String jsOnDoubleClick) {
		addParameter(encodedStrings[12],jsOnDoubleClick);
	}

	public void setSelectionId(String selectionId) {
		// replaceBpath returns an Object, which is passed on unconverted, unlike the string
		// setters.
		Object selId = com.welrelor.util.jsp.tags.BpathGetter.replaceBpath(pageContext,selectionId);
		addParameter(encodedStrings[0],selId);
	}

	public void setSelectionValue(String selectionValue) {
		selectionValue=com.welrelor.util.jsp.tags.BpathGetter.replaceBpathString(pageContext,selectionValue);
		addParameter(encodedStrings[2],selectionValue);
	}

	public void setDhtmlid(String dhtmlid) {
		dhtmlid=com.welrelor.util.jsp.tags.BpathGetter.replaceBpathString(pageContext,dhtmlid);
		addParameter(encodedStrings[6],dhtmlid);
	}

	/**
	 * Adds the parameter only when the condition holds; a false condition adds nothing.
	 */
	public void setHighlight(String highlight) {
		if(com.welrelor.util.jsp.tags.IfTag.parseCondition(pageContext,highlight))
			addParameter(encodedStrings[1],Boolean.TRUE);
	}

	public void setEnableHoverEffects(String enableHover) {
		addParameter(encodedStrings[5],enableHover);
	}

	/**
	 * Increments the shared counter before calling super. It relies on initDefaultParameters
	 * having set gridBody.
	 */
	public int doEndTag() throws javax.servlet.jsp.JspException	{
		gridBody.rowNumber++;
		return super.doEndTag();
	}

	/**
	 * Rows are numbered from the body's counter: the first row gets 0 with the even flag true, and
	 * the second gets 1 with false.
	 */
	protected void initDefaultParameters() throws javax.servlet.jsp.JspException {
		gridBody = (GridBody) com.welrelor.util.jsp.TagFinder.find(this,GridBody.class);
		addParameter(encodedStrings[8],new Integer(gridBody.rowNumber));
		addParameter(encodedStrings[9],
					 Boolean.valueOf(gridBody.rowNumber%2==0));
		// Uses the same key as setEnableHoverEffects.
		addParameter(encodedStrings[5],encodedStrings[10]);
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars(""))};

	/**
	 * Short input maps to a single XORed char; longer input is returned as is.
	 */
	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'\n')};
 		} else {
			return chars;
		}
	}
	// XORs each char with a repeating five-value key
	private static String decodeString(char[] chars){
		chars=chars;
		int len=chars.length;
		for(int i=0;i<len;i++){
			chars[i]= (char)(chars[i]^(switch(i%5){
				case 0:yield 0x0d;
				case 1:yield '2';
				case 2:yield '@';
				case 3:yield 0x05;
				default:yield 0x0a;
			}));
		}
		return new String(chars).intern();
	}

}
