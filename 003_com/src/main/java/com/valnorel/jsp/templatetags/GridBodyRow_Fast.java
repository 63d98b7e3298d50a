/*
 * Renders the start and end of a grid body row on the fast path. fastRenderStart emits the row
 * start from the strings table under fastIf, fastIfAttr and fastIfEqual guards, and fastRenderEnd
 * emits the single closing entry strings[0]. Like the cell tag, it copies the static dateTimeFlag
 * into a local at the start. At the end, while TNode.enabled is set, it stores that copy plus one
 * back, so tags rendered later see a larger value. GridBodyRowCell_Fast can flip TNode.enabled, so
 * the order in which rows and cells render affects whether the counter advances.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.oldutil.TNode;

public class GridBodyRow_Fast extends GridBodyRow {
    @Override
    protected java.lang.String getBeanName() {
	return strings[43];
    }

    @Override
    protected boolean useFastRendering() {
	return true;
    }

    /**
     * Holds 44 entries built once when the class is initialised; getBeanName uses the last one.
     */
    private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
	    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

    @Override
    public void fastRenderEnd() throws Exception {
	fastOut(strings[0]);
    }

    @Override
    public void fastRenderStart() throws Exception {
	int tNode = dateTimeFlag;
	fastOut(strings[3]);
	fastOut(strings[37]);
	// strings[26] is emitted either after strings[11] when tNode is non-zero, or alone when the
	// fastIf test fails. The strings[41] and strings[1] pair below follows the same pattern.
	if (fastIf(strings[6])) {
	    fastOut(strings[11]);
	    if (tNode != 0)
		fastOut(strings[26]);
	}
	else
	    fastOut(strings[26]);
	fastSpace();
	if (fastIfAttr(strings[30])) {
	    fastOut(strings[41]);
	    if (tNode != 0)
		fastOut(strings[1]);
	}
	else
	    fastOut(strings[1]);
	fastOut(strings[2]);
	if (fastIf(strings[31]))
	    fastOut(strings[9]);
	fastNewLine();
	if (fastIfAttr(strings[5])) {
	    fastOut(strings[25]);
	    fastWrite(strings[35], null, null, false, false, true);
	    fastOut(strings[17]);
	}
	fastNewLine();
	if (fastIfAttr(strings[7])) {
	    fastOut(strings[25]);
	    fastViewPage(strings[24]);
	    fastOut(strings[17]);
	}
	fastNewLine();
	if (fastIfAttr(strings[27])) {
	    fastOut(strings[32]);
	    fastWrite(strings[34], null, null, false, false, true);
	    fastOut("");
	}
	fastNewLine();
	if (fastIfAttr(strings[16])) {
	    fastOut(strings[36]);
	    fastWrite(strings[8], null, null, false, false, true);
	    fastOut("");
	}
	fastNewLine();
	if (fastIfAttr(strings[15])) {
	    fastOut(strings[29]);
	    fastWrite(strings[20], null, null, false, false, true);
	    fastOut("");
	}
	fastNewLine();
	// This part needs both strings[4] and strings[33]. strings[33] is tested again in the
	// fastIfEqual block, which writes strings[10] with the same arguments.
	if (fastIfAttr(strings[4])) {
	    if (fastIfAttr(strings[33])) {
		fastOut(strings[23]);

		fastWrite(strings[10], null, null, false, true, true);
		fastOut(strings[19]);
	    }
	}
	fastOut(strings[13]);
	// fastIfEqual compares two table entries. The following block, with its own closing
	// strings[18], is emitted only when the test holds.
	if (fastIfEqual(strings[22], strings[28])) {
	    fastOut(strings[12]);
	    fastNewLine();
	    if (fastIfAttr(strings[33])) {
		fastOut(strings[21]);
		fastWrite(strings[10], null, null, false, true, true);

		fastOut(strings[40]);

		// This is the only write here with a non-null third argument (strings[14]), and all three
		// of its flags are false.
		fastWrite(strings[39], null, strings[14], false, false, false);
		fastOut(strings[42]);
		fastNewLine();
		if (tNode != 0)
		    fastOut(strings[38]);
	    }
	    else
		fastOut(strings[38]);
	    fastOut(strings[18]);
	}
	// Increments the local copy rather than the static field, so any change to dateTimeFlag made
	// during this render is overwritten. For example, a copy of 3 stores 4.
	if (TNode.enabled) {
	    tNode++;
	    DNTemplateTag.dateTimeFlag = tNode;
	}
    }

    private static char[] decodeChars(String string) {
	char[] chars = string.toCharArray();
	if (chars.length < 2)
	    chars[0] ^= 119;
	return chars;
    }

    /**
     * Applies an index-modulo-5 XOR with keys 44, 15, 98, 32 and 119; index 6 wraps to key 15.
     */
    private static String decodeString(char[] chars) {
	int len = chars.length;
	for (int i = 0; i < len; i++) {
	    int c = i % 5;
	    switch (c) {
		case 0:
		    c = 44;
		    break;
		case 1:
		    c = 15;
		    break;
		case 2:
		    c = 98;
		    break;
		case 3:
		    c = 32;
		    break;
		default:
		    c = 119;
		    break;
	    }
	    chars[i] ^= c;
	}
	return new String(chars).intern();
    }

}
