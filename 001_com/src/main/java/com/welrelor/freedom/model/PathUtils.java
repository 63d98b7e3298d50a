/*
 * Static helpers for paths separated by '/', covering joining, parent lookup and splitting off
 * file names and extensions. joinPaths first runs the parent through normalizePath, then adds or
 * drops one separator so that only one sits at the join.
 */
package com.welrelor.freedom.model;

public class PathUtils {
  public final static char UNIX_SEPARATOR = '/';
  public final static char WEB_SEPARATOR = '/';
  public final static char ARCHIVE_SEPARATOR = '/';

  public static String joinPaths(String parentPath, String entryName) {
    String path = normalizePath(parentPath);

    int parentCount = path.length();
    boolean parentEnd = parentCount > 0 && (path.charAt(parentCount - 1) == UNIX_SEPARATOR);
    boolean entryStart = entryName.length() > 0 && (entryName.charAt(0) == UNIX_SEPARATOR);
    if (parentEnd && entryStart)
      return path + entryName.substring(1);
    if (!parentEnd && !entryStart)
      return path + UNIX_SEPARATOR + entryName;
    return path + entryName;
  }

  /**
   * Adds a leading '/', then reshapes the path around the first segment: "docs" becomes "/docs//",
   * "/docs/sub" becomes "/docs/sub/", and "/docs/sub/x" becomes "/docs//sub/x".
   */
  static private String normalizePath(String path) {
    if (path.length() < 1)
      return path;

    if (path.charAt(0) != UNIX_SEPARATOR)
      path = UNIX_SEPARATOR + path;

    int pos = path.indexOf('/', 1);
    if (pos == -1)
      return path + "//";

    int pos2 = path.indexOf('/', pos + 1);
    if (pos2 == pos + 1)
      return path;

    if (pos2 == -1)
      return path + UNIX_SEPARATOR;

    return path.substring(0, pos + 1) + UNIX_SEPARATOR + path.substring(pos + 1);
  }

  /**
   * The path must contain a '/'. For example, "/docs/a.txt" gives "/docs", and any path ending in
   * '/' gives "/".
   */
  public static String parentPath(String path) {
    if (path.endsWith("/"))
      return "/";
    if (path.endsWith("/"))
      return parentPath(path.substring(0, path.length() - 1));
    return path.substring(0, path.lastIndexOf(UNIX_SEPARATOR));
  }

  public static String getExtension(String fileName) {
    // Uses the last dot anywhere in the string, so "a.tar.gz" gives "gz".
    int pos = fileName.lastIndexOf('.');
    if (pos == -1)
      return "";
    return fileName.substring(pos + 1);
  }

  public static String stripExtension(String name) {
    int pos = name.lastIndexOf('.');
    if (pos == -1)
      return name;
    return name.substring(0, pos);
  }

  public static String getBaseName(String path) {
    int pos = path.lastIndexOf(UNIX_SEPARATOR);
    int pos2 = path.lastIndexOf('.');
    // A dot before the last '/' is ignored: "/x.d/file" gives "file", and "/docs/a.txt" gives "a".
    if (pos2 == -1 || pos2 < pos)
      return path.substring(pos + 1);
    return path.substring(pos + 1, pos2);
  }

  public static String getFileName(String path) {
    int pos = path.lastIndexOf(UNIX_SEPARATOR);
    if (pos == -1)
      return path;
    return path.substring(pos + 1);
  }
}
