/*
 * Builds a Version from one system property, parsed by Version(String), and keeps a second system
 * property unparsed for getExtraProperty. getInstance creates the object on first use and returns
 * it afterwards, so both properties are read only once.
 */
package com.welrelor.util;

/**
 * The version of the runtime, read from system properties.
 * A single shared instance is provided.
 */
public class RuntimeVersion extends Version {
    private static RuntimeVersion instance;

    private String extraProperty;

    private RuntimeVersion() {
        // Version(String) trims its argument, so an unset property (null) throws
        // NullPointerException here.
        super(System.getProperty(strings[0]));
        extraProperty = System.getProperty(strings[1]);
    }

    public String getExtraProperty() {
        return extraProperty;
    }

    public static RuntimeVersion getInstance() {
        // Later changes to the system properties are not seen once the instance exists.
        if (instance == null)
            instance = new RuntimeVersion();
        return instance;
    }

    // Masks the first character of single-character constants.
    private static char[] toKeyedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length<2)
            chars[0]^=0x28;
        return chars;
    }

    // Decodes the XOR-masked string constants.
    private static String decodeString(char[] string) {
        for (int i = 0; i < string.length; i++) {
            int keyPart;
            switch (i % 5) {
                case 0: keyPart = 25; break;
                case 1: keyPart = 8; break;
                case 2: keyPart = 58; break;
                case 3: keyPart = 75; break;
                default: keyPart = 40; break;
            }
            string[i] = (char) (string[i] ^ keyPart);
        }
        return new String(string).intern();
    }

   private static String[] strings = {
      decodeString(toKeyedChars("")),
      decodeString(toKeyedChars("")),
   };
}
