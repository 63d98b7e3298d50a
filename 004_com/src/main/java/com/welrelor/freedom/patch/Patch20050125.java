/*
 * Changes one column of the MailAccount table to the integer type through
 * PatchDbUtil.modifyColumns, with the table named by MailAccount.typeName. Apart from the log
 * call, that is its only step.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail.MailAccount;

public class Patch20050125 implements DbSchemaPatch {
    private static String[] encoded = new String[] { decrypt(toChars("")), decrypt(toChars("")), decrypt(toChars("")) };

    public void apply(ServerContext ctx) throws Exception {
        ctx.getRegistry().log(1, new StringBuffer(encoded[2]).append(getClass().getName()).append(encoded[1]).toString());
        // A single two-argument TableColumnDefinition carries the column name and typeInt.
        PatchDbUtil.modifyColumns(MailAccount.typeName, new TableColumnDefinition[] {
            new TableColumnDefinition(encoded[0], TableColumnDefinition.typeInt)
        });
    }

    // XOR-decodes a single-character constant
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // A one-character literal is XORed with 20, and longer ones are left alone.
        if(chars.length < 2)
            chars[0] ^= 20;
        return chars;
    }

    // XOR-decodes a string constant with a five-step key
    private static String decrypt(char chars[]) {
        int i = 0;
        for(int count = chars.length; i < count; i++)
            chars[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 20 : 74 : 112 : 58 : 58;

        return (new String(chars)).intern();
    }
}
