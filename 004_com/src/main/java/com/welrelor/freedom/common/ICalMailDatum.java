package com.welrelor.freedom.common;

public class ICalMailDatum
    extends MailDatum {
    
    private String method;
    
    /**
     * Constructor
     *
     * @param method the method (e.g. "ADD", "REPLY", "REQUEST', "CANCEL", etc)
     */
    public ICalMailDatum(String method) {
	super();
	
	this.method = method;
	
    }
    
    /**
     * Return the method (e.g. "REQUEST", "REPLY")
     *
     * @return the method
     */
    public String getMethod() {
	return method;
    }

}
