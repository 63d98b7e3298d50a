/*
 * Plain settings holder; the private constructor sets only maxEntries, to 200, leaving every
 * string field null.
 */
package com.welrelor.freedom.webdav;

import org.apache.catalina.servlets.WebdavServlet;

class DavSettings {
    public int maxEntries;
    public String prefix;
    public String location;
    public String name;
    public String label;
    
    private DavSettings(WebdavServlet servlet) {
        maxEntries = 200;
        
    }
}
