/*
 * Walks every user id, fills two contact fields that are empty, and saves the datum through a
 * two-argument invocation only when something changed. The first field gets the user name; the
 * second gets the user name, '@' and the domain name, with domain names cached by domain id so
 * each domain is looked up once. The shared stop flag, read once, ends the loop after the first
 * user when set, and the context state is set to 2 afterwards.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 *	Fills in two empty contact fields for every user, the second from the
 *	user name and the name of the user's domain.
 */
public class Patch20040116 implements Patch,ContactFields {
    public void apply(ServerContext session) throws Exception {
        boolean s = PatchDbUtil.stopRequested;
		session.getErrorLogger().logMessageAt(1,strings[1]);
		// Cache from domain id to name; ten users in one domain cause a single getDomain call.
		Map domains=new HashMap();
		for(Long uid : (Collection<Long>) session.getSettings().getUserIds()) {
			UserAccount user = session.getSettings().getUser(uid.longValue());
			ContactDatum datum=user.getContactDatum(session);
			// Tracks whether either field was filled, so users with both fields already set are
			// not saved.
			boolean c=false;
			if(datum.getField(strings[3]).length()==0) {
				datum.setField(strings[3],user.getUserName());
				c=true;
			}
			if(datum.getField(strings[2]).length()==0) {
				Long did=new Long(user.getDomainId());
				String domainName=(String)domains.get(did);
				if(domainName==null) {
					domainName=session.getSettings().getDomain(did.longValue()).getName();
					domains.put(did,domainName);
				}
				datum.setField(strings[2],user.getUserName()+'@'+domainName);
				c=true;
			}
			if(c) {
				session.invokeWithTwoArgs(strings[4],strings[0],user.getUserKey(),datum);
			}
			// Runs after every user, whether or not anything was saved; the dot that follows is
			// printed as progress.
			session.restartServices();
			System.out.print('.');
			if(s) {
				break;
			}
		}
		session.setState(2);
	}
    private static String[]strings={
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
};private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((29)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((65)));break;case 2:in[i]=(char)(in[i]^((37)));break;case 3:in[i]=(char)(in[i]^((83)));break;case 4:in[i]=(char)(in[i]^((29)));break;default:in[i]=(char)(in[i]^((81)));break;}
}return new String(in).intern();}
}
