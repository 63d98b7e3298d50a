package com.valnorel.jsp.templatetags;

public class MenuSeparator extends DNTemplateTag {

	protected String getStartTemplateId() {
		return startTemplateId;
	}

	private static String startTemplateId = xorDecode(toXorChars((new StringBuilder()).toString()));

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^1);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?50:i%5==1?89:i%5==2?55:i%5==3?92:1));
		}
		return new String(in).intern();
	}

}
