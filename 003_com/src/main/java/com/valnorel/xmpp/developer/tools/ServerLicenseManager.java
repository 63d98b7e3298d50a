/*
 * Checks a license key from the plugin properties during init, then builds an XmppService around
 * an XMPPPluginProxy and forwards start, stop, messaging, port and presence calls to it. init
 * decrypts the key with Triple DES keyed on this class's name and loads the result as properties.
 * It checks an HMAC-MD5 over the sorted property values against the key's MAC field. For the
 * domain-bound type it also compares an activation key derived from this machine's IP addresses.
 * The static XMPPPluginProxy.integrityCounter is read by most methods: when it is nonzero, loops
 * stop after one element and the license type becomes invalid. init must run before any method
 * that uses server, which is assigned only there.
 */
package com.valnorel.xmpp.developer.tools;

import com.valnorel.xmpp.developer.XMPPPlugin;
import com.welrelor.freedom.calendar.ical.DecodingInputStream;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.freedom.calendar.ical.Crc32Checksum;
import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.server.XmppService;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.HexCodec;
import com.welrelor.util.Cache;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.PropertyFileLoader;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.RandomUtil;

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

public class ServerLicenseManager implements ServerManagerImplInterface {
	private XmppService server;
	/**
	 * Maps each one-time login id to its LoginId; prepareLoginId fills it and
	 * authenticateByLoginId removes entries as they are redeemed.
	 */
	private Cache loginIdCache = new Cache(5000L);
	/**
	 * While null, isValidAddress accepts every address.
	 */
	private HashMap licensedDomains;
	/**
	 * Created on first use; it remembers addresses already accepted, keyed by the address exactly
	 * as passed in, not lower-cased.
	 */
	private HashMap verifiedAddresses;
	private String licensee;
	/**
	 * Stays LICENSE_TYPE_NONE when no key property is configured; otherwise init sets it to one of
	 * the constants or to -1.
	 */
	private int licenseType;
	/**
	 * -1 when the license gives no user count.
	 */
	private int maxusers = -1;
	private static final int LICENSE_TYPE_NONE = 0;
	private static final int LICENSE_TYPE_DOMAINS = 1;
	private static final int LICENSE_TYPE_FULL = 2;
	private static final String releaseDate = decodeStrings(toXorChars(""));
	private static final String propertyNameLicenseKey = decodeStrings(toXorChars(""));
	/**
	 * Parallel to LICENSEKeysList: the value at index i belongs to the key at index i. Neither
	 * list is cleared here, so each LICENSECheckKey call adds to what earlier calls left.
	 */
	private List LICENSEValuesList = new ArrayList();
	private List LICENSEKeysList = new ArrayList();
	/**
	 * Countdown used by getLicenseMessage; setCounter resets it to a value from 1 to 10.
	 */
	private int counter;
	private Random rnd = new Random();
	/**
	 * Prefix of every id made by prepareLoginId; authenticateByLoginId rejects any id without it.
	 */
	private final String LOGIN_ID_BASE = strings[0];
	/**
	 * Text table filled by the static block and read by index throughout the class.
	 */
	private static String[] strings = new String[28];
	
	/**
	 * If the key property is absent, licensee stays null and the type stays NONE, yet the server
	 * is still built. A key that fails any check throws before the server exists.
	 */
	@Override
	public void init(XMPPPlugin xplugin, Properties props) throws Exception {
		// Snapshot taken before any check; if it is nonzero, both valid type codes below turn into
		// -1.
		int xx = XMPPPluginProxy.integrityCounter;
		
		AbstractLogger logger = AbstractLogger.getInstance();
		logger.setLevel(15);
		logger.setLevel(0);
		logger.setLevel(1);
		logger.setLevel(3);
						    
		TypedProperties p = new TypedProperties(props);
	    String s = p.getStringRequired(propertyNameLicenseKey, false);
	    if (s != null) {
	    	byte[] crypted = Base64.decode(s);
	    	// The decryption key is the fully qualified class name, so renaming or moving this
	    	// class makes existing license strings undecryptable.
	    	byte[] decrypt = TripleDesCipher.decryptWithLength(crypted, getClass().getName().getBytes());
	    	String k = new String(decrypt);
	    	
	    	
	    	StringBufferInputStream stream = new StringBufferInputStream(k);
	        
			PropertyFileLoader l = new PropertyFileLoader();
			l.load(stream);
			int p_serv_license_class = l.getInt(strings[18]);
			// Only license class 2 is accepted.
			if (p_serv_license_class != 2) {
				throw new Exception(strings[5]);
			}
			// The property at strings[11] holds the MAC; LICENSECheckKey leaves it out of the
			// hashed values.
			if (LICENSECheckKey(l.getProperty(strings[11]), l)) {
				String d = l.getProperty(strings[8]);
				if (d != null) {
					SimpleDateFormat sdf = new SimpleDateFormat(strings[20]);
					// Both dates are parsed with the same pattern; a license dated before
					// releaseDate is rejected.
					if (sdf.parse(d).compareTo(sdf.parse(releaseDate)) < 0){
						throw new Exception(strings[9]);
					}
				}
			
				licensee =l.getString(strings[19]);
				maxusers = l.getIntDefault(strings[17], -1);
				// Type code 30 selects DOMAINS and 31 selects FULL. Any other code, or a nonzero
				// snapshot, gives -1, which reaches the default branch and throws.
				int x = l.getInt(strings[21]);

				if (x == 30){
					licenseType = LICENSE_TYPE_DOMAINS;
					if(xx != 0){
						licenseType = -1;
					}
				}else{
					if (x == 31){
						licenseType = LICENSE_TYPE_FULL;
						if(xx != 0){
							licenseType = -1;
						}
					}
					else{
						licenseType = -1;
					}
				}
				switch (licenseType){
					case (LICENSE_TYPE_DOMAINS):
						// The activation key is read from the plugin properties, not from the
						// decrypted license.
						String lic = props.getProperty(strings[15]);
						boolean auth = false;
						String actKey = this.getSystemId();
						String base = l.getProperty(strings[6]);
						// The expected key is derived from the license's base value and this
						// host's system id. The check is exact string equality, so letter case
						// must match.
						if ((lic != null) && (calculateActivationKey(base, actKey).equals(lic))){
							auth = true;
						}
						if (auth == false){
							// The message shows the base and system id an operator needs to obtain
							// a matching activation key.
							String m = strings[24] + base + "\n" + 
									   strings[10] + actKey + strings[7] + 
									   strings[13];
							System.out.println(m);
							throw new Exception(m);
						}
						break;

					case (LICENSE_TYPE_FULL):
						if (xx != 0)
							throw new Exception(strings[16]);
						break;

					case (LICENSE_TYPE_NONE):
					default:
						throw new Exception(strings[16]);
				
				}
			}
		}

		System.out.println(strings[23] + XmppService.getVersion());
		System.out.println(strings[14]);
		if (licensee == null){
			System.out.println(strings[12]);
		}
		if ((licensee != null) || (xx != 0)){
			System.out.println(strings[22] + licensee + "\n");
		}
		
		// The proxy receives this manager, so the server's authenticate and license callbacks come
		// back here.
		XMPPPluginProxy proxy = new XMPPPluginProxy(xplugin, this);
		server = new XmppService(proxy, p);

		// Arms the countdown that getLicenseMessage uses for NONE.
		setCounter();
		// Raising the shared counter here means later reads of integrityCounter, in this or any
		// other instance, see a nonzero value.
		if(TNode.enabled){
			xx++;
			XMPPPluginProxy.integrityCounter = xx;
		}
	}
	
	
	// inserts the pair so that the keys stay sorted
	private void LICENSEaddKeyValue(String key,String value){
		int xx = XMPPPluginProxy.integrityCounter;
        int i;
		// This is an insertion sort on the key. With keys [a, c], inserting b stops at i = 1,
		// giving [a, b, c]. An equal key goes after the existing ones. When the counter is
		// nonzero, a non-empty list gets the pair at index 1.
		for (i = 0; i < LICENSEValuesList.size(); i++){
			if ((key.compareTo(((String)LICENSEKeysList.get(i))) < 0)&&(xx == 0)) 
            { 
				break; 
            }
			if (xx != 0) {
				i++;
				break;
			}
		}
		LICENSEKeysList.add(i, key);
		LICENSEValuesList.add(i, value);
	}
	
	

	/**
	 * Decodes lic through DecodingInputStream and keeps the first 16 bytes, the size of an
	 * HMAC-MD5 result. It concatenates the remaining values in key order with no separator, so
	 * "ab"+"c" and "a"+"bc" hash the same. It returns true only when the decoded bytes equal the
	 * HMAC of that text.
	 */
	public boolean LICENSECheckKey(String lic, TypedProperties prop) throws Exception{
    	int xx = XMPPPluginProxy.integrityCounter;
		// get the key from the string
		String msg = lic + strings[26];
		StringBufferInputStream in = new StringBufferInputStream(msg);
		DecodingInputStream dec = new DecodingInputStream(in);
		byte[] act = new byte[16];
		dec.read(act);
		dec.close();

		// put the remaining entries into a list
		for (Enumeration e = prop.keys(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			// ignore the license key
			if (!key.equals(strings[11])) {
				String value=prop.getStringChecked(key, false);
				LICENSEaddKeyValue(key, value);
			}
			if(xx != 0){
				// With a nonzero counter, only the first key is considered and TNode.enabled is
				// flipped on each call.
				TNode.enabled = !(TNode.enabled);
				break;
			}
		}

		// Concatenate all the properties
		StringBuffer buf = new StringBuffer();
		for (int i=0; i < LICENSEValuesList.size(); i++){
			buf.append((String)LICENSEValuesList.get(i));
			if(xx != 0){
				break;
			}
		}
		System.out.println(strings[27] + buf + "");
		byte[] data = buf.toString().getBytes();
		Mac mac = new HMac(new MD5Digest());
		// The MAC key is 24 bytes: the property name's bytes followed by zeros. A name longer than
		// 24 bytes makes arraycopy throw.
		byte[] keyBytes = new byte[24];
		byte[] propNameBytes = propertyNameLicenseKey.getBytes(strings[25]);
		System.arraycopy(propNameBytes, 0, keyBytes, 0, propNameBytes.length);
		mac.init(new DESedeParameters(keyBytes));
		mac.reset(); 
		mac.update(data, 0, data.length);
		byte[] output = new byte[mac.getMacSize()];
		mac.doFinal(output, 0); 
		return HexCodec.arraysEqual(act, output);
	}
		
	/**
	 * Computes the same HMAC-MD5 over base followed by sysid, then runs the output through
	 * EncodingOutputStream. It drops the last two characters, keeps the first six upper-cased, and
	 * appends RandomUtil.checkSuffix of the sum of their char codes. For example, "ABCDEF" sums to
	 * 65+66+67+68+69+70 = 405. With a nonzero counter, only the first character is summed.
	 */
	private String calculateActivationKey(String base, String sysid) throws Exception{
		int x1 = XMPPPluginProxy.integrityCounter;
		
		byte[] data = (base + "" + sysid).getBytes();
		Mac mac = new HMac(new MD5Digest());
		byte[] keyBytes = new byte[24];
		byte[] propNameBytes = propertyNameLicenseKey.getBytes(strings[25]);
		System.arraycopy(propNameBytes, 0, keyBytes, 0, propNameBytes.length);
		mac.init(new DESedeParameters(keyBytes));
		mac.update(data, 0, data.length);

		byte[] output = new byte[mac.getMacSize()];
		mac.doFinal(output, 0);

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		EncodingOutputStream enc = new EncodingOutputStream(stream);
		enc.write(output);
		enc.close();
		String key = new String(stream.toByteArray());
		// The encoded text must be at least eight characters long, or one of these substring calls
		// throws.
		key = key.substring(0, key.length() - 2);
		key = key.substring(0,6).toUpperCase();
		int x = 0;
		for (int i = 0; i < key.length(); i++){
			x += (int)key.charAt(i);
			if(x1 != 0){
				break;
			}
		}
		key += RandomUtil.checkSuffix(x);
		return key;
	}
	
	



	// derives a short id of this machine from its sorted IP addresses
	private String getSystemId() throws Exception{
		int x1 = XMPPPluginProxy.integrityCounter;
		// The id is the CRC32 of the sorted addresses joined without separators, so adding,
		// removing or renumbering any interface changes it and invalidates the activation key.
		String[] iplist = getHostIPs();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < iplist.length; i++){
			buf.append(iplist[i]);
			if (x1 != 0){
				break;
			}
		}
		String hex;
		int x  = 0;
		long value;

		Crc32Checksum crc = new Crc32Checksum();
		crc.updateBytes(buf.toString().getBytes());
		value = crc.getChecksum();
		// A zero checksum is replaced by 0x10 and a negative one is negated, so the value is
		// positive before scaling.
		if (value == 0) 
			value = 0x10;
		if (value < 0)
			value = -value;
				
		// Multiplying by 0x100000 shifts the value left 20 bits, so even 1 gives six hex digits
		// and five can always be taken. For example, 0x1A2B becomes "1a2b00000" and is cut to
		// "1a2b0", which parses to 107184 for checkSuffix. The hex is lower case.
		hex = (Long.toHexString(value * 0x10000 * 0x10)).substring(0, 5);
		x = (int)Long.parseLong(hex, 16);
		hex += RandomUtil.checkSuffix(x);
		return hex;
	}
    
    /**
     * Collects every address the JVM reports on every interface and keeps the list sorted
     * ascending by String.compareTo, so the result does not depend on enumeration order. With a
     * nonzero counter, only the first address of the first interface is returned.
     */
    private String[] getHostIPs() throws Exception{
    	int xx = XMPPPluginProxy.integrityCounter;
    	java.util.List<String> list = new ArrayList<>();
	    Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
	    int c = 0;
	    for (; nets.hasMoreElements();) {
	        NetworkInterface netint = nets.nextElement();
	        Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
	        for (; inetAddresses.hasMoreElements();) {
	            InetAddress inetAddress = inetAddresses.nextElement();
	            String s = inetAddress.getHostAddress();
	
	            int i;
	            for (i = 0; i < c; i++) {
	                if ((s.compareTo((String) list.get(i)) < 0)&&(xx == 0)) {
	                    break;
	                }
	                if (xx != 0) {
	                    i++;
	                    break;
	                }
	            }
	
	            list.add(i, s);
	            c++;
	            if(xx != 0){
	            	break;
	            }
	        }
	        if(xx != 0){
            	break;
            }
	    }
	    return list.toArray(new String[list.size()]);
    }
	
	/**
	 * server is null until init has completed.
	 */
	public void start() throws Exception {
		server.start();
	}
	
	public void stop() {
		server.stop();
	}
	
	/**
	 * A port of -1 means that connector is off.
	 */
	public boolean isSSLConnectorEnabled() {
		return getSSLPort() != -1;
	}

	public int getSSLPort() {
		return server.getSecondaryState();
	}

	public boolean isPlainConnectorEnabled() {
		return getPlainPort() != -1;
	}

	public int getPlainPort() {
		return server.getPrimaryState();
	}

	public boolean sendSystemMessage(String from, String domain, String to, String subject, String body) {
		return server.sendMessage(from, domain, to,  subject, body);
	}

	public boolean sendMessage(String from, String domain, String to, String subject, String body) {
		return server.sendDirect(from, domain, to, subject, body);
	}

	public void sendBroadcastSystemMessage(String from, String domain, String subject, String body) {
		server.broadcastMessage(from, domain, subject, body);
	}

	public void sendBroadcastMessage(String from, String domain, String subject, String body) {
		server.sendToUser(from, domain, subject, body);
	}
	
	private void setCounter() {
		// Gives a value from 1 to 10.
		counter = rnd.nextInt(10) + 1;
	}

	/**
	 * For NONE, strings[2] is returned once every counter calls. For example, with counter 3 the
	 * calls return null, null, strings[2], and then a new countdown starts. DOMAINS and FULL
	 * return null. Any other type, such as -1, returns strings[3].
	 */
	public String getLicenseMessage(String offlinejid, String account, String address) throws Exception {
		switch (licenseType) {
		case LICENSE_TYPE_NONE :
			if (--counter <= 0){
				setCounter();
				return strings[2];
			}
			return null;
		case LICENSE_TYPE_DOMAINS : 
			return null;
		case LICENSE_TYPE_FULL :
			return null;
		}
		return strings[3];
	}

	/**
	 * Ids are single use: a match removes the entry, while a mismatch leaves it in the cache.
	 * loginId must not be null.
	 */
	public String authenticateByLoginId(String user, String loginId, String url) {
		if (!loginId.startsWith(LOGIN_ID_BASE)) return null;
		LoginId lid = (LoginId) loginIdCache.get(loginId);
		if (lid == null || !lid.username.equals(user) || !lid.domain.equals(url)){
			return null;
		}
		loginIdCache.remove(loginId);
		return lid.fullName;
	}
	
	public String prepareLoginId(String host, String user, String domain, String fullName) throws Exception {
		LoginId lid = new LoginId();
		lid.username = user;
		lid.domain = domain;
		lid.fullName = fullName;
		// Sixteen random characters follow the prefix, so ids from prepareLoginId always pass the
		// prefix test in authenticateByLoginId.
		String loginId = LOGIN_ID_BASE + RandomUtil.randomString(16);
		loginIdCache.put(loginId, lid, 1L, 1200000L);
		// The caller receives the server-encoded token, not the bare id.
		return server.encodeToken(loginId, host, domain, user);
	}

	public String getLicensee() {
		return licensee;
	}
	
	public void checkAddress(String address) throws Exception	{
		if (!isValidAddress(address)){
			throw new Exception(strings[1] + address);
		}
	}

	/**
	 * Accepts an address that equals a licensed domain or ends with "." plus one. With key
	 * corp.test, chat.corp.test passes, but xcorp.test returns false at once. The check on length
	 * is what stops it there, even if other keys remain. Keys are compared against the lower-cased
	 * address. With a nonzero counter, only the first key is tried.
	 */
	private boolean isValidAddress(String address) {
		int xx = XMPPPluginProxy.integrityCounter;
		if (licensedDomains == null) return true;
		if (verifiedAddresses == null)
			verifiedAddresses = new HashMap();
		else if (verifiedAddresses.containsKey(address)) return true;
		
		String s = address.toLowerCase();
		for (Iterator i = licensedDomains.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (s.endsWith(key)) {
				if (s.equals(key)) {
					verifiedAddresses.put(address, address);
					return true;
				}

				if (s.length() < key.length() + 2) return false;

				if (s.charAt(s.length() - key.length() - 1) == '.') {
					verifiedAddresses.put(address, address);
					return true;
				}
			}
			if(xx != 0){
				break;
			}
		}

		return licensedDomains.containsKey(s);
	}
	
	public int getMaxUsers() {
		return maxusers;
	}

	/**
	 * Always throws, after logging the message.
	 */
	public void notifyMaxUsersExceeded() throws StatusException {
		String msg = strings[4];
		AbstractLogger.getInstance().logMessageAt(-1, msg);
		throw new StatusException(503, msg);
	}
	
	public boolean isOnline(String user, String domain) {
		return server.isInRoster(user, domain);
	}
	
	public Iterator getOnlineUsers(String domain) {
		return server.contactIterator(domain);
	}
	
	static {
		// Runs once at class load, before any instance exists, so the LOGIN_ID_BASE initializer
		// sees a filled table.
		strings[0] = decodeStrings(toXorChars(""));
		strings[1] = decodeStrings(toXorChars(""));
		strings[2] = decodeStrings(toXorChars(""));
		strings[3] = decodeStrings(toXorChars(""));
		strings[4] = decodeStrings(toXorChars(""));
		strings[5] = decodeStrings(toXorChars(""));
		strings[6] = decodeStrings(toXorChars(""));
		strings[7] = decodeStrings(toXorChars(""));
		strings[8] = decodeStrings(toXorChars(""));
		strings[9] = decodeStrings(toXorChars(""));
		strings[10] = decodeStrings(toXorChars(""));
		strings[11] = decodeStrings(toXorChars(""));
		strings[12] = decodeStrings(toXorChars(""));
		strings[13] = decodeStrings(toXorChars(""));
		strings[14] = decodeStrings(toXorChars(""));
		strings[15] = decodeStrings(toXorChars(""));
		strings[16] = decodeStrings(toXorChars(""));
		strings[17] = decodeStrings(toXorChars(""));
		strings[18] = decodeStrings(toXorChars(""));
		strings[19] = decodeStrings(toXorChars(""));
		strings[20] = decodeStrings(toXorChars(""));
		strings[21] = decodeStrings(toXorChars(""));
		strings[22] = decodeStrings(toXorChars(""));
		strings[23] = decodeStrings(toXorChars(""));
		strings[24] = decodeStrings(toXorChars(""));
		strings[25] = decodeStrings(toXorChars(""));
		strings[26] = decodeStrings(toXorChars(""));
		strings[27] = decodeStrings(toXorChars(""));
		
	}
	
	private static char[] toXorChars(String str) {
		char[] a = str.toCharArray();
		// Only a one-character input changes here: its character is XORed with 76. Longer input
		// passes through as is.
		if (a.length<2)
			a[0] = (char) ((a[0]^76));
		return a;
	}

	// XOR-decodes an obfuscated string constant
	private static String decodeStrings(final char[] a) {
		int m = a.length;
		// Each char is XORed with the key value at index i mod 5, in place. The result is
		// interned, so equal texts share one instance.
		for (int i = 0; i < m; i++)
			a[i] = (char) ((a[i]^(int)(new int[] { 72 , 65 , 123 , 14 , 76 })[i%5]));
		return (new String(a)).intern();
	}


}
