package galbetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
  /**
   * Delete a directory and all its contents.
   *
   * @returns true if the directory was successfully deleted, otherwise false
   * @param df A <code>File</code> pointing to the directory/file to delete.
   */
  public static boolean delete(File df) throws SecurityException {
    // A path that does not exist returns false, so deleting something already gone counts as a
    // failure.
    if (!df.exists()) {
      return false;
    }
    boolean res = true;

    if (df.isFile()) {
      res = df.delete();
    } else if (df.isDirectory()) {
      String[] lf = df.list();
      if (lf == null) {
        return false;
      }
      // delete dirs and/or files in this dir
      for (int i = 0; i < lf.length; i++) {
        File ff = new File(df, lf[i]);
        // Later entries are still tried after one fails, but a single failure keeps res false and
        // leaves this directory in place.
        res &= delete(ff);
      }
      // delete this dir (if contents deleted successfully)
      if (res) {
        res = df.delete();
      }
    }
    return res;
  }

  /**
   * Given a file named "foo.bar" returns "bar". Returns null if the supplied file name does not have
   * a dot in it.
   *
   * @param filename the supplied file name
   * @return the extension or null
   */
  public static String getFileExtension(String filename) {
    int i = filename.lastIndexOf('.');
    if (i == -1) {
      return null;
    }
    // "archive.tar.gz" gives "gz"; a name ending in a dot gives an empty string.
    return filename.substring(i + 1);
  }

  /**
   * Given a file named "foo.bar" returns "foo". Returns the input string if no extension can be
   * found.
   *
   * @param filename the supplied file name
   * @return the name with the extension stripped off
   */
  public static String stripFileExtension(String filename) {
    int i = filename.lastIndexOf('.');
    if (i == -1) {
      return filename;
    }
    // "archive.tar.gz" gives "archive.tar"; ".profile" gives an empty string.
    return filename.substring(0, i);
  }

  /**
   * Deletes a file.
   *
   * <p>This is a convenience method.
   *
   * @throws java.lang.SecurityException if access to the file is denied
   * @param path the path to the file
   * @return true if the file was deleted
   */
  public static boolean delete(String path) throws SecurityException {
    return delete(new File(path));
  }

  private static final String NODIRMSG = "Couldn't create dir: ";

  public static void copy(String src, String dest) throws IOException {
    File fsrc = new File(src);
    File fdest = new File(dest);

    copy(fsrc, src, fdest, dest);
  }

  public static void copy(File fsrc, File fdest) throws IOException {
    // Absolute paths make every child path built during the recursion absolute as well.
    String src = fsrc.getAbsolutePath();
    String dest = fdest.getAbsolutePath();

    copy(fsrc, src, fdest, dest);
  }

  private static void copy(File fsrc, String src, File fdest, String dest) throws IOException {

    if (!fsrc.exists()) {
      throw new IOException("Not found: " + fsrc);
    }

    // An existing path that is neither a directory nor a file is skipped without error.
    if (fsrc.isDirectory()) {
      // Make the destination directory
      fdest.mkdirs();

      // Verify the directory was created
      if (!fdest.exists()) {
        // mkdirs also returns false when the directory already exists, so existence is checked
        // instead.
        throw new IOException(NODIRMSG + fdest.getAbsolutePath());
      }

      String[] list = fsrc.list();
      src += File.separator;
      dest += File.separator;
      for (int i = 0; i < list.length; i++) {
        // Each entry goes back through the String overload, which builds its own File objects.
        copy(src + list[i], dest + list[i]);
      }
    } else if (fsrc.isFile()) {
      // Make sure the parent directory of the destination exists
      File fdestparent = fdest.getAbsoluteFile().getParentFile();
      fdestparent.mkdirs();

      // Verify the directory was created
      if (!fdestparent.exists()) {
        throw new IOException(NODIRMSG + fdestparent.getAbsolutePath());
      }

      // Copy over the file
      FileInputStream in = null;
      FileOutputStream out = null;
      try {
        in = new FileInputStream(fsrc);
        out = new FileOutputStream(fdest);
        StreamUtil.transfer(in, out);
      } finally {
        // Each stream is closed in its own try, so a failing close cannot skip the other; close
        // errors are printed, not thrown.
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
        if (out != null) {
          try {
            out.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  public static void move(String src, String dest) throws Exception {
    File fsrc = new File(src);
    File fdest = new File(dest);
    // renameTo reports failure only by returning false, so that is turned into an exception.
    if (!fsrc.renameTo(fdest)) {
      throw new IOException("Failed to move " + src + " to " + dest);
    }
  }
}
