/*
 * Writes a set of text files below a base directory. Each public write method builds its content
 * from lines of the decoded table s, joined with lineSeparator, and hands it to writeTemplate.
 * writeTemplate writes the file into the subdirectory s[15] and, only when it creates the file,
 * appends a reference line to the file s[14] there and merges the new file into the optional
 * listener. Existing files are left alone unless force is set. writeBootstrapFiles and
 * writeLoaderConfig target the same prefix and file, so only the first of them to run creates it.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;

public class Settings
{
   private String pathSeparator = System.getProperty( s[ 44 ] ); // $NON-NLS-1$
   
   private File baseDir;
   
   private String basePath;
   
   /**
    * Placed after most lines written by this class, including the reference entries appended to
    * s[14].
    */
   private String lineSeparator = System.getProperty( s[ 45 ] ); // $NON-NLS-1$
      
   /**
    * May be null, in which case writeTemplate skips merging newly created files.
    */
   private PropertySource listener;
   
   public Settings( String basePath, PropertySource listener )
   {
      // basePath is the absolute form of baseDir, so paths built from either field point at the
      // same place; a relative argument is resolved against the working directory at construction.
      this.baseDir = new File( basePath );
      this.basePath = this.baseDir.getAbsolutePath();
      this.listener = listener;
   }
   
   public boolean writeTemplate( String prefix, String fileBase, String content )
   throws Exception
   {
      return writeTemplate( prefix, fileBase, content, false );
   }
   
   public boolean writeTemplate( String prefix, String fileBase, String content, boolean force )
   throws Exception
   {
      // The directory s[15] is not created here, so FileWriter fails if it does not exist yet.
      File sysConfDir = new File( basePath, s[ 15 ] ); // $NON-NLS-1$
      File sysConfFile = new File( sysConfDir, s[ 14 ] ); // $NON-NLS-1$
      File sourceFile = new File( sysConfDir, fileBase );
      
      // This check decides the rest. With force false and the file present, the method returns
      // false at once. With force true and the file present, it overwrites the content but skips
      // the reference entry and the merge. With the file absent, it does all three.
      boolean mayWrite = !sourceFile.exists();
      if( !( force || mayWrite ) ) return false;
      
      // FileWriter truncates an existing file and encodes with the platform default charset.
      FileWriter fw = new FileWriter( sourceFile );
      StringReader sr = new StringReader( content );
      StreamCopier.getThreadInstance().copy( sr, fw );
      fw.close();
      
      if( mayWrite )
      {
         // The pointer is moved to the end so the entry is appended after the existing content
         // instead of overwriting its start.
         RandomAccessFile raf = new RandomAccessFile( sysConfFile, s[ 12 ] ); // $NON-NLS-1$
         raf.seek( raf.length() );
         // With prefix p and name f the entry reads: separator, separator, s[13], p, s[11], f,
         // separator.
         StringBuffer sb = new StringBuffer();
         sb.append( lineSeparator );
         sb.append( lineSeparator );
         sb.append( s[ 13 ] ); // $NON-NLS-1$
         sb.append( prefix );
         sb.append( s[ 11 ] ); // $NON-NLS-1$
         sb.append( fileBase );
         sb.append( lineSeparator );
         raf.write( sb.toString().getBytes() );
         raf.close();
         
         if( listener != null )
         {
            // The file is read back from disk and merged under the prefix, so the listener learns
            // only of files created in this call.
            FileProperties fp = new FileProperties( sourceFile.getAbsolutePath() );
            listener.mergeWithPrefix( prefix, fp );
         }
      }
      return true;
   }
   
   public boolean writeDefaultConfig()
   throws Exception
   {
      // Uses the non-forcing overload, so calling it again keeps the existing file and its
      // reference entry and returns false.
      String prefix = s[ 31 ];
      String fileBase = s[ 24 ];
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 23 ] ); sb.append( lineSeparator );
      sb.append( s[ 28 ] ); sb.append( lineSeparator );
      sb.append( s[ 29 ] ); sb.append( lineSeparator );
      sb.append( s[ 25 ] ); sb.append( lineSeparator );
      sb.append( s[ 27 ] ); sb.append( lineSeparator );
      sb.append( s[ 30 ] ); sb.append( lineSeparator );
      sb.append( s[ 26 ] ); sb.append( lineSeparator );
      String content = sb.toString();
      
      return writeTemplate( prefix, fileBase, content );
   }
   
   
   public boolean writeBootstrapFiles()
   throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 33 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 39 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( "" ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 35 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 40 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 36 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 43 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( "" ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 20 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      String content = sb.toString();
      
      // Same prefix s[16] and file s[19] as writeLoaderConfig, so whichever of the two runs first
      // creates the file and the other returns false without touching it.
      boolean wrote = writeTemplate( s[ 16 ], s[ 19 ], content ); // $NON-NLS-1$
      
      // The copies run whether or not the template was written, replace their targets each time,
      // and do not affect the returned value; a failure throws.
      copyResource( s[ 37 ], s[ 42 ] ); // $NON-NLS-1$
      copyResource( s[ 32 ], s[ 41 ] ); // $NON-NLS-1$
      copyResource( s[ 34 ], s[ 38 ] ); // $NON-NLS-1$
      
      return wrote;
   }
   
   
   public boolean writeLoaderConfig()
   throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 22 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 18 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 21 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 17 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 20 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      String content = sb.toString();
      
      boolean wrote = writeTemplate( s[ 16 ], s[ 19 ], content );
      return wrote;
   }
   
   public boolean writeMarkerDirectory()
   throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 50 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 56 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 62 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 47 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 59 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 54 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 65 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 46 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 64 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 61 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 49 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 60 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 48 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 53 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 63 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      sb.append( s[ 52 ] ); sb.append( lineSeparator ); // $NON-NLS-1$
      String content = sb.toString();
      
      // wrote is true here only when the file did not exist, so the directory s[55] is attempted
      // only together with the file's first creation.
      boolean wrote = writeTemplate( s[ 51 ], s[ 57 ], content ); // $NON-NLS-1$
      if( wrote )
      {
         File dir = new File( basePath, s[ 55 ] ); // $NON-NLS-1$
         try
         {
            // Only an exception thrown by mkdir reaches this handler, which replaces it with one
            // whose message is s[58] followed by the directory's absolute path.
            dir.mkdir();
         }
         catch( Exception e )
         {
            throw new Exception( s[ 58 ] + dir.getAbsolutePath() ); // $NON-NLS-1$
         }
      }
      
      return wrote;
   }
   
   public boolean writeSettingsFile()
   throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 9 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 7 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 8 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 6 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 10 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 2 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 3 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 5 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      // Unlike the other builders, this last line gets no trailing separator, so the file ends
      // without one.
      sb.append( s[ 0 ] ); // $NON-NLS-1$
      String content = sb.toString();
      
      return writeTemplate( s[ 1 ], s[ 4 ], content ); // $NON-NLS-1$
   }
   
   public boolean writeHeaderFile()
   throws Exception
   {
      StringBuffer sb = new StringBuffer();
      sb.append( s[ 66 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      sb.append( s[ 67 ] ); // $NON-NLS-1$
      sb.append( lineSeparator );
      String content = sb.toString();
      
      return writeTemplate( s[ 68 ], s[ 69 ], content ); // $NON-NLS-1$
   }
   
   private void copyResource( String source, String destName )
   throws Exception
   {
      // A name without a leading '/' is resolved relative to this class's package; a missing
      // resource gives null.
      InputStream in = getClass().getResourceAsStream( source );
      // Targets are resolved against baseDir, not the s[15] subdirectory used by writeTemplate,
      // and missing parent directories are created first.
      File target = new File( baseDir, destName );
      target.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream( target );
      StreamCopier.getThreadInstance().copy( in, out );
      in.close();
      out.close();
   }
   private static String[] s = {
      xorDecode( xorChars( "" ) ), // 0
      xorDecode( xorChars( "" ) ), // 1
      xorDecode( xorChars( "" ) ), // 2
      xorDecode( xorChars( "" ) ), // 3
      xorDecode( xorChars( "" ) ), // 4
      xorDecode( xorChars( "" ) ), // 5
      xorDecode( xorChars( "" ) ), // 6
      xorDecode( xorChars( "" ) ), // 7
      xorDecode( xorChars( "" ) ), // 8
      xorDecode( xorChars( "" ) ), // 9
      xorDecode( xorChars( "" ) ), // 10
      xorDecode( xorChars( "" ) ), // 11
      xorDecode( xorChars( "" ) ), // 12
      xorDecode( xorChars( "" ) ), // 13
      xorDecode( xorChars( "" ) ), // 14
      xorDecode( xorChars( "" ) ), // 15
      xorDecode( xorChars( "" ) ), // 16
      xorDecode( xorChars( "" ) ), // 17
      xorDecode( xorChars( "" ) ), // 18
      xorDecode( xorChars( "" ) ), // 19
      xorDecode( xorChars( "" ) ), // 20
      xorDecode( xorChars( "" ) ), // 21
      xorDecode( xorChars( "" ) ), // 22
      xorDecode( xorChars( "" ) ), // 23
      xorDecode( xorChars( "" ) ), // 24
      xorDecode( xorChars( "" ) ), // 25
      xorDecode( xorChars( "" ) ), // 26
      xorDecode( xorChars( "" ) ), // 27
      xorDecode( xorChars( "" ) ), // 28
      xorDecode( xorChars( "" ) ), // 29
      xorDecode( xorChars( "" ) ), // 30
      xorDecode( xorChars( "" ) ), // 31
      xorDecode( xorChars( "" ) ), // 32
      xorDecode( xorChars( "" ) ), // 33
      xorDecode( xorChars( "" ) ), // 34
      xorDecode( xorChars( "" ) ), // 35
      xorDecode( xorChars( "" ) ), // 36
      xorDecode( xorChars( "" ) ), // 37
      xorDecode( xorChars( "" ) ), // 38
      xorDecode( xorChars( "" ) ), // 39
      xorDecode( xorChars( "" ) ), // 40
      xorDecode( xorChars( "" ) ), // 41
      xorDecode( xorChars( "" ) ), // 42
      xorDecode( xorChars( "" ) ), // 43
      xorDecode( xorChars( "" ) ), // 44
      xorDecode( xorChars( "" ) ), // 45
      xorDecode( xorChars( "" ) ), // 46
      xorDecode( xorChars( "" ) ), // 47
      xorDecode( xorChars( "" ) ), // 48
      xorDecode( xorChars( "" ) ), // 49
      xorDecode( xorChars( "" ) ), // 50
      xorDecode( xorChars( "" ) ), // 51
      xorDecode( xorChars( "" ) ), // 52
      xorDecode( xorChars( "" ) ), // 53
      xorDecode( xorChars( "" ) ), // 54
      xorDecode( xorChars( "" ) ), // 55
      xorDecode( xorChars( "" ) ), // 56
      xorDecode( xorChars( "" ) ), // 57
      xorDecode( xorChars( "" ) ), // 58
      xorDecode( xorChars( "" ) ), // 59
      xorDecode( xorChars( "" ) ), // 60
      xorDecode( xorChars( "" ) ), // 61
      xorDecode( xorChars( "" ) ), // 62
      xorDecode( xorChars( "" ) ), // 63
      xorDecode( xorChars( "" ) ), // 64
      xorDecode( xorChars( "" ) ), // 65
      xorDecode( xorChars( "" ) ), // 66
      xorDecode( xorChars( "" ) ), // 67
      xorDecode( xorChars( "" ) ), // 68
      xorDecode( xorChars( "" ) ), // 69
   };
   
   // Decoding of the string table above.
   private static char[] xorChars( String encoded )
   {
      char[] ca = encoded.toCharArray();
      int len = ca.length;
      if( len < 2 )
      {
         ca[ 0 ] ^= 52;
      }
      return ca;
   }
   
   private static String xorDecode( char[] ca )
   {
      int len = ca.length;
      for( int i = 0; i < len; i++ )
      {
         // The five-entry key is indexed by position mod 5, so the character at index 12 uses the
         // third entry.
         ca[ i ] ^= ( new int[]{ 4, 81, 42, 80, 52 })[ i % 5 ];
      }
      return new String( ca ).intern();
   }
}
