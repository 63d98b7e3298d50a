/*
 * Exception for export failures. Its message is either given directly or built from a fixed prefix
 * in messages plus a message uid or a file path.
 */
package com.welrelor.mail.export;

import java.io.File;

public class ExportException extends Exception {

    /**
     * A null file falls back to messages[2] alone, so the file is never dereferenced when null.
     */
    public ExportException(File file) {
        super((null != file)
                ? (messages[1] + file.getAbsolutePath())
                : messages[2]);
    }

    public ExportException(String message) {
        super(message);
    }

    /**
     * MessageContext throws this with ref.uid when a store lookup returns null.
     */
    public ExportException(long msgId) {
        super(messages[0] + msgId);
    }

    /**
     * Indexed by the constructors: 0 prefixes a uid, 1 prefixes a file path, 2 stands alone for a
     * null file.
     */
    private static String[] messages = {scrambleStrings0(), scrambleStrings1(), scrambleStrings2()};
    private static String scrambleStrings0() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings1() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings2() {
        return unscramble(scramble(""));
    }

    private static char[] scramble(String s) {
    	char[] cs = s.toCharArray();
    	if (cs.length < 2) {
    		cs[0] ^= 106;
    	}
    	return cs;
    }

    private static String unscramble(char[] cs) {
    	for (int i = 0, n = cs.length; i < n; i++) {
    		cs[i] ^= (char) ((i%5==0)?8:((i%5==1)?13:((i%5==2)?91:((i%5==3)?54:106))));
    	}
    	return new String(cs).intern();
    }

}
