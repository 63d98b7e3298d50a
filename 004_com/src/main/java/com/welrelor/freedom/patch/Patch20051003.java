/*
 * Seeds a group of configuration properties and copies a bundled resource into a template
 * directory under the server home. apply first checks the config store for key strings[10]. Only
 * when that key is missing does it make seven setIfAbsent calls and then copyResource. The last
 * setIfAbsent writes strings[10] itself, which is the key the guard reads. apply saves the context
 * in a field because copyResource needs its home directory.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Adds config properties and copies a template resource into the home directory
 */
public class Patch20051003 implements ContextPatch {

    /**The context object we are executing under*/
    private ServerContext context;
    @SuppressWarnings("all")
private static String[] strings = {decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")),
        decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), decodeString(stringToChars("")), };
    
    public void apply(final ServerContext context) throws Exception {
        final AbstractLogger log = context.getRegistry();
        // copyResource reads this field, so the field must be set before copyResource is called.
        this.context = context;
        
        log.logMessage
        (
            1, strings[5]  + getClass().getName()+ strings[17]);
        //** only when the setting is not present yet
        if (context.getConfigStore().getStringChecked(strings[10], false) == null) {
            // The value strings[4] is shared by three keys (9, 11 and 3) that follow this call.
            PatchCfgUtil.setIfAbsent(
                strings[13], strings[15]);
            PatchCfgUtil.setIfAbsent(
                strings[9], strings[4]);
            PatchCfgUtil.setIfAbsent(
                strings[11], strings[4]);
            PatchCfgUtil.setIfAbsent(
                strings[3], strings[4]);
            
            PatchCfgUtil.setIfAbsent(
                strings[16], strings[7]);
            
            PatchCfgUtil.setIfAbsent(
                strings[8], strings[12]);
            
            // This writes the key the guard checks. A later run that finds the key set skips the
            // whole block, including the file copy.
            PatchCfgUtil.setIfAbsent(
                strings[10], strings[6]);
            
            //** copy the template over
            copyResource(strings[14]);
        }
    }
    
    /**
     * The resource read is always strings[1]. templateName only sets the name of the file written
     * under the home directory's strings[0] subdirectory.
     */
    private void copyResource(String templateName) throws Exception {
        String resourceName = strings[1];
        InputStream is = getClass().getResourceAsStream(resourceName);
        // A missing resource ends the copy with an exception whose message is strings[2] followed
        // by the resource name.
        if (is == null)
            throw new Exception(strings[2] + resourceName);
        File templateDir = new File(context.getHomeDirectory(), strings[0]);
        // mkdirs creates any missing parent directories. Its boolean result is not checked, so a
        // failure only shows up when the FileOutputStream below is opened.
        templateDir.mkdirs();
        File templateFile = new File(templateDir,templateName);
        // FileOutputStream opened this way truncates any existing file of that name, so an earlier
        // copy is replaced.
        FileOutputStream fos = new FileOutputStream(templateFile);
        // The copier comes from StreamCopier.getThreadInstance, which is per-thread by its name.
        StreamCopier.getThreadInstance().copy(is, fos);
        is.close(); fos.close();
    }
    
    private static char[] stringToChars(String s) {
        char[] p = s.toCharArray();
        if (p.length < 2) {
        p[0] ^= 0x1e;
        }
        return p;
    }
    
    private static String decodeString(char[] p) {
        int y = p.length, i = 0;
        while(y>i) {
        // The key is 123, 59, 30, 87, 30. Indexes 2 and 4 (mod 5) share the value 30.
        p[i] ^= (i%5==0 ? 123:(i%5==1 ? 59:
            (i%5==2?30:(i%5==3?87:
            (30)))));
        i++;
        }
        return new String(p).intern();
    }
}
