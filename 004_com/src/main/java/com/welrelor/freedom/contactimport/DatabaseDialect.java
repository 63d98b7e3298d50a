/*
 * Holds, in static state, the dialect of one live connection and a table of per-dialect templates.
 * The first static block decodes the product keys, type kinds and messages; the second needs them
 * to build the parallel productNames and dialectCodes arrays and the templates map, and Java runs
 * the blocks in textual order. initialize queries the connection for its product name, looks up
 * its dialect code and sets the transactional flag, and getDialectCode and getTemplate return
 * results based on that state. DatabaseCopier reads debugLimit and the DIALECT_ codes from here.
 */
package com.welrelor.freedom.contactimport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

public class DatabaseDialect {
    /**
     * Set by initialize; dialectName stays null until a connection has been queried, which
     * getDialectCode reports as DIALECT_UNKNOWN.
     */
    private static int dialectId;
    private static String dialectName;
    private static boolean transactional;
    public static final String productKeyOne;
    public static final String productKeyTwo;
    public static final String productKeyThree;
    public static final String productKeyFour;
    public static final String productKeyFive;
    public static final int DIALECT_UNKNOWN = -1;
    public static final int DIALECT_FIRST = 0;
    public static final int DIALECT_SECOND = 1;
    public static final int DIALECT_THIRD = 2;
    public static final int DIALECT_FOURTH = 3;
    public static final int DIALECT_FIFTH = 4;
    public static String schemaName;
    public static String catalogName;
    /**
     * Parallel arrays: productNames[i] is matched against the reported product name and
     * dialectCodes[i] is the code recorded for it.
     */
    private static String[] productNames;
    private static int[] dialectCodes;
    public static final long TWO_YEARS_MILLIS = 63072000000L;
    /**
     * Keys are the type kind, an underscore and a dialect code; values are the text for that kind
     * under that dialect.
     */
    private static HashMap templates;
    public static final String typeKindOne;
    public static final String typeKindTwo;
    public static final String typeKindThree;
    public static final String typeKindFour;
    public static final String typeKindFive;
    public static final String typeKindSix;
    public static final String typeKindSeven;
    /**
     * When nonzero, the loops here and in DatabaseCopier stop after their first pass.
     */
    public static int debugLimit;
    private static String[] messages;

    static {
        // Must run before the second static block, which reads these final fields.
        messages = new String[3];

        productKeyFour = decrypt(prepareKeyChars(""));
        typeKindThree = decrypt(prepareKeyChars(""));
        productKeyTwo = decrypt(prepareKeyChars(""));
        typeKindFour = decrypt(prepareKeyChars(""));
        typeKindTwo = decrypt(prepareKeyChars(""));
        productKeyThree = decrypt(prepareKeyChars(""));
        productKeyFive = decrypt(prepareKeyChars(""));
        typeKindOne = decrypt(prepareKeyChars(""));
        typeKindSix = decrypt(prepareKeyChars(""));
        typeKindFive = decrypt(prepareKeyChars(""));
        productKeyOne = decrypt(prepareKeyChars(""));
        typeKindSeven = decrypt(prepareKeyChars(""));
        messages[0] = decrypt(prepareKeyChars(""));
        messages[1] = decrypt(prepareKeyChars(""));
        messages[2] = decrypt(prepareKeyChars(""));
    }

    static {
        // Index i of productNames lines up with index i of dialectCodes, so the two arrays must
        // stay the same length and in the same order.
        productNames = new String[]{productKeyOne, productKeyTwo, productKeyThree, productKeyFour, productKeyFive};
        dialectCodes = new int[]{DIALECT_FIRST, DIALECT_SECOND, DIALECT_THIRD, DIALECT_FOURTH, DIALECT_FIFTH};
        templates = new HashMap();

        // Entries exist for dialect codes 0, 1, 3 and 4 only, so getTemplate returns null for
        // every kind under DIALECT_THIRD.
        putTemplate(3, typeKindOne, decrypt(prepareKeyChars("")));
        putTemplate(1, typeKindOne, decrypt(prepareKeyChars("")));
        putTemplate(4, typeKindOne, decrypt(prepareKeyChars("")));
        putTemplate(0, typeKindOne, decrypt(prepareKeyChars("")));
        putTemplate(3, typeKindTwo, decrypt(prepareKeyChars("")));
        putTemplate(1, typeKindTwo, typeKindTwo);
        putTemplate(4, typeKindTwo, typeKindTwo);
        putTemplate(0, typeKindTwo, decrypt(prepareKeyChars("")));
        putTemplate(3, typeKindThree, decrypt(prepareKeyChars("")));
        putTemplate(1, typeKindThree, typeKindTwo);
        putTemplate(4, typeKindThree, typeKindThree);
        putTemplate(0, typeKindThree, decrypt(prepareKeyChars("")));
        putTemplate(3, typeKindFour, typeKindFour);
        putTemplate(1, typeKindFour, typeKindFour);
        putTemplate(4, typeKindFour, typeKindFour);
        putTemplate(0, typeKindFour, typeKindFour);
        putTemplate(3, typeKindFive, typeKindFive);
        putTemplate(1, typeKindFive, typeKindFive);
        putTemplate(4, typeKindFive, typeKindFive);
        putTemplate(0, typeKindFive, typeKindFive);
        putTemplate(3, typeKindSix, typeKindSix);
        putTemplate(1, typeKindSix, typeKindSix);
        putTemplate(4, typeKindSix, decrypt(prepareKeyChars("")));
        putTemplate(0, typeKindSix, decrypt(prepareKeyChars("")));
        putTemplate(3, typeKindSeven, typeKindSeven);
        putTemplate(1, typeKindSeven, typeKindSeven);
        putTemplate(4, typeKindSeven, typeKindSeven);
        putTemplate(0, typeKindSeven, decrypt(prepareKeyChars("")));
    }

    /**
     * Runs the query in messages[1], takes the first column of its first row as the product name
     * and searches productNames for an exact match; an unmatched name throws with that name
     * appended.
     */
    public static void initialize(Connection connection) throws Exception {
        int index = 0;
        boolean found = false;

        Statement statement = connection.createStatement();

        statement.execute(messages[1]);

        ResultSet resultSet = statement.getResultSet();

        resultSet.next();
        dialectName = resultSet.getString(1);

        while (!found && index < productNames.length) {
            if (dialectName.equals(productNames[index])) {
                dialectId = dialectCodes[index];
                found = true;
            }

            index++;

            if (debugLimit != 0)
                break;
        }

        resultSet.close();
        statement.close();

        if (!found) {
            throw new Exception(messages[0] + dialectName);
        }

        // DIALECT_FIRST and DIALECT_FOURTH are marked transactional and DIALECT_SECOND and
        // DIALECT_FIFTH are not, each followed by a commit; DIALECT_THIRD reaches the default and
        // throws.
        switch (getDialectCode()) {
            case DIALECT_FIRST:
            case DIALECT_FOURTH:
                transactional = true;

                if (debugLimit == 0) {
                    connection.commit();
                    break;
                }
            case DIALECT_SECOND:
            case DIALECT_FIFTH:
                transactional = false;

                if (debugLimit == 0) {
                    connection.commit();
                    break;
                }
            default:
                throw new RuntimeException(messages[2] + getDialectCode());
        }
    }

    public static String getDialectName() {
        return dialectName;
    }

    /**
     * Reports DIALECT_UNKNOWN until initialize has stored a product name.
     */
    public static int getDialectCode() {
        return (dialectName != null) ? dialectId : DIALECT_UNKNOWN;
    }

    /**
     * Stores the value and reports whether it was non-null.
     */
    public static boolean setSchemaName(String value) {
        schemaName = value;

        return schemaName != null;
    }

    /**
     * Builds the key from kind and dialect; for a kind K under dialect 3 the key is K_3, and a
     * repeated pair overwrites the earlier entry.
     */
    private static void putTemplate(int dialect, String typeKind, String attr) {
        String templateName = new StringBuffer().append(typeKind).append('_').append(dialect).toString();

        templates.put(templateName, attr);
    }

    /**
     * Looks up the kind under the current dialect code; before initialize that code is -1, which
     * has no entries, so the result is null.
     */
    public static String getTemplate(String typeKind) {
        int dialectId = getDialectCode();
        String templateName = new StringBuffer().append(typeKind).append('_').append(dialectId).toString();

        return (String) templates.get(templateName);
    }

    /**
     * Reflects the last successful initialize; false before one runs.
     */
    public static boolean isTransactional() {
        return transactional;
    }

    // Prepares an encoded string constant for decryption.
    private static char[] prepareKeyChars(String value) {
        // toCharArray yields a new array for decrypt to rewrite in place; inputs shorter than two
        // characters have their first character XORed with 29 first.
        char[] keyChars = value.toCharArray();

        if (keyChars.length < 2) {
            keyChars[0] ^= 29;
        }

        return keyChars;
    }

    // Decodes a string constant by XOR with a repeating five-value key.
    private static String decrypt(char[] keyChars) {
        // Rewrites the array in place, XORing each character with one of five keys chosen by
        // position modulo 5; e.g. index 6 gives 6 % 5 = 1 and uses 72.
        char[] result = keyChars;
        char[] original = keyChars;
        int length = keyChars.length;

        for(int index = 0; index < length; ++index) {
            char keyCharacter = original[index];
            switch(index % 5) {
                case 0:
                    result[index] = (char)(keyCharacter ^ 121);
                    break;
                case 1:
                    result[index] = (char)(keyCharacter ^ 72);
                    break;
                case 2:
                    result[index] = (char)(keyCharacter ^ 126);
                    break;
                case 3:
                    result[index] = (char)(keyCharacter ^ 31);
                    break;
                default:
                    result[index] = (char)(keyCharacter ^ 29);
            }
        }
        return (new String(result)).intern();
    }
}
