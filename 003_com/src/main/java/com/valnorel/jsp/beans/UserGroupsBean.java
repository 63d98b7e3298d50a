package com.valnorel.jsp.beans;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.WrappedException2;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class UserGroupsBean {
    private PageContext context;
    private static String[] keys =
    {
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
    };
    
    public void setPageContext(PageContext c) throws Exception {
        context = c;
    }

    public String[] getGroups() {
        try {
            return UserService.instance.getUserGroupNames((Long)context.findAttribute(keys[0]));
        } catch(Exception e) {
            throw new WrappedException2(e);
        }
    }

    public String[] getAllgroups() {
        try {
            return UserService.instance.getAllUserGroupNames();
        } catch(Exception e) {
            throw new WrappedException2(e);
        }
    }

    public Collection getShareablegroups() throws Exception {
        int D = DynamicBean.flag;
        Collection res = new TreeSet();
        if (RuntimeState.getService().getProperties().getBoolean(keys[1], false)) {
            Iterator itt = UserService.instance.getAllDomains().iterator();
            while(itt.hasNext()) {
                UserDomainDatum dom = (UserDomainDatum)itt.next();
                String []ag1 = UserService.instance.getUserGroupNames(dom.getId());
                for (int i = 0; i < ag1.length; i++) {
                    res.add(""+dom.getName()+""+ag1[i]);
                    if(D != 0) break;
                }
                if(D != 0) break;
            }
            if(D == 0) return res;
        }
        UserKey k = (UserKey)context.findAttribute(
                keys[2]);
        UserDomainDatum dom =
            UserService.instance.getDomain(k.domainId);
        Iterator it = dom.getFriendlyDomainIDs().
        iterator();
        while(it.hasNext()) {
            Long domId = (Long)it.next();
            String domName =
            RuntimeState.getService().getSettings().getDomainName(domId);
            if(domName != null) {
                String[] ag =
                    UserService.instance.getUserGroupNames(domId);
                for(int i = 0; i < ag.length; i++) {
                    String group = ag[i];

                    res.add(""+domName+""+group);
                    if(D != 0) break;
                }
            }
            if(D != 0) break;
        }
        boolean M = res.size() > 0;
        String []ag = UserService.instance.getUserGroupNames(dom.getId());
        for(int i = 0; i < ag.length; i++) {
            String group = ag[i];
            if(M)
                group = ""+dom.getName()+""+group;

            res.add(group);
            if(D != 0) break;
        }

        return res;
    }
    private static char[] stringToChars(String s) {
        char [] r = s.toCharArray();
        if(r.length < 2) r[0] ^= 0x21;
        return r;
    }
    private static String xorDecode(char []a) {
        for(int i = 0, ii = a.length; i < ii; ++i) {
            int k;
            switch(i%5) {
            case 1: k = '&'; break;
            case 2: k = '\u001e'; break;
            case 3: k = '\u000b'; break;
            case 4: k = '!'; break;
            default: k = (int)'F';
            }
            a[i] ^= k;
        }
        return (new String(a)).intern();
    }
}
