/*
 * Recomputes a stored size for each file row, user by user, and writes each file's content and
 * diff text back through updates. updateFileSizes first collects user ids, then for each user
 * lists file ids and paths and reads each file and its optional diff through the FileSystem. It
 * stores both texts, adds a numeric value read back for the file, and writes the total size with a
 * flag saying whether a diff was stored. apply must set the context first, because updateFileSizes
 * takes the account service, file system and registry from it. Progress goes to standard output as
 * one line per user and one dot per file.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.StreamCopier;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20020518a implements Patch {

    private ServerContext context;

    
    /**
     * Filled when the class loads by toCharBuffer and decode; holds the SQL texts and the messages
     * used in logging, printing and exceptions.
     */
    private static String [] strings;
    static {
        
        strings = new String[] {
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer("")), 
            decode(toCharBuffer(""))
        };
    }

    /**
     * Statements are built once before the loops, and prepare() is called on them for every use,
     * with parameters bound again each time. A missing file is logged and that file is skipped.
     * Any other failure is logged with the file id and rethrown, which stops the whole patch, and
     * updates already made for that file are not undone here. With stopEarly true, only the first
     * user and that user's first file are handled.
     */
    private void updateFileSizes() throws Exception {
        
        boolean b = PatchDbUtil.stopEarly;
        // User ids are copied out first, so rs can later be reassigned to each user's file query.
        ArrayList al = new ArrayList();

        AccountService accountService = context.getServerConfig();
        FileSystem fileSystem = context.getFileSystem();
            
        ResultSet rs = new SimpleQuery(strings[9]).prepare().queryResults();
        
        while (rs.next()) {
            al.add(new Long(rs.getLong(1)));
            
            if (b) {
                break;
            }
        }
        
        long size;
        String path, diffPath;
        // One writer and one copier are reused for every read. reset clears the writer before each
        // file, and closing a CharArrayWriter does not stop later writes.
        CharArrayWriter writer = new CharArrayWriter();
        StreamCopier copier = new StreamCopier();
        Reader reader;
        RowCounter rc;
        UserAccount user;
        
        SimpleQuery getPathsByUserIdSimpleQuery = new SimpleQuery(strings[6]);
        SimpleUpdate setContentSimpleUpdate = new SimpleUpdate(strings[2]);
        SimpleQuery getDataByFileIdSimpleQuery = new SimpleQuery(strings[7]);
        SimpleQuery getDiffPathByFileIdSimpleQuery = new SimpleQuery(strings[3]);
        SimpleUpdate setSizeAndContentIndexFlagSimpleUpdate = new SimpleUpdate(strings[4]);
        
        for (Iterator it = al.iterator(); it.hasNext();) {
            long userId = ((Long) it.next()).longValue();
            user = accountService.fetchById(userId);
            
            System.out.println(strings[11] +  user.getLoginName() + strings[1]);
            System.out.flush();
            
            ResultSetSource rss = getPathsByUserIdSimpleQuery.prepare();
            rss.setLong(1, userId);
            rs = rss.queryResults();
                
            while (rs.next()) {
                long fileId = rs.getLong(1);
                
                try {
                    
                    size = 0;
                    path = rs.getString(2);
                    
                    writer.reset();
                    reader = fileSystem.openReader(user, path);
                    copier.copy(reader, writer);
                    writer.close();
                    reader.close();
                    
                    String content = writer.toString();
                    // Counts two per character. For example, a 100-character file with a
                    // 30-character diff and a stored value of 500 ends with size 200 + 60 + 500 =
                    // 760.
                    size = size + content.length() * 2;
                    
                    rss = getDiffPathByFileIdSimpleQuery.prepare();
                    rss.setLong(1, fileId);
                    ResultSet rs1 = rss.queryResults();
                    String diff;
                    
                    // Only the first diff row is used; with no row the diff is empty and adds
                    // nothing to the size.
                    if (rs1.next()) {
                        diffPath = rs1.getString(1);
                        
                        writer.reset();
                        reader = fileSystem.openReader(user, diffPath);
                        copier.copy(reader, writer);
                        writer.close();
                        reader.close();
                    
                        diff = writer.toString();
                        size = size + diff.length() * 2;
                        
                        // With stopEarly, the diff is still counted in size but stored as empty,
                        // so the flag below becomes false.
                        if (b) {
                            diff = "";
                        }
                        
                    } 
                    else {
                        diff = "";
                    }
    
                    rs1.close();
                
                    rc = setContentSimpleUpdate.prepare();
                    rc.setLong(1, fileId);
                    rc.setString(2, content);
                    rc.setString(3, diff);
                    
                    // Exactly one row must change, otherwise the patch aborts through the general
                    // handler below.
                    if (rc.rowCount() != 1) {
                        throw new Exception (strings[10]);
                    }
                    
                    
                    rss = getDataByFileIdSimpleQuery.prepare();
                    rss.setLong(1, fileId);
                    ResultSet rs2 = rss.queryResults();
                    // The row is assumed to exist; its first column is added to the size computed
                    // from the texts.
                    rs2.next();
                    
                    size = size + rs2.getLong(1);
                    rs2.close();
                    
                    rc = setSizeAndContentIndexFlagSimpleUpdate.prepare();
                    rc.setLong(1, size);
                    // True only when a non-empty diff was stored for this file.
                    rc.setBoolean(2, (diff.length() > 0));
                    rc.setLong(3, fileId);
                    
                    if (rc.rowCount() != 1) {
                        throw new Exception (strings[8]); 
                    }
                    
                    System.out.print('.');
                    System.out.flush();
                    rs1.close();
                } catch (FreedomFileNotFoundException ffnfe) {
                    context.getRegistry().logError(0, ffnfe);
                } 
                catch (Exception e) {
                    context.getRegistry().logError(0, e);
                    context.getRegistry().logMessage(0, strings[5] + fileId);
                    throw e;
                }
                
                if (b) {
                    break;
                }
            }
        
            if (b) {
                break;
            }
        }
    }

    /**
     * Stores the context before updateFileSizes, which reads it.
     */
    public void apply(ServerContext context) throws Exception {
        this.context = context;
        context.getRegistry().logMessage(1, strings[0]);
        updateFileSizes();
    }

    public void cleanup() {
    }

    /**
     * Arrays shorter than two get an extra XOR with 120 on their first character; longer ones are
     * returned unchanged.
     */
    private static char[] toCharBuffer(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 120);
        }
        return chars;
    }

    /**
     * XORs each character in place with 74, 81, 112, 21 or 120 chosen by index % 5, so index 3
     * uses 21, and interns the result.
     */
    private static String decode(char [] chars) {
        int count = chars.length;
        char [] data = chars;
        
        for (int i = 0; i < count; i++) {
            switch (i % 5) {
            case 0:
                data[i] = (char) (data[i] ^ 74);
                break;
            case 1:
                data[i] = (char) (data[i] ^ 81);
                break;
            case 2:
                data[i] = (char) (data[i] ^ 112);
                break;
            case 3:
                data[i] = (char) (data[i] ^ 21);
                break;
            case 4:
            default:
                data[i] = (char) (data[i] ^ 120);
                break;
            }
        }
        
        return new String(data).intern();
    }

}
