/*
 * Builds a URLClassLoader whose search path is the non-directory entries of one directory that
 * pass an ExtensionFilter built from strings[1]. Lookups go to the given parent first, as
 * URLClassLoader does by default.
 */
package com.welrelor.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader over the files of a directory that pass an extension filter.
 */
public class JarDirClassLoader  extends URLClassLoader {
    
    private static String[] strings = 
		   { decodeString(xorChars("")),
				  decodeString(xorChars("")),
				};

    public JarDirClassLoader(File jarDir,ClassLoader parent) throws IOException{
	  // The loader starts with no URLs, and addURL fills its path once the directory has been
	  // listed.
	  super(new URL[0],parent);
          final boolean QUITE = AbstractLogger.DEBUG;
	  File[] jarFiles=jarDir.listFiles(new ExtensionFilter(strings[1])); 
	  // listFiles returns null when jarDir is not a directory or cannot be read, which becomes an
	  // IOException carrying the absolute path.
	  if (jarFiles==null){
		throw new IOException(strings[0]+jarDir.getAbsolutePath());
	  }
	  for(int i=0;i<jarFiles.length;i++){
		if (!jarFiles[i].isDirectory()){ //skip directories
		    this.addURL(jarFiles[i].toURI().toURL());
		}
		// With AbstractLogger.DEBUG set, only the first listed entry is looked at.
		if (QUITE)
			break;
	  }
    }
    //////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	static private char[] xorChars(String name) {
		    // Names shorter than two chars have their first char XORed with 65.
		    char[] chars = name.toCharArray();
		    if (chars.length < 2) 
			  chars[0] ^= 65; 										 
		    return chars; 
	 }
	 static private String decodeString(char[] chars) {
		    // The key for each char repeats every five positions through i % 5.
		    for (int i = 0, len = chars.length; i < len; i++) {
                char key;
			    switch (i % 5) {
				    case 0: key = 0x003E; break;
					case 1: key = 0x0073; break;
					case 2: key = 0x001A; break;
					case 3: key = 0x001B; break;
					default: key = 0x0041; break;
				}
			    chars[i] = (char) (chars[i] ^ key);
			  }
		    return (new String(chars)).intern();
	 }
  }
