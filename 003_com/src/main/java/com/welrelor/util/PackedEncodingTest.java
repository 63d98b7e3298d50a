/*
 * Command-line round trip for packed string encoding: main packs a fixed string from messages with
 * pack, using the header bits, character offset and bits per character given as the three
 * arguments. It prints the long in hex and decimal, decodes it with LongEncoder.encodeBits and
 * prints whether the result equals the input. Any exception from packing or printing is printed
 * rather than thrown.
 */
package com.welrelor.util;

public class PackedEncodingTest {
	public static void main(String[] args){  
		String s= messages[3];
		int packedtype= Integer.parseInt(args[0]);
		int offset=  Integer.parseInt(args[1]);
		int bits=  Integer.parseInt(args[2]);
		try{
			long packedLong= pack(s,packedtype,offset,bits);
			printResult(s,packedLong,packedtype,offset,bits);
		}catch(Exception  e){ 
			e.printStackTrace();
		}
	}
	public static void printResult(String s,long packedLong, int packedtype,int offset,int bits){
		System.out.println(messages[8]
		+Long.toHexString(packedLong)
		+messages[4]
		+packedtype+","+offset+","+bits);
		System.out.println(messages[9]
			+Long.toString(packedLong)+""
			+packedtype+","+offset+","+bits);
		String packedString= LongEncoder.encodeBits(packedLong,packedtype,offset,bits);
		System.out.print(messages[7]+packedString);
		System.out.println(messages[6]
		+(packedString.equals(s)?messages[5]:messages[10]));
		
	}
	// Packs the characters into the low bits and the length into the top packedtypeBits bits
	public static long pack(String input,int packedtypeBits,int offset,int maximumBitsPerChar) throws Exception{
		int l= input.length();
		// Each character needs maximumBitsPerChar bits on top of the length header; e.g. two
		// characters at 5 bits with a 4-bit header use 14 of 64 bits.
		int total=packedtypeBits+(l*maximumBitsPerChar);
		if (total>64) throw new Exception(messages[2]+total);
		long result=0;
		// Largest character accepted; with 5 bits and offset 65 it is 31 + 65 = 96, so 'A' stores
		// as 0 and 'B' as 1.
		final int maxchar=(1<<maximumBitsPerChar)-1+offset;
		for(int i=0;i<l; ++i){
			char c=input.charAt(i);
			if(c<offset || c> maxchar){
				throw new Exception(messages[0]+offset+messages[1]+maxchar);
			}
			c-=offset;
			result +=(long)c<< (i*maximumBitsPerChar);
			if(AbstractLogger.quiet){
				break;
			}
		}
		// Continuing the example, "AB" packs to 1 << 5 = 0x20 in the low bits plus 2 << 60, giving
		// 0x2000000000000020.
		return result+((long)l<<(64-packedtypeBits));
	}
	private static String xorDecode(char[] encoded) {
		int length = encoded.length;
		for (int i = 0; i < length; i++) {
			encoded[i] = (char) (encoded[i] ^ xorkeys[i % XORKEYS]);
		}
		return new String(encoded).intern();
	}
	private static char[] toXorChars(String str) {
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x1c);
		}
		return chars;
	}
	private static final int XORKEYS = 5;
	private static final int[] xorkeys = { 0x48, 0x6a, 0x3a, 0x1, 0x1c };
	private static String [] messages = {xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	};
}
