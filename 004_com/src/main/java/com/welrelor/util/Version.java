package com.welrelor.util;

import java.util.Properties;

/**
 * Version string class
 * Parses a version string to get major, minor, patch and build levels.
 */
public class Version {

  static private String[] strings = new String[] {
    xorToString(toXorChars("")),
    xorToString(toXorChars("")),
    xorToString(toXorChars("")),
  };

  /**
   * Parse the leading digits of a string; null gives 0.
   */
  private static int parseLeadingInt(
      String str)
  {
    if (str == null) {
      return 0;
    }
    int len = str.length();
    int i = 0;
    for ( ; i < len; i++) {
      char c = str.charAt(i);
      if (c < '0' || c > '9') {
        break;
      }
    }
    if (i < len) {
      str = str.substring(0, i);
    }
    if (str.length() == 0) {
      str = "";
    }

    return Integer.parseInt(str);
  }

  /**
   * Major component of version number.
   */
  private int major;

  /**
   * Minor component of version number.
   */
  private int minor;

  /**
   * Patch component of version number.
   */
  private int patch;

  /**
   * Build component of version number.
   */
  private int build;

  /**
   * Whether this version is pre-release code.
   */
  private boolean preRelease;

  /**
   * Cache of displayable version string.
   */
  private String displayString;

  /**
   * Cache of the base version string (without the pre-release suffix).
   */
  private String baseVersion;

  /**
   * Load the version string and the pre-release flag from properties.
   *
   * @param source A Properties instance containing the version and the
   *     pre-release flag.
   */
  public Version(
    Properties source)
  {
    String preRValueIn;
    String versionIn = (String) source.get(strings[1]);
    preRValueIn = (String) source.get(strings[2]);

    parse(versionIn);

    if (preRValueIn != null && Boolean.valueOf(preRValueIn).booleanValue()) {
      preRelease = true;
    }
    else {
      preRelease = false;
    }
  }

  /**
   * Specialty constructor to put a version number together with the given
   * major, minor and patch values. This will have a Prerelease value of
   * <code>false</code>
   *
   * @param a_major Major component of version number.
   * @param a_minor Minor component of version number.
   * @param a_patch Patch component of version number.
   */
  public Version(
      int a_major,
      int a_minor,
      int a_patch)
  {
    this(a_major,
        a_minor,
        a_patch,
        0, // a_build defaults to zero
        false);
  }

  /**
   * Specialty constructor to put a version number together with the given
   * major, minor, patch and build values. This will have a Prerelease
   * value of <code>false</code>
   *
   * @param a_major Major component of version number.
   * @param a_minor Minor component of version number.
   * @param a_patch Patch component of version number.
   * @param a_build Build component of version number.
   */
  public Version(
      int a_major,
      int a_minor,
      int a_patch,
      int a_build)
  {
    assign(a_major,
        a_minor,
        a_patch,
        a_build,
        false);
  }

  /**
   * Specialty constructor to put a version number together with the given
   * major, minor, patch, build, and preRelease values.
   *
   * @param a_major Major component of version number.
   * @param a_minor Minor component of version number.
   * @param a_patch Patch component of version number.
   * @param a_build Build component of version number.
   * @param a_preRelease True if this is Pre-Release code, false otherwise.
   */
  public Version(
      int a_major,
      int a_minor,
      int a_patch,
      int a_build,
      boolean a_preRelease)
  {
    assign(a_major,
        a_minor,
        a_patch,
        a_build,
        a_preRelease);
  }

  private void assign(
      int a_major,
      int a_minor,
      int a_patch,
      int a_build,
      boolean a_preRelease)
  {
    major = a_major;
    minor = a_minor;
    patch = a_patch;
    build = a_build;
    preRelease = a_preRelease;
  }

  /**
   * Construct a version with the given string representing dot-separated
   * component version numbers.
   * <p>String must be in the format "n.n.n.n" or simpler ("n", "n.n", or
   * "n.n.n") where "n" represents a component of the version number. Missing
   * components are assigned 0.
   *
   * @param versionString string representing dot-separated component version
   *     numbers
   */
  public Version(
      String versionString)
  {
    parse(versionString);
  }

  /**
   * Create a display string.
   */
  private void buildDisplayString() {
    baseVersion = "" +
        major + '.' +
        minor;

    if (patch != 0) {
      baseVersion += "" + patch;
    }
    if (build != 0) {
      baseVersion += "" + build;
    }

    displayString = baseVersion;
    if (preRelease) {
      displayString += strings[0];
    }
  }

  /**
   * Parse a dot-separated version string into its components.
   * <p>String must be in the format "n.n.n.n" or simpler ("n", "n.n", or
   * "n.n.n") where "n" represents a component of the version number. Missing
   * components are assigned 0.
   *
   * @param ver2Parse Version string to parse.
   */
  private void parse(
      String ver2Parse)
  {
    String major = null;
    String minor = null;
    String patch = null;
    String build = null;

    String verStr = ver2Parse.trim();

    int dotIndex = verStr.indexOf('.');
    if (dotIndex == -1) {
      major = verStr;
    }
    else {
      major = verStr.substring(0, dotIndex);

      int dotIndex2 = verStr.indexOf('.', dotIndex + 1);
      if (dotIndex2 == -1) {
        minor = verStr.substring(dotIndex + 1);
      }
      else {
        minor = verStr.substring(dotIndex + 1, dotIndex2);

        int dotIndex3 = verStr.indexOf('.', dotIndex2 + 1);
        if (dotIndex3 == -1) {
          patch = verStr.substring(dotIndex2 + 1);
        }
        else {
          patch = verStr.substring(dotIndex2 + 1, dotIndex3);
          build = verStr.substring(dotIndex3 + 1);
        }
      }
    }

    this.major = parseLeadingInt(major);
    this.minor = parseLeadingInt(minor);
    this.patch = parseLeadingInt(patch);
    this.build = parseLeadingInt(build);
  }

  /**
   * Get the major component of this version.
   *
   * @return The major component of this version.
   */
  public int getMajor() {
    return this.major;
  }

  /**
   * Get the minor component of this version.
   *
   * @return The minor component of this version.
   */
  public int getMinor() {
    return this.minor;
  }

  /**
   * Get the patch component of this version.
   *
   * @return The patch component of this version.
   */
  public int getPatch() {
    return this.patch;
  }

  /**
   * Get the build component of this version.
   *
   * @return The build component of this version.
   */
  public int getBuild() {
    return this.build;
  }

  /**
   * Compare a version string to this version.
   * <p>String must be in the format "n.n.n.n" or simpler ("n", "n.n", or
   * "n.n.n") where "n" represents a component of the version number. Missing
   * components are assigned 0.
   *
   * @param otherVer Version string to compare with.
   * @return >0 if this version is greater than
   *          the version represented by the parameter.
   *         =0 if this version is the same as
   *          the version represented by the parameter.
   *         <0 if this version is less than
   *          the version represented by the parameter.
   *
   * @see #parse(String)
   */
  public int compareWith(
      String otherVer)
  {
    Version otherVersion = new Version(otherVer);
    return compareParts(
      otherVersion.getMajor(),
      otherVersion.getMinor(),
      otherVersion.getPatch(),
      otherVersion.getBuild());
  }

  /**
   * Compare two major/minor/patch/build sets.
   * @see #compareWith(String)
   */
  public int compareParts(
      int cMajor,
      int cMinor,
      int cPatch,
      int cBuild)
  {
    if (major > cMajor) {
      return 1;
    }
    if (major < cMajor) {
      return -1;
    }
    if (minor > cMinor) {
      return 1;
    }
    if (minor < cMinor) {
      return -1;
    }
    if (patch > cPatch) {
      return 1;
    }
    if (patch < cPatch) {
      return -1;
    }
    if (build > cBuild) {
      return 1;
    }
    if (build < cBuild) {
      return -1;
    }
    return 0;
  }

  /**
   * Get the display string of the version, building it on first use.
   *
   * @return The display string, with the pre-release suffix if set.
   */
  public String toString() {
    if (displayString == null) {
      buildDisplayString();
    }

    return displayString;
  }

  /**
   * Get the base version string (without the pre-release suffix).
   *
   * @return The base version string that is part of the full display string.
   */
  public String getBaseVersion() {
    return baseVersion;
  }

  /**
   * Return whether this version set is marked as pre- or post-release.
   *
   * @return True if this version is marked pre-release, false otherwise.
   */
  public boolean isPreRelease() {
    return preRelease;
  }

  private static char[] toXorChars(
      String str)
  {
    final char XOR_KEY = 106;
    char[] chars = str.toCharArray();
    // fix one-character broken array
    if (chars.length < 2)
      chars[0] ^= XOR_KEY;
    return chars;
  }

  private static String xorToString(
      char[] cArr)
  {
    final char[] XOR_KEY = new char[] { 49, 10, 65, 6, 106, };
    int count = 0;
    for (int i = 0, limit = cArr.length; i < limit; i++) {
      cArr[i] ^= XOR_KEY[(count++) % XOR_KEY.length];
    }
    return new String(cArr).intern();
  }

}
