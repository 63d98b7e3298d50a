package com.welrelor.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Utility class for handling IP addresses<br> and discovering the current IP.
 * <p> 
 */
public class IPUtils {
	
	// List of fixed hostIPs set from properties
	private static String[] fixedHostIPs;

	public static void setFixedHostIPsFromProperties (Properties prop) throws Exception {
		Logger.getDefaultLogger().log(Logger.LOG_INIT, "Disabling network autodetection and setting fixed local interfaces");
		ArrayList l=new ArrayList();
		// Only the property values are read; the keys are ignored.
		for (Enumeration e= prop.elements(); e.hasMoreElements(); ) {
			String s=((String)e.nextElement()).trim();
			if (!isValidIP(s)) throw new Exception("Not a valid LocalIP: " + s + " specified in cfg properties");
			l.add(s);
			Logger.getDefaultLogger().log(Logger.LOG_INIT, "Added LocalIP: " + s);
		}
		// The field is assigned only after every value has passed the check, so an invalid entry
		// leaves the previous list in place. An empty Properties gives an empty array, which still
		// turns autodetection off.
		fixedHostIPs=(String[]) l.toArray(new String[l.size()]);
	}
	
	public static String[] getHostIPs() throws Exception {
		// Once fixed addresses are set, this same array is returned to every caller, without
		// querying the interfaces.
		if (fixedHostIPs != null) return fixedHostIPs;
		
		ArrayList iplist = new ArrayList();
		String ip;
		InetAddress ia;
		int num = 0;
		for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements(); ) {
			NetworkInterface iface = (NetworkInterface) e.nextElement();
			for (Enumeration e1 = iface.getInetAddresses(); e1.hasMoreElements(); ) {
				ia = (InetAddress) e1.nextElement();
				ip = ia.getHostAddress();
				int i;
				for (i = 0; i < num; i++) {
					String sip = (String) iplist.get(i);
					if (ip.compareTo(sip) < 0) break;
				}
				iplist.add(i, ip);
				num++;
			}
		}
		return (String[]) iplist.toArray(new String[iplist.size()]);
	}
	
	public static String getFirstNonLoopbackHostIP() throws Exception {
		String[] ips=getHostIPs();
		for (int i = 0; i < ips.length; i++) {			
			if (InetAddress.getByName(ips[i]).isLoopbackAddress()) continue;
			return ips[i];
		}
		return null;
	}
	
	/**
	 * Checks that *ip* looks like an IP address (4 dotted parts
	 * ranging from 0 to 255).
	 */
	public static boolean isValidIP (String ip) {
		StringTokenizer t=new StringTokenizer(ip, ".");
		for (int i=0; i < 4; i++) {			
			try {
				String s=t.nextToken();
				int b=Integer.parseInt(s);
				if (b < 0 || b > 255) {
					return false;
				}
			} catch (Throwable ex) {
				return false;
			}
		}
		return !t.hasMoreTokens();
	}
	
	/**
	 * Flips the order of an IP in the form of 202.5.14.9 to be
	 * 9.14.5.202. and appends *append* to the end.
	 */
	public static String reverseIP(String IP, String append) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(IP, " .", false);
		while (st.hasMoreTokens()) {
			sb.insert(0, st.nextToken() + ".");
		}
		sb.append(append);
		return sb.toString();
	}
	
	
	/**
	 * Removes the part of a address before the first dot, such
	 * that a address like mail.site.example becomes
	 * site.example.  Note that if there is no dot, the
	 * address is returned unmodified.
	 */
	public static String removePartBeforeFirstDot(String address) {
		int pos = address.indexOf('.');
		// Make sure the dot is not the last character in the address
		if (pos != -1 && pos < address.length()-1) {
			address = address.substring(pos+1);
		}
		return address;
	}
	
	
	/**
	 * Appends a trailing dot to an address with fewer than three dots
	 * that does not already end with one.
	 */
	public static String addFinalDotToSubnetAddress(String address) {
		int len = address.length();
		int dots = 0;
		for (int i = 0; i < len; i++) {
			if (address.charAt(i) == '.') {
				dots++;
			}
		}
		if (dots < 3 && !address.endsWith(".")) {
			address = address + ".";
		}
		return address;
	}
	
	
}
