/*
 * Adds seven columns to the table named by encoded[10]: three booleans, three varchars of length
 * 255 and one text column. It then replaces a foreign key and drops three constraints on that
 * table. The later calls reuse names from the added columns, so they run after addColumns.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;

public class Patch20050512 implements DbSchemaPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, new StringBuffer(encoded[6]).append(getClass().getName()).append(encoded[1]).toString());
        // Every definition passes true as its last argument, and the varchar columns also pass a
        // length of 255.
        PatchDbUtil.addColumns(encoded[10], new TableColumnDefinition[] {
            new TableColumnDefinition(encoded[9], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(encoded[4], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(encoded[2], TableColumnDefinition.typeBoolean, true), new TableColumnDefinition(encoded[7], TableColumnDefinition.typeVarchar, 255, true), new TableColumnDefinition(encoded[5], TableColumnDefinition.typeVarchar, 255, true), new TableColumnDefinition(encoded[0], TableColumnDefinition.typeVarchar, 255, true), new TableColumnDefinition(encoded[8], TableColumnDefinition.typeText, true)
        });
        // encoded[2] and encoded[9] are both names of boolean columns added just above, while
        // encoded[3] is not among the added columns.
        PatchDbUtil.replaceForeignKey(encoded[10], encoded[2], encoded[3], encoded[9]);
        // The three dropConstraint calls name exactly the three varchar columns added above:
        // encoded[7], encoded[5] and encoded[0].
        PatchDbUtil.dropConstraint(encoded[10], encoded[7]);
        PatchDbUtil.dropConstraint(encoded[10], encoded[5]);
        PatchDbUtil.dropConstraint(encoded[10], encoded[0]);
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A single-character literal is XORed with 4, and longer input is returned unchanged.
        if(chars.length < 2)
            chars[0] ^= 4;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 4 : 18 : 9 : 109 : 89;

        return (new String(chars)).intern();
    }
}
