package com.welrelor.bundle;

import com.welrelor.util.IteratorEnumeration;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class PropertiesBundle extends ResourceBundle
        implements Comparable {
    private Map entries = new HashMap();
    private Map suffixKeys = new HashMap();
    private String name;
    private String key;
    public static boolean stopAfterFirst;

    public PropertiesBundle(String key, String name) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public void load(Reader reader) throws IOException {
        boolean stop = stopAfterFirst;

        // Load properties from reader into entries
        entries.clear();
        BufferedReader in = new BufferedReader(reader);
        int lineNumber = 0;
        String line = in.readLine();
        while (line != null) {
            String l = line.trim();
            if ((lineNumber == 0) && (l.length() > 0) && (l.charAt(0) == '\uFEFF')) { // BOM, initial line only
                l = l.substring(1);
            }
            property:
            {
                if ((l.length() > 0) && (l.charAt(0) != '#')) { // This is a property!
                    int equals = l.indexOf('=');
                    if (equals == -1) {
                        SharedCounters.getLogger().log(6, strings[3]
                                + lineNumber + strings[4]
                                + l);
                        if (!stop) {
                            break property;
                        }
                    }
                    String key = l.substring(0, equals).trim();
                    String value = l.substring(equals + 1).trim();
                    key = TextUtils.replace(key, strings[1], "\n");
                    value = TextUtils.replace(value, strings[1], "\n");

                    // Strip a leading $...$ prefix from the value
                    if (value.length() > 0 && value.charAt(0) == '$') {
                        int dollar = value.indexOf('$', 1);
                        if (dollar != -1) {
                            value = value.substring(dollar + 1);
                        }
                    }

                    entries.put(key, value);

                    // Map the key's $...$ prefix plus the value back to the bare key
                    if (key.startsWith("")) {
                        int dollar = key.indexOf('$', 1);
                        if (dollar == -1) {
                            throw new RuntimeException(strings[3]
                                    + lineNumber + strings[2]);
                        }
                        String mask = key.substring(0, dollar + 1);
                        String keyWithoutMask = key.substring(dollar + 1);
                        String maskedValue = mask + value;
                        suffixKeys.put(maskedValue, keyWithoutMask);
                    }
                }
            }
            line = in.readLine();
            lineNumber++;
            if (stop) {
                break;
            }
        }
    }

    public String lookup(String maskedValue) {
        return (String) suffixKeys.get(maskedValue);
    }

    public void load(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, strings[0]);
        load(reader);
        reader.close();
    }

    public void loadFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        load(in);
    }

    // Interface methods
    protected Object handleGetObject(String key) {
        return entries.get(key);
    }

    public Enumeration getKeys() {
        Iterator i = entries.keySet().iterator();
        return new IteratorEnumeration(i);
    }

    public int compareTo(Object arg) {
        PropertiesBundle b = (PropertiesBundle) arg;
        return getName().compareTo(b.getName());
    }

    // Encoded strings
    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };

    private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0] ^= '\"';
        return cs;
    }

    private static String decodeString(char[] cs) {
        int mask;
        for (int i = 0, l = cs.length; i < l; i++) {
            mask = '\"';
            switch (i % 5) {
                case 0:
                    mask = '\u0002';
                    break;
                case 1:
                    mask = '1';
                    break;
                case 2:
                    mask = '\u0006';
                    break;
                case 3:
                    mask = 'e';
                    break;
                case 4:
                    mask = '\"';
                    break;
            }
            cs[i] ^= mask;
        }
        return new String(cs).intern();
    }


}
