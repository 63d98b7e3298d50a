/*
 * Template tag whose to and targetframe attributes become the parameters strings[1] and
 * strings[2], with strings[0] as its start template id.
 */
package com.valnorel.jsp.templatetags;

public class ComposeMail extends DNTemplateTag{
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    public void setTo(String to) {
        this.addParameter(strings[1],to);
    }

    public void setTargetframe(String targetframe) {
        this.addParameter(strings[2],targetframe);
    }

    protected String getStartTemplateId(){
        return strings[0];
    }

    /**
     * The defaults use the same setters: an empty recipient and the frame strings[3].
     */
    protected void initDefaultParameters(){
        // set defaults
        setTo("");
        setTargetframe(strings[3]);
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 123; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 49 : i % 5 == 1 ? 10 : i % 5 == 2 ? 72 : i % 5 == 3 ? 118 : 123));
	}
	return new String(ca).intern();
}
}
