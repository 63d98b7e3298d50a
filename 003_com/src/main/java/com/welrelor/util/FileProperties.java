/*
 * Loads expandable properties from a named file, wrapping the stream in XorInputStream when the
 * name ends with a fixed suffix. The file's path is remembered so that included files and
 * openStream resolve relative to its directory, and so that describeLocation can report the file
 * and line during parsing. An instance can also be built from command-line arguments by locating
 * the argument that carries the file name.
 */
package com.welrelor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Expandable properties loaded from a file; included files are resolved
 * relative to the directory of that file.
 */
public class FileProperties extends ExpandableProperties {
    
    /**
     * Set by loadFile before parsing starts, so describeLocation can name the file; it stays null
     * in instances made by the private constructor.
     */
    private String path;
    /**
     * Seven message and marker texts, built at class load and used by index: 0 is the suffix, 1 is
     * the argument prefix, 2 and 3 are argument errors, 4 and 5 frame the location, and 6 reports
     * a missing include.
     */
    private static String[] strings = {
	decodeString(stringToChars("")),
	decodeString(stringToChars("")),
	decodeString(stringToChars("")),
	decodeString(stringToChars("")),
	decodeString(stringToChars("")),
	decodeString(stringToChars("")),
	decodeString(stringToChars(""))
    };
    
    public FileProperties(String name) throws Exception {
        this.loadFile(name);
    }
    
    private FileProperties() {
    }
    
    /**
     * The first argument starting with strings[1] wins, and its first five characters are dropped
     * to get the file name. An empty remainder throws, and so does having no matching argument.
     */
    public FileProperties(String[] argv) throws Exception {
        String config = null;
        boolean foundArg = false;
        for (int i = 0; i < argv.length && !foundArg; i++) {
            if (argv[i].startsWith(strings[1])) {
                config = argv[i].substring(5);
                if (config.length() == 0)
		    throw new Exception
			(strings[2]);
                foundArg = true;
            }
            if (AbstractLogger.quiet)
                            break;
        }
        if (!foundArg)
	    throw new Exception(strings[3]);
        this.loadFile(config);
    }
    
    @Override
    protected TypedProperties createEmpty() {
        TypedProperties result = new FileProperties();
        return result;
    }
    
    @Override
    protected String describeLocation() {
        // Produces strings[4] + path + strings[5] + line number + ')'.
        String result
	    = strings[4] + path + strings[5]
	    + getLineNumber() + ')';
        return result;
    }
    
    @Override
    protected ExpandableProperties openIncluded
	(String filename, boolean absolute)
	throws Exception {
        File file = resolveFile(filename);
        String name = file.getAbsolutePath();
        FileProperties result;
        if (!file.exists()) {
            if (absolute)
		throw new Exception(strings[6] + name);
            result = new FileProperties();
        } else
            result = new FileProperties(name);
        return result;
    }
    
    private File resolveFile(String name) throws Exception {
        File pathFile = new File(path);
        // When path has no parent directory, getParentFile returns null and new File(null, name)
        // resolves against the working directory.
        File dir = pathFile.getParentFile();
        File file = new File(dir, name);
        return file;
    }
    
    @Override
    public InputStream openStream(String name) throws Exception {
        File file = resolveFile(name);
        InputStream is = new FileInputStream(file);
        return is;
    }
    
    public void loadFile(String file) throws IOException {
        InputStream ip = new FileInputStream(file);
        path = file;
        // Files ending in strings[0] are read through XorInputStream before parsing.
        if (file.endsWith(strings[0]))
	    ip = new XorInputStream(ip);
        load(ip);
        ip.close();
    }
    
    public String getPath() {
        return path;
    }
    
    /**
     * A one-character input has its first char XORed with 117 before decoding.
     */
    private static char[] stringToChars(String str) {
        char[] string = str.toCharArray();
        if (string.length < 2)
            string[0] ^= 117;
        return string;
    }
    
    /**
     * The XOR key cycles every five positions through 80, 23, 28, 81 and 117, and the result is
     * interned.
     */
    private static String decodeString(char[] string) {
        int length = string.length;
        char[] cs = string;
        for (int index = 0; index < (length = length); index++) {
            char[] target = cs;
            int pos = index;
            char c = target[pos];
            int key;
            switch (index % 5) {
            case 0:
                key = 80;
                break;
            case 1:
                key = 23;
                break;
            case 2:
                key = 28;
                break;
            case 3:
                key = 81;
                break;
            default:
                key = 117;
                break;
            }
            target[pos] = (char) (c ^ key);
        }
        String retval = new String(cs);
        String result = retval.intern();
        return result;
    }
}
