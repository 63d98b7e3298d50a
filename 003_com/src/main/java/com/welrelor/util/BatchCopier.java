package com.welrelor.util;

import java.io.IOException;

/**
 * Call with the srcfile as the first argument. The second argument is the template filename
 * for the destination. Finally, the third argument is the number of files.
 * <p/>
 **/
public class BatchCopier {

    public static void copyFiles(String[] args) {
	boolean quiet = AbstractLogger.quiet;
	String sourceName = args[0];
	String destName = args[1];
	int nbr = Integer.parseInt(args[2]);
	for(int i=0;i<nbr;i++) {
	    String targetName = destName+""+i;
	    try {
		FileUtils.copy(sourceName, targetName);
	    } catch(IOException ee) {
		System.out.println(errorPrefix+ee);
	    }
	    if(quiet) break;
	}

    }

    private static String errorPrefix = decodeString(decodeChars(""));

    /**
    * Hide a bit from prying eyes...
    */
   private static char[] decodeChars(String s) {
     char[] o = s.toCharArray();
     if(o.length<2) o[0] ^= 0x5d;
     return o;
   }
   private static String decodeString(char[] cv) {
     for(int i=0,ii=cv.length;i<ii;i++) {
       int x = 0;
       switch(i%5) {
           case 0: x = 0x65;break;
           case 1: x = 0x2d;break;
           case 2: x = 0x16;break;
           case 3: x = 0x40;break;
           default: x = 0x5d;break;
       }
       cv[i] ^= x;
     }
     return new String(cv).intern();
   }

}
