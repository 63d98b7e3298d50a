/*
 * Moves per-account file store data into the database. migrateRecords first collects every user
 * account id, then queries each account's content rows. For each row it reads the file from the
 * file store, writes the text into the database and adds the file length to the stored size. The
 * statements are built once and prepared again for each use, and one CharArrayWriter serves as the
 * copy buffer for every row. Progress goes to standard output as one line per account and one dot
 * per row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sync.StoredMessage;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.StreamCopier;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Copies file store contents into the database and updates the stored sizes.
 */
public class Patch20020516a implements Patch {

  private ServerContext context;
  private static String[] strings;

  /**
   * The abort flag is read once; when set, only the first account id is collected, only that
   * account's first content row is migrated, and the method returns after that account.
   */
  private void migrateRecords() throws Exception {
    boolean abort = PatchDbUtil.abortFlag;
    ArrayList ids = new ArrayList();
    CommunityManager cm = context.getSettings();
    FileStore fs = context.getFileStore();

    // ** Get all the user account ids.
    ResultSet getUserAccountIDs = new SqlStatement(strings[3]).prepare().executeQuery2();
    // All ids are read into the list before any per-account statement runs.
    while (getUserAccountIDs.next()) {
      ids.add(new Long(getUserAccountIDs.getLong(1)));
      if (abort) break;
    }

    CharArrayWriter into = new CharArrayWriter();
    StreamCopier withCopier = new StreamCopier();
    SqlStatement getFileMap = new SqlStatement(strings[5]);
    NamedStatement copy = new NamedStatement(strings[1]);
    SqlStatement getSize = new SqlStatement(strings[4]);
    NamedStatement setSize = new NamedStatement(strings[8]);

    // ** For each user account, get their file store info and copy it in.
    for (Iterator i = ids.iterator(); i.hasNext();) {
      long uaid = ((Long) i.next()).longValue();
      UserAccount account = cm.loadUserClassById(uaid);
      System.out.println(strings[6] + account.getUserName() + strings[7]);
      System.out.flush();
      ResultSetQuery loadIds = getFileMap.prepare();
      loadIds.setLong(1, uaid);
      ResultSet getCollectionEntry = loadIds.executeQuery2();
      while (getCollectionEntry.next()) {
        long contentId = getCollectionEntry.getLong(1);
        // The file path is the attachment folder prefix joined with the row's second column.
        String rawPath = StoredMessage.attachmentFolder + getCollectionEntry.getString(2);
        long responseLength = fs.getLength(account, rawPath);
        // Reset clears text left from the previous row; close on a CharArrayWriter keeps its
        // buffer, so toString still returns the copied text afterwards.
        into.reset();
        Reader from = fs.openReader(account, rawPath);
        withCopier.copyBuffered(from, into);
        into.close();
        from.close();
        String contents = into.toString();
        UpdateBinding update = copy.prepare();
        update.setLong(1, contentId);
        update.setString(2, contents);
        // Exactly one updated row is required; zero or several stop the migration with an
        // exception, and rows already written stay as they are.
        if (update.executeUpdate2() != 1) throw new Exception(strings[2]);
        // ** Copy in the size now.
        ResultSetQuery whichSize = getSize.prepare();
        whichSize.setLong(1, contentId);
        ResultSet basicSize = whichSize.executeQuery2();
        basicSize.next();
        // The new size is the file length plus the size already stored for the content; for
        // example, a file length of 1200 and a stored size of 300 write 1500.
        responseLength += basicSize.getLong(1);
        basicSize.close();
        UpdateBinding newSize = setSize.prepare();
        newSize.setLong(1, responseLength);
        newSize.setLong(2, contentId);
        if (newSize.executeUpdate2() != 1) throw new Exception(strings[0]);
        System.out.print('.');
        System.out.flush();
        if (abort) break;
      }
      if (abort) return;
    }
  }

  public void apply(ServerContext context) throws Exception {
    // Stored before migrateRecords, which reads the settings and the file store from it.
    this.context = context;
    context.getErrorLogger().log(1, strings[9]);
    migrateRecords();
  }

  public void undo() {
  }

  static {
    strings = new String[]{
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars("")),
        decodeString(encodeChars(""))
    };
  }

  /** Simple string encryption. */
  private static char[] encodeChars(String string) {
    char[] chars = string.toCharArray();
    if (chars.length < 2) chars[0] = (char) (chars[0] ^ 47);
    return chars;
  }

  /** Simple string encryption. */
  private static String decodeString(char[] chars) {
    for (int i = 0, n = chars.length; i < n; i++) {
      switch (i % 5) {
        case 0: chars[i] = (char) (chars[i] ^ 82); break;
        case 1: chars[i] = (char) (chars[i] ^ 42); break;
        case 2: chars[i] = (char) (chars[i] ^ 121); break;
        case 3: chars[i] = (char) (chars[i] ^ 89); break;
        default: chars[i] = (char) (chars[i] ^ 47);
      }
    }
    return new String(chars).intern();
  }
}
