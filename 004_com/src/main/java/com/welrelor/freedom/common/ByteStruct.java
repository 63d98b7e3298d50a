/*
 * Serializable holder pairing a public int with a public byte array, with no methods or checks
 * linking the two.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

public class ByteStruct implements Serializable {
	public int n;
	public byte[] b;
}
