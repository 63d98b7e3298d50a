package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.LogFacade;
import com.welrelor.util.CsvLineIterator;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Contact importer.
 * Reads contacts from a CSV stream whose first row holds the column headers.
 * @see ContactDatum
 * @see CsvLineIterator
 */
public class ContactImporter implements ContactFields {
    private StringBuffer buffer = new StringBuffer();

    /**
     * Values of the input being read, with "\n" marking the end of a row.
     */
    private CsvLineIterator lines;

    /**
     * Field name for each column, taken from the header row.
     */
    private String[] columnFields = new String[256];

    /**
     * Header names mapped to field names.
     */
    static HashMap headerToField = new HashMap();

   /**
    * Field names mapped to header names.
    */
    static HashMap<String, String> fieldToHeader = new HashMap<String, String>();

   /**
    * The field names in registration order.
    */
    static List<String> knownHeaders = new ArrayList<String>();

    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    /**
     * Add an entry to field header maps.
     */
    private static void register(String header, String field) {
        headerToField.put(header, field);
        fieldToHeader.put(field, header);
        knownHeaders.add(field);
    }

    static {
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), strings[ 7 ]);
        register(decode(toChars("")), strings[ 6 ]);
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), strings[ 9 ]);
        register(decode(toChars("")), strings[ 14 ]);
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), strings[ 13 ]);
        register(decode(toChars("")), strings[ 8 ]);
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
        register(decode(toChars("")), decode(toChars("")));
    }

    /**
     * Grab one value at a time.
     * @returns Next string, if any.
     * @throws Various, as defined for {@link CsvLineIterator#next}.
     */
    private String nextLine() throws Exception {
        if (!lines.hasNext()) {
            // Empty, no more lines.
            return null;
        } else {
            return (String) lines.next();
        }
    }

    /**
     * Import contact information using the default date format.
     * @param is Input to read from.
     * @return Imported contacts.
     * @throws Exception If various problems.
     */
    public ContactDatum[] importContacts(InputStream is) throws Exception {
        return importContactsWithFormat(is,strings[ 1 ]);
    }

    /**
     * Import contact information.
     * @param is Input to read from.
     * @param dateFormat Date pattern of the input's date columns.
     * @return Imported contacts.
     * @throws Exception If various problems.
     */
    public ContactDatum[] importContactsWithFormat(InputStream is, String dateFormat) throws Exception {
        int break_loc = DatabaseDialect.debugLimit;

        if (dateFormat.endsWith(strings[ 12 ])) dateFormat += strings[ 11 ];

        if (dateFormat.equals(strings[ 10 ])) {
            throw new FreedomException(strings[ 4 ]);
        }

        int linenr = 1;
        int rownr = 0;

        lines = new CsvLineIterator(is);
        String line = nextLine();

        // Read headers
        if (line == null) throw new FreedomException(strings[ 3 ] + linenr);
        while (!line.equals("\n")) {
            String field = (String) headerToField.get(line);
            if (field != null) {
                columnFields[ rownr ] = field;
            }
            rownr++;
            line = nextLine();
            if (line == null) throw new FreedomException(strings[ 3 ] + linenr);
            if(break_loc != 0) break;
        }
        linenr++;

        // We have a set of columnFields now which indicate the field of each column.
        int fieldCount = rownr;
        rownr = 0;

        // Read data.
        List outlist = new ArrayList();
        ContactDatum out;
        found:
        while (true) {
            out = new ContactDatum();

            // Read in rest of line.
            int i = 0;
            boolean missing = false; // set when the row ended before all columns were read.
            while (i < fieldCount) {
                line = nextLine();
                if (line == null) {
                    if (i == 0) break found; // End of input at the start of a row.
                    throw new FreedomException(strings[ 3 ] + linenr);
                }
                if (line.equals("\n")) {
                    // Row ended early.
                    missing = true;
            if(break_loc == 0) break;
                }

                String field = columnFields[ i ];
                fieldValue:
                if(field != null || break_loc != 0) {
                    if(field.equals(strings[ 9 ]) || field.equals(strings[ 14 ])) {
                        if(!line.equals(strings[ 2 ]) || break_loc != 0) {
                            SimpleDateFormat parser = new SimpleDateFormat(dateFormat);
                            Date parsed = null;
                            try {
                                parsed = parser.parse(line);
                                line = new SimpleDateFormat(strings[ 10 ]).format(parsed);
                            } catch(ParseException e) {
                                // Skip a value that cannot be parsed.
                                LogFacade.logError(2, strings[ 16 ] + line + strings[ 15 ] + dateFormat, e);
                                if(break_loc == 0) break fieldValue;
                            }
                            setFieldPair(out,field,line,strings[ 13 ],strings[ 8 ]);
                            setFieldPair(out,field,line,strings[ 7 ],strings[ 6 ]);
                        }
                    } else {
                        setFieldPair(out,field,line,strings[ 13 ],strings[ 8 ]);
                        setFieldPair(out,field,line,strings[ 7 ],strings[ 6 ]);
                    }
                }
                i++;
            if(break_loc != 0) break;
            }

            if(!missing) {
                // Expect the end of the row.
                line = nextLine();
                if (line == null || line.equals("\n")) {
                    // Ok.
                } else {
                    throw new FreedomException(strings[ 5 ] + linenr);
                }
            }
            linenr++;

            outlist.add(out);
        }

        return (ContactDatum[]) outlist.toArray(new ContactDatum[outlist.size()]);
    }

    /**
     * Set a contact field, splitting the value into a field pair where it holds the separator.
     * @param out Where to set the field values.
     * @param field Field to set.
     * @param value Value to set.
     * @param compareField Field whose value may hold both parts of the pair.
     * @param compareDateField Field receiving the second part of the pair.
     */
    private void setFieldPair(ContactDatum out, String field, String value, String compareField, String compareDateField) {
        boolean isDate = false;

        boolean subject = field.equals(compareField);
        boolean subjectDate = field.equals(compareDateField);
        if(subject) {
            int loc = value.indexOf(strings[ 0 ]);
            if(loc != -1) {
                String fieldValue = value.substring(0,loc);
                String fieldDate = value.substring(loc + 2);
                out.setField(compareField,fieldValue);
                out.setField(compareDateField,fieldDate);
                isDate = true;
            }
        }

        // Set the field itself unless its value was split into the pair.
        if((!subject && !subjectDate) || (subject && !isDate) || (subjectDate && !isDate)) {
            out.setField(field,value);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length < 2) chars[0] ^= 25;
        return chars;
    }

    private static String decode(char[] chars) {
        for(int i = 0, il = chars.length; i < il; i++) {
            int xx;
            switch(i % 5) {
                case 0:
                    xx = 5;
                    break;
                case 1:
                    xx = 95;
                    break;
                case 2:
                    xx = 80;
                    break;
                case 3:
                    xx = 111;
                    break;
                default:
                    xx = 25;
            }
            chars[ i ] = (char)(chars[ i ] ^ xx);
        }
        return new String(chars).intern();
    }
}
