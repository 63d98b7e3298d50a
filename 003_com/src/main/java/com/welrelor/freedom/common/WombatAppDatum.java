/*
 * Describes an application entry: a service id passed to Datum, a display name, a URL, an optional
 * base virtual path and a list of file associations. The associations live in a Vector that
 * ensureAssociations creates on first need; both addFileAssociation and getFileAssociations call
 * it first. addFileAssociation skips any association already present by equals. The icon path
 * depends on iconType: 1 selects a fixed path, and any other value builds one around getId(). All
 * string constants are decoded once at class load by the XOR routine at the end.
 */
package com.welrelor.freedom.common;

import java.util.Enumeration;
import java.util.Vector;

public class WombatAppDatum extends Datum implements WombatDatumConstants{
        public static final String associationMap = unscrambleString(toScrambledChars(""));
        public static final String serviceName = unscrambleString(toScrambledChars(""));
        public static final String rootNameGroup = unscrambleString(toScrambledChars(""));
        private String url;
        private String basevpath;
        /**
         * Defaults to 1, which makes getIconResourcePath return the fixed first path part.
         */
        private int iconType = 1;
        private String displayName;
        private Vector associations;

        private static String[] iconPathParts = new String[]
                {unscrambleString(toScrambledChars("")),
                 unscrambleString(toScrambledChars("")),
                 unscrambleString(toScrambledChars(""))};

        private static String[] emptyArr = new String[0];


        public WombatAppDatum(String serviceId, String displayName, String url) {
            super(serviceId);
            this.url = url;
            this.displayName = displayName;
        }

        /**
         * Chains to the three-argument constructor, then adds each element of fast in order
         * through addFileAssociation, so an association equal to an earlier one is dropped. A null
         * array leaves the Vector unset until first use.
         */
        public WombatAppDatum(String serviceId, String displayName, String url, String basevpath, WombatFileAssociationInternal[] fast) {
            this(serviceId, displayName, url);
            this.basevpath = basevpath;
            if  (fast != null) {
                for (int i=0; i < fast.length; i++) {
                    addFileAssociation(fast[i]);
                }
            }
        }

        /**
         * Returns the same display name whatever className is passed.
         */
        public String getDisplayName(String className) {
                return displayName;
        }

        public String getUrl() {
            return url;
        }

        public String getBaseVpath() {
            return basevpath;
        }

        public Enumeration getFileAssociations() {
            ensureAssociations();
            return associations.elements();
        }

        /**
         * Stores the caller's Vector as given, so later changes made through either reference are
         * shared. Passing null makes the next add or get create a new empty Vector.
         */
        public void setFileAssociations(Vector associations) {
            this.associations = associations;
        }

        private void ensureAssociations() {
            if (associations == null) {
                associations = new Vector();
            }
        }

        public void addFileAssociation(WombatFileAssociationInternal wfa) {
            ensureAssociations();
            // contains compares with equals, so each distinct association appears once, in the
            // order it was first added.
            if (!associations.contains(wfa))
            {
                associations.addElement(wfa);
            }
        }

        public void setIconType(int iconType) {
            this.iconType = iconType;
        }

        public String getIconResourcePath() {
            // With iconType 1, the first part is returned alone; with any other value, for example
            // 2, the second part, the Datum id and the third part are concatenated in that order.
            return (iconType ==  1 ? iconPathParts[0]:iconPathParts[1]+getId()+iconPathParts[2]);
        }

        private static char[] toScrambledChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x65;
            }
            return chars;
        }

        // XORs each character with a key that cycles over five values
        private static String unscrambleString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Keys by position are 99, 20, 126, 120, 101, repeating; for example, index 6
                // gives 6 % 5 = 1 and key 20.
                switch (i % 5) {
                    case 0:
                        key = 99;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 126;
                        break;
                    case 3:
                        key = 120;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

}
