/*
 * Collects ids from one query, then for each id loads a UserAccount, prints progress and walks
 * that user's document rows. For each row it reads the file at MessageRecord.PATH_PREFIX plus the
 * stored path through the FileSystem, writes the text back with an update keyed by the row id, and
 * adds the file's size to the row's stored size. One CharArrayWriter and one StreamCopier are
 * reused for every file, and the four statement templates are built once and prepared again for
 * each use. PatchDbUtil.stopEarly limits the run to the first id and its first row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.core.db.QueryStatement;
import com.welrelor.core.db.UpdateStatement;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.query.MessageRecord;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.StreamCopier;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20020516a implements Patch {

	/**
	 * All ids are gathered before the main loop, because rs is reassigned later to each user's
	 * document result set.
	 */
	private void migrateDocuments() throws Exception {
		boolean earlyExit = PatchDbUtil.stopEarly;

		ArrayList docList = new ArrayList();

		AccountService serverConfig = context.getServerConfig();
		FileSystem fileSystem = context.getFileSystem();

		// get all user records
		ResultSet rs;
		QueryStatement stmt = new SimpleQuery(patchStrings[8]).prepare();

		rs = stmt.executeQuery();
		while (rs.next()) {
			docList.add(new Long(rs.getLong(1)));
			// With stopEarly set, the list holds at most one id.
			if (earlyExit) break;
		}

		SimpleQuery docInfoQuery;
		SimpleUpdate updateDocData;
		SimpleQuery docSizeQuery;
		SimpleUpdate sizeUpdate;

		CharArrayWriter caw = new CharArrayWriter();
		StreamCopier reading = new StreamCopier();

		docInfoQuery = new SimpleQuery(patchStrings[1]);
		updateDocData = new SimpleUpdate(patchStrings[6]);
		docSizeQuery = new SimpleQuery(patchStrings[5]);
		sizeUpdate = new SimpleUpdate(patchStrings[0]);

		for (Iterator iter = docList.iterator(); iter.hasNext(); ) {
			long userId = ((Long) iter.next()).longValue();
			UserAccount ua = serverConfig.fetchById(userId);

			// Prints one progress line per user, with the login name between two table strings.
			System.out.println(patchStrings[7] + ua.getLoginName() + patchStrings[4]);
			System.out.flush();

			// get this user's documents
			QueryStatement docInfoStatement = docInfoQuery.prepare();
			docInfoStatement.setLong(1, userId);
			rs = docInfoStatement.executeQuery();

			while (rs.next()) {
				long docId = rs.getLong(1);
				String path = rs.getString(2);

				String completePath = MessageRecord.PATH_PREFIX + path;

				// The size is taken before the file is read; it is added to the stored size
				// further down.
				long startSize = fileSystem.getSize2(ua, completePath);

				Reader in = null;
				// Resetting clears the shared buffer, so each document's text holds only its own
				// file. Without the reset, texts would pile up across documents.
				caw.reset();
				in = fileSystem.openReader(ua, completePath);
				reading.copy(in, caw);
				caw.close();
				in.close();

				String text = caw.toString();

				UpdateStatement updateDocStatement = updateDocData.prepare();
				updateDocStatement.setLong(1, docId);
				updateDocStatement.setString(2, text);

				// Exactly one row must change. Zero or several abort the patch with message 3, and
				// documents handled earlier keep their updates.
				if (updateDocStatement.executeUpdate() != 1) {
					throw new Exception(patchStrings[3]);
				}

				// fix document size. get current value
				QueryStatement docSizeStatement = docSizeQuery.prepare();
				docSizeStatement.setLong(1, docId);
				ResultSet r = docSizeStatement.executeQuery();
				r.next();
				long currentSize = r.getLong(1);
				r.close();
				// New size is the stored size plus the file size; for example, stored 100 and file
				// size 40 give 140.
				currentSize += startSize;
				UpdateStatement sizeUpdateStatement = sizeUpdate.prepare();
				sizeUpdateStatement.setLong(1, currentSize);
				sizeUpdateStatement.setLong(2, docId);

				// As with the text update, any count other than one aborts with message 2.
				if (sizeUpdateStatement.executeUpdate() != 1) {
					throw new Exception(patchStrings[2]);
				}



				// Prints one dot per migrated document.
				System.out.print('.');
				System.out.flush();

				// With stopEarly set, the method returns after the first document.
				if (earlyExit) return;
			}

			// This also covers a first user with no documents, so stopEarly still ends after one
			// user.
			if (earlyExit) return;
		}
	}

	/**
	 * Set by apply before migrateDocuments reads the server config and file system from it.
	 */
	private ServerContext context;

	/**
 	 * apply patch to database
	 */
	public void apply(ServerContext context) throws Exception {
		this.context = context;

		// Registers under key 1 before any document is touched.
		context.getRegistry().register(1, patchStrings[9]);

		migrateDocuments();

	}

	public void cleanup() { }

	private static String[] patchStrings;
	static {
		patchStrings = new String[]{
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars(""))
		};
	}
	private static char[] prepareChars(String buf) {
		char[] chars = buf.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x7b;
		}
		return chars;
	}
	private static String decodeString(char[] chars) {
		int charlen = chars.length;
		for (int x = 0; x < charlen; x++) {
			int splitter = 0;
			switch (x % 5) {
				case 0: splitter = 0x41; break;
				case 1: splitter = 0x2c; break;
				case 2: splitter = 0x21; break;
				case 3: splitter = 0x54; break;
				default: splitter = 0x7b; break;
			}
			chars[x] ^= splitter;
		}
		return new String(chars).intern();
	}
}
