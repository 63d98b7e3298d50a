/*
 * Renders one grid body cell on the fast path: useFastRendering returns true, and fastRenderStart
 * emits the cell as a fixed sequence of output calls that take entries of the strings table, with
 * each optional part guarded by fastIfAttr. The table is built once when the class is initialised,
 * each entry passed through decodeChars and then decodeString. The static dateTimeFlag, read once
 * when rendering starts, and the static TNode.enabled switch are state shared with other tags.
 * GridBodyRow_Fast advances dateTimeFlag while TNode.enabled is set.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.oldutil.TNode;

/**
 * Keeps the regular cell behaviour and only replaces the bean name and the rendering path.
 */
public class GridBodyRowCell_Fast extends GridBodyRowCell {
    @Override
    protected java.lang.String getBeanName() {
        // Index 65 is the last entry of the 66-element table.
        return strings[65];
    }

    @Override
    protected boolean useFastRendering() {
        return true;
    }

    /**
     * Filled during class initialisation. The indices are fixed, so reordering entries changes
     * which text each output call in fastRenderStart receives.
     */
    private static String[] strings = {
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars(""))
    };

    @Override
    public void fastRenderStart() throws Exception {
	// Copied into a local once, so every later check in this call sees the same value even if the
	// static field changes while rendering.
	int tNode = dateTimeFlag;
	if (fastIfAttr(strings[0])) {
	    fastOut(strings[53]);
	}
	fastOut(strings[30]);
	if (fastIfAttr(strings[36])) {
	    fastOut(strings[3]);
	    fastWrite(strings[32]);
	    fastOut("");
	}
	fastOut(" ");
	if (fastIfAttr(strings[25])) {
	    fastOut(strings[25]);
	}
	fastOut(" ");
	if (fastIfAttr(strings[13])) {
	    fastOut(strings[23]);
	    fastWrite(strings[31]);
	    fastOut("");
	}
	fastOut(" ");
	if (fastIfAttr(strings[55])) {
	    fastOut(strings[43]);
	    fastWrite(strings[51]);
	    fastOut("");
	}
	fastOut(strings[50]);
	if (fastIfAttr(strings[47])) {
	    fastWrite(strings[45]);
	}
	fastNewLine();
	if (fastIfAttr(strings[52])) {
	    fastOut(strings[9]);
	    fastWrite(strings[64]);
	    fastOut(strings[4]);
	    if (fastIfAttr(strings[1])) {
		fastOut(strings[10]);
		fastWrite(strings[29]);
		fastOut("");
	    }
	    fastOut("");
	    // With a non-zero tNode, this branch flips the shared TNode.enabled flag, which
	    // GridBodyRow_Fast reads when deciding whether to advance dateTimeFlag, and then repeats
	    // the strings[1] section.
	    if (tNode != 0) {
		TNode.enabled = !TNode.enabled;
		if (fastIfAttr(strings[1])) {
		    fastOut(strings[10]);
		    fastWrite(strings[29]);
		    fastOut("");
		}
	    }
	}
	else {
	    if (fastIfAttr(strings[1])) {
		fastOut(strings[10]);
		fastWrite(strings[29]);
		fastOut("");
	    }
	}
	fastNewLine();
	if (fastIfAttr(strings[19])) {
	    fastOut(strings[15]);
	    // This write passes the extra arguments null, null, false, false, true, and the nested
	    // strings[16] write below uses the same form.
	    fastWrite(strings[8], null, null, false, false, true);
	    fastOut(strings[4]);
	    if (fastIfAttr(strings[39])) {
		fastOut(strings[20]);
		fastWrite(strings[16], null, null, false, false, true);
		fastOut("");
	    }
	    fastOut(strings[27]);
	}
	fastNewLine();
	if (fastIfAttr(strings[26])) {
	    fastOut(strings[54]);
	    fastWrite(strings[46]);
	    fastOut(strings[5]);
	}
	fastNewLine();
	if (fastIfAttr(strings[33])) {
	    fastOut(strings[37]);
	    if (fastIfAttr(strings[34])) {
		fastOut(strings[41]);
		fastWrite(strings[2]);
		fastOut("");
	    }
	    fastOut(strings[7]);
	    fastThemeRes(strings[35]);
	    fastOut(strings[5]);
	}
	fastNewLine();
	if (fastIfAttr(strings[59])) {
	    fastOut(strings[37]);
	    if (fastIfAttr(strings[58])) {
		fastOut(strings[41]);
		fastWrite(strings[60]);
		fastOut("");
	    }
	    fastOut(strings[7]);
	    fastThemeRes(strings[11]);
	    fastOut(strings[5]);
	}
	fastNewLine();
	if (fastIfAttr(strings[38])) {
	    fastOut(strings[57]);
	    fastThemeRes(strings[49]);
	    fastOut(strings[5]);
	}
	fastNewLine();
	// strings[56] is tested on both sides of the write, so the strings[18] output surrounds the
	// value on both sides or on neither.
	if (fastIfAttr(strings[22])) {
	    if (fastIfAttr(strings[56])) {
		fastOut(strings[18]);
	    }
	    fastWrite(strings[28], null, null, true, false, true);
	    if (fastIfAttr(strings[56])) {
		fastOut(strings[18]);
	    }

	}
	fastNewLine();
	if (fastIfAttr(strings[42])) {
	    fastOut(strings[17]);
	    if (fastIfAttr(strings[56])) {
		fastOut(strings[18]);
	    }
	    fastWrite(strings[12], null, null, true, false, true);
	    if (fastIfAttr(strings[56])) {
		fastOut(strings[18]);
	    }
	}
	fastNewLine();
	// Runs only when neither the strings[22] section nor the strings[33] section was emitted
	// above.
	if (!fastIfAttr(strings[22]) && !fastIfAttr(strings[33])) {
	    fastOut(strings[14]);
	}
	fastNewLine();
	// This trailing sequence re-tests strings[19], strings[26], strings[52] and strings[1] in the
	// same nesting as the earlier sections, including the tNode check. The closing output
	// therefore follows the same conditions as the opening output.
	if (fastIfAttr(strings[19])) {
	    fastOut(strings[40]);
	}
	if (fastIfAttr(strings[26])) {
	    fastOut(strings[63]);
	}
	if (fastIfAttr(strings[52])) {
	    fastOut(strings[63]);
	    if (tNode != 0 && fastIfAttr(strings[1])) {
		fastOut(strings[63]);
	    }
	}
	else {
	    if (fastIfAttr(strings[1])) {
		fastOut(strings[63]);
	    }
	}
	fastOut(strings[24]);
	fastNewLine();
	fastNewLine();
	// strings[0] also guards the first output of the method, so this final section appears only
	// when that opening part did.
	if (fastIfAttr(strings[0])) {
	    fastOut(strings[61]);
	    if (fastIfAttr(strings[56])) {
		fastOut(strings[18]);
	    }
	    fastWrite(strings[48], null, null, true, false, true);
	    if (fastIfAttr(strings[44])) {
		fastOut(strings[17]);
		fastWrite(strings[21], null, null, true, false, true);
	    }
	    if (fastIfAttr(strings[56])) {
		// The section closes with strings[6] here instead of the strings[18] emitted before the
		// write.
		fastOut(strings[6]);
	    }
	    fastOut(strings[62]);
	}
	fastNewLine();
    }



    /**
     * An array of two or more chars is returned unchanged. A one-char array has its first char
     * XORed with 85 before decodeString applies its own key.
     */
    private static char[] decodeChars(String string) {
	char[] chars = string.toCharArray();
	if (chars.length < 2)
	    chars[0] ^= 85;
	return chars;
    }

    /**
     * XORs each char in place with a key chosen by its index modulo 5, so the five keys repeat
     * along the array. For example, index 7 gives 7 % 5 = 2, so that char is XORed with 109.
     * intern() returns the canonical String instance.
     */
    private static String decodeString(char[] chars) {
	int len = chars.length;
	for (int i = 0; i < len; i++) {
	    int c = i % 5;
	    switch (c) {
		case 0:
		    c = 97;
		    break;
		case 1:
		    c = 93;
		    break;
		case 2:
		    c = 109;
		    break;
		case 3:
		    c = 56;
		    break;
		default:
		    c = 85;
		    break;
	    }
	    chars[i] ^= c;
	}
	return new String(chars).intern();
    }
}
