/*
 * Copies each mail body, plus any HTML version, from the resource store into MAIL_DATUM_BODY, and
 * sets MAILDATUM.fsize and hashtml. It needs the table and columns created by Patch20020518, and
 * the bodyPath column must still exist on MAILDATUM. Mails are handled per owning user, with
 * progress printed to standard output. A FileNotFoundException from the store skips only that
 * mail, which then has no body row and NULL fsize and hashtml. Any other exception is logged with
 * the mail ID and rethrown, ending the patch.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.model.FileNotFoundException;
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

/** Move mail bodies from store to database. */
public class Patch20020518a implements Patch {
	public void destroy() {
	}

	public void init(ServerContext server) throws Exception {
		this.server = server;
		server.getLogger().log(1, "Applying Patch 20020518a...");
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
		while (rsu.next()) {
			userIds.add(new Long(rsu.getLong(1)));
		}
		rsu.close();
		CharArrayWriter charArray = new CharArrayWriter();
		StreamCopier copier = new StreamCopier();
		ResultSetSelectQuery selectBodies = new SqlUpdate("SELECT MD.ID, MD.bodyPath FROM MAILDATUM AS MD JOIN DATUM AS D ON MD.ID=D.ID WHERE D.IDowneruser=?");
		StatementQuery insertBody = new SqlQuery("INSERT INTO MAIL_DATUM_BODY VALUES(?,?,?)");
		ResultSetSelectQuery selectSize = new SqlUpdate("SELECT SUM(size) FROM ATTACHMENT WHERE IDparentdatum=?");
		// The HTML version is found as an attachment named message.html on the same mail, and its
		// internalfilepath locates the text in the store.
		ResultSetSelectQuery selectHtmlPath = new SqlUpdate("SELECT internalfilepath FROM ATTACHMENT WHERE IDparentdatum=? AND name='message.html'");
		StatementQuery updateMail = new SqlQuery("UPDATE MAILDATUM SET fsize=? , hashtml=? WHERE ID=?");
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
				String bodyPath;
				try {
					bodyPath = rss.getString(2);
					charArray.reset();
					// Get content.
					Reader reader = resourceStore.openTextReader(userAccount, bodyPath);
					copier.copy(reader, charArray);
					charArray.close();
					reader.close();
					String body = charArray.toString();
					// Size counts two per character, so a 300-character body starts size at 600,
					// and a 200-character HTML text below adds 400.
					long size = 2 * body.length();
					// Get possible HTML version.
					String htmlBody = "";
					ResultSetQuery htmlQuery = selectHtmlPath.createQuery();
					htmlQuery.setLong(1, mid);
					ResultSet rsh = htmlQuery.executeQuery2();
					if (rsh.next()) {
						String htmlPath = rsh.getString(1);
						charArray.reset();
						reader = resourceStore.openTextReader(userAccount, htmlPath);
						copier.copy(reader, charArray);
						charArray.close();
						reader.close();
						htmlBody = charArray.toString();
						// Add size to total.
						size += 2 * htmlBody.length();
					}
					rsh.close();

					// Insert body in new table.
					UpdateQuery insert = insertBody.createUpdate();
					insert.setLong(1, mid);
					insert.setString(2, body);
					insert.setString(3, htmlBody);
					if (insert.executeUpdate() != 1) {
						throw new Exception("Insert failed");
					}
					// Get size of attachments.
					ResultSetQuery sizeQuery = selectSize.createQuery();
					sizeQuery.setLong(1, mid);
					ResultSet rsss = sizeQuery.executeQuery2();
					rsss.next();
					// Attachment sizes are added last. With the figures above and attachments
					// summing 5000, fsize is 600 + 400 + 5000 = 6000. A mail with no attachments
					// adds 0, because SUM gives NULL and getLong reads it as 0.
					size += rsss.getLong(1);
					rsss.close();

					// Update mail total size and hashtml
					UpdateQuery update = updateMail.createUpdate();
					update.setLong(1, size);
					// hashtml is true only when the HTML text is non-empty, so an empty
					// message.html file counts as no HTML.
					update.setBoolean(2, htmlBody.length() > 0);
					update.setLong(3, mid);
					if (update.executeUpdate() != 1) {
						throw new Exception("Update failed");
					}
					System.out.print('.');
					System.out.flush();
					rsh.close();
				} catch (FileNotFoundException notFound) {
					server.getLogger().log(0, notFound);
					continue;
				} catch (Exception e) {
					// Logs the failing mail ID before rethrowing, so the log shows which mail
					// stopped the patch.
					server.getLogger().log(0, e);
					server.getLogger().log(0, "Error in mail ID=" + mid);
					throw e;
				}
			}
			rss.close();
		}
	}
	private ServerContext server;
}
