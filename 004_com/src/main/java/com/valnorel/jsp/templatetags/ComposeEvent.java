/*
 * Template tag that gathers a source mail id, compose link, title, description and target frame as
 * template parameters. The extra pair strings[1] = strings[0] can be added from two places. One is
 * when the target frame equals strings[6]. The other is when initDefaultParameters finds that the
 * session preference strings[2] equals strings[4], ignoring case.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.web.ActionServlet;

public class ComposeEvent extends DNTemplateTag {
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    public void setSourcemailid(Long sourcemailid){
        this.addParameter(strings[11], sourcemailid);
    }

    public void setComposelink(String composelink){
        this.addParameter(strings[7],composelink);
    }

    public void setTitle(String title){
        this.addParameter(strings[10],title);
    }

    public void setDescription(String description){
        this.addParameter(strings[8],description);
    }

    public void setTargetframe(String targetframe) {
        this.addParameter(strings[5],targetframe);
        // targetframe must be non-null because equals is called on it; a match adds the extra pair
        // on top of the frame parameter itself.
        if (targetframe.equals(strings[6])){
            this.addParameter(strings[1],strings[0]);
        }
    }

    protected String getStartTemplateId() {
        return strings[9];
    }


    protected void initDefaultParameters() throws Exception {
        // Going through setTargetframe means the default frame also gets the strings[6] check.
        setTargetframe(strings[3]);
        // strings[4] is passed as the third argument and is also the value compared against,
        // case-insensitively.
        if (ActionServlet.getPreference(pageContext.getSession(),strings[2],strings[4]).equalsIgnoreCase(strings[4])) {
            this.addParameter(strings[1],strings[0]);
        }
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 110; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 98 : i % 5 == 1 ? 5 : i % 5 == 2 ? 14 : i % 5 == 3 ? 50 : 110));
	}
	return new String(ca).intern();
}
}
