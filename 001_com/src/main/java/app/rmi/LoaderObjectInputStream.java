package app.rmi;

import com.valnorel.a.csg3ReflImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;

/**
 * Object input stream that falls back to a class loader named by
 * RemoteObject.getClassLoaderName() for classes the default
 * loader cannot resolve.
 */

class LoaderObjectInputStream extends ObjectInputStream {

  private static ClassLoader loader = null;

  protected Class resolveClass(ObjectStreamClass cl) throws IOException,
    ClassNotFoundException
  {
    try {
      // first try to resolve class with default
      // functionality
      return super.resolveClass(cl);
    }
    catch( ClassNotFoundException cnfe ) {
      Log.log( "class not found with default loader" );
      String name = cl.getName();
      try {
        if( loader == null ) {
          // create the fallback class loader reflectively
          loader = (ClassLoader)csg3ReflImpl.forName( RemoteObject.getClassLoaderName() ).newInstance();
        }
      }
      catch( Exception e2 ) {
        // else just throw original exception
        throw cnfe;
      }

      int arrayLevel = name.lastIndexOf('[');
      Class clazz;

      // strip array brackets and the "L...;" wrapper of the element type
      if( arrayLevel != -1 ) {
          name = name.substring(arrayLevel + 2, name.length() - 1);
      }

      clazz = loader.loadClass(name);

      for( int i = -1; i < arrayLevel; i++ ) {
          clazz = Array.newInstance(clazz, 0).getClass();
      }

      return clazz;
    }

  }

  LoaderObjectInputStream( InputStream in ) throws IOException,
    StreamCorruptedException
  {
      super( in );
  }

}
