/*
 * Copies, moves and deletes files and directory trees, and splits file names at their last dot.
 * copy hands both paths to copyEntry, which creates each directory and recurses through
 * copy(String, String) for every child name, while single files are streamed with
 * StreamCopier.copyBytes. deleteRecursive works bottom-up, removing children before their
 * directory.
 */
package app.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

  private static final String DIR_CREATE_ERROR = "Couldn't create dir: ";

  public static void move( String src, String dst ) throws Exception
  {
    File srcFile = new File( src );
    File dstFile = new File( dst );
    if( ! srcFile.renameTo( dstFile ) ) {
      throw new IOException(
        "Failed to move " + src + " to " + dst
      );
    }
  }

  private static void copyEntry( File src, String srcParent, File dst, String dstParent ) throws IOException
  {
    if( ! src.exists() ) {
      throw new IOException( "Not found: " + src );
    }

    if( src.isDirectory() ) {
      // mkdirs returns false when the directory already exists, so success is judged by exists()
      // below rather than by this result.
      dst.mkdirs();
      // make sure root directory was created
      // before creating sub files
      if( ! dst.exists() ) {
        throw new IOException( DIR_CREATE_ERROR + dst.getAbsolutePath() );
      }
      String[] contents = src.list();
      String srcFileParent = srcParent + File.separator;
      String dstFileParent = dstParent + File.separator;
      for( int i = 0; i < contents.length; i++ ) {
        // Child paths are built from the parent strings, not from src and dst: copy(File, File)
        // passes absolute paths here, while copy(String, String) passes the strings as given.
        copy( srcFileParent + contents[i], dstFileParent + contents[i] );
      }
    }
    else if( src.isFile() ) {
      // The absolute form is taken first because a bare relative name such as "out.txt" has no
      // parent in its own File object, so getParentFile would return null.
      File dirParent = dst.getAbsoluteFile().getParentFile();
      dirParent.mkdirs();
      // make sure the parent "path" was created
      if( ! dirParent.exists() ) {
        throw new IOException( DIR_CREATE_ERROR + dirParent.getAbsolutePath() );
      }
      // create the file
      FileInputStream in = null;
      FileOutputStream out = null;
      try {
        in = new FileInputStream( src );
        out = new FileOutputStream( dst );
        StreamCopier.copyBytes( in, out );
      }
      finally {
        // Each stream is closed in its own try, so a failure closing the input still lets the
        // output close; close errors are only printed, not thrown.
        if( in != null ) {
          try {
            in.close();
          }
          catch( IOException ex ) {
            ex.printStackTrace();
          }
        }
        if( out != null ) {
          try {
            out.close();
          }
          catch( IOException ex ) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  public static void copy( File src, File dst ) throws IOException
  {
    copyEntry( src, src.getAbsolutePath(), dst, dst.getAbsolutePath() );
  }

  public static void copy( String src, String dst ) throws IOException
  {
    copyEntry( new File(src), src, new File(dst), dst );
  }


  public static boolean deletePath( String path ) throws SecurityException
  {
    File f = new File( path );
    return deleteRecursive( f );
  }

  public static String stripExtension(String name) {
    // The last dot wins, so "archive.tar.gz" gives "archive.tar" here and "gz" from getExtension;
    // with no dot the whole name comes back here, while getExtension returns null.
    int dotPos = name.lastIndexOf('.');
    if (dotPos == -1) {
      return name;
    }
    return name.substring(0, dotPos);
  }

  public static String getExtension(String name) {
    int dotPos = name.lastIndexOf('.');
    if (dotPos == -1) {
      return null;
    }
    return name.substring(dotPos + 1);
  }

  /**
   * Recursively delete a file or directory
   */
  public static boolean deleteRecursive( File f ) throws SecurityException
  {
    boolean ret = false;

    if( ! f.exists() ) {
      return false;
    }

    ret = true;

    if( f.isFile() ) {
       // delete a file
       ret = f.delete();
    }
    else if( f.isDirectory() ) {
       // delete a directory
       String[] flist = f.list();
       if( flist == null ) {
         return false;
       }
       for( int i = 0; i < flist.length; i++ ) {
          // The &= keeps deleting the remaining children after one fails, but the directory itself
          // is kept once any child could not be removed.
          ret &= deleteRecursive( new File( f, flist[i] ) );
       }
       if( ret ) {
         // directory is now empty
         ret = f.delete();
       }
    }

    return ret;

  }

}
