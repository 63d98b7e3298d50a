/*
 * Applies a startup patch that regenerates bootstrap files from the active configuration. It logs
 * a start message, then checks that the configuration source is file-backed, that its file exists
 * and that the file has the expected name. Only then does it build a Settings rooted two
 * directories above that file and have it write the bootstrap files. The static block fills the
 * string table with the expected file name and the two log messages before apply can run. Any
 * Throwable during the checks or the write is logged at two levels and not passed on.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.Settings;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;
import com.welrelor.util.AbstractLogger;

import java.io.File;

public class Patch20030816
  implements com.welrelor.freedom.patch.ContextPatch
{
  /**
   * Index 0 is the file name compared against the config file, index 1 the start message and index
   * 2 the failure message.
   */
  private static String[] strings;
  
  /**
   * If the configuration is read from the expected file, rewrites the
   * bootstrap files under the directory two levels above it. Failures are
   * logged, not rethrown.
   */
  public void apply(ServerContext ccx)
    throws Exception
  {
    AbstractLogger sc = ccx.getRegistry();
    sc.logMessage(1, strings[1]);
    try {
      PropertySource prop = ccx.getConfigStore();
      // Only a file-backed source has a path from which to find the install directory; any other
      // source skips the rewrite without logging a failure.
      if (prop instanceof FileProperties) {
        String fn = ((FileProperties) prop).getPath();
        File f = new File(fn);
        if (f.exists()) {
          if (f.getName()
            .equals(strings[0])) {
            // Two parent steps: a config at root/conf/file gives root as the Settings base
            // directory.
            File dir = f.getParentFile().getParentFile();
            Settings settings
              = new Settings(dir.getAbsolutePath(), prop);
            settings.writeBootstrapFiles();
          }
        }
      }
    } catch (Throwable th) {
      // Catching Throwable means a failed write is logged, and apply still returns normally to its
      // caller.
      sc.logToTwoLevels(0, 1, strings[2]);
      sc.logExceptionToTwoLevels(0, 1, th);
    }
  }
  
  static {
    strings = new String[] {
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")), 
      decrypt(toKeyedChars("")) };
  }
  
  /**
   * Gives decrypt a fresh char array that it rewrites in place; a one-character input also has
   * that character XORed with 0x4A here.
   */
  private static char[] toKeyedChars(String binstring) {
    char[] keyed = binstring.toCharArray();
    if (keyed.length < 2)
      keyed[0] ^= 0x4A;
    return keyed;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String decrypt(char[] data) {
    int i = 0;
    int length = data.length;
    while (i < length) {
      int key;
      // Example: index 7 gives 7 % 5 = 2, so that character is XORed with 66.
      switch (i % 5) {
      case 0:
        key = 5;
        break;
      case 1:
        key = 41;
        break;
      case 2:
        key = 66;
        break;
      case 3:
        key = 92;
        break;
      default:
        key = 74;
        break;
      }
      data[i] = (char) (data[i] ^ key);
      i++;
      length = data.length;
    }
    // Interning lets equal decoded constants share one String instance.
    return new String(data).intern();
  }
}
