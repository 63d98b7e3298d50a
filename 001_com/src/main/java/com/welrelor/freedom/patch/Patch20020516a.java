/*
 * Copies each message body from the resource store into MESSAGE_DATUM_BODY and sets
 * MESSAGEDATUM.fsize to the body figure plus the attachment sizes. It needs the table and fsize
 * column created by Patch20020516 and the bodypath column that Patch20020516b drops, so it must
 * run between the two. Messages are handled per owning user, and the user's name plus one dot per
 * message are printed to standard output. No exception is caught, so a missing body file or a
 * failed statement ends the patch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.datum2.MessageDatum2;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.ResultSetSelectQuery;
import com.welrelor.persistency.query.StatementQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.StreamCopier;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

/** Move message bodies from store to database. */
public class Patch20020516a implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		this.server = server;
		server.getLogger().log(1, "Applying Patch 20020516a...");
		move();
	}

	private void move() throws Exception {
		ArrayList userIds = new ArrayList();

		DomainDao domain = server.getSecurityManager();
		ResourceStore resourceStore = server.getResourceStore();

		// Get user IDs.
		ResultSetSelectQuery selectUsers = new SqlUpdate("SELECT ID FROM USERS");
		ResultSetQuery usersQuery = selectUsers.createQuery();
		ResultSet rsu = usersQuery.executeQuery2();
		// All user IDs are collected and the result set is closed before any per-user query runs.
		while (rsu.next()) {
			userIds.add(new Long(rsu.getLong(1)));
		}
		rsu.close();
		CharArrayWriter charArray = new CharArrayWriter();
		StreamCopier copier = new StreamCopier();
		ResultSetSelectQuery selectBodies = new SqlUpdate("SELECT MD.ID, MD.bodypath FROM MESSAGEDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID WHERE D.IDowneruser=?");
		StatementQuery insertBody = new SqlQuery("INSERT INTO MESSAGE_DATUM_BODY VALUES(?,?)");
		ResultSetSelectQuery selectSize = new SqlUpdate("SELECT SUM(size) FROM ATTACHMENT WHERE IDparentdatum=?");
		StatementQuery updateSize = new SqlQuery("UPDATE MESSAGEDATUM SET fsize=? WHERE ID=?");
		for (Iterator i1 = userIds.iterator(); i1.hasNext();) {
			long uid = ((Long) i1.next()).longValue();
			UserAccount userAccount = domain.findUserByKey(uid);
			System.out.println("\n[" + userAccount.getName() + "] ");
			System.out.flush();
			ResultSetQuery bodiesQuery = selectBodies.createQuery();
			bodiesQuery.setLong(1, uid);
			ResultSet rss = bodiesQuery.executeQuery2();
			while (rss.next()) {
				long mid = rss.getLong(1);
				String bodyPath = rss.getString(2);
				// The store path is MessageDatum2.folderKey followed by the bodypath column value.
				// The starting size is whatever getLastModified returns for that path.
				String fullPath = MessageDatum2.folderKey + bodyPath;
				// Get body size.
				long size = resourceStore.getLastModified(userAccount, fullPath);
				// Get content.
				charArray.reset();
				Reader reader = resourceStore.openTextReader(userAccount, fullPath);
				copier.copy(reader, charArray);
				// Closing a CharArrayWriter keeps its buffer, so toString still returns the copied
				// text. The reset before each copy lets one writer serve every message.
				charArray.close();
				reader.close();
				String body = charArray.toString();

				// Insert body in new table.
				UpdateQuery insert = insertBody.createUpdate();
				insert.setLong(1, mid);
				insert.setString(2, body);
				if (insert.executeUpdate() != 1) {
					throw new Exception("Insert failed");
				}
				// Get size of attachments.
				ResultSetQuery sizeQuery = selectSize.createQuery();
				sizeQuery.setLong(1, mid);
				ResultSet rsss = sizeQuery.executeQuery2();
				rsss.next();
				// SUM over a message with no attachments yields NULL, which getLong reads as 0.
				// For example, a body figure of 1200 with attachments of 3000 and 500 gives an
				// fsize of 4700.
				size += rsss.getLong(1);
				rsss.close();

				// Update message total size
				UpdateQuery update = updateSize.createUpdate();
				update.setLong(1, size);
				update.setLong(2, mid);
				if (update.executeUpdate() != 1) {
					throw new Exception("Update failed");
				}
				System.out.print('.');
				System.out.flush();
			}
			rss.close();
		}
	}
	private ServerContext server;
}
