/*
 * Creates indexes on three tables through PatchDbUtil.createIndex. Each index is described by a
 * TableIndexDefinition holding the index name and an ordered column list. Of the eight calls,
 * seven run on every dialect, and one is skipped when DatabaseDialect reports code 4. Unlike the
 * row-rewriting patches, it does not read stopEarly.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;

public class Patch20040927 implements DbSchemaPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, new StringBuffer(encoded[11]).append(getClass().getName()).append(encoded[16]).toString());
        // Both indexes on this first table list encoded[18] first and differ only in their second
        // column; the order of the array gives the key order of the index.
        PatchDbUtil.createIndex(encoded[20], new TableIndexDefinition(encoded[9], new String[] {
            encoded[18], encoded[17]
        }));
        PatchDbUtil.createIndex(encoded[20], new TableIndexDefinition(encoded[10], new String[] {
            encoded[18], encoded[19]
        }));
        // The next four indexes all go on the table named by encoded[2]: three on one column each
        // and one on two columns.
        PatchDbUtil.createIndex(encoded[2], new TableIndexDefinition(encoded[4], new String[] {
            encoded[1]
        }));
        PatchDbUtil.createIndex(encoded[2], new TableIndexDefinition(encoded[12], new String[] {
            encoded[15]
        }));
        PatchDbUtil.createIndex(encoded[2], new TableIndexDefinition(encoded[3], new String[] {
            encoded[6]
        }));
        PatchDbUtil.createIndex(encoded[2], new TableIndexDefinition(encoded[21], new String[] {
            encoded[0], encoded[14]
        }));
        // When getDialectCode returns 4, the single-column index on encoded[17] is not created.
        // The composite index below also starts with encoded[17] and is created on every dialect.
        if(DatabaseDialect.getDialectCode() != 4)
            PatchDbUtil.createIndex(encoded[13], new TableIndexDefinition(encoded[7], new String[] {
                encoded[17]
            }));
        PatchDbUtil.createIndex(encoded[13], new TableIndexDefinition(encoded[8], new String[] {
            encoded[17], encoded[5]
        }));
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character literal is XORed with 35, and longer strings pass through.
        if(chars.length < 2)
            chars[0] ^= 35;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 35 : 5 : 55 : 117 : 88;

        return (new String(chars)).intern();
    }
}
