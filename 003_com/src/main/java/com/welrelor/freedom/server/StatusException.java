/*
 * Signals a failed request with a numeric status code taken from HTTP-style constants, plus an
 * optional retryable flag that defaults to false. A static table built when the class loads maps
 * each code constant to its status text. getMessage joins that text, a separator and the detail
 * message, so callers get the code's description and the specific cause in one string.
 */
package com.welrelor.freedom.server;

import java.util.HashMap;

public class StatusException extends Exception{
	public static final int REDIRECT = 302;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int PAYMENT_REQUIRED = 402;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int PROXY_AUTH_REQUIRED = 407;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int CONFLICT = 409;
	public static final int INTERNAL_ERROR = 500;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	public static final int GATEWAY_TIMEOUT = 504;
	/**
	 * Keys are boxed Integer codes, so lookups must box the code the same way; equal values find
	 * the same entry.
	 */
	private static HashMap messages ;
	private int code;

	private static String separator = unmask(toMaskedChars(""));

	private boolean retryable;

	public StatusException(int code, String message){
		super(message);
		this.code = code;
	}

	/**
	 * Lets the thrower mark the failure as worth retrying; the other constructors leave retryable
	 * false.
	 */
	public StatusException(int code, String message, boolean retryable) {
		this(code, message);
		this.retryable = retryable;
	}

	public StatusException(int code){
		super("");
		this.code = code;
	}

	static{
		messages = new HashMap();
		messages.put(new Integer(REDIRECT), unmask(toMaskedChars("")));
		messages.put(new Integer(BAD_REQUEST), unmask(toMaskedChars("")));
		messages.put(new Integer(UNAUTHORIZED), unmask(toMaskedChars("")));
		messages.put(new Integer(PAYMENT_REQUIRED), unmask(toMaskedChars("")));
		messages.put(new Integer(FORBIDDEN), unmask(toMaskedChars("")));
		messages.put(new Integer(NOT_FOUND), unmask(toMaskedChars("")));
		messages.put(new Integer(METHOD_NOT_ALLOWED), unmask(toMaskedChars("")));
		messages.put(new Integer(NOT_ACCEPTABLE), unmask(toMaskedChars("")));
		messages.put(new Integer(PROXY_AUTH_REQUIRED), unmask(toMaskedChars("")));
		messages.put(new Integer(REQUEST_TIMEOUT), unmask(toMaskedChars("")));
		messages.put(new Integer(CONFLICT), unmask(toMaskedChars("")));
		messages.put(new Integer(INTERNAL_ERROR), unmask(toMaskedChars("")));
		messages.put(new Integer(NOT_IMPLEMENTED), unmask(toMaskedChars("")));
		messages.put(new Integer(BAD_GATEWAY), unmask(toMaskedChars("")));
		messages.put(new Integer(SERVICE_UNAVAILABLE), unmask(toMaskedChars("")));
		messages.put(new Integer(GATEWAY_TIMEOUT), unmask(toMaskedChars("")));
	}

	/**
	 * A code outside the table makes getStatusText return null, which the concatenation renders as
	 * the word null.
	 */
	public String getMessage(){
		return getStatusText() + separator + super.getMessage();
	}

	public int getCode(){
		return code;
	}

	public String getStatusText(){
		// Returns null for any code not put in the static table.
		return (String)messages.get(new Integer(getCode()));
	}

	public boolean isRetryable() {
		return retryable;
	}

 // First step of decoding a masked string constant.
 private static char[] toMaskedChars(String toMask){
 char[] chars = toMask.toCharArray();
 if (chars.length < 2){
 chars[0] ^= 40;
 }
 return chars;
}
 // Second step: XORs each char with a rotating five-value key.
 private static String unmask(char[] masked){
 int i;
 for (i = 0; masked.length > i; i ++){
 int val;
 switch(i % 5){
 case 0:
 val = 47;
 break;
 case 1:
 val = 101;
 break;
 case 2:
 val = 103;
 break;
 case 3:
 val = 80;
 break;
 default:
 val = 40;
 break;
 }
 masked[i] = (char)(masked[i] ^ val);
 }
 return new String(masked).intern();
}
}
