package com.welrelor.freedom.webdav;

class DavSettings {
    public int maxEntries;
    public String prefix;
    public String location;
    public String name;
    public String label;
    
    /**
     * The servlet argument is not read. Only maxEntries gets a value, 200.
     */
    private DavSettings(DavServlet servlet) {
        maxEntries = 200;
        
    }
}
