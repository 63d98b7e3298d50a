/*
 * Recomputes a stored size for every page of every user. apply saves the context in a field and
 * logs a message, then calls recalculatePageSizes, which depends on that field being set.
 * recalculatePageSizes first collects user ids. For each user it reads the body file and any
 * alternative-content file of each page through the file store, and passes both texts to an
 * update. It then stores a size of 2 per character plus a value already held for the page. A
 * missing file skips only that page; any other failure is logged with the page id and rethrown,
 * which ends the patch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.FreedomFileNotFoundException;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.StreamCopier;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20020518a implements Patch {
	/**
	 * Set by apply; recalculatePageSizes reads the community manager, file store and error logger
	 * from it.
	 */
	private ServerContext context;

	private void recalculatePageSizes () throws Exception {
		// Read once, so a stop set while the loops run is not seen; when it is already true, each
		// loop ends after its first item.
		boolean stopRequested = PatchDbUtil.stopRequested;

		ArrayList userIds = new ArrayList ();
		CommunityManager communityManager = this.context.getCommunityManager();
		FileStore fileStore = this.context.getFileStore();

		ResultSet userIdsResult
			= (new SqlStatement (strings [1])).prepare().executeQuery2();
		while (userIdsResult.next()) {
			userIds.add (new Long (userIdsResult.getLong (1)));

			if (stopRequested) {
				break;
			}
        	}
		// One writer and one copier serve every file read; each read first resets the writer so
		// the previous page's text is not carried over.
		CharArrayWriter writer = new CharArrayWriter ();
		StreamCopier streamCopier = new StreamCopier ();
		// These statements are built once and prepared again for each use inside the loops.
		SqlStatement pageIdsStmt = new SqlStatement (strings [9]);
		NamedStatement updatePagesStmt
			= new NamedStatement (strings [6]);
		SqlStatement oldPageSizeStmt
			= new SqlStatement (strings [10]);
		SqlStatement oldPageContentStmt
			= new SqlStatement (strings [11]);
		NamedStatement updatePageSizeStmt
			= new NamedStatement (strings [3]);

		Iterator iter = userIds.iterator();
		while (iter.hasNext()) {
			long userId = ((Long)(iter.next())).longValue();
			UserAccount user = communityManager.getUserAccount
			 (userId);

			// Progress output is one line naming the user, followed by one dot for each page
			// updated.
			System.out.println (strings [7] + user.getUserName() + strings [8]);
			System.out.flush();

			ResultSetQuery userPageIdsQuery
				= pageIdsStmt.prepare();
			// The user id is the only parameter; column 1 of each row is the page id and column 2
			// names the body file handed to openReader.
			userPageIdsQuery.setLong (1, userId);
			ResultSet pageIdsResult
				= userPageIdsQuery.executeQuery2();
			while (pageIdsResult.next()) {
				long pageId = pageIdsResult.getLong  (1);
				try {
					long pageSize = 0;

					// body
					String text = pageIdsResult.getString (2);
					writer.reset();
					Reader reader = fileStore.openReader (user, text);
					streamCopier.copyBuffered (reader, writer);
					writer.close();
					reader.close();
					text = writer.toString();

					// Size grows by 2 per character, so a 1,000-character body adds 2,000.
					pageSize += 2 * text.length();

					// alt content
					ResultSetQuery oldPageContentQuery
						= oldPageContentStmt.prepare();
					oldPageContentQuery.setLong (1, pageId);
					ResultSet oldPageContentResult
						= oldPageContentQuery.executeQuery2();

					String alternativeTextContent;

					// Only the first row is used; with no row the alternative text stays empty,
					// which later stores false for the flag.
					if (oldPageContentResult.next()) {
						alternativeTextContent = oldPageContentResult.getString  (1);
						writer.reset();
						reader = fileStore.openReader (user,
										    alternativeTextContent);
						streamCopier.copyBuffered (reader, writer);
						writer.close();
						reader.close();
						alternativeTextContent = writer.toString();

						pageSize += 2 * alternativeTextContent.length();

						if (stopRequested) {
							alternativeTextContent = "";
						}
					} else {
						alternativeTextContent = "";
					}

					oldPageContentResult.close();

					UpdateBinding updatePagesBinding
						= updatePagesStmt.prepare();
					updatePagesBinding.setLong (1, pageId);
					updatePagesBinding.setString (2, text);
					updatePagesBinding.setString (3, alternativeTextContent);
					// Exactly one row must change; any other count throws, and the catch below
					// logs the page id and stops the patch.
					if (updatePagesBinding.executeUpdate2() != 1) {
						throw new Exception (strings [5]);
					}

					// update size
					ResultSetQuery oldPageSizeQuery
						= oldPageSizeStmt.prepare();
					oldPageSizeQuery.setLong (1, pageId);
					ResultSet oldPageSizeResult
						= oldPageSizeQuery.executeQuery2();
					// The stored value is added to the computed size. Example: a 1,000-character
					// body, a 500-character alternative and a stored 300 give 2,000 + 1,000 + 300
					// = 3,300.
					oldPageSizeResult.next();
					pageSize += oldPageSizeResult.getLong (1);
					oldPageSizeResult.close();

					UpdateBinding updatePageSizeBinding
						= updatePageSizeStmt.prepare();
					updatePageSizeBinding.setLong (1, pageSize);
					// True only when alternative text was found and kept.
					updatePageSizeBinding.setBoolean
						(2, alternativeTextContent.length() > 0);
					updatePageSizeBinding.setLong (3, pageId);
					if (updatePageSizeBinding.executeUpdate2() != 1) {
						throw new Exception (strings [2]);
					}

					System.out.print ('.');
					System.out.flush();

					oldPageContentResult.close();
				}
				catch (FreedomFileNotFoundException e) {
					this.context.getErrorLogger().logException
						(0,  e);
				}
				catch (Exception e) {
					this.context.getErrorLogger().logException
						(0,  e);
					this.context.getErrorLogger().log
						(0,
						 strings [4]
						 + pageId);
					throw e;
				}

				if (stopRequested) {
					break;
				}
			}
			if (stopRequested) {
				break;
			}
		}
	}

	/**
	 * The field must be set before recalculatePageSizes, which reads it.
	 */
	public void apply (ServerContext context) throws Exception {
		this.context = context;
		context.getErrorLogger().log
		  (1,
		   strings [0]);

		recalculatePageSizes();
	}

	public void cleanup () {
	}

	/* CODE TO DECODE THE STRINGS */

	private static char[] decodeChars (String s) {
		char[] c = s.toCharArray();
		if (c.length < 2) {
			c[0] ^= 30;
		}
		return c;
	}

	/**
	 * XORs each char with one of five keys chosen by its index mod 5, then interns the result. For
	 * example, index 7 gives 7 % 5 = 2 and key 52.
	 */
	private static String decodeString (char[] c) {
		for (int i = 0, l = c.length; i < l; ++i) {
			int key;
			switch (i % 5) {
			case 0:
				key = 43;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 52;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 30;
				break;
			}
			c[i] = (char)(c[i] ^ key);
		}
		return new String(c).intern();
	}

	/* TABLE OF DECODED STRINGS */

	private static String[] strings = {
		/* 0 */ decodeString(decodeChars("")),
		/* 1 */ decodeString(decodeChars("")),
		/* 2 */ decodeString(decodeChars("")),
		/* 3 */ decodeString(decodeChars("")),
		/* 4 */ decodeString(decodeChars("")),
		/* 5 */ decodeString(decodeChars("")),
		/* 6 */ decodeString(decodeChars("")),
		/* 7 */ decodeString(decodeChars("")),
		/* 8 */ decodeString(decodeChars("")),
		/* 9 */ decodeString(decodeChars("")),
		/* 10 */ decodeString(decodeChars("")),
		/* 11 */ decodeString(decodeChars("")),
	};
}
