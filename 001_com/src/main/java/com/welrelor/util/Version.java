package com.welrelor.util;

/**
 * Version numbers: major.minor.patch.build
 */
public class Version {
    private int build;
    private int patch;
    private int minor;
    private int major;

    public String toString() {
        return ""+major+'.'+minor+'.'+patch+'.'+build;
    }

    /**
     * Compare this version (the receiver) with another:
     *
     *  <br>-1 if receiver number is less than the argument
     *  <br>0 if the version numbers are equal
     *  <br>1 if receiver is greater than the argument.
     */
    public int compareWith(int major2, int minor2, int patch2, int build2) {
        // Compared in order of major, minor, patch, then build. The first difference decides.
        if (major > major2)
            return 1;
        else if (major < major2)
            return -1;
        else {
            if (minor > minor2)
                return 1;
            else if (minor < minor2)
                return -1;
            else {
                if (patch > patch2)
                    return 1;
                else if (patch < patch2)
                    return -1;
                else {
                    if (build > build2)
                        return 1;
                    else if (build < build2)
                        return -1;
                    else
                        return 0;
                }
            }
        }
    }

    /** The name that the newer servers' callers use for compareWith. */
    public int compareParts(int major2, int minor2, int patch2, int build2) {
        return compareWith(major2, minor2, patch2, build2);
    }

    /**
     * This is a special case of compareWith accepting a version number as a string.
     */
    public int compareWith(String version) {
       Version v = new Version(version);
       return compareWith(v.getMajor(), v.getMinor(), v.getPatch(), v.getBuild());
    }

    public int getBuild() {
        return build;
    }

    public int getPatch() {
        return patch;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    /**
     * Missing parts become 0. Everything after the third dot goes to build, so "1.2.3.4.5" yields
     * build 4.
     */
    /**
     * From the properties of a version file (003's copy; its keys stay hidden as that copy holds
     * them): the version, and the build number where one is given.
     */
    public Version(java.util.Properties properties) {
        this((String) properties.get(Keys.strings[3]));
        String s = (String) properties.get(Keys.strings[4]);
        if (s != null) {
            build = Integer.parseInt(s);
        }
    }

    public Version(String version) {
        String maj = null;
        String min = null;
        String pat = null;
        String bui = null;
        int i1 = version.indexOf('.');
        if (i1 == -1) {
            maj = version;
        } else {
            maj = version.substring(0, i1);
            int i2 = version.indexOf('.', i1 + 1);
            if (i2 == -1) {
                min = version.substring(i1 + 1);
            } else {
                min = version.substring(i1 + 1,i2);
                int i3 = version.indexOf('.', i2 + 1);
                if (i3 == -1) {
                    pat = version.substring(i2 + 1);
                } else {
                    pat = version.substring(i2 + 1, i3);
                    bui = version.substring(i3 + 1);
                }
            }
        }
        major = parseComponent(maj);
        minor = parseComponent(min);
        patch = parseComponent(pat);
        build = parseComponent(bui);
    }

    public Version(int major, int minor, int patch) {
        this(major, minor, patch, 0);
    }

    public Version(int major, int minor, int patch, int build) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    /**
     * Parse just the integer part of the string.
     *
     * @param s to parse
     * @return parsed number.
     */
    private static int parseComponent(String s) {
        // Only leading digits count: "1beta" gives 1, and "rc1" and "-1" give 0. Too many digits
        // overflow int, and Integer.parseInt throws.
        if (s == null)
            return 0;
        int i = 0;
        int slen = s.length();
        for (i = 0; i < slen; ++i)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                break;
        if (i < slen)
            s = s.substring(0, i);
        if (s.length() == 0)
            s = "0";
        return Integer.parseInt(s);
    }

    /** The hidden property keys, kept apart so that the other constructors load without them. */
    static class Keys {
   // Masks the first character of single-character constants.
   private static char[] toKeyedChars(String string) {
      char[] chars = string.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 0x7f;
      }
      return chars;
   }

   // Decodes the XOR-masked string constants.
   private static String decodeString(char[] string) {
      for (int i = 0; i < string.length; i++) {
         int keyPart;
         switch (i % 5) {
            case 0: keyPart = 8; break;
            case 1: keyPart = 80; break;
            case 2: keyPart = 56; break;
            case 3: keyPart = 20; break;
            default: keyPart = 127; break;
         }
         string[i] = (char) (string[i] ^ keyPart);
      }
      return new String(string).intern();
   }

   private static String[] strings = {
      decodeString(toKeyedChars("")),
      decodeString(toKeyedChars("")),
      decodeString(toKeyedChars("")),
      decodeString(toKeyedChars("")),
      decodeString(toKeyedChars(""))
   };
    }
}
