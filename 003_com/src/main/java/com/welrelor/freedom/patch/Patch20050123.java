/*
 * Rewrites the preferences of one user-preference group. It fetches the group with
 * context.invokeWithTwoArgs using target entry 3, operation entry 6, the root owner id and group
 * entry 1. For each child datum it lowercases the name and value, prefixes both with entry 0, and
 * saves the datum through invokeWithThreeArgs, which uses the same target, owner and group but
 * operation entry 5.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;

import java.util.Enumeration;

/**
 * Patch 20050123
 */
public class Patch20050123 implements Patch
{
	private final static String[] encoded = {decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		
    };

	public void apply(ServerContext context) throws Exception
	{		
		// The stop flag is read once, before any work. If it was already set, only the first
		// preference is rewritten and saved.
		boolean stopExecution=PatchDbUtil.stopRequested;
		context.getErrorLogger().log(
				1,
				encoded[4] + getClass().getName() + encoded[2]);
		
		// The returned object is cast to UserPreferenceGroupDatum, and its children() enumeration
		// drives the loop below.
		Enumeration userPrefsEnum=((UserPreferenceGroupDatum)context.invokeWithTwoArgs(
				encoded[3],
				encoded[6],
				context.getSettings().getRoot().getOwnerId(),
				encoded[1]
		)).children();
		UserPreferenceDatum uPD;
		while (userPrefsEnum.hasMoreElements()) {
			uPD=(UserPreferenceDatum)userPrefsEnum.nextElement();
			// A name "Foo" becomes entry 0 followed by "foo". The value gets the same treatment,
			// which assumes both getName and getValue return non-null strings.
			uPD.setName(encoded[0]+uPD.getName().toLowerCase());
			uPD.setValue(encoded[0]+uPD.getValue().toLowerCase());
			// Each datum is saved right after it is changed and before the stop check, so a break
			// never leaves a changed but unsaved datum.
			context.invokeWithThreeArgs(
					encoded[3],
					encoded[5],
					context.getSettings().getRoot().getOwnerId(),
					encoded[1],
					uPD
			);
			if (stopExecution) break;
		}
	}

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry gets 0x7c here and 0x03 at index 0 in decode, for a net XOR of
        // 0x7f.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x7c);
        }

        return ch;
    }
    
    /**
     * Decodes a string-table entry with a rotating five-key XOR.
     */
    private static String decode(char[] ch) {
        char c;

        for (int i = 0, intMax = ch.length, key; i < intMax; i++) {
            c = ch[i];

            // The key cycle is 0x03, 0x38, 0x61, 0x1e, 0x7c. For example, index 4 and index 9 both
            // use 0x7c.
            switch (i % 5) {
            case 0:
                key = 0x03;

                break;

            case 1:
                key = 0x38;

                break;

            case 2:
                key = 0x61;

                break;

            case 3:
                key = 0x1e;

                break;

            default:
                key = 0x7c;

                break;
            }

            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
