/*
 * Declares one nested scripting variable, named by VALUE and typed by variableClassName, for the
 * custom setting tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CustomSettingTei extends TagExtraInfo implements TeiClasses {
public VariableInfo[] getVariableInfo( TagData data )
{return vinfo;}
/**
 * This instance field reads static strings declared further down; that works because statics are
 * set during class initialization, before any instance exists.
 */
private VariableInfo[] vinfo={
new VariableInfo(VALUE, variableClassName, true, VariableInfo.NESTED),
};

private static final String nameBase=decode(toXorChars(""));
static final String VALUE=decode(toXorChars(""));
private static String variableClassName=decode(toXorChars(""));

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x2d;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={66,106,61,13,45},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
