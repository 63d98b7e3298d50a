/*
 * Represents an address made of a node, a domain and a resource, each stored in lower case, and
 * converts it to and from a single string. The setters and parse all clear cachedString, so
 * toString rebuilds the text only after a change and reuses it otherwise. The comparison methods
 * work part by part, ignoring case and treating two null parts as equal, and equalsJid requires
 * all three parts to match.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.WrappedException2;

public class Jid{
	String node;
	String domain;
	String resource;

	/**
	 * Holds the text built by toString; null means it must be rebuilt.
	 */
	String cachedString;
	private static String errorPrefix  = unmask(toMaskedChars(""));

	/**
	 * Each part must be non-null, because every setter calls toLowerCase on its argument.
	 */
	public Jid(String node,String domain,String resource){
		setNode(node);
		setDomain(domain);
		setResource(resource);
	}

	public Jid(String jidStr) throws StatusException{
		parse(jidStr);
	}

	public String getNode(){
		return node;
	}

	public void setNode(String node){
		// A null node throws NullPointerException here.
		this.node = node.toLowerCase();
		cachedString = null;
	}

	public String getDomain(){
		return domain;
	}

	public void setDomain(String domain){
		this.domain = domain.toLowerCase();
		cachedString = null;
	}

	public String getResource(){
		return resource;
	}

	public void setResource(String resource){
		this.resource = resource.toLowerCase();
		cachedString = null;
	}

	public boolean domainMatches(String domain){
		// Two missing domains count as a match, but a missing domain never matches a present one.
		if ((this.domain == null) && (domain == null)){
			return true;
		}
		if ((this.domain == null) || (domain == null)){
			return false;
		}
		return this.domain.equalsIgnoreCase(domain);
	}

	public boolean sameDomain(Jid other){
		return domainMatches(other.domain);
	}

	public boolean nodeMatches(String node){
		if ((this.node == null) && (node == null)){
			return true;
		}
		if ((this.node == null) || (node == null)){
			return false;
		}
		return this.node.equalsIgnoreCase(node);
	}

	public boolean sameNode(Jid other){
		return nodeMatches(other.node);
	}

	public boolean sameResource(Jid other){
		return resourceMatches(other.resource);
	}

	public boolean resourceMatches(String resource){
		if ((this.resource == null) && (resource == null)){
			return true;
		}
		if ((this.resource == null) || (resource == null)){
			return false;
		}
		return this.resource.equalsIgnoreCase(resource);
	}

	public boolean matchesNodeAndResource(String node,String resource){
		return nodeMatches(node) && resourceMatches(resource);
	}

	public boolean equalsJid(Jid other){
		return sameNode(other) && sameDomain(other) && sameResource(other);
	}

	/**
	 * Because the method declares no checked exception, a parse failure is rethrown as
	 * WrappedException2, which must therefore be unchecked.
	 */
	public boolean equalsString(String other){
		try{
			return equalsJid(new Jid(other));
		}catch(StatusException statusException){
			throw new WrappedException2(statusException);
		}
	}

	/**
	 * Node and resource are cleared first so that parts from an earlier value do not survive; the
	 * domain is overwritten only by a non-null input.
	 */
	public void parse(String jidStr) throws StatusException{
		node = null;
		resource = null;
		cachedString = null;
		if (jidStr == null){
			return;
		}
		try{
			jidStr.length();
			int nodePos = jidStr.indexOf("");
			int resPos = jidStr.indexOf("");
			// The four branches cover which separators are present. For example, with nodePos 5
			// and resPos 10, the node is characters 0 to 4, the domain 6 to 9 and the resource
			// everything from 11, so each separator is taken to be one character wide.
			if ((nodePos == -1) && (resPos == -1)){
				domain = jidStr.toLowerCase();
			}else if ((nodePos != -1) && (resPos == -1)){
				node = jidStr.substring(0, nodePos).toLowerCase();
				domain = jidStr.substring(nodePos + 1).toLowerCase();
			}else if ((nodePos == -1) && (resPos != -1)){
				domain = jidStr.substring(0, resPos).toLowerCase();
				resource = jidStr.substring(resPos + 1).toLowerCase();
			}else{
				node = jidStr.substring(0, nodePos).toLowerCase();
				domain = jidStr.substring(nodePos + 1, resPos).toLowerCase();
				resource = jidStr.substring(resPos + 1).toLowerCase();
			}
		}catch(Throwable t){
			throw new StatusException(StatusException.BAD_REQUEST, errorPrefix+jidStr+"");
		}
		cachedString = null;
	}

	public String toString(){
		if (cachedString == null){
			StringBuffer sb = new StringBuffer();
			// The node and its separator are written only when a node is present, and likewise the
			// separator and resource.
			if (node != null){
				sb.append(node);
				sb.append("");
			}
			sb.append(domain);
			if (resource != null){
				sb.append("");
				sb.append(resource);
			}
			cachedString = sb.toString();
		}
		return cachedString;
	}
 // First step of decoding a masked string constant.
 private static char[] toMaskedChars(String toMask){
 char[] chars = toMask.toCharArray();
 if (chars.length < 2){
 chars[0] ^= 67;
 }
 return chars;
}
 // Second step: XORs each char with a rotating five-value key.
 private static String unmask(char[] masked){
 int i;
 for (i = 0; masked.length > i; i ++){
 int val;
 switch(i % 5){
 case 0:
 val = 105;
 break;
 case 1:
 val = 89;
 break;
 case 2:
 val = 71;
 break;
 case 3:
 val = 127;
 break;
 default:
 val = 67;
 break;
 }
 masked[i] = (char)(masked[i] ^ val);
 }
 return new String(masked).intern();
}
}
