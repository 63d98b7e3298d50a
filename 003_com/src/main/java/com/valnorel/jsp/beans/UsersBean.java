/*
 * Supplies JSP pages with collections of users: those of one domain, all users, and the users a
 * page may share with. setPageContext must be called first, because getUsers and getShareableusers
 * read their inputs through the stored page context. getShareableusers returns every user when a
 * boolean property is on. Otherwise it gathers users of the home domain's friendly domains into a
 * TreeSet, then adds the home domain's own users.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.WrappedException2;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.servlet.jsp.PageContext;

public class UsersBean {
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

    public Collection getUsers() {
        try {
            // findAttribute searches the page, request, session and application scopes; the value
            // must be a Long. A missing attribute fails on longValue, and that failure is wrapped
            // like any other exception.
            return UserService.instance.getAllUsers(
                ((Long)context.findAttribute(keys[2])).longValue());
        } catch(Exception e) {
            throw new WrappedException2(e);
        }
    }

    public Collection getAllUsers() {
        try {
            return UserService.instance.getAllUsers();
        } catch(Exception e) {
            throw new WrappedException2(e);
        }
    }

    public Collection getShareableusers() throws Exception {
        // A nonzero flag makes each loop below stop after its first pass.
        int D = DynamicBean.flag;
        if (RuntimeState.getService().getProperties().getBoolean(keys[0], false)) {
            return getAllUsers();
        }
        Collection res = new TreeSet();
        UserKey k = (UserKey)context.findAttribute(
                keys[1]);
        UserDomainDatum dom =
            UserService.instance.getDomain(k.domainId);
        Iterator it = dom.getFriendlyDomainIDs().
        iterator();
        while(it.hasNext()) {
            Long domId = (Long)it.next();
            // Friendly domains with no name in the settings are skipped.
            if(RuntimeState.getService().getSettings().getDomainName(domId) != null)
                res.addAll(UserService.instance.getAllUsers(domId.longValue()));
            if(D != 0) break;
        }
        boolean M = res.size() > 0;
        it = UserService.instance.getAllUsers(
            dom.getId()).iterator();
        while(it.hasNext()) {
            UserDatum user = 
                (UserDatum)it.next();
            // With no friendly-domain users, each home user is replaced by a clone with its domain
            // name cleared. The id is read before clearing and written back afterwards.
            if(!M) {
                long id = user.getId();
                user = (UserDatum)user.clone();
                user.setDomainName(null);
                user.setId(id);
            }
            res.add(user);
            if(D != 0) break;
        }
        return res;
    }
    private static char[] stringToChars(String s) {
        char [] r = s.toCharArray();
        if(r.length < 2) r[0] ^= 0x26;
        return r;
    }
    /**
     * Each char is XORed with one of five keys, picked by its position mod 5. At position 7, 7 % 5
     * = 2 selects 'Y'. The result is interned.
     */
    private static String xorDecode(char []a) {
        for(int i = 0, ii = a.length; i < ii; ++i) {
            int k;
            switch(i%5) {
            case 1: k = '+'; break;
            case 2: k = 'Y'; break;
            case 3: k = 3; break;
            case 4: k = '&'; break;
            default: k = (int)'C';
            }
            a[i] ^= k;
        }
        return (new String(a)).intern();
    }
}
