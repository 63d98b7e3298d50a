/*
 * Routes an alert to a user by email, pager or both, through services invoked on the shared server
 * context. init stores the context and the account directory from the server config, and registers
 * the instance, so it must run before any alert. alert picks channels from the alert type; for
 * type 1 it reads the user's preference group and drops a channel whose preference holds a fixed
 * opt-out value. Email goes to one invoked service with the current account's key, the user's name
 * and domain name, and pager goes to another with the contact address.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.common.Alert;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;

import java.util.Enumeration;

public class AlertService implements ServiceLifecycle{
	/**
	 * Preference group and entry names, assigned once in the static block at the end of the class.
	 */
	public static final String prefGroup, emailPrefName, pagerPrefName;
	/**
	 * Ten fixed texts: service and method names passed to invoke, the opt-out value, a log prefix
	 * and an error prefix.
	 */
	private static String[] strings = {
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) ),
		decodeString ( xorChars ( "" ) )
	};
public static AlertService instance;
private ServerContext context;
/**
 * The account directory taken from context.getServerConfig(); supplies the current account and
 * domain summaries.
 */
private AccountService userDirectory;

public AlertService(){}
public String getServiceName(){ return strings[0]; }
public void init(ServerContext context) throws Exception{
	this.context = context;
	instance = this;
	userDirectory = context.getServerConfig();
	context.setAttribute(strings[0], this);
}
public void destroy(){}
/**
 * Sends the alert to whichever account the directory reports as current.
 */
public void systemAlert(Alert alert) throws Exception{ alert(userDirectory.getCurrent(), alert); }
public void alert(UserAccount user, Alert alert) throws Exception{	
	boolean flag = ConfigFlags.enabled;
	UserKey identity = user.getUserKey();
	boolean pager = true, email = true;
	String group = null;
	// Type 1 keeps email only and enables the preference lookup; type 2 keeps pager only and skips
	// the lookup when ConfigFlags.enabled is false; any other type throws with the type number
	// appended.
	switch (alert.getType()){
	case 1:
		pager = false;
		group = prefGroup;
		break;
	case 2:
		email = false;
		if(!flag) break;
	default:
		throw new Exception(strings[7] + alert.getType());
	}
	// group is set only for type 1, so the other types never query preferences.
	if(group != null){
		UserPreferenceGroupDatum groupDatum = (UserPreferenceGroupDatum) 
			context.invoke(strings[2], strings[4], identity, group);
		Enumeration prefs = groupDatum.children();
		while(prefs.hasMoreElements()){
			UserPreferenceDatum pref = (UserPreferenceDatum) prefs.nextElement();
			// Names are compared exactly, while values are compared ignoring case.
			if (pref.getName().equals(emailPrefName) && pref.getValue().equalsIgnoreCase(strings[6]))
				email = false;
			if (pref.getName().equals(pagerPrefName) && pref.getValue().equalsIgnoreCase(strings[6]))
				pager = false;
			if(flag) break;
		}
	}
	if(email){//--------------------------------------------------------------email--
		// The invoked service must return a Boolean, because the result is unboxed here.
		boolean success = (boolean) context.invoke(strings[9], strings[8], userDirectory.getCurrent().getUserKey(), 
			identity.username, userDirectory.getSummaryById(identity.domainId).getName(), 
			alert.toString(), Integer.toString(alert.getType()));
		// A failed email is only logged at level 2, and the pager step still runs.
		if(!success) context.getRegistry().logMessage(2, 
			strings[3]+user.getDisplayName());
	}
	if(pager){//------------------------------------------------------------------pager--
		userDirectory.getCurrent();
		// The pager call's return value is ignored, so a pager failure is not reported unless
		// invoke throws.
		context.invoke(strings[5], strings[1],
		    user.getContactEmail(), alert.getTitle(), alert.toString());
	}
}

    /**
     * For one-character input the single char is XORed with 47; longer input is returned
     * unchanged.
     */
    private static char[]  xorChars ( String text ) {
        char            chars[]   = text.toCharArray();
        
        if ( chars.length < 2 )
                        chars[ 0 ] = ( char ) ( chars[ 0 ] ^ 47 );
        
        return chars;
    }
    // XOR-decodes the characters with a repeating five-value key
    private static String  decodeString ( char chars[] ) {
        int             index    = 0;
        // Overwritten on each pass by the cycle 60, 109, 96, 76, 47 chosen by index mod 5; for
        // example, index 4 uses 47.
        int             key     = chars . length;
int length= key; 
        while ( length > index ) { 
            switch ( index % 5 ) {
                case 0 : key = 60; break;
                case 1 : key = 109; break;
                case 2 : key = 96; break;
                case 3 : key = 76; break;
		default: key = 47;
            }
            chars[ index ] = ( char ) ( chars[ index ] ^ key );
            index++;
        }
return new String(chars).intern(); }

    static {
               
		// Runs after the strings array initializer above, because static initializers execute in
		// textual order.
		pagerPrefName = decodeString ( xorChars ( "" ) );
               
		emailPrefName = decodeString ( xorChars ( "" ) );
        prefGroup = decodeString ( xorChars ( "" ) );
        }
}
