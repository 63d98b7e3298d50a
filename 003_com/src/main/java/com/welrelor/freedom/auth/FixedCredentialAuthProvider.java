/*
 * Authenticates a login by checking only the password against one fixed decoded string, and
 * answers account lookups with a record built from a second decoded string. Both values come from
 * the static table, which decode fills once when the class loads. authenticate ignores the domain
 * and user name, and getAccount ignores the domain. init and shutdown do nothing, so the provider
 * needs no setup order.
 */
package com.welrelor.freedom.auth;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;

import java.util.Properties;

public class FixedCredentialAuthProvider implements AuthenticationProvider, AccountInfoProvider {
	/**
	 * Index 0 becomes the account record's third constructor argument, and index 1 is the password
	 * that every login is compared with.
	 */
	private static String[] strings = {decode(stringToChars("")), 
			decode(stringToChars(""))};
	
	public boolean authenticate(String domain, String uname, String password) throws Exception {
		// A null password throws NullPointerException rather than returning false, since equals is
		// called on it.
		return password.equals(strings[1]);
	}
	
	public AccountInfo getAccount(String acctId, String domain) throws Exception {
		AccountInfo ai = new AccountInfo(acctId,"", strings[0]);
		return ai;
	}
	
  public void init(Properties props) throws Exception { }
  public void shutdown() throws Exception { }
  
  private static char[] stringToChars(String val){
  	char[] result = val.toCharArray();
  	if(result.length < 2){
  		// A single-character value gets this extra xor before decode applies its mask to it.
  		result[0] = (char)(result[0] ^ 44);   // key for short strings
  	}
  	return result;
  }
  
  // undoes the repeating five-value xor mask of the stored strings
  private static String decode(char[] vals){
  	int i = 0;
  	for(;i<vals.length;i++){
  		// The key depends on position mod 5, so characters 0 and 5 share key 22, characters 1 and
  		// 6 share 34, and so on.
  		switch (i%5) {
  		case 0: 
  			vals[i] = (char)(vals[i] ^ 22);
  			break;
 			case 1:
  			vals[i] = (char)(vals[i] ^ 34);
  			break;
 			case 2:
  			vals[i] = (char)(vals[i] ^ 66);
  			break;
 			case 3:
  			vals[i] = (char)(vals[i] ^ 60);
  			break;
  		default: 
  			vals[i] = (char)(vals[i] ^ 44);
  			break;
  		}
  	}
  	// Interning makes equal decoded strings share one instance.
  	return new String(vals).intern();
  }   
}
