/*
 * Wraps an ImapServer as a startable service. init builds the server from a configuration section
 * only when a flag is on, and the flag defaults to true. start and destroy then start and stop
 * that server. When the flag is off, client stays null, so start and destroy do nothing.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.mail.imap.ImapServer;

public class MailService implements StartableService {
	
	ImapServer client;

    protected ServerContext context;
    
    protected CommunityManager config;
    
    public String getServiceName() {
		return serviceName;
	}


    /**
     * @see com.welrelor.freedom.api.StartableService#destroy()
     */
    public void destroy() throws Exception {
        if (client != null) {
            client.stop();
        }
    }

    /**
     * @see com.welrelor.freedom.api.StartableService#init(ServerContext)
     */
    public void init(ServerContext ctx) throws Exception {
        this.context = ctx;
        if( ctx.getTypedProperties().isTrueOrDefault( _s[1], true ) ){
        	// The server receives only its own configuration section, not the whole property set.
        	client = new ImapServer( ctx.getTypedProperties().getSection( _s[0] ) );
        }
    }

    /**
     * @see com.welrelor.freedom.api.StartableService#start()
     */
    public void start() {
        if (client != null) {
            client.start();
        }
    }

	private static String[] _s = {
decodeString(toChars("")),
decodeString(toChars("")),
	};
	
    private static char[] toChars(String s) {
	     char[] c = s.toCharArray();
	     if (c.length<2) {
	         c[0] ^= 122;
	     }
	     return c;
	}
	private static String decodeString(char[] c) {
	     int x = c.length;
	     for(int i=0;i<x;i++) {

	         switch ((i % 5)) {
	             case 3: c[i] = (char) (c[i] ^ 90); break;
	             case 2: c[i] = (char) (c[i] ^ 80); break;
	             case 1: c[i] = (char) (c[i] ^ 1); break;
	             case 0: c[i] = (char) (c[i] ^ 25); break;
	             default: c[i] = (char) (c[i] ^ 122); break;
	         }
	     }
	     return new String(c).intern();
	}
	
	private static final String serviceName =
		decodeString(toChars(""));

}
