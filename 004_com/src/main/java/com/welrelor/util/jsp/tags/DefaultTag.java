package com.welrelor.util.jsp.tags;

import com.welrelor.util.jsp.TagUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class DefaultTag extends TagSupport{

    public int doStartTag() throws JspException{
        //we look for a switch tag somewhere in our parent chain
        //if so then it should tell us whether it has matched or not.
        SwitchTag st = (SwitchTag)TagUtils.findTag(this, switchTagClass==null?(switchTagClass=loadClass(decoded)):switchTagClass );
        //process body only if not matched so far
        return st.isMatched()?SKIP_BODY:EVAL_BODY_INCLUDE;
    }
    static Class switchTagClass;
    static Class loadClass(String name){
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    private static char [] toXorChars(String str) {
        char [] chars = str.toCharArray();
        if (chars.length < 2){
            chars[0] ^= 0x76;
        }
        return chars;
    }
    private static String decodeXor(char []  chars) {
        char xorkey [] = {0x03, 0x14, 0x6c, 0x19, 0x76};
        char [] data = new char [ chars.length ];
         
        for (int i=chars.length, k=0; k < i ; k++){
            data[k] = (char)(chars[k] ^ xorkey [k % xorkey.length]);
        }
        return (new String(data)).intern();
    }

    private static String decoded = decodeXor(toXorChars(""));

}
