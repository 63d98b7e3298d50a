/*
 * Grid cell tag that turns each attribute into a template parameter, some after preprocessing.
 * Text, tip and cssclass go through I18nTag.replaceI18n, images through ThemeResTag.getThemeRes,
 * and link through BpathGetter. It defines a start template id only.
 */
package com.valnorel.jsp.templatetags;

public class GridBodyRowCell extends DNTemplateTag
{
	protected String getStartTemplateId()
	{
		return encodedStrings[9];
	}

	public void setJavascript(String javascript)
	{
		addParameter(encodedStrings[12],javascript);
	}

	public void setAlign(String align)
	{
		addParameter(encodedStrings[4],align);
	}

	public void setSpan(String span)
	{
		addParameter(encodedStrings[11],span);
	}

	public void setWidth(String width)
	{
		addParameter(encodedStrings[3],width);
	}

	/**
	 * Tip and cssclass get i18n replacement like the text setters, but use the two-argument
	 * addParameter.
	 */
	public void setTip(String tip)
	{
		tip=com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext,tip);
		addParameter(encodedStrings[5],tip);
	}

	public void setCssclass(String cssclass)
	{
		cssclass=com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext,cssclass);
		addParameter(encodedStrings[17],cssclass);
	}

	public void setNowrap(String nowrap)
	{
		addParameter(encodedStrings[18],nowrap);
	}

	/**
	 * Only link is expanded with BpathGetter. Javascript, align, span, width, nowrap, italic,
	 * imagedhtmlid and linkTarget are stored unchanged.
	 */
	public void setLink(String link)
	{
		link=com.welrelor.util.jsp.tags.BpathGetter.replaceBpathString(pageContext,link);
		addParameter(encodedStrings[1],link);
	}

	public void setItalic(String italic)
	{
		addParameter(encodedStrings[16],italic);
	}

	/**
	 * Image paths are resolved against the current theme before they are stored; image2 and image3
	 * do the same.
	 */
	public void setImage(String image)
	{
		image=com.valnorel.jsp.tags.ThemeResTag.getThemeRes(pageContext,image);
		addParameter(encodedStrings[0],image);
	}

	public void setImagedhtmlid(String imagedhtmlid)
	{
		addParameter(encodedStrings[2],imagedhtmlid);
	}

	public void setImage2(String image2)
	{
		image2=com.valnorel.jsp.tags.ThemeResTag.getThemeRes(pageContext,image2);
		addParameter(encodedStrings[14],image2);
	}

	public void setImage3(String image3)
	{
		image3=com.valnorel.jsp.tags.ThemeResTag.getThemeRes(pageContext, image3);
		addParameter(encodedStrings[15],image3);
	}

	public void setLinkTarget(String linkTarget)
	{
		addParameter(encodedStrings[13],linkTarget);
	}

	/**
	 * The four text setters are the only ones that use the three-argument addParameter.
	 */
	public void setText2(String text2)
	{
		text2=com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext,text2);
		addParameter(encodedStrings[6],text2,"");
	}

	public void setText(String text)
	{
		text=com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext,text);
		addParameter(encodedStrings[8],text,"");
	}

	public void setText1(String text1)
	{
		text1=com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext,text1);
		addParameter(encodedStrings[10],text1,"");
	}

	public void setText3(String text3) {
		text3 = com.welrelor.util.jsp.tags.I18nTag.replaceI18n(pageContext, text3);
		addParameter(encodedStrings[7], text3, "");
	}

	private static String[] encodedStrings = {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

	/**
	 * Short input maps to a single XORed char; longer input is returned as is.
	 */
	private static char[] decodeChars(String str){
		char[] chars=str.toCharArray();
		if(chars.length<2){
			return new char[]{(char)(chars[0]^'\035')};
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
				case 0:yield 'z';
				case 1:yield 0x1e;
				case 2:yield 'H';
				case 3:yield '_';
				default:yield 0x1d;
			}));
		}
		return new String(chars).intern();
	}
}
