/*
 * Parses one export spec string into a PartWriter plus an optional byte window, then hands each
 * message to that writer. Specs equal to one of three keywords pick a writer directly. Other specs
 * need a "[...]" section whose tokens pick a header or body writer and collect numeric section
 * numbers. An optional "<offset.limit>" suffix then sets the window that PartWriter reads back
 * through getOffset and getLimit.
 */
package com.welrelor.mail.export;

import com.welrelor.folders.ResponseException;
import com.welrelor.util.TextUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ExportSpec extends ReportField {

    
    private PartWriter writer;

    private boolean visible;

    /**
     * Number of leading bytes to skip; 0 unless a "<...>" suffix gives one.
     */
    private int offset;

    /**
     * Integer.MAX_VALUE means no limit was given, which getName checks for.
     */
    private int limit = Integer.MAX_VALUE;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * visible starts false, so a spec is hidden unless setVisible(true) is called.
     */
    public boolean isHidden() {
        return ! visible ;
    }

    /**
     * Returns the field name with the limit part of the range dropped when a limit was set. For
     * "x<10.20>", a is the index of '.' and b the index of '>', so the name becomes "x<10" + ">" =
     * "x<10>".
     */
    public String getName() {

        String name = super.getName();

        if (limit!=Integer.MAX_VALUE) {

            int a = name.lastIndexOf('.');
            int b = name.lastIndexOf('>');

            if (a<b)
                name = name.substring(0,a)+name.substring(b);

        }

        // A name starting with the keyword in messages[11], compared in upper case, keeps its
        // first four characters and loses those at positions 4 to 8.
        if (name.toUpperCase().startsWith(messages[11]))
            name = name.substring(0,4)+name.substring(9);

        return name;
    }

    /**
     * Breaking out of the labeled parse block skips the bracket parsing once a whole-spec keyword
     * has chosen a writer.
     */
    public ExportSpec(String spec) throws Exception {

        parse:
        {

            if (spec.equals(messages[5])) {
                writer = new RawBodyWriter();
                if (!ReportField.skipFlag) break parse;
            }

            if (spec.equals(messages[0])) {
                writer = new BodyWriter();
                if (!ReportField.skipFlag) break parse;
            }

            if (spec.equals(messages[2])) {
                writer = new AllHeadersWriter();
                setVisible(false);
                if (!ReportField.skipFlag) break parse;
            }

            List numbers = null;

            int i = spec.indexOf('[');
            // A spec that matches no keyword must contain '['; otherwise a ResponseException is
            // thrown.
            if (i==-1) throw new ResponseException(messages[7]);

            int j = spec.indexOf(']',i);
            if (j==-1) throw new ResponseException(messages[1]);

            // Empty brackets "[]" skip the token scan, leaving writer and numbers null, so the
            // default below picks RawBodyWriter.
            if (j > i + 1) {

                // The text inside the brackets is split at its first space: part[0] holds the
                // tokens, and part[1] holds the header list, or null when there is no space.
                String part[] = TextUtils.splitAtFirst(spec.substring(i + 1, j).trim(), ' ');

                StringTokenizer t = new StringTokenizer(part[0], "");

                do {

                    if (!t.hasMoreTokens()) break;

                    // A token that follows one which already chose a writer clears that choice and
                    // ends the scan, so the default writer below is used instead.
                    if (writer != null) {
                        writer = null;
                        if (!ReportField.skipFlag) break;
                    }

                    String s = t.nextToken().trim();

                    // The header keyword alone selects all headers. Followed by the messages[10]
                    // keyword and a header list, it selects matching headers. With a further
                    // messages[6] token, it selects non-matching headers.
                    if (s.equals(messages[3])) {

                        if (!t.hasMoreTokens()) {
                            writer = new AllHeadersWriter();
                            if (!ReportField.skipFlag) continue;
                        }

                        String name = t.nextToken().trim();

                        // Without the expected second keyword or a header list after the space,
                        // the header keyword chooses nothing and scanning goes on.
                        if (!name.equals(messages[10]) || part[1]==null) continue;

                        if (!t.hasMoreTokens()) {
                            writer = new MatchingHeadersWriter(part[1]);
                            if (!ReportField.skipFlag) continue;
                        }

                        s = t.nextToken().trim();

                        if (!s.equals(messages[6])) continue;
                        writer = new NonMatchingHeadersWriter(part[1]);
                        if (!ReportField.skipFlag) continue;

                    }

                    if (s.equals(messages[8])) {
                        writer = new BodyWriter();
                        if (!ReportField.skipFlag) continue;
                    }

                    if (s.equals(messages[4])) {
                        writer = new DefaultHeadersWriter();
                        if (!ReportField.skipFlag) continue;
                    }

                    try {

                        // Any decimal token becomes a section number. A token that is neither a
                        // keyword nor a number ends the scan.
                        Integer n = new Integer(s);

                        if (numbers==null) numbers = new ArrayList();

                        numbers.add(n);

                    }
                    catch (NumberFormatException ex) {
                        if (!ReportField.skipFlag) break;
                    }

                } while (!ReportField.skipFlag);

            }


            // With no writer chosen, a spec without section numbers gets RawBodyWriter and one
            // with numbers gets BodyWriter.
            chooseWriter:
            if (writer==null) {

                if (numbers==null) {
                    writer = new RawBodyWriter();
                    if (!ReportField.skipFlag) break chooseWriter;
                }

                writer = new BodyWriter();
            }

            // The collected numbers are copied into an int array in token order; PartWriter
            // descends one multipart level per entry.
            if (numbers != null) {

                int n = numbers.size();

                int c[] = new int[n];

                for (i = 0; i < n; i++) {
                    c[i] = ((Integer)numbers.get(i)).intValue();
                    if (ReportField.skipFlag) break;
                }

                writer.setSections(c);

            }

        }


        // The writer reads offset and limit back from this spec in limitLength and wrapLimited, so
        // it must be linked before any write.
        writer.setSpec(this);

        // "<10.20>" sets offset 10 and limit 20; "<10>" sets offset 10 and keeps the limit at
        // Integer.MAX_VALUE. A '<' without a later '>' throws ResponseException, and non-numeric
        // values throw NumberFormatException.
        int i = spec.indexOf('<');
        
        if (i!=-1) {
        
            int j = spec.indexOf('>',i);
        
            if (j==-1) throw new ResponseException(messages[9]);
        
            String part[] = TextUtils.splitAtFirst(spec.substring(i+1,j),'.');

            offset = Integer.parseInt(part[0]);
            
            if (part[1]!=null)
                limit = Integer.parseInt(part[1]);

            }

    }

    /**
     * Delegates to the chosen writer; if there is none, the fixed text messages[12] goes to the
     * report instead.
     */
    public void writeTo(MessageContext context,
                        OutputStream dataOut,
                        PrintWriter reportOut) throws Exception {

        if (writer == null) {
            
            reportOut.write(messages[12]);

            if (!ReportField.skipFlag) return;

        }

        writer.writeTo(context, dataOut, reportOut);

    }

    int getLimit() {
        return limit;
    }

    int getOffset() {
        return offset;
    }

    /**
     * Keywords and error texts used by the parser and getName, indexed by position.
     */
    private static String[] messages = {
        scrambleStrings0(),
        scrambleStrings1(),
        scrambleStrings2(),
        scrambleStrings3(),
        scrambleStrings4(),
        scrambleStrings5(),
        scrambleStrings6(),
        scrambleStrings7(),
        scrambleStrings8(),
        scrambleStrings9(),
        scrambleStrings10(),
        scrambleStrings11(),
        scrambleStrings12()
    };
    private static String scrambleStrings0() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings1() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings2() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings3() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings4() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings5() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings6() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings7() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings8() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings9() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings10() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings11() {
        return unscramble(scramble(""));
    }

    private static String scrambleStrings12() {
        return unscramble(scramble(""));
    }

    private static char[] scramble(String s) {
    	char[] cs = s.toCharArray();
    	if (cs.length < 2) {
    		cs[0] ^= 85;
    	}
    	return cs;
    }

    private static String unscramble(char[] cs) {
    	for (int i = 0, n = cs.length; i < n; i++) {
    		cs[i] ^= (char) ((i%5==0)?4:((i%5==1)?3:((i%5==2)?89:((i%5==3)?66:85))));
    	}
    	return new String(cs).intern();
    }

}
