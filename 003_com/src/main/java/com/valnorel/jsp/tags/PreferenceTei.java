/*
 * TagExtraInfo for PreferenceTag that declares one NESTED scripting variable, visible only inside
 * the tag body. Its name and type name are static constants built by decode.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TEI for PreferenceTag
 */
public class PreferenceTei extends TagExtraInfo implements TeiClasses
    {
    //THIS IS TEI INFO
    private static final String nameBase=decode(xorChars(""));
    /**
     * Class name of the value variable
     */
    private static String tagName = decode(xorChars(""));
    /**
     * Package-visible, so other tags in this package can refer to the same variable name.
     */
    static final String VALUE = decode(xorChars(""));

    /**
     * @inheritDoc
     */
    public VariableInfo[] getVariableInfo(TagData data)
	{
	// Returns the same array for every use of the tag; the TagData is not consulted.
	return vinfo;
	}
    /**
     * Variable declaration
     */
    private VariableInfo[] vinfo=new VariableInfo[]{
						    new VariableInfo(VALUE, tagName, true, VariableInfo.NESTED)//preferences value
						    };
    
    
    private static char[] xorChars(String s){
        char[] chars = s.toCharArray();
        if(chars.length < 2){
            chars[0] = (char)(chars[0] ^ 42);
        }
        return chars;
    }

    /**
     * Each char is XORed in place with a key chosen by its position mod 5, for example key 126 at
     * index 2 or 7. The result is interned.
     */
    private static String decode(char[] buf) {
        int length = buf.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 83; break;
                case 1: key = 41; break;
                case 2: key = 126; break;
                case 3: key = 2; break;
                default: key = 42; break;
            }
            buf[i] = (char)(buf[i] ^ key);
        }
        return new String(buf).intern();
    }
    }
