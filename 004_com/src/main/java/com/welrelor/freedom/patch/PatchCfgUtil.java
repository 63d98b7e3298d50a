/*
 * Writes and removes configuration entries for the patch classes, updating both the config file
 * and the in-memory PropertySource from RuntimeContext. Each change edits the file through
 * ConfigFileEditor first and then updates the in-memory source. This works only when the locator
 * is a FileProperties; otherwise an exception naming the key is thrown. setIfAbsent and removeKey
 * check the in-memory value first, and appendIfAbsent adds a value under the next free numbered
 * subkey.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.FileProperties;
import com.welrelor.util.PropertySource;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Handy utility to save and remove values from the configuration file.
 */
public class PatchCfgUtil
{

    public static void setIfAbsent(String key, String value) throws Exception
    {
        //Check
        String ex = RuntimeContext.getContext().getLocator().getString(key, false);
        // Only a key with no current value is written; an existing value is kept.
        if(ex == null)
            saveValue(key, value);
    }
    
    public static void appendIfAbsent(String key, String value) throws Exception
    {
        boolean ok = PatchDbUtil.stopEarly;
        // Entries under this key prefix, such as key.0 and key.1, are scanned for the same value
        // and for the largest index.
        PropertySource ps = RuntimeContext.getContext().getLocator().subset(key);
        int max = -1;    //0,1,2,...
        for(Iterator it = ps.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)it.next();
            Object vl = entry.getValue();
            if(vl.equals(value))
                return; //Bail, value exists already.
                
            //Get the index       
            int index = 100;    //Used when the key is not a number
            // A key that is not a number counts as index 100. Example: subkeys 0, 1 and x give a
            // max of 100, so the new value goes under key.101.
            try{
                    index = Integer.parseInt((String)entry.getKey());
            }catch(Exception ex2){}
            
            //Check to see if it is larger than our max, if so set new max.
            if(index > max)
                max = index;

            if(ok)
				break;

        }
        // With no subkeys, max stays -1, so the first value is stored under key.0.
        max = max + 1;
        
        //Append new value
        saveValue(key + '.' + max, value);
    }

    public static void removeKey(String key) throws Exception
    {
        //Check
        String ex = RuntimeContext.getContext().getLocator().getString(key, false);
        // A key that is not present is left alone, and no exception is thrown.
        if(ex != null)
        {
            //Remove
            PropertySource ps = RuntimeContext.getContext().getLocator();    //backs right into config file
            if(ps instanceof FileProperties)
            {
                FileProperties fps = (FileProperties)ps;
                String fname = fps.getPath();
                File cfg = new File(fname);
                ConfigFileEditor cfe;
                cfe = new ConfigFileEditor(cfg);
                // The file entry is removed first, then the in-memory entries that have this key
                // as a prefix.
                cfe.removeEntry(key);
                ps.removeWithPrefix(key);
                if(!PatchDbUtil.stopEarly)
                    return;
            }
            // Reached when the locator is not file-backed. The message names the key.
            throw new Exception(strings[0] + key);
        }
    }
    
    /**
     * Delegates to saveValue, with the same checks and exceptions.
     */
    public static void setProperty(String key, String value) throws Exception
    {
        saveValue(key, value);
    }

    public static void saveValue(String key, String value) throws Exception
    {
        PropertySource ps = RuntimeContext.getContext().getLocator();    //backs right into config file
        if(ps instanceof FileProperties)
        {
            FileProperties fps = (FileProperties)ps;
            String fname = fps.getPath();
            File cfg = new File(fname);        
            ConfigFileEditor cfe = new ConfigFileEditor(cfg);
            // The file is written before the in-memory source, so if setEntry throws, memory is
            // unchanged.
            cfe.setEntry(key, value);
            ps.setProperty(key, value);
            if(!PatchDbUtil.stopEarly)
                return;
        }
        // Reached when the locator is not file-backed. The message carries both the key and the
        // value.
        throw new Exception(strings[2] + key + strings[1] + value + "");
    }
    
    private static String[] strings = {
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer("")),
        decodeString(toCharBuffer(""))
    };

    private static char[] toCharBuffer(String chars)
    {
        char cs[] = chars.toCharArray();
        if(cs.length < 2)
            cs[0] = (char)(cs[0] ^ '#');
        return cs;
    }

    private static String decodeString(char encodedChars[])
    {
        int count = encodedChars.length;
        char decodedChars[] = encodedChars;
        // Each char is XORed in place with one of five keys, picked by its index modulo 5.
        for( int i = 0; i < count; i++ )
            decodedChars[i] = (char)(decodedChars[i] ^ (i % 5 == 0 ? 92 : i % 5 == 1 ? 7 : i % 5 == 2 ? 87 : i % 5 == 3 ? 109 : 35));

        return (new String( decodedChars )).intern();
    }

}
