/*
 * Grid tag that turns its attributes into template parameters, with the parameter names taken from
 * a constant table. setHasHeading adds a fixed table value instead of caller data.
 * initDefaultParameters gives the name parameter an empty string through setName.
 */
package com.valnorel.jsp.templatetags;

public class Grid extends DNTemplateTag {
    
    /**
     * Package-private and takes no argument: it stores one table entry as the value of another.
     */
    void setHasHeading () {
        this.addParameter (paramNames[2], paramNames[1]);
    }
    
    public void setSelectionFormName (String name) {
        this.addParameter (paramNames[0], name);
    }
    
    public void setSelectionMode (String mode) {
        this.addParameter (paramNames[4], mode);
    }
    
    public void setEnableScrolling (String value) {
        this.addParameter (paramNames[5], value);
    }
    
    public void setName (String value) {
        this.addParameter (paramNames[6], value);
    }
    
    
     public void setFullRowToggle (String toggle) {
        this.addParameter (paramNames[3], toggle);
    }
    
        
    /**
     * Goes through setName rather than addParameter, so the default uses the same parameter name
     * as the attribute.
     */
    protected void initDefaultParameters () {
        this.setName ("");
  }  
     private static String[] paramNames = new String [] {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };
    
    // Decodes the string constants above.
     private static char[] toXorChars (String value) {
        char[] chars = value.toCharArray();
        // A value shorter than two chars also has its first char XORed with 64, which matches the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^= 64;
        }
        return chars;
    }
    /**
     * The masks are 43, 74, 55, 85 and 64, chosen by index mod 5; for example, index 4 uses 64.
     * The result is interned.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 43;break;
            case 1: mask = 74;break;
            case 2: mask = 55;break;
            case 3: mask = 85;break;
            default: mask = 64;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }            
        
}
