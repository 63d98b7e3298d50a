/*
 * Reads the file named by the first argument byte by byte and writes each inverted byte as hex to
 * a new file, named as the source path plus strings[12]. Text lines built from entries of strings
 * and the second argument come before and after the hex list. Each entry of strings is built at
 * class initialization by xorChars and then decodeString, and main reads the entries by index.
 */
package com.welrelor.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the bitwise inverse of each byte of a file as hex text, twenty
 * values per line, framed by fixed lines of text that include a given name.
 */
public class HexSourceGenerator {
    public static void main(String[] args) {
        final boolean QUITE = AbstractLogger.DEBUG;
    	// Exactly two arguments are needed, the source path and the name; otherwise strings[14] is
    	// printed and no file is opened.
    	if (args.length != 2) {             
    		System.out.println(strings[14]);
    	} else {
    		try {
    			String id = args[1];    // name inserted into the generated text
    			
    			FileReader source = new FileReader(args[0]);
    			FileWriter target = new FileWriter(args[0] + strings[12]);
    			
    			PrintWriter out = new PrintWriter(target);
    			
    			out.println(strings[6] + id + strings[1]);
    			out.println(strings[11]);
    			
    			int c, i = 0;

    			c = source.read();
    			boolean first = true;
    			
    			while (c != -1) {
    				// ~c also sets all the high bits of the int, so the mask keeps only the low 8
    				// bits; for example 0x41 gives 0xFFFFFFBE, masked to 0xBE.
    				c = ~c;                 // bitwise NOT
    				c &= 0xFF;
    				// A comma is written before every value except the first, so the list never
    				// ends in a comma.
    				if (first) {
    				    first = false;
    				} else {
    					out.print(',');
    					if (QUITE) 
    						first = false;
    				}
                    // toHexString adds no leading zero, so 0x0F prints as f.
                    out.print(strings[15] + Integer.toHexString(c));
    				i++;
    				// After every 20 values a line break and strings[11] start a new row, and i
    				// restarts at zero.
    				if (i == 20) {
    					out.println();
    					out.print(strings[11]);
    					i = 0;
    				}
    				c = source.read();
    				// When AbstractLogger.DEBUG is true the loop stops after the first byte.
    				if (QUITE)
    					break;
    			}
    			out.println(strings[7]);
    			out.println();
    			out.println(strings[13] + id + ""); 
    			out.println();
    			out.println(strings[3]);
    			out.println(strings[8] + id + strings[9]);
    			out.println(strings[11] + id + strings[5] + id + strings[0]);
    			out.println(strings[4]);
    			out.println("\t" + id + strings[10] + id + strings[2]);
    			out.println("");
    			
    			// Closing the PrintWriter flushes its output and closes target as well.
    			out.close();
    			source.close();
    		
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    /**
     * An input shorter than two chars has its first char XORed with 119; any longer input comes
     * back as its unchanged chars.
     */
    private static char[] xorChars(String s) {
	    char[] chars = s.toCharArray();
	    if (chars.length < 2) 
		  chars[0] ^= 119; 								 // 'w'   
	    return chars;
    }
    /**
     * Each char is XORed with one of five keys chosen by i % 5, changing the array in place, and
     * the resulting string is interned.
     */
    private static String decodeString(char[] chars) {
	    for (int i = 0, len = chars.length; i < len; i++) {
            char key;
	    switch (i % 5) {
	    	case 0: key = 0x0076; break;
	    	case 1: key = 0x0058; break;
	    	case 2: key = 0x006C; break;
	    	case 3: key = 0x006C; break;
	    	default: key = 0x0077; break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    }
	    return (new String(chars)).intern();
    }     
    private static String[] strings = 
    		   { decodeString(xorChars("")),
    				  decodeString(xorChars("")), decodeString(xorChars("")),
    				  decodeString(xorChars("")), decodeString(xorChars("")),
    				  decodeString(xorChars("")),
    				  decodeString(xorChars("")), decodeString(xorChars("")),
    				  decodeString(xorChars("")),
    				  decodeString(xorChars("")),
    				  decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
    				  decodeString(xorChars("")),
    				  decodeString(xorChars("")),
    				  decodeString(xorChars(""))};

}
