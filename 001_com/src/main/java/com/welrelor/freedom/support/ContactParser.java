package com.welrelor.freedom.support;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFields;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads contacts from a CSV file (UTF-8): the first line names a contact field (ContactFields, in
 * any case) in each column, each further line is one contact. Columns that name no field are
 * skipped. A field in double quotes may hold commas, line breaks and doubled quotes.
 */
public class ContactParser {
    public Contact[] parse(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        List contacts = new ArrayList();
        String[] columns = null;
        List row;
        while ((row = readRow(reader)) != null) {
            if (columns == null) {
                columns = new String[row.size()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = fieldFor(((String) row.get(i)).trim());
                }
                continue;
            }
            if (row.size() == 1 && ((String) row.get(0)).length() == 0) {
                continue;
            }
            Contact contact = new Contact();
            for (int i = 0; i < row.size() && i < columns.length; i++) {
                if (columns[i] != null) {
                    contact.setAttribute(columns[i], (String) row.get(i));
                }
            }
            contacts.add(contact);
        }
        return (Contact[]) contacts.toArray(new Contact[contacts.size()]);
    }

    /**
     * The fields of the next row, or null at the end of the input.
     */
    private static List readRow(BufferedReader reader) throws Exception {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        List fields = new ArrayList();
        StringBuffer field = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; ; i++) {
            if (i == line.length()) {
                if (!quoted) {
                    break;
                }
                // a quoted field goes on on the next line
                String next = reader.readLine();
                if (next == null) {
                    break;
                }
                field.append('\n');
                line = next;
                i = -1;
                continue;
            }
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields;
    }

    private static String fieldFor(String label) {
        for (int i = 0; i < ContactFields.FIELD_NAMES.length; i++) {
            if (ContactFields.FIELD_NAMES[i].equalsIgnoreCase(label)) {
                return ContactFields.FIELD_NAMES[i];
            }
        }
        return null;
    }
}
