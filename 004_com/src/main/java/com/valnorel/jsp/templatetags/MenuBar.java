package com.valnorel.jsp.templatetags;

public class MenuBar extends DNTemplateTag {

	protected String getStartTemplateId() {
		return startTemplateId;
	}

	private static String startTemplateId = xorDecode(toXorChars((new StringBuilder()).toString()));

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^75);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?96:i%5==1?4:i%5==2?33:i%5==3?87:75));
		}
		return new String(in).intern();
	}

}
