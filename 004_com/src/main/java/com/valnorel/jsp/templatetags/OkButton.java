package com.valnorel.jsp.templatetags;

public class OkButton extends DialogButton {

	protected void initDefaultParameters() {
		setText(strings[0]);
		setImage(strings[1]);
	}

	private static String strings[];

	static {
		strings =
			(new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			});
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^53);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?100:i%5==1?77:i%5==2?39:i%5==3?21:53));
		}
		return new String(in).intern();
	}


}
