/*
 * Records a value in slot 1 of the instance parameters and then, if the business layer can report
 * an owner, creates one entry for that owner from a list of five items and a map of four settings.
 * All of this text comes from the strings table. That table is built once, when the class loads,
 * by passing each literal through encodeChars and then decodeString. apply reads it only by index.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.InstanceParam;
import com.welrelor.freedom.common.LogicException;

import java.util.ArrayList;
import java.util.HashMap;

public class Patch20040216 implements Patch {
    /**
     * The elements are built in array order during class initialization. apply refers to positions
     * 0 to 12, so inserting or reordering elements changes which text each call receives.
     */
    private static String[] strings = {decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};

    public void apply(ServerContext serverContext) throws Exception {
        InstanceParam instanceParam = serverContext.getInstanceParam();
        String str = strings[9];
        instanceParam.set(1, str);
        // The parameter is set before this check, so it is recorded even when the entry is not
        // created.
        try {
            serverContext.getServices().getBusinessLayer().getOwner();
        } catch (LogicException le) {
            // the patch is skipped when the lookup fails
            return;
        }

        ArrayList items = new ArrayList();
        items.add(strings[10]);
        items.add(strings[8]);
        items.add(strings[12]);
        items.add(strings[3]);
        items.add(strings[0]);

        HashMap settings = new HashMap();
        settings.put(strings[5], strings[1]);
        settings.put(strings[4], strings[1]);
        settings.put(strings[2], strings[1]);
        settings.put(strings[7], strings[1]);

        // The owner is fetched a second time here, because the earlier call only decided whether
        // to continue. Every settings key maps to the same value, strings[1].
        serverContext.createEntry(strings[6], strings[11], serverContext.getServices().getBusinessLayer().getOwner(), settings, items);
    }

    private static char[] encodeChars(String str) {
        char[] cArray = str.toCharArray();
        if (cArray.length < 2) {
            cArray[0] = (char) (cArray[0] ^ 108);
        }
        return cArray;
    }

    private static String decodeString(char[] cArray) {
        int i = cArray.length;
        char[] cArray2 = cArray;
        // Each character is XORed in place with a key chosen by its position modulo 5. Positions
        // 0, 5 and 10 use 35, position 1 uses 53, and position 7 (7 % 5 = 2) uses 41.
        for (int j = 0; (i = i) > j; ++j) {
            char[] cArray3 = cArray2;
            int n = j;
            char c = cArray3[n];
            int cc = 0;
            switch (j % 5) {
                case 0: {
                    cc = 35;
                    break;
                }
                case 1: {
                    cc = 53;
                    break;
                }
                case 2: {
                    cc = 41;
                    break;
                }
                case 3: {
                    cc = 91;
                    break;
                }
                default: {
                    cc = 108;
                }
            }
            cArray3[n] = (char) (cc ^ c);
        }
        return new String(cArray2).intern();
    }
}
