package com.welrelor.freedom.support;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ContactFields;
import com.welrelor.util.CsvLineIterator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads contacts from a CSV file: the first line names a contact field (ContactFields, in any
 * case) in each column, each further line is one contact. Columns that name no field are skipped.
 */
public class ContactParser {
    public Contact[] parse(InputStream in) throws Exception {
        CsvLineIterator tokens = new CsvLineIterator(in);
        List columns = new ArrayList();
        while (tokens.hasNext()) {
            String label = (String) tokens.next();
            if (label.equals("\n")) {
                break;
            }
            columns.add(fieldFor(label.trim()));
        }
        List contacts = new ArrayList();
        Contact contact = null;
        int column = 0;
        while (tokens.hasNext()) {
            String value = (String) tokens.next();
            if (value.equals("\n")) {
                if (contact != null) {
                    contacts.add(contact);
                }
                contact = null;
                column = 0;
                continue;
            }
            if (contact == null) {
                contact = new Contact();
            }
            if (column < columns.size() && columns.get(column) != null) {
                contact.setAttribute((String) columns.get(column), value);
            }
            column++;
        }
        if (contact != null) {
            contacts.add(contact);
        }
        return (Contact[]) contacts.toArray(new Contact[contacts.size()]);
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
