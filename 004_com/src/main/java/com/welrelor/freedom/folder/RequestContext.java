/*
 * Holds the servlet request and response, two status flags and the request path for one request as
 * public mutable fields, plus a constant built at class load by the same XOR scheme with different
 * keys.
 */
package com.welrelor.freedom.folder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RequestContext {

    public HttpServletRequest request;
    public HttpServletResponse response;
    public boolean completed;
    public boolean handled;
    public String requestPath;
    public static final String DECODED_CONSTANT = xorToString(toCharBuffer(""));
    
    private static char[] toCharBuffer(String k) {
    	char[] k2 = k.toCharArray();
    	
    	if (k2.length < 2) k2[0] ^= 0x57;
    	
    	return k2;
	}
	
	/**
	 * Keys cycle by index mod 5, with 87 at the fifth position; the array is changed in place
	 * before it is interned.
	 */
	private static String xorToString(char[] k) {
    	
		for (int i = 0, j = k.length; i<j; i++) {
    		char k2 = k[i];
    		int xor =87;
    		switch (i%5){
    			case 0: xor = 47; break;
    			case 1: xor = 101; break;
    			case 2: xor = 111; break;
    			case 3: xor = 31; break;
    		}

    		k[i] = (char) (k2 ^ xor);
    	}
    	
    	return new String(k).intern();
	}
}
