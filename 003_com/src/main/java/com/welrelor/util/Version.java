package com.welrelor.util;

import java.util.Properties;

/**
 * Represents a version number of the form major.minor.patch.build,
 * optionally marked as a prerelease.
 */
public class Version {

   private int major, minor, patch, build;
   private boolean prerelease;
   private String fullVersion;
   private String baseVersion;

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
   
   private static int parseLeadingInt(String string) {
      int idx = 0;
      if (string == null)
         return 0;
      int length = string.length();
      while (idx<length) {
         char c = string.charAt(idx);
         if ((c >= '0') && (c <= '9')) {
            idx++;
            if (AbstractLogger.NO_MORE_INFO)
               break;
         } else
            break;
      }
      if (idx < length)
         string = string.substring(0, idx);
      if (string.length() == 0)
         string = "0";
      return Integer.parseInt(string);
   }

    /**
     * Constructs a version object from specified, pre-configured properties.
     * @param properties the properties.
     */
    public Version(Properties properties) {
        String s;

        s = (String) properties.get(strings[3]);

        parseVersion(s);

        s = (String) properties.get(strings[2]);
        prerelease = s != null && Boolean.valueOf(s);

        s = (String) properties.get(strings[4]);
        if (s != null) {
            build = Integer.parseInt(s);
        }

    }

    /**
     * Creates a Version instance from the specified major, minor and patch levels.
     * @param major the major version level.
     * @param minor the minor version level.
     * @param patch the patch version level.
     */
    public Version(int major, int minor, int patch) {
      this(major, minor, patch, 0, false);
    }

    /**
     * Creates a Version instance from the specified major, minor, patch, and build levels.
     * @param major the major version level.
     * @param minor the minor version level.
     * @param patch the patch version level.
     * @param build the optional build number, if any.
     */
    public Version(int major, int minor, int patch, int build) {
        assign(major, minor, patch, build, false);
    }

    /**
     * Creates a Version instance from the specified major, minor, patch, and build levels.
     * @param major the major version level.
     * @param minor the minor version level.
     * @param patch the patch version level.
     * @param build the optional build number, if any.
     * @param prerelease whether it is a pre-release version.
     */
    public Version(int major, int minor, int patch, int build, boolean prerelease) {
        assign(major, minor, patch, build, prerelease);
    }

    private void assign(int major, int minor, int patch, int build, boolean prerelease) {
       this.major = major;
       this.minor = minor;
       this.patch = patch;
       this.build = build;
       this.prerelease = prerelease;
   }

   /**
     * Creates a Version instance based on the specified version string.
     * @param s the version string. Each dot-separated part is read up to its
     * first non-digit character.
     */
    public Version(String s) {
        parseVersion(s);
    }

    private void buildStrings() {
        baseVersion = "" + major + '.' + minor;
        if (patch != 0) {
            baseVersion += patch;
        }
        fullVersion = baseVersion;
        if (prerelease) {
            fullVersion += strings[1];
        }
        if (build != 0) {
            fullVersion += strings[0] + build + "";
        };
    }

    private void parseVersion(String s) {
        s = s.trim();
        int dot = s.indexOf('.');

        String smajor, sminor, spatch, sbuild;

        sminor = sbuild = spatch = null;

        if (dot == -1) {
            smajor = s;
        } else {
            smajor = s.substring(0, dot);
            int dot2 = s.indexOf('.', dot + 1);
            if (dot2 == -1) {
                sminor = s.substring(dot + 1);
            } else {
                sminor = s.substring(dot + 1, dot2);
                int dot3 = s.indexOf('.', dot2 + 1);
                if (dot3 == -1) {
                    spatch = s.substring(dot2 + 1);
                } else {
                    spatch = s.substring(dot2 + 1, dot3);
                    sbuild = s.substring(dot3 + 1);
                }
            }

        }

        major = parseLeadingInt(smajor);
        minor = parseLeadingInt(sminor);
        patch = parseLeadingInt(spatch);
        build = parseLeadingInt(sbuild);

    }

    /**
     * Returns the major component of this version number
     * @return the major component
     */
    public int getMajor() {
        return major;
    }

    /**
     * Returns the minor component of this version number.
     * @return the minor component
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Returns the patch component of this version number.
     * @return the patch component
     */
    public int getPatch() {
        return patch;
    }

    /**
     * Returns the build component of this version number.
     * @return the build component
     */
    public int getBuild() {
        return build;
    }

    /**
     * Compares this version to another version given as a string.
     * Components are compared in the order major, minor, patch, build.
     * @param otherVersion the string representing the other version.
     * @return <0 if this version is lower, 0 if equal, >0 if this version is higher.
     */
    public int compareTo(String otherVersion) {
        Version other = new Version(otherVersion);
        return compareParts(other.getMajor(), other.getMinor(), other.getPatch(), other.getBuild());
    }

    /**
     * Compares this version to the provided major.minor.patch.build version.
     * @param otherMajor the other major level.
     * @param otherMinor the other minor level.
     * @param otherPatch the other patch level.
     * @param otherBuild the other build level.
     * @return <0 if this version is lower, 0 if equal, >0 if this version is higher.
     */
    public int compareParts(int otherMajor, int otherMinor, int otherPatch, int otherBuild) {
        if (major > otherMajor) return 1;
        if (major < otherMajor) return -1;

        if (minor > otherMinor) return 1;
        if (minor < otherMinor) return -1;

        if (patch > otherPatch) return 1;
        if (patch < otherPatch) return -1;

        if (build > otherBuild) return 1;
        if (build < otherBuild) return -1;

        return 0;

    }

    /**
     * Obtain the version number as a string, including prerelease and
     * build identifiers.
     * @return the version string.
     */
    @Override
    public String toString() {
        if (fullVersion == null)
            buildStrings();
        return fullVersion;
    }

    /**
     * Returns the base version without prerelease or build identifiers.
     */
    public String getBaseVersion() {
        if (baseVersion == null)
            buildStrings();
        return baseVersion;
    }

    /**
     * Indicates whether this version is a prerelease version.
     * @return true if the version is a prerelease, false otherwise
     */
    public boolean isPrerelease() {
        return prerelease;
    }
}
