package com.welrelor.freedom.contactimport;

import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;
import com.welrelor.util.ServletResourceProperties;

import javax.servlet.ServletConfig;

/**
 * Creates a {@link PropertySource} to enable access to a number of named configuration properties.
 */
public class ConfigSourceFactory
{
   /**
    * Create a property source given the servlet config.
    * A file based source is used when only the file parameter is set,
    * otherwise a source reading from the servlet configuration.
    * @param config The servlet configuration.
    * @throws Exception if neither init parameter is set.
    */
   public static PropertySource createConfigSource( ServletConfig config )
   throws Exception
   {
      String confSourcePath = config.getInitParameter( s[ 1 ] ); // $NON-NLS-1$
      if( confSourcePath == null )
      {
         confSourcePath = config.getInitParameter( s[ 0 ] ); // $NON-NLS-1$
         if( confSourcePath == null )
         {
            throw new Exception( s[ 2 ] ); // $NON-NLS-1$
         }
         PropertySource fileSource = new FileProperties( confSourcePath );
         if( DatabaseDialect.debugLimit == 0 )
         {
            return fileSource;
         }
      }
      return new ServletResourceProperties( config );
   }
   private static String[] s = {
      xorDecode( xorChars( "" ) ), // 0
      xorDecode( xorChars( "" ) ), // 1
      xorDecode( xorChars( "" ) ), // 2
   };
   
   // Decoding of the string table above.
   private static char[] xorChars( String encoded )
   {
      char[] ca = encoded.toCharArray();
      int len = ca.length;
      if( len < 2 )
      {
         ca[ 0 ] ^= 84;
      }
      return ca;
   }
   
   private static String xorDecode( char[] ca )
   {
      int len = ca.length;
      for( int i = 0; i < len; i++ )
      {
         ca[ i ] ^= ( new int[]{ 62, 52, 17, 36, 84 })[ i % 5 ];
      }
      return new String( ca ).intern();
   }
}
