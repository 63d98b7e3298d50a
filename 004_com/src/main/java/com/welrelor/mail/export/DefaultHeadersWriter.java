/*
 * A MatchingHeadersWriter whose header list is fixed in headerName; ExportSpec creates one for one
 * of its bracket keywords.
 */
package com.welrelor.mail.export;

class DefaultHeadersWriter extends MatchingHeadersWriter {

    DefaultHeadersWriter() throws Exception {
        // Reading a static field in the super call is legal, and the static initializer has set it
        // before any instance is built.
        super(headerName);
    }

    private static String headerName;

    static {headerName = scrambleStrings0();}

    private static String scrambleStrings0() {
        return unscramble(scramble(""));
    }

    private static char[] scramble(String s) {
    	char[] cs = s.toCharArray();
    	if (cs.length < 2) {
    		cs[0] ^= 53;
    	}
    	return cs;
    }

    private static String unscramble(char[] cs) {
    	for (int i = 0, n = cs.length; i < n; i++) {
    		cs[i] ^= (char) ((i%5==0)?57:((i%5==1)?91:((i%5==2)?4:((i%5==3)?30:53))));
    	}
    	return new String(cs).intern();
    }

}
