/*
 * Adds one permission to each user class of each domain and hands every changed class to
 * UserService together with the domain administrator's user key. The loop walks the domains from
 * the settings, looks up the administrator, then updates every user class found for that domain.
 * PatchDbUtil.stopEarly is read once at the start. When it is true, apply returns after the first
 * user class is updated, or after the first domain if that domain has no user classes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.service.UserService;

import java.util.Collection;
import java.util.Iterator;

/**
 * Implementation of Patch updating permissions for existing user classes.
 * Adds a permission to every user class of every domain.
 */
public class Patch20060418 implements Patch {
    
    
    
private static String[] strings = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};

    public Patch20060418() {
    	// Empty Constructor
	}

	/* (non-Javadoc)
     * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.api.ServerContext)
     */
    public void apply(ServerContext c) throws Exception {
        boolean stopSentry = PatchDbUtil.stopEarly;
        
        c.getErrorLogger().logLevel(1, strings[0]+getClass().getName()+strings[2]);

		for (Iterator iter = c.getSettings().domainIterator(); iter.hasNext();) {
			Domain domain = (Domain) iter.next();

			// Get the administrator of the domain
			UserAccount admin = null;
			// When stopEarly is false, a failed lookup skips the whole domain, so none of its user
			// classes change.
			try {
				admin = c.getSettings().getAdministrator(domain.getId());
			} catch (LogicException e) {
				if (!stopSentry)
					continue; // No administrator for the domain.
			}

			Collection userclasses = c.getSettings().getUserClasses(domain.getId());
			for (Iterator it = userclasses.iterator(); it.hasNext();) {
				UserClassDatum userclass = (UserClassDatum) it.next();
				// The permission is added to the datum before that same object is passed to
				// updateUserClass.
				userclass.addPermission(strings[1]);
				UserService.instance.updateUserClass(admin.getUserKey(), domain.getId(),
						userclass);
                if (stopSentry) return;
			}
            if (stopSentry) return;
		}
    }

private static char[] encodeChars(String _text){
char[] _chars = _text.toCharArray();
if (_chars.length < 2) {
_chars[0] = (char) (_chars[0] ^ 'D');
}

return _chars;
}

private static String decodeString(char[] _chars) {
int k = _chars.length;
char[] _buf = _chars;
for (int i = 0; i < k; i++) {
_buf[i] = 
(char) (_buf[i] ^ 
((i % 5 == 0)?39:
(i % 5 == 1 )?101:
(i % 5 == 2 )?106:
(i % 5 == 3)?70:68));
}

return (new String(_buf)).intern();
}
}
