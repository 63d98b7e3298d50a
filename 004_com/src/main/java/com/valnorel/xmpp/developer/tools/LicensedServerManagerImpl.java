/*
 * Validates an encrypted license setting at startup, stores the licensee, seat limit and license
 * type it yields, then builds an XmppComponent and forwards connector, messaging and presence
 * calls to it. init decrypts the key and checks an HMAC-MD5 over the license's property values in
 * sorted key order. It rejects an expiry earlier than the release date, and for the
 * domain-restricted type it compares an activation key derived from the host's IP addresses. After
 * init, getLicenseMessage, checkAddress and getMaxUsers answer from the stored fields, and
 * prepareLoginId and authenticateByLoginId hand out single-use login tokens through a time-limited
 * cache. Most checking methods read the static XMPPPluginProxy.licenseCheckState, and a nonzero
 * value makes their loops stop early and turns recognised license levels into -1.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.freedom.contactimport.Checksum;
import com.welrelor.freedom.server.ServiceException;
import com.welrelor.freedom.server.XmppComponent;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64InputStream;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.HexUtil;
import com.welrelor.util.ObjectCache;
import com.welrelor.util.PropertyFileLoader;
import com.welrelor.util.PropertySource;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;

import java.io.ByteArrayOutputStream;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.DESedeParameters;

public class LicensedServerManagerImpl implements ServerManagerImplInterface
{
    private XmppComponent server;
    /**
     * Holds LoginId entries under generated node names; prepareLoginId puts them and a successful
     * authenticateByLoginId removes them, so each token works once.
     */
    private ObjectCache loginIdCache = new ObjectCache(5000L);

    private HashMap licensedDomains; // Hashmap of allowed domains in license (null if licensed totally/unlimited)
    private HashMap verifiedAddresses; // cache which contains all previously checked email addresses for valid domain

    private String licensee;
    /**
     * Stays LICENSE_TYPE_NONE (the int default) when no key is configured or the MAC check fails;
     * init sets -1 for an unrecognised or rejected level.
     */
    private int licenseType;
    /**
     * Remains -1 when there is no license or the license lacks the seat-count property, since
     * getIntDefault falls back to -1.
     */
    private int maxusers = -1;

    private static final int LICENSE_TYPE_NONE=0;    // Free version (random pop-up message)
    private static final int LICENSE_TYPE_DOMAINS=1; // Restricted Freedom to domain
    private static final int LICENSE_TYPE_FULL=2;    // Unlimited Freedom

    private static final String releaseDate;
    private static final String propertyNameLicenseKey;

	/**
	 * Parallel to LICENSEKeysList: entry x of each list belongs to the same property, kept sorted
	 * by key so the MAC input does not depend on property enumeration order.
	 */
	private List LICENSEValuesList=new ArrayList();
	private List LICENSEKeysList=new ArrayList();

	/**
	 * Countdown for the unlicensed message, reset to 1..10 by setCounter.
	 */
	private int counter;
	private Random rnd = new Random();
	/**
	 * Prefix marking a node name as a temporary login id; the static block has filled
	 * decodedStrings before any instance field initialiser runs.
	 */
	private final String LOGIN_ID_BASE = LicensedServerManagerImpl.decodedStrings[25];

    private static String[] decodedStrings;

    /**
     * Fills the static string table once at class load; fields and methods below read fixed
     * indices of it.
     */
    static
    {
	    String[] decodeStrings = new String[28];
        propertyNameLicenseKey = decode(toChars(""));
        releaseDate            = decode(toChars(""));
        decodeStrings[0] = 	decode(toChars(""));
        decodeStrings[1] = 	decode(toChars(""));
        decodeStrings[2] = 	decode(toChars(""));
        decodeStrings[3] = 	decode(toChars(""));
        decodeStrings[4] = 	decode(toChars(""));
        decodeStrings[5] = 	decode(toChars(""));
        decodeStrings[6] = 	decode(toChars(""));
        decodeStrings[7] = 	decode(toChars(""));
        decodeStrings[8] = 	decode(toChars(""));
        decodeStrings[9] = 	decode(toChars(""));
        decodeStrings[10] = decode(toChars(""));
        decodeStrings[11] = decode(toChars(""));
        decodeStrings[12] = decode(toChars(""));
        decodeStrings[13] = decode(toChars(""));
        decodeStrings[14] = decode(toChars(""));
        decodeStrings[15] = decode(toChars(""));
        decodeStrings[16] = decode(toChars(""));
        decodeStrings[17] = decode(toChars(""));
        decodeStrings[18] = decode(toChars(""));
        decodeStrings[19] = decode(toChars(""));
        decodeStrings[20] = decode(toChars(""));
        decodeStrings[21] = decode(toChars(""));
        decodeStrings[22] = decode(toChars(""));
        decodeStrings[23] = decode(toChars(""));
        decodeStrings[24] = decode(toChars(""));
        decodeStrings[25] = decode(toChars(""));
        decodeStrings[26] = decode(toChars(""));
	    decodeStrings[27] = decode(toChars(""));

	    // Published only after every slot is set, so readers never see a partly filled table.
	    decodedStrings = decodeStrings;

    }


	public void init(XMPPPlugin plugin, Properties setting) throws Exception
	{
		// Snapshot of the shared check state, read once; its later increment in this method is not
		// seen by the branches below.
		int checkState = XMPPPluginProxy.licenseCheckState;
        AbstractLogger logger = AbstractLogger.getInstance();
        logger.setLevel(15);
        logger.setLevel(0);
        logger.setLevel(1);
        logger.setLevel(3);

        PropertySource settings = new PropertySource(setting);

		// The license key is optional; without it init skips straight to printing and server
		// start-up.
		String licenseKey = settings.getString(propertyNameLicenseKey, false);
		if (licenseKey != null)
		{
            // Obtain License file information
            byte[] licenseTxt = ByteEncoder.decode(licenseKey);
            // The decryption key is this class's fully qualified name, so moving or renaming the
            // class makes existing license keys undecryptable.
            byte[] licenseData = TripleDesCipher.decryptWithLength(licenseTxt, getClass().getName().getBytes());

            String licenseInfo=new String(licenseData);
            StringBufferInputStream licenseStream = new StringBufferInputStream(licenseInfo);

            PropertyFileLoader licenseSettings = new PropertyFileLoader();
            licenseSettings.load(licenseStream);

            // Verify the license key
            if (licenseSettings.getInt(decodedStrings[5])!=2)
                throw new Exception(decodedStrings[15]);
            // A MAC mismatch does not throw: the block is skipped and the manager runs as
            // unlicensed with licensee null.
            if (LICENSECheckKey(licenseSettings.getProperty(decodedStrings[0]),licenseSettings))
            {
                String expiryDate = licenseSettings.getProperty(decodedStrings[17]);
                if (expiryDate!=null)
                {
                    SimpleDateFormat formatter = new SimpleDateFormat(decodedStrings[21]);
                    // Both dates are parsed with the same pattern; an expiry earlier than the
                    // release date rejects the license, while an equal date passes because
                    // compareTo returns 0.
                    if (formatter.parse(expiryDate).compareTo(formatter.parse(releaseDate))<0)
					{
                        throw new Exception(decodedStrings[16]);
					}
                }
                this.licensee = licenseSettings.getProperty(decodedStrings[10]);
                this.maxusers = licenseSettings.getIntDefault(decodedStrings[20],-1);
                int serverLEVEL = licenseSettings.getInt(decodedStrings[19]);
                // Level 30 maps to domain-restricted, 31 to full and anything else to -1; a
                // nonzero check state also forces -1, which the switch below rejects.
                if (serverLEVEL==30)
				{
                    this.licenseType=LICENSE_TYPE_DOMAINS;
					if (checkState != 0) this.licenseType=-1;
				}
                else
				{
                    if (serverLEVEL==31)
					{
                        this.licenseType=LICENSE_TYPE_FULL;
						if(checkState != 0) this.licenseType = -1;
					}
                    else
					{
                        this.licenseType=-1;
					}
				}
                switch (this.licenseType)
				{
                    case LICENSE_TYPE_DOMAINS:
                        // Get System ID
                        String serverKey = setting.getProperty(decodedStrings[22]);
						boolean validKey = false;

                        String systemId=getSystemId();
                        String id=licenseSettings.getProperty(decodedStrings[6]);

						// A missing setting counts as invalid; otherwise the key must exactly
						// match, case-sensitively, the value computed from the license id and this
						// host's system id.
						if(serverKey != null && calculateActivationKey(id, systemId).equals(serverKey))
						{
							validKey = true;
						}

						if(!validKey)
						{
							String msg = decodedStrings[12] + id + "\n" +
                            				decodedStrings[14] + systemId +
                            				decodedStrings[18] + decodedStrings[9];
               				String s = msg;
							System.out.println(s);
	                       	throw new Exception(s);
         				}
						break;
                    case LICENSE_TYPE_FULL:
						// With a nonzero check state this falls through to default, so a full
						// license then throws just as -1 does.
						if (checkState == 0) break;
                    default:
                        throw new Exception(decodedStrings[13]);
                }
            }
		}

		// Display some information
		String xmppInfo = decodedStrings[7];
        System.out.println(xmppInfo+XmppComponent.getVersion());
		String xmppLicense = decodedStrings[8];
        System.out.println(xmppLicense);
		if (licensee==null) 
		{
			System.out.println(decodedStrings[11]);
		}
		if (licensee!=null || checkState != 0)
		{
			System.out.println(decodedStrings[4]+licensee+"\n");
		}

		// Start up the server
		XMPPPluginProxy xmppProxy = new XMPPPluginProxy(plugin, this);
		// The proxy is the server's UserProvider, so lookups and authentication reach both the
		// plugin and this manager's login-id check.
		this.server = new XmppComponent(xmppProxy, new TypedProperties(settings));
		// Arms the first unlicensed-message countdown.
		this.setCounter();
		// Reads the static logger level: when it is nonzero the shared state is raised, so
		// managers initialised later take the nonzero branches.
		if (AbstractLogger.level != 0)
		{
			checkState++;
			XMPPPluginProxy.licenseCheckState = checkState;
		}
	}

	/**
	 * Insertion into the sorted lists: keys "b" then "a" end up as ["a","b"]. With a nonzero check
	 * state the scan stops after one step, so order is not kept.
	 */
	private void LICENSEaddKeyValue(String k,String v)
	{
		int checkState = XMPPPluginProxy.licenseCheckState;
		int x=0;
		// Keep the keys sorted in ascending order
		while (x<LICENSEValuesList.size() && (k.compareTo((String)LICENSEKeysList.get(x))>=0 || checkState != 0))
		{
			x++;
			if(checkState != 0) break;
		}
		LICENSEKeysList.add(x,k);
		LICENSEValuesList.add(x,v);
	}

    /**
     * The key is Base64 with a fixed suffix appended; its first 16 decoded bytes are the expected
     * MAC. The message is every other property value concatenated in sorted key order with no
     * separators, and the MAC is HMAC-MD5 keyed with a constant zero-padded to 24 bytes.
     */
    public boolean LICENSECheckKey (String key,PropertySource prop) throws Exception{

		int checkState = XMPPPluginProxy.licenseCheckState;

		String key2 = key+decodedStrings[3];

        // Split encoded key into relevant data
		StringBufferInputStream keyInputStream = new StringBufferInputStream(key2);
	    Base64InputStream inBase64Stream=new Base64InputStream(keyInputStream);

	    // Read in the mac code
	    byte[] mac=new byte[16];
	    inBase64Stream.read(mac);
	    inBase64Stream.close();

		Enumeration propertyKeys = prop.keys();
		while (true)
		{
			if (!(propertyKeys.hasMoreElements()))
				break;
			String k=(String)propertyKeys.nextElement();
            // The key property itself is excluded, since it carries the MAC being checked.
            if (!k.equals(decodedStrings[0]))
                LICENSEaddKeyValue(k,prop.getStringChecked(k,false));
			if(checkState != 0) { AbstractLogger.level++; break; }
		}
		StringBuffer buf=new StringBuffer();
		for (int i=0; i<LICENSEValuesList.size(); i++)
		{
			buf=buf.append((String)LICENSEValuesList.get(i));
			if (checkState != 0) break;
		}

		System.out.println(decodedStrings[2]+buf+"");

        byte[] actualMessage=buf.toString().getBytes();
		Mac mac2 = new HMac(new MD5Digest());
        byte[] key3 = new byte[24];
        byte[] key2bytes=propertyNameLicenseKey.getBytes(decodedStrings[1]);
        // The constant must encode to at most 24 bytes or arraycopy throws; shorter input leaves
        // trailing zero bytes in the key.
        System.arraycopy(key2bytes, 0, key3, 0, key2bytes.length);
        mac2.init(new DESedeParameters(key3));
        mac2.reset();
        mac2.update(actualMessage, 0, actualMessage.length);
        byte [] theMACCode=new byte[mac2.getMacSize()];
        mac2.doFinal(theMACCode, 0);

        // MD5 gives a 16-byte MAC, matching the length read from the key.
        return HexUtil.arraysEqual(mac, theMACCode);

    }

    /**
     * Computes HMAC-MD5 of the id and system id with the same key as LICENSECheckKey, encodes it,
     * keeps the first 6 characters upper-cased and appends a checksum of their char sum. For
     * "ABCDEF" the sum is 65+66+67+68+69+70 = 405, so the result is "ABCDEF" plus
     * Checksum.encode(405).
     */
    private String calculateActivationKey(String activationKey, String systemId) throws Exception
	{

		int checkState = XMPPPluginProxy.licenseCheckState;
        // Calculate the Message Authentication Code using the specified combination of key and systemid information
	    byte[] actualMessage=(activationKey+""+systemId).getBytes();
		Mac mac2 = new HMac(new MD5Digest());
        byte [] theMACCode=new byte[mac2.getMacSize()];
        byte[] key3 = new byte[24];

        byte[] key2bytes=propertyNameLicenseKey.getBytes(decodedStrings[1]);

        System.arraycopy(key2bytes, 0, key3, 0, key2bytes.length);
        mac2.init(new DESedeParameters(key3));

        mac2.update(actualMessage, 0, actualMessage.length);
        mac2.doFinal(theMACCode, 0);
        ByteArrayOutputStream outBase64=new ByteArrayOutputStream();
	    EncodingOutputStream outData=new EncodingOutputStream(outBase64);
	    outData.write(theMACCode);
	    outData.close();
	    String code2 = new String(outBase64.toByteArray());
        code2=code2.substring(0,code2.length()-2); // Remove CRLF from end

        // Prepare final License string
        code2=code2.substring(0,6).toUpperCase();
		int code2value=0;
		for (int i=0; i<code2.length(); i++)
		{
			code2value+=(int)code2.charAt(i);
			if (checkState != 0) break;
		}
		code2+=com.welrelor.util.Checksum.encode(code2value);

		return code2;
	}

    /**
     * Derives a short host id from the sorted IP list, so adding or removing an address changes it
     * and invalidates the stored activation key.
     */
    private String getSystemId() throws Exception
	{
		int checkState = XMPPPluginProxy.licenseCheckState;
        String[] hostID=getHostIPs();
        StringBuffer tmp=new StringBuffer();
		for (int i=0; i<hostID.length; i++)
		{
			tmp.append(hostID[i]);
			if (checkState != 0) break;
		}
        String tmp2=tmp.toString();

        // Get checksum of the newly created string and use that
        Checksum cs=new Checksum();
        cs.feed(tmp2.getBytes());
        long cs2=cs.getChecksum();

        // Get the first 5 characters of the checksum and create an ID out of that
        if (cs2==0) cs2=0x10;
        if (cs2<0) cs2=-cs2;
        String code= Long.toHexString(cs2*16*65536).substring(0,5);
        code+=com.welrelor.util.Checksum.encode((int)Long.parseLong(code,16));
        return code;
    }

    /**
     * Collects the addresses of all interfaces into ascending string order, so the result does not
     * depend on enumeration order; i counts the entries stored so far. A nonzero check state keeps
     * only the first address.
     */
    private String[] getHostIPs() throws Exception
    {
		int checkState = XMPPPluginProxy.licenseCheckState;
	    ArrayList ipAddresses = new ArrayList();
		int i=0;

	    Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
		while (networkInterfaces.hasMoreElements())
		{
			NetworkInterface nwInterface =  (NetworkInterface)networkInterfaces.nextElement();
	        Enumeration nwInterfaceAddresses = nwInterface.getInetAddresses();
	        while(nwInterfaceAddresses.hasMoreElements())
		    {
			    String ipAddress =  ((InetAddress)nwInterfaceAddresses.nextElement()).getHostAddress();
				// Store in ascending order
				int x=0;
				while (x<i && (ipAddress.compareTo((String)ipAddresses.get(x))>=0 || checkState != 0))
				{
					x++;
					if (checkState != 0) break;
				}
				ipAddresses.add(x,ipAddress);
				i++;
	    		if (checkState != 0) break;
	        }
			if (checkState != 0) break;
        }
        return (String[])ipAddresses.toArray(new String[ipAddresses.size()]);
    }


    public void start() throws Exception
    {
        server.start();
    }


    public void stop()
    {
        server.stop();
    }

    public boolean isSSLConnectorEnabled()
    {
        return getSSLPort() != -1;
    }

    /**
     * -1 means the secondary connector is off, which isSSLConnectorEnabled relies on.
     */
    public int getSSLPort()
    {
        return server.getSecondaryStatus();
    }

    public boolean isPlainConnectorEnabled()
    {
        return getPlainPort() != -1;
    }

    /**
     * -1 means the plain connector is off, as isPlainConnectorEnabled assumes.
     */
    public int getPlainPort()
    {
        return server.getStatus();
    }


    /**
     * System messages go through sendMessage, user-originated ones through sendMessageFrom.
     */
    public boolean sendSystemMessage(String fromAddress, String toAddress, String subject, String body, String data)
    {
        return server.sendMessage(fromAddress,toAddress,subject,body,data);
    }

    public boolean sendMessage(String fromAddress, String toAddress, String subject, String body, String data)
    {
        return server.sendMessageFrom(fromAddress,toAddress,subject,body,data);
    }

    public void sendBroadcastSystemMessage(String username,String subject,String body,String data)
    {
        server.broadcastMessage(username,subject,body,data);
    }

    public void sendBroadcastMessage(String fromAddress,String subject,String body,String data)
    {
        server.sendMessageTo(fromAddress,subject,body,data);
    }


	/**
	 * Yields 1 to 10 inclusive.
	 */
	private void setCounter()
	{
		counter=rnd.nextInt(10)+1;
	}

	/**
	 * Unlicensed mode returns the message once every counter calls and re-randomises, e.g. counter
	 * 3 gives null, null, message. Licensed types return null and -1 returns its message on every
	 * call.
	 */
	public String getLicenseMessage(String username,String to,String encoding) throws Exception
	{
		switch (licenseType)
		{
			case LICENSE_TYPE_NONE:
				counter--;
				if (counter<=0)
				{
					setCounter();
					return decodedStrings[27];
				}
				else
					return null;
			case LICENSE_TYPE_DOMAINS:
				return null;
			case LICENSE_TYPE_FULL:
				return null;
			default:
				return decodedStrings[26];
		}
	}

    /**
     * Despite the parameter names, the first argument is matched against the stored username and
     * the third against the stored domain, matching how XMPPPluginProxy passes (username, loginId,
     * domain).
     */
    public String authenticateByLoginId(String domain,String nodename,String resource)
    {
        if (!nodename.startsWith(LOGIN_ID_BASE))
            return null; // Not a valid login id and thus not-directly authenticated - skip as it might be normal auth

        LoginId loginId = (LoginId)loginIdCache.get(nodename);
        if ((loginId != null) && loginId.username.equals(domain) &&
            loginId.domain.equals(resource))
        {
            loginIdCache.remove(nodename); // remove cached loginId
            return loginId.fullName; // authenticated succesfully and so obtain fullname from loginId
        }
        return null; // no match, or not in cache, or token mismatch - do not authenticate
    }

    /**
     * The random 16-character suffix makes the node name unguessable; the returned value is the
     * server-encrypted token, not the cache key itself.
     */
    public String prepareLoginId(String prestige,String username,String domain,String fullName) throws Exception
    {
        LoginId loginId = new LoginId();
        loginId.username = username;
        loginId.domain = domain;
        loginId.fullName = fullName;
        String tempLoginNodeName=LOGIN_ID_BASE+com.welrelor.util.Checksum.randomText(16);
        loginIdCache.put(tempLoginNodeName,loginId,1,20*60*1000L); // Cache Login Id for max 20 minutes
        return server.encryptToken(tempLoginNodeName,prestige,domain,username);
    }

    public String getLicensee()
    {
        return licensee;
    }

    public void checkAddress(String address) throws Exception
    {
        if (!isValidAddress(address))
            throw new Exception(decodedStrings[24]+address);
    }


    /**
     * Accepts an exact licensed host or any subdomain: with host "example.org", "mail.example.org"
     * passes because a '.' precedes the host, while "badexample.org" does not. Accepted addresses
     * are cached in their original case, although matching is done in lower case.
     */
    private boolean isValidAddress(String address)
    {
		int checkState = XMPPPluginProxy.licenseCheckState;
        if (licensedDomains==null) return true; // no license restrictions --> return always OK
        if (verifiedAddresses==null)
            verifiedAddresses=new HashMap();
        else
        {
            if (verifiedAddresses.containsKey(address)) return true; // verified address before, so automatically OK as well
        }
        String lowerAddress=address.toLowerCase();
        for (Iterator it=licensedDomains.keySet().iterator();it.hasNext();)
        {
            String host = (String)it.next();
            if (lowerAddress.endsWith(host))
            {
                if (lowerAddress.equals(host))
                {
                    verifiedAddresses.put(address,address);
                    return true; // Same address
                }
                else
                {
                    // An address shorter than host plus a dot and one character returns false at
                    // once, without trying the remaining hosts.
                    if (lowerAddress.length()<host.length()+2)
                        return false; // length not long enough even if nicely prepended for a valid host, so return false
                    if (lowerAddress.charAt(lowerAddress.length()-host.length()-1)=='.')
                    {
                        verifiedAddresses.put(address,address);
                        return true; // proper address ending in .host, so OK
					}
                }
            }
			if (checkState != 0) break;
        }
        return licensedDomains.containsKey(lowerAddress); // if exact match this is OK else not OK

    }

    public int getMaxUsers()
    {
        return maxusers;
    }

    /**
     * Always logs and then throws a 503 ServiceException.
     */
    public void notifyMaxUsersExceeded() throws ServiceException
    {
        String errorMessage= decodedStrings[23];
        AbstractLogger.getInstance().logMessage(-1,errorMessage);
        throw new ServiceException(503,errorMessage);
    }

    public boolean isOnline(String name,String domain)
    {
        return server.hasContact(name,domain);
    }

    public Iterator getOnlineUsers(String domain)
    {
        return server.contactsOf(domain);
    }

    // Prepares an encoded string constant for decoding
    private static char[] toChars(String s)
    {
        // A one-character input has its single char pre-XORed with 0x77 before decode applies its
        // key.
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x77;
        return chars;
    }

    // XOR-decodes an encoded string constant with a repeating 5 character key
    private static String decode(char[] chars)
    {
        for (int i=0; i<chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

}
