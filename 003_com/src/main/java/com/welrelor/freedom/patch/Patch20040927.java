/*
 * Adds eight database indexes through PatchDbUtil.createIndex, after logging a start line. Each
 * call pairs a table name with a TableIndexDefinition made of an index name and one or two column
 * names, all drawn from the decoded encoded array. Seven indexes are always created. One
 * single-column index is created only when DatabaseType.getDialectCode() is not 4.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;

public class Patch20040927 implements DbSchemaPatch {
	/**
	 * The 22 entries are decoded once, at class load. Entries 12 and 4 wrap the class name in the
	 * log line. Entries 0, 13 and 1 serve as table names, and several column entries, such as 5
	 * and 19, appear in more than one index.
	 */
	private final static String[] encoded = {
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))
    };

	public void apply(ServerContext context) throws Exception 
	{   
		context.getErrorLogger().log(
				1,
				encoded[12] + getClass().getName() + encoded[4]);
				
	    // The first two indexes are on the same table entry 0 and share leading column entry 5.
	    // They differ only in their second column, entry 19 versus entry 20.
	    PatchDbUtil.createIndex(
	    	encoded[0],
			new TableIndexDefinition(
					encoded[9],
					new String[] {encoded[5], encoded[19]}
			)
	    );
		PatchDbUtil.createIndex(
		    	encoded[0],
		    	new TableIndexDefinition(
		    			encoded[2],
		    			new String[] {encoded[5], encoded[20]}
		    	));
	    // The next four indexes all target table entry 13. Three of them are single-column, and
	    // the last one covers columns 16 and 17.
	    PatchDbUtil.createIndex(
	    	encoded[13],
			new TableIndexDefinition(
					encoded[11],
					new String[] {encoded[7]}
			)
	    );
	    PatchDbUtil.createIndex(
		    	encoded[13],
				new TableIndexDefinition(
						encoded[10],
						new String[] {encoded[8]}
				)
		   );
	    PatchDbUtil.createIndex(
		    	encoded[13],
				new TableIndexDefinition(
						encoded[14],
						new String[] {encoded[6]}
				)
		   );
	    PatchDbUtil.createIndex(
		    	encoded[13],
				new TableIndexDefinition(
						encoded[3],
						new String[] {encoded[16], encoded[17]}
				)
		   );
	    // this index is skipped for dialect code 4
	    if (DatabaseType.getDialectCode() != 4) {
		    PatchDbUtil.createIndex(
		    	encoded[1],
				new TableIndexDefinition(
						encoded[15],
						new String[] {encoded[19]}
				)
		    );
	    }
	    // This composite index on columns 19 and 18 is created on every dialect. On dialect 4,
	    // where the single-column index above is skipped, it is the only index this patch builds
	    // on table entry 1 that leads with column 19.
	    PatchDbUtil.createIndex(
		    	encoded[1],
				new TableIndexDefinition(
						encoded[21],
						new String[] {encoded[19], encoded[18]}
				)
		);
	}

    /**
     * Masks the character of a one-character entry before decoding.
     */
    private static char[] prepare(String sz) {
        char[] ch = sz.toCharArray();

        // A one-character entry is masked with 0x1d here and then with 0x20 at index 0 in decode,
        // for a net XOR of 0x3d.
        if (ch.length < 2) {
            ch[0] = (char) (((int) ch[0]) ^ 0x1d);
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

            // The keys repeat every five characters: 0x20, 0x78, 0x2c, 0x42 and 0x1d. For example,
            // index 8 (8 % 5 = 3) uses 0x42.
            switch (i % 5) {
            case 0:
                key = 0x20;

                break;

            case 1:
                key = 0x78;

                break;

            case 2:
                key = 0x2c;

                break;

            case 3:
                key = 0x42;

                break;

            default:
                key = 0x1d;

                break;
            }

            // Each character is XORed in place, and applying the same cycle again gives back the
            // original text.
            ch[i] = (char) (((int) c) ^ key);
        }

        return new String(ch).intern();
    }
}
