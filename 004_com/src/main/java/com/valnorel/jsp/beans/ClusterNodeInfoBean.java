/*
 * Backs a cluster-node view. setPageContext builds a URL to the action servlet and stores it as a
 * property; setSourceBean adds the whole seconds since the node's last heartbeat.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.ClusterNodeInfo;

import javax.servlet.jsp.PageContext;

public class ClusterNodeInfoBean extends DynamicBean{

    protected SessionUrlBuilder reqparams;

    public void setPageContext(PageContext pagecontext) throws Exception{
        super.setPageContext(pagecontext);
        // Built only after super.setPageContext, because the builder reads the inherited
        // pageContext set there.
        reqparams = new SessionUrlBuilder(pageContext);
        reqparams.setServletName(ActionServlet.servletName);
        reqparams.addParam(strings[3], strings[2]);
        put(strings[1], reqparams.getUrl());
    }

    public void setSourceBean(ClusterNodeInfo cni) throws Exception{
        //Seconds since the last heartbeat
        put(strings[0], new Long((System.currentTimeMillis()-cni.getLastHeartBeat())/1000));
    }

    private static char[] toChars(String s){
        char[] cx = s.toCharArray();
        if (cx.length < 2)
            cx[0] ^= 0x2a;
        return cx;
    }

    /**
     * Same position-mod-5 XOR as the other beans, with this class's own five keys.
     */
    private static String decode(char[] cx){
        for (int i=0, j=cx.length; i<j; i++){
            char key;
            switch (i%5){
                case 0 : key = 59; break;
                case 1 : key = 7; break;
                case 2 : key = 26; break;
                case 3 : key = 97; break;
                default: key = 42;
            }
            cx[i]^=key;
        }
        return new String(cx).intern();
    }
    
    private static String[] strings = {
        decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars(""))
    };
}
