/*
 * Tag whose end template id and bean name both come from the tid attribute, so one class can serve
 * any template.
 */
package com.valnorel.jsp.templatetags;

public class Generic extends DNTemplateTag {
	String tid;
	
	public void setTid (String id) {
		this.tid = id;
	}
    protected String getEndTemplateId() {
        return tid;
    }
    
    protected String getBeanName () {
    	return tid;
    }
}
