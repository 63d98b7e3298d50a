/*
 * Writes only the part's header lines whose names appear in a list given at construction. Each
 * line is followed by a separator, and one more separator ends the block. The block goes out
 * through writeText, so it gets a "{n}" prefix and the spec's offset and limit.
 */
package com.welrelor.mail.export;

import com.welrelor.folders.SexpList;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.mail.internet.MimePart;

public class MatchingHeadersWriter extends PartWriter {

    /**
     * Header names taken from the S-expression list passed to the constructor.
     */
    String headerNames[];

    /**
     * Every list item must be a String, because toArray into a String[] throws ArrayStoreException
     * otherwise.
     */
    MatchingHeadersWriter(String list) throws Exception {
        List items = new SexpList(list).getItems();
        headerNames = (String[])items.toArray(
                new String[items.size()]
        );
    }

    public void writePart(MimePart part, OutputStream dataOut, PrintWriter reportOut) throws Exception {

        StringBuffer buffer = new StringBuffer();

        // JavaMail returns the header lines whose names are in headerNames, compared
        // case-insensitively, in the part's own order.
        Enumeration components = part.getMatchingHeaderLines(headerNames);

        while (components.hasMoreElements()) {

            buffer.append(components.nextElement());

            buffer.append(lineEnd);

            if (ReportField.skipFlag) break;

        }

        // The final separator is written even when no header matched.
        buffer.append(lineEnd);

        writeText(reportOut,dataOut,buffer.toString());

    }

    private static String lineEnd;

    static {lineEnd = scrambleStrings0();}

    private static String scrambleStrings0() {
        return unscramble(scramble(""));
    }

    private static char[] scramble(String s) {
    	char[] cs = s.toCharArray();
    	if (cs.length < 2) {
    		cs[0] ^= 107;
    	}
    	return cs;
    }

    private static String unscramble(char[] cs) {
    	for (int i = 0, n = cs.length; i < n; i++) {
    		cs[i] ^= (char) ((i%5==0)?62:((i%5==1)?46:((i%5==2)?69:((i%5==3)?34:107))));
    	}
    	return new String(cs).intern();
    }
    
}
