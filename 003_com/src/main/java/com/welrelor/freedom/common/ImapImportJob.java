/*
 * Describes a job that imports mail from a remote IMAP account into a local account. The
 * constructor stores every setting as a string in the job's property map, under keys held in a
 * static array. The getters read each setting back by the same key. The password is stored
 * encrypted by the runtime service and decrypted only when getRemotePassword is called.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.RuntimeState;

import java.util.HashMap;

public class ImapImportJob
    extends Job
{
/**
 * The constructor and the getters refer to these entries by index, so both must agree on each
 * position.
 */
private static String[] keys = {
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars(""))};

    public ImapImportJob(Job job)
    {
	super(job);
    }

    public ImapImportJob(String localAccount, String imapServer, int port,
			 String username, String password, boolean ssl)
	throws Exception
    {
	super();
	setGroup(keys[8]);
	HashMap props = new HashMap();
	props.put(keys[6], localAccount);
	props.put(keys[5], username);
	props.put(keys[0], RuntimeState.getService().encrypt(password));
	props.put(keys[4], imapServer);
	props.put(keys[1], Integer.toString(port));
	// SSL is kept as one of two string values; getSSL treats anything other than the first of
	// them, including a missing entry, as false.
	props.put(keys[2], (ssl)?keys[3]:keys[7]);
	setProperties(props);
    }

    public String getLocalUserAccount()
    {
    	return (String)getProperties().get(keys[6]);
    }

    public String getRemoteUsername()
    {
	return (String)getProperties().get(keys[5]);
    }

    public String getRemotePassword()
	throws Exception
    {
	return RuntimeState.getService().decrypt((String)getProperties().get(keys[0]));
    }

    public String getImapServer()
    {
	return (String)getProperties().get(keys[4]);
    }


    public int getImapPort()
    {
	// Throws NumberFormatException if the port entry is missing or not numeric.
	return Integer.parseInt((String)getProperties().get(keys[1]));
    }

    public boolean getSSL()
    {
	String ssl = (String)getProperties().get(keys[2]);
	return (ssl != null && ssl.equals(keys[3]));
    }
    
    private static char[] toXorChars(String str){
    	char[] chars = str.toCharArray();
    	if (chars.length < 2) chars[0] ^= 0x5C;
    	return chars;
    }
    
    private static String xorDecode(char[] chars){
    	for (int j=0, len=chars.length; j<len; j++){
    		chars[j] ^= (j%5 == 0)?0x1E:(j%5 == 1)?0x69:(j%5 == 2)?0x40:(j%5 == 3)?0x1F:0x5C;
    	}
    	return new String(chars).intern();
    }
}
