package com.welrelor.freedom.service;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.AutoResponderSettings;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.Log;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

/**
 * mail auto responder service. The function
 * {@link #getActiveAutoResponder(UserKey, String, String, String) getActiveAutoResponder()} 
 * determines if the user has an auto responder enabled for a message.
 */
public class AutoResponderService implements Service {
	
	private com.welrelor.freedom.api.ServerContext context;
	
	public static final String serviceName;
	
	public String getServiceName() {
		return serviceName;
	}

	public void init(com.welrelor.freedom.api.ServerContext ctx) throws Exception {
		context = ctx;
		instance = this;
		context.registerHandler(serviceName,this);
	}

	public void destroy() {		
	}
	
	/**
	 * Checks if a given email address has previously received an auto response from this
	 * user
	 * @param userID the user id
	 * @param emailAddress the email to check
	 */
	private boolean hasRecordedResponse(long userID,String emailAddress) throws Exception {
		ResultSetQuery select = checkQuery.prepare();
		select.setLong(1, userID);
		select.setString(2, emailAddress);
		ResultSet rs = select.executeQuery2();
		boolean found = rs.next();
		rs.close();
		return found;
	}
	
	/**
	 * record that an email address has received a response
	 */
	private void recordResponse(long userID,String emailAddress) throws Exception {
		UpdateBinding up = insertQuery.prepare();
		up.setLong(1, userID);
		up.setString(2, emailAddress);
		up.executeUpdate2();
	}
	
	/**
	 * <p>return the auto responder settings if an auto response is to be sent for the
	 * current message, otherwise null. A response is sent only once to each sender.
	 * </p>
	 * @param userKey the user key
	 * @param address message addressed to this address
	 * @param ccAddress message  CC'd to this address
	 * @param fromAddress message has come from this address
	 * @return the settings of the response to send or null
	 * @throws Exception
	 */
	public AutoResponderSettings getActiveAutoResponder(UserKey userKey,String address,String ccAddress,String fromAddress) throws Exception {
		int loopFlag = MailService.flag;
		if (VirusScanService.enabled) {
		AutoResponderSettings settings = null;
		String prefs = UserPreferenceService.instance.getUserPreference(
				userKey, preferenceKey, defaultValue);
		if (prefs != null) {
			settings = new AutoResponderSettings(prefs);
			if (settings.isEnabled(fromAddress)) {
				if (settings.onlyIfSentToMe) {
					Map addresses = MailService.instance.getMyAddresses(userKey);
					boolean matched = false;
					Iterator i = addresses.keySet().iterator();
					while ((!matched) && (i.hasNext())) {
						String addrToMatch = (String) i.next();
						Log.logLevel(2, strings[4] + addrToMatch + strings[3] + address + strings[5] + ccAddress + "");
						if ((address != null) && (address.indexOf(addrToMatch) != -1) || ((ccAddress != null) && (ccAddress.indexOf(addrToMatch) != -1))) {
							matched = true;
						}
						if (loopFlag != 0) break;
					}
					if (!matched) return null;
				}
				if ((fromAddress != null) && (!hasRecordedResponse(userKey.userID, fromAddress))) {
						recordResponse(userKey.userID, fromAddress);
						return settings;
				}
			}
		}
		}
		return null;
	}
	
	public static AutoResponderService instance;
	
	public void saveAutoResponse(UserKey userKey,AutoResponderSettings autoResponse) throws Exception {
		com.welrelor.freedom.context2.RuntimeState.checkedEighth(30);
		String prefs = autoResponse.writeToString();
		UserPreferenceService.instance.setUserPreference(userKey, preferenceKey, defaultValue, prefs);
		
		// clear recorded addresses of the user
		UpdateBinding up = deleteQuery.prepare();
		up.setLong(1,userKey.userID);
		up.executeUpdate2();
	}
	
	public AutoResponderSettings getAutoResponse(UserKey userKey) throws Exception {
		com.welrelor.freedom.context2.RuntimeState.checkedEighth(30);
		AutoResponderSettings settings = null;
		String prefs = UserPreferenceService.instance.getUserPreference(
				userKey, preferenceKey, defaultValue);
		if (prefs == null) {
			settings = new AutoResponderSettings();
			return settings;
		}
		settings = new AutoResponderSettings(prefs);
		return settings;
	}
	

	// checks if auto response already sent to an address
	private SqlStatement checkQuery = new SqlStatement(strings[1]);
	// adds an address to response list
	private NamedStatement insertQuery = new NamedStatement(strings[2]);
	// clears the recorded addresses of a user
	private NamedStatement deleteQuery = new NamedStatement(strings[0]);

	// preference key for auto response
	private static final String preferenceKey;
	// default if not set for a mailbox
	private static final String defaultValue = "";

	private static String[] strings;
	static {
		strings = new String[] {
			decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
			,decodeIt(toChars(""))
		};
		serviceName = decodeIt(toChars(""));
		preferenceKey = decodeIt(toChars(""));
	}
	private static char[] toChars(String source) {
		char[] chars = source.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '`');
		}
		return chars;
	}
	
	private static String decodeIt(char[] chars) {
		for ( int i = 0; i < chars.length; i++) {
			int key = 0;
			switch (i % 5) {
				case 0 : key = 'S'; break;
				case 1 : key = '9'; break;
				case 2 : key = 'q'; break;
				case 3 : key = 125; break;
				default :
				case 4 : key = '`'; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String (chars).intern();
	}
}
