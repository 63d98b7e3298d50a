/*
 * Applies a database schema patch by assembling SQL statements from a static table of text
 * fragments and running them one by one in a fixed order. The instance fields hold
 * dialect-specific templates. `translate` swaps generic tokens in each statement for those
 * templates. `executeSql` then translates a statement, adds a trailing fragment for one dialect,
 * and runs it. `apply` builds two composed names, uses them in a sequence of statements, and
 * builds one statement from a loop over 33 contact field names. Any failing statement ends the
 * patch at that point.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

public class Patch20040326g implements DbSchemaPatch {

    /**
     * Each template is read once, when the instance is constructed, using keys from the static
     * table. The static table is filled during class initialization, so it is ready before these
     * initializers run. A dialect change after construction does not reach an existing instance.
     */
    String tableName = DatabaseDialect.getTemplate( strings[ 9 ] );
    String columnType = DatabaseDialect.getTemplate( strings[ 10 ] );
    String keyword = DatabaseDialect.getTemplate( strings[ 13 ] );
    String typeName = DatabaseDialect.getTemplate( strings[ 8 ] );
    String defaultValue = DatabaseDialect.getTemplate( strings[ 12 ] );
    String suffix = DatabaseDialect.getTemplate( strings[ 11 ] );

    // Replaces the generic tokens in the SQL with the dialect-specific templates
    private String translate (String aSql)
    {
        // The replacements run in this order, and each pass sees the output of the earlier ones. A
        // template that itself contains a later token would be rewritten again by that later pass.
        aSql = TextUtils.replace( aSql, strings[ 5 ], keyword );
        aSql = TextUtils.replace( aSql, strings[ 2 ], columnType );
        aSql = TextUtils.replace( aSql, strings[ 6 ], defaultValue );
        aSql = TextUtils.replace( aSql, strings[ 4 ], typeName );
        aSql = TextUtils.replace( aSql, strings[ 3 ], tableName );
        return TextUtils.replace( aSql, strings[ 7 ], suffix );
    }

    private void executeSql (String aSql) throws Exception
    {
        // The prefix check runs on the translated text, so it must match the dialect-specific
        // form, not the generic token form.
        aSql = translate( aSql );
        if( aSql.startsWith(strings[ 0 ]) )
        {
            // Only dialect code 4 gets entry 1 appended, and only to statements that begin with
            // entry 0.
            if( DatabaseDialect.getDialectCode() == 4 )
            {
                aSql += strings[ 1 ];
            }
        }
        // Each statement gets its own SimpleUpdate. An exception propagates out of apply, so later
        // statements never run, while the statements already executed have already taken effect.
        SimpleUpdate lUpdate = new SimpleUpdate( aSql );
        lUpdate.build().execute();
    }

	public void apply(ServerContext serverContext) throws Exception {
        // The flag is read once per call. When it is set, the field loop stops after its first
        // pass and that field always gets entry 83.
        boolean bExit = PatchDbUtil.stopEarly;

        serverContext.getRegistry().log( 1, strings[ 85 ] );
        // textDates is true for dialect codes 0 and 1. It picks entry 30 over entry 64 in the
        // middle of the first composed name.
        boolean textDates = DatabaseDialect.getDialectCode() == 0 ||
                            DatabaseDialect.getDialectCode() == 1;
        String lContactDetailsTableName =
            strings[ 68 ] + (textDates ? strings[ 30 ] : strings[ 64 ]) + strings[ 31 ] +
            strings[ 67 ];
        // The second name is the first name followed by five more fragments, so both names share
        // the same leading text.
        String lCampaignTableName = lContactDetailsTableName + strings[ 19 ] + strings[ 81 ] +
            strings[ 40 ] + strings[ 35 ] + strings[ 44 ];

        // Later statements may depend on the effects of earlier ones, so reordering these calls
        // can change the resulting schema.
        executeSql( strings[ 26 ] + lCampaignTableName + ',' + strings[ 47 ] );
        executeSql( strings[ 54 ] + lContactDetailsTableName + ',' + strings[ 34 ] +
            strings[ 38 ] + strings[ 59 ] + strings[ 42 ] + strings[ 60 ] + strings[ 63 ] +
            strings[ 18 ] + strings[ 55 ] + strings[ 51 ] + strings[ 45 ] +
            strings[ 17 ] + strings[ 62 ] + strings[ 27 ] + strings[ 88 ] +
            strings[ 37 ] + strings[ 46 ] + strings[ 82 ] + strings[ 56 ] );
        executeSql( strings[ 79 ] + lContactDetailsTableName + ',' + strings[ 52 ] );
        executeSql( strings[ 77 ] + lCampaignTableName + "" );
        StringBuffer lCrt = new StringBuffer( strings[ 29 ] + lContactDetailsTableName + ',' );
        // The comma check comes before the early-exit check. A full run emits 33 definitions
        // separated by 32 commas, because the field at index 32 gets no comma.
        for (int i = 0; i < 33; i++) {
            String fieldName = ContactFields.fieldNames[i].toLowerCase();
            String fieldDef;
            // A field gets entry 83 when the dialect is not 1 and its lowercased name neither
            // equals entry 65 nor starts with entry 21. Otherwise it gets entry 6, which translate
            // replaces with the default-value template. For example, under dialect 1 every field
            // takes the else branch.
            if (DatabaseDialect.getDialectCode() != 1
                    && !fieldName.equals(strings[ 65 ])
                    && !fieldName.startsWith(strings[ 21 ])) {
                fieldDef = strings[ 83 ];
            } else {
                fieldDef = strings[ 6 ];
                // With the flag set, this branch raises the logger level by one and then switches
                // to entry 83, so both branches yield the same definition.
                if( bExit )
                {
                    ++AbstractLogger.level;
                    fieldDef = strings[ 83 ];
                }
            }
            lCrt.append(ContactFields.fieldNames[i] + " " + fieldDef);
            if (i < 32) {
                lCrt.append(',');
            }
            if( bExit )
            {
                break;
            }
        }
        lCrt.append( "" );
        executeSql( lCrt.toString() );

        executeSql( strings[ 41 ] + lCampaignTableName + ',' + strings[ 34 ] +
            strings[ 96 ] );
        // Dialect 0 inserts entries 91 and 33 at two points. Every other dialect inserts entry 6
        // there, which translate turns into the default-value template.
        executeSql( strings[ 20 ] + lContactDetailsTableName + ',' + strings[ 66 ] +
            strings[ 69 ] + (DatabaseDialect.getDialectCode()==0 ? strings[ 91 ] : strings[ 6 ]) +
            ',' + strings[ 75 ] + strings[ 73 ] + strings[ 50 ] +
            (DatabaseDialect.getDialectCode()==0 ? strings[ 33 ] : strings[ 6 ]) +
            ',' + strings[ 57 ] + strings[ 70 ] + strings[ 22 ] +
            strings[ 24 ] + strings[ 84 ] + strings[ 95 ] +
            strings[ 72 ] + strings[ 90 ] );
        executeSql( strings[ 23 ] + lContactDetailsTableName + ',' + strings[ 28 ] +
            strings[ 74 ] );
        executeSql( strings[ 78 ] + lContactDetailsTableName + ',' + strings[ 93 ] +
            strings[ 32 ] );
        executeSql( strings[ 61 ] + lContactDetailsTableName + ',' + strings[ 58 ] +
            strings[ 94 ] + strings[ 71 ] + strings[ 16 ] );
        // This statement ends the second name with a closing parenthesis instead of a comma and a
        // further fragment.
        executeSql( strings[ 76 ] + lCampaignTableName + ')' );

        executeSql( strings[ 92 ] + lContactDetailsTableName + ',' + strings[ 15 ] +
            strings[ 86 ] + strings[ 48 ] + strings[ 22 ] + strings[ 24 ] +
            strings[ 49 ] );
        executeSql( strings[ 36 ] + lContactDetailsTableName + ',' + strings[ 43 ] +
            strings[ 39 ] );
        executeSql( strings[ 87 ] + lContactDetailsTableName + ',' + strings[ 80 ] );

        // These last four statements use no composed name. They pass only through translate and
        // the dialect-4 suffix check.
        executeSql( strings[ 25 ] );
        executeSql( strings[ 89 ] );
        executeSql( strings[ 14 ] );
        executeSql( strings[ 53 ] );
    }
    private static String[] strings = {
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars("")),
xorDecode(toXorChars("")), xorDecode(toXorChars(""))
    };
    /**
     * Turns the encoded text into a mutable char array that xorDecode modifies in place. When the
     * text has fewer than two characters, its first character is also XORed with 19 before the
     * shared key is applied.
     */
    private static char[] toXorChars(String aEncodedString) {
        char tmpChars[] = aEncodedString.toCharArray();
        if (tmpChars.length < 2) {
            tmpChars[0] ^= 19;
        }
        return tmpChars;
    }
    // Decodes the string table with a repeating five-character XOR key
    private static String xorDecode(char[] in) {
        for (int i = 0, n = in.length; i < n; i++) {
            // Character i is XORed with key character i mod 5, so the key repeats every five
            // characters. For example, index 7 uses key position 2.
            in[i] = (char) (in[i] ^ "\u0067\u003b\u0056\u004b\u0013".charAt(i % 5));
        }
        // Interning makes equal decoded entries share one String instance.
        return new String(in).intern();
    }
}
