/*
 * Moves each user's stored mail into directories under MailManager.rootDir. For every listed
 * session, it takes the matching user sessions and, for each one, walks that user's folder tree
 * recursively. Each folder gets a directory under the user's directory; a folder's name is
 * rewritten through the replacements map, and reserved top-level names are mapped to new ones.
 * When the name changes, the folder (and any sibling already using the new name) is renamed in the
 * database. Message files listed by dbQuery for the folder are then moved from the session's
 * file-store subdirectory into that directory. ctx.setState and ctx.shutdown wrap each step, and
 * PatchDbUtil.stopEarly cuts every loop to its first item.
 */
package com.welrelor.freedom.patch;

import com.welrelor.mail.delivery.FileCache;
import com.welrelor.mail.delivery.MailServer;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.logging.session.SessionInfo;
import com.welrelor.freedom.logging.session.SessionLister;
import com.welrelor.freedom.logging.session.UserSession;
import com.welrelor.util.LogFacade;
import com.welrelor.util.FileUtils;
import com.welrelor.util.TextUtils;

import java.io.File;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class Patch20051026 implements ContextPatch {
  /**
   * Set in apply only when a MailServer instance exists; while it is null, copyFolderTree gets a
   * null store directory and moves no files.
   */
  private FileCache store;
  /**
   * An instance field, so it is created after class initialisation has filled strings, even though
   * strings is declared below it.
   */
  private SimpleQuery dbQuery = new SimpleQuery(strings[3]);
  /**
   * Holds the text substitutions that makeUniqueName applies to folder names; it is filled by the
   * static block below, which runs after the strings table is built.
   */
  private static HashMap replacements = new HashMap();

  private static String[] strings = {decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars("")),
                                           decodeString(decodeChars(""))
                                    };

  static {
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
    replacements.put("", "");
  }

  public void apply(ServerContext ctx) throws Exception {
    // When true, the session, user-session, folder, child and row loops each stop after their
    // first item.
    boolean testing = PatchDbUtil.stopEarly;
    ctx.getRegistry().log(1, strings[1] + getClass().getName() + strings[2]);

    MailServer mai = MailServer.getInstance();
    if (mai != null) {
      store = mai.messageStore;
    }


    MailManager mo = MailManager.instance;
    File baseDir = MailManager.rootDir;
    // Fails only when the directory is missing and mkdirs cannot create it; an existing directory
    // is accepted as it is.
    if ( !baseDir.exists() && !baseDir.mkdirs()) {
      throw new Exception(strings[0] + baseDir.getAbsolutePath());
    }


    // listSessions returns a raw List, so the cast is unchecked; a non-SessionInfo element would
    // fail at this loop.
    for (SessionInfo s : (List<SessionInfo>) SessionLister.listSessions()) {
      String username = s.getUsername();
      // The session start time in hex becomes part of each store name; for example, a start time
      // of 255 gives "ff".
      String token = Long.toHexString(s.getStartTime());
      File userDir = new File(baseDir, username);
      // mkdir is enough here because baseDir was already ensured above.
      if ( !userDir.exists() && !userDir.mkdir()) {
        throw new Exception(strings[0] + userDir.getAbsolutePath());
      }
      // setState(1) and shutdown() wrap the session lookup; the same pairing wraps the account and
      // tree reads below.
      ctx.setState(1);
      List<UserSession> userSessions = SessionLister.listSessionsFor(s.getStartTime());
      ctx.shutdown();
      for (UserSession us : userSessions) {

        ctx.setState(1);
        UserAccount ua = ConnectionManager.getHandler().fetchById(us.getUserKey().userID);
        us.getName();
        // The account's own directory comes from the handler's getUserDir and may be nested, hence
        // mkdirs below rather than mkdir.
        File useDir = ConnectionManager.getHandler().getUserDir(baseDir, ua);
        if ( !useDir.exists() && !useDir.mkdirs()) {
          throw new Exception(strings[0] + useDir.getAbsolutePath());
        }

        // For example, a session name "a" with token "ff" gives "a_ff".
        String storeToken = us.getName() + '_' + token;    // name of file store to use
        File storeDir = null;
        if (store != null) {
          storeDir = store.getSubdir(storeToken);
        }

        // The tree is read while state 1 is set, and shutdown() runs before copyFolderTree, which
        // sets its own state 2 for each folder.
        MailFolderGroupDatum home = mo.getTree(us.getUserKey());
        ctx.shutdown();
        copyFolderTree(ctx, us, storeDir, home, useDir);

        // Leaving after the first user session here, and after the first listed session below,
        // lets a test run touch one user only.
        if (testing) {
          break;
        }
      }
      if (testing) {
        break;
      }
    }
  }

  /**
   * Passes name through the replacements map; if that changes anything, the folder id is appended
   * directly to the result. For example, with a replaced name "x" and id 42 the result is "x42".
   * An unchanged name is returned as it is, without the id.
   */
  static String makeUniqueName (String name, long mif) {
    String test = TextUtils.replaceEach(name, replacements);
    if ( !name.equals(test)) {
      name = test + "" + mif;
    }
    return name;
  }



  /**
   * Recursive: a MailFolderDatum gets a directory, a possible rename and its files moved, and then
   * its children are handled inside that directory. Any other Datum only has its children handled,
   * inside the same userPath.
   */
  private void copyFolderTree(ServerContext serverContext,
                            UserSession us,
                            File storeDir,
                            Datum cft,
                            File userPath) throws Exception {
    boolean testing = PatchDbUtil.stopEarly;

    if (cft instanceof MailFolderDatum) {
      // True only for folders whose parent is the folder group, that is top-level folders; only
      // these are checked against the reserved names.
      boolean moveIfFromBaseDir = (cft.getParent() instanceof MailFolderGroupDatum);
      long id = ( (MailFolderDatum) cft).getId();
      String fname = ( (MailFolderDatum) cft).getName();
      // This runs before the reserved-name checks, so a name changed here gets the id suffix and
      // no longer matches any of them.
      fname = makeUniqueName(fname, id);   // rationalise names, if necessary

      // top-level folders with reserved names are renamed; only the first match applies unless testing
      renaming: {
        if (moveIfFromBaseDir) {
          if (fname.equals(strings[11])) {
            fname = strings[7];
            if (!testing) break renaming;
          }
          if (fname.equals(strings[15])) {
            fname = strings[12];
            if (!testing) break renaming;
          }
          if (fname.equals(strings[4])) {
            fname = strings[16];
            if (!testing) break renaming;
          }
          if (fname.equals(strings[10])) {
            fname = strings[9];
            if (!testing) break renaming;
          }
          if (fname.equals(strings[13])) {
            fname = strings[17];
          }
        }
      }

      // mkdir without parents works because userPath has already been created by the caller or by
      // the parent level.
      File myDir = new File(userPath, fname);
      if ( !myDir.exists() && !myDir.mkdir()) {
        throw new Exception(strings[0] + myDir.getAbsolutePath());
      }
      // State 2 is held while the database rename and the file moves run, and is ended by
      // shutdown() after them.
      serverContext.setState(2);

      // This compares the stored name with the final fname, so it is true whenever makeUniqueName
      // or the reserved-name mapping changed it.
      if ( !( (MailFolderDatum) cft).getName().equals(fname)) {
        // then we HAVE mended the name, above - need to change the database
        LocalMailFolder lm = MailManager.instance.getFolder(us.getUserKey(), ((MailFolderDatum) cft).getId(), 1);
        // A sibling under the same parent that already has the new name is given its id as a
        // suffix first, so the two folders do not end up with the same name.
        TreeItem hc = lm.loadParent().loadChildByName(fname, 6);
        if (hc != null) { // rename the existing child
          hc.setName(fname + "" + hc.getId());
        }
        lm.setName(fname);
      }

      if (storeDir != null) {

        // The query is prepared again for each folder, with the folder id as its only parameter.
        ResultSetSource ttl = dbQuery.prepare();
        ttl.setLong(1, id);

        ResultSet rs = ttl.queryResults();

        while (rs.next()) {
            String hash = rs.getString(1);
            // Rows whose hash is null or empty are skipped, since they name no file.
            if (TextUtils.emptyToNull(hash) != null) {

              File current = new File(storeDir, hash);
              // A hash with no file in the store directory is skipped without a log entry; the
              // file keeps its name in the new directory.
              if (current.exists()) {
                File newHome = new File(myDir, current.getName());
                LogFacade.log(2, strings[8] + current.getAbsolutePath() + strings[5] + newHome.getAbsolutePath());
                // A failed rename is logged but does not stop the patch; the next log line is
                // written whether or not the move worked.
                if (!FileUtils.renameWithRetry(current, newHome)) {
                  LogFacade.log(2, strings[6]);
                }
                LogFacade.log(2, strings[14]);
              }

            }
          if (testing) break;
        }
      }
      serverContext.shutdown();

      // Reassigning the parameter makes this folder's directory the parent of its children's
      // directories in the loop below.
      userPath = myDir;
    }

    // Children are visited in the order the enumeration returns them; in test mode, only the first
    // child is visited.
    Enumeration e2 = cft.children();
    while (e2.hasMoreElements()) {
      Datum child = (Datum) e2.nextElement();
      copyFolderTree(serverContext, us, storeDir, child, userPath);
      if (testing) break;
    }

}

  // single-character strings get an extra XOR before the positional pass
  private static char[] decodeChars(String input) {
      char[] chars = input.toCharArray();
      if (chars.length < 2) {
        chars[0] = (char) (chars[0] ^ 0x74);
      }
      return (chars);
    }

    // XORs each character with a key chosen by its position
    private static String decodeString(char[] sc) {
      char[] x = sc;
      // Each pass changes one character of the array that decodeChars returned.
      for (int lx = x.length, i = 0; i < lx; i++) {

        // For example, index 4 uses the default key 't', and index 5 starts the cycle again with
        // 'u'.
        switch (i % 5) {
          case 0:
            x[i] = (char) (x[i] ^ 'u');
            break;
          case 1:
            x[i] = (char) (x[i] ^ 0x10);
            break;
          case 2:
            x[i] = (char) (x[i] ^ 'q');
            break;
          case 3:
            x[i] = (char) (x[i] ^ '7');
            break;
          default:
           x[i] = (char) (x[i] ^ 't');
        }
      }
      // The interned result is shared with any other interned String of equal text.
      return new String(x).intern();

    }
}
