/*
 * Opens a FreedomDataStore for a URI that starts with a stored prefix and rejects any other URI.
 * The strings it checks against and reports with are built at class load by passing literals
 * through toCharBuffer and then xorToString.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.Connection;
import com.calmezo.io.spi.ConnectionFactory;

import java.io.IOException;

/**
 * Connection Factory for Freedom system. Opens a new FreedomDataStore for
 * URIs with the expected prefix.
 */
public class FreedomConnectionFactory
    implements ConnectionFactory {

    
	private static String[] lookupKeys = new String[]{
		xorToString(toCharBuffer("")),
		xorToString(toCharBuffer(""))
  	};
	
    public Connection open(String uri)
        throws IOException {
        // Entry 1 is the accepted prefix; entry 0 is put before the rejected URI in the exception
        // message.
        if (!uri.startsWith(lookupKeys[1]))
            throw new java.lang.IllegalArgumentException(lookupKeys[0]+uri);
        
        return new FreedomDataStore();
    }
    
    private static char[] toCharBuffer(String k) {
    	char[] k2 = k.toCharArray();
    	
    	if (k2.length < 2) k2[0] ^= 0x56;
    	
    	return k2;
	}
	
	/**
	 * Each character is XORed in place with a key chosen by index mod 5, and the interned string
	 * is returned.
	 */
	private static String xorToString(char[] k) {
    	
		for (int i = 0, j = k.length; i<j; i++) {
    		char k2 = k[i];
    		int xor =86;
    		switch (i%5){
    			case 0: xor = 95; break;
    			case 1: xor = 78; break;
    			case 2: xor = 54; break;
    			case 3: xor = 78; break;
    		}

    		k[i] = (char) (k2 ^ xor);
    	}
    	
    	return new String(k).intern();
	}
}
