/*
 * Declares one String scripting variable, named by the tag's attributename attribute, to match the
 * page attribute that BodyGrabTag fills from its body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class BodyGrabTei extends TagExtraInfo
{
	/**
	 * Constructor for BodyGrabTei.
	 */
	public BodyGrabTei()
	{
		super();
	}

	/**
	 * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(TagData)
	 */
	public VariableInfo[] getVariableInfo(TagData data)
    {
    	String attName = (String)data.getAttribute("attributename");
    	VariableInfo[] res = new VariableInfo[1];
    	// AT_END is used because the value exists only once the body has been evaluated, so code
    	// inside the body cannot see it.
    	VariableInfo r = 
            new VariableInfo(attName, 
                             "java.lang.String", 
                             true,
                             VariableInfo.AT_END);
    	res[0] = r;
        return res;
    }
		

}
