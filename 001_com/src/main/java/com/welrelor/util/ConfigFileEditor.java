package com.welrelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
	Routines for modifying configuration files.

 */
public class ConfigFileEditor {
    File file;

    static public void main(String[] args)
    {
    	try
    	{
    		ConfigFileEditor instance  = new ConfigFileEditor(new File("/desknowdata-dev/mysql1/cfg/Main.cfg"));
    		instance.removeEntry("Mail.EmbeddedServer.SMTPIPBlackList");
    	}
    	catch(java.lang.Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }

    /**
     * A path "A.B.C" first looks for a "%INCLUDE%A" line in this file. If one is found, the rest
     * "B.C" is handled in that file, resolved against this file's directory, and this file is left
     * unchanged. A path without a dot never follows includes.
     */
    private void removeEntryFrom(File file_, String path_) throws Exception {
        int index = path_.indexOf((int) '.');
        String fileKey;
        String nextKey;
        if (index == -1) {
            fileKey = path_;
            fileKey = null;
            nextKey = null;
        }
        else {
            fileKey = "%INCLUDE%" + path_.substring(0, index);
            nextKey = path_.substring(index + 1);
        }
        // Read in the file contents.
        StringWriter writer = new StringWriter();
        // The whole file is read into memory first, so the file can be overwritten once the scan
        // is done.
        FileReader reader = new FileReader(file_);
        StreamCopier.getInstance().copy(reader, writer);
        reader.close();
        String contents = writer.toString();

        // Get an iterator over the lines of text in the existing file.
        StringReader stringReader = new StringReader(contents);
        BufferedReader r = new BufferedReader(stringReader);

        // Keep track of whether or not we've found a line to remove.
        boolean replaced = false;

        // Copy the flie contents, dropping any line whose key starts with the path.
        StringWriter newContents = new StringWriter();
        try {
            while (true) {
                String s_ = r.readLine();
                if (s_ == null) {
                    // Done.
                    break;
                }
                else if (s_.length() == 0) {
                    // Blank line, leave it alone.
                    newContents.write(System.getProperty("line.separator"));
                    continue;
                }
                // Comment lines come back with an empty key, which never matches a non-empty path,
                // so they are kept.
                String parts[] = splitLine(s_);
                String fromFile = parts[0];
                String currValue = parts[1];

                // Check for an included file.
                if (fileKey != null && fromFile.equals(fileKey)) {
                    File f2 = new File(file_.getParentFile(), currValue);
                    removeEntryFrom(f2, nextKey);
                    // Returns without writing this file, even if lines earlier in it matched.
                    return;
                }

                // Prefix match on whole segments, so removing "X.Y" also drops "X.Y.1" but not "X.YZ".
                if (fromFile.equals(path_) || fromFile.startsWith(path_ + ".")) {
                    replaced = true;
                }
                else {
                    newContents.write(s_);
                    newContents.write(System.getProperty("line.separator"));
                }
            }
            if (replaced) {
                // We only wrote the file if we removed a line.
                FileWriter writer_ = new FileWriter(file_);
                StringReader sreader = new StringReader(newContents.toString());
                StreamCopier.getInstance().copy(sreader, writer_);
                writer_.close();
            }
            // Done.
        } finally {
            r.close();
        }
    }

    public void removeEntry(String path_)
            throws Exception {
        removeEntryFrom(file, path_);
    }

    /**
     * Same include handling as removeEntryFrom. The value is always written quoted and separated
     * by two tabs, for example X.Y<tab><tab>"v".
     */
    private void setEntryIn(File file_, String path_, String value_)
            throws Exception {
        int index = path_.indexOf((int) '.');
        String fileKey;
        String nextKey;
        if (index == -1) {
            fileKey = path_;
            fileKey = null;
            nextKey = null;
        }
        else {
            fileKey = "%INCLUDE%" + path_.substring(0, index);
            nextKey = path_.substring(index + 1);
        }

        // Read in the file contents.
        StringWriter writer = new StringWriter();
        FileReader reader = new FileReader(file_);
        StreamCopier.getInstance().copy(reader, writer);
        reader.close();
        String contents = writer.toString();

        // Get an iterator over the lines of text in the existing file.
        StringReader stringReader = new StringReader(contents);
        BufferedReader r = new BufferedReader(stringReader);

        // Copy the flie contents, replacing any line matching the key.
        StringWriter newContents = new StringWriter();
        try {
            while (true) {
                String s_ = r.readLine();
                // The key was not found in this file, so the entry is appended at the end.
                if (s_ == null) {
                    // Done - replacement didn't occur.
                    FileWriter writer_ = new FileWriter(file_);
                    StringReader sreader = new StringReader(newContents.toString());
                    StreamCopier.getInstance().copy(sreader, writer_);
                    writer_.write(path_ + "\t\t\"" + value_ + '"' + System.getProperty("line.separator"));
                    writer_.close();
                    return;
                }
                String parts[] = null;
                // Lines up to the match are written back trimmed, which drops their indentation.
                s_ = s_.trim();
                if (s_.length() == 0) {
                    // Blank line, leave it alone.
                    newContents.write(System.getProperty("line.separator"));
                    continue;
                }
                parts = splitLine(s_);
                String currKey = parts[0];
                String currValue = parts[1];

                // Check for an included file.
                if (fileKey != null && currKey.equals(fileKey)) {
                    File f2 = new File(file_.getParentFile(), currValue);
                    setEntryIn(f2, nextKey, value_);
                    // After recursing into the included file, this file is left unchanged.
                    break;
                }

                // Check to see if we found the entry we want to replace.
                if (currKey.equals(path_)) {
                    FileWriter writer_ = new FileWriter(file_);
                    StringReader sreader = new StringReader(newContents.toString());
                    StreamCopier.getInstance().copy(sreader, writer_);
                    writer_.write(currKey + "\t\t\"" + value_ + '"' + System.getProperty("line.separator"));
                    StreamCopier.getInstance().copy(r, writer_);
                    writer_.close();
                    break;
                }

                // Nope, line doesn't match, copy the line to the new file contents.

                newContents.write(s_);
                newContents.write(System.getProperty("line.separator"));
            }
            // Done.
        } finally {
            r.close();
        }
    }

    public void setEntry(String path_, String value_)
            throws Exception {
        setEntryIn(file, path_, value_);
    }

    private boolean containsWhitespace(String s_) {
        for (int i = 0; i < s_.length(); i++) {
            if (Character.isWhitespace(s_.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the list "path_.1", "path_.2" and so on. Matching lines are dropped wherever they
     * are, and the new values are appended at the end. For example, {"x","y z"} becomes
     * "path_.1<tab><tab>x" and "path_.2<tab><tab>\"y z\"". Includes are handled as in
     * removeEntryFrom.
     */
    public void replaceEntryValuesIn(File file_, String path_, String values_[])
       throws Exception {
        int index = path_.indexOf((int) '.');
        String fileKey;
        String nextKey;
        if (index == -1) {
            fileKey = path_;
            fileKey = null;
            nextKey = null;
        }
        else {
            fileKey = "%INCLUDE%" + path_.substring(0, index);
            nextKey = path_.substring(index + 1);
        }

        // Read in the file contents.
        StringWriter writer = new StringWriter();
        FileReader reader = new FileReader(file_);
        StreamCopier.getInstance().copy(reader, writer);
        reader.close();
        String contents = writer.toString();

        // Get an iterator over the lines of text in the existing file.
        StringReader stringReader = new StringReader(contents);
        BufferedReader r = new BufferedReader(stringReader);

        // Copy the flie contents, dropping lines whose key starts with the path;
        // the new values are appended at the end.
        StringWriter newContents = new StringWriter();
        while (true) {
            String s_ = "";
            try {
                s_ = r.readLine();
                if (s_ == null) {
                    // End of input is routed through the catch below, which appends the values and
                    // writes the file. A real read failure takes the same path.
                    throw new IOException();
                }
                if (s_.trim().length() == 0) {
                    // Blank line, leave it alone.
                    newContents.write(System.getProperty("line.separator"));
                    continue;
                }
            } catch (IOException ioe) {
                for (int i = 0; i < values_.length; i++) {
                    // Only values containing whitespace are quoted, since splitLine takes the
                    // value as everything after the first whitespace.
                    boolean q = containsWhitespace(values_[i]);
                    newContents.write(path_ + "." + ((1 + i) + "\t\t"));
                    if (q) {
                        newContents.write((int) '"');
                    }
                    newContents.write(values_[i]);
                    if (q) {
                        newContents.write((int) '"');
                    }
                    newContents.write(System.getProperty("line.separator"));
                }
                // Done.
                newContents.close();
                r.close();
                // Unlike removeEntryFrom, the file is always rewritten, even when nothing matched.
                FileWriter writer_ = new FileWriter(file_);
                writer_.write(newContents.toString());
                writer_.close();
                return;
            }

            String parts[] = splitLine(s_);
            String currKey = parts[0];
            String currValue = parts[1];

            // Check for an included file.
            if (fileKey != null && currKey.equals(fileKey)) {
                File f2 = new File(file_.getParentFile(), currValue);
                replaceEntryValuesIn(f2, nextKey, values_);
                return;
            }

	            // Prefix match on whole segments, so "X.Y" also drops "X.Y.1" but not "X.YZ". Comment lines have an empty key and
	            // are kept.
	            if (!(currKey.equals(path_) || currKey.startsWith(path_ + "."))) {
    	            newContents.write(s_);	            
        	        newContents.write(System.getProperty("line.separator"));
				}
        }
    }
    public void replaceEntryValues(String path_, String values_[])
    	throws Exception
    {
    	replaceEntryValuesIn(file,path_,values_);
    }

    /**
     * Returns {key, value}. The key is the first whitespace-delimited token and the value is the
     * rest of the line, trimmed.
     */
    private String[] splitLine(String s_)
            throws Exception {

        String ret[] = new String[2];

        StringBuffer sb = new StringBuffer();
        int l = s_.length();
        boolean startOfWord = true;
        for (int i = 0; i < l; i++) {
            char c = s_.charAt(i);
            // A '#' before any key character marks a comment line, which returns two empty
            // strings.
            if (startOfWord && c == '#') {
                ret[1] = "";
                ret[0] = "";
                return ret;
            }

            if (Character.isWhitespace(c)) {
                if (startOfWord) {
                    continue;
                }
                ret[0] = sb.toString();
                break;
            }

            // not WS...
            startOfWord = false;
            sb.append(c);
        }

        // A line with no whitespace after its key, such as "Key" alone, throws here.
        if (ret[0] == null) {
            throw new Exception("Whitespace not found in '" + s_ + "'");
        }

        ret[1] = s_.substring(s_.indexOf(ret[0]) + ret[0].length()).trim();

        return ret;
    }

    public ConfigFileEditor(File file_) {
        file = file_;
    }
}
