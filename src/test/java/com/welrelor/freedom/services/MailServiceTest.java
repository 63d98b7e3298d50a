package com.welrelor.freedom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnorel.start.ServerStart;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.UserEntry;

import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The mail service of a started server: an account's mail tree, a message saved into a new
 * folder, found by subject, moved, marked read and deleted. The services are initialized before
 * the licence check that then stops the start (ServerStartTest).
 */
public class MailServiceTest {
	@Test
	public void foldersAndMessages() throws Exception {
		Tomcat tomcat = ServerStart.startOnFreePorts(Files.createTempDirectory("valnorel-mail").toFile());
		try {
			ServerContext context = ServiceRegistry.getContext();
			MailService mail = MailService.getInstance();
			UserEntry user = context.getSecurityManager().newUser().getEntry();

			// the first look creates the root and the five system folders
			MailFolderNode tree = mail.getTree(user);
			assertNotNull(tree.getChildByName("in"));
			assertNotNull(tree.getChildByName("spam"));
			context.reload();

			long work = mail.makeNewFolder(user, 0, "Work");
			MailMessage message = new MailMessage();
			message.senderAddress = "ann@example.org";
			message.toAddresses = "bob@example.org";
			message.subject = "Quarterly figures";
			message.encoding = "see attached";
			MailMessage saved = mail.saveNewMail(user, message, "in");
			context.reload();
			long in = mail.getFolderFromPath(user, "in", false).getRecordId();
			assertEquals(1, mail.getNumMails(user, in).intValue());

			// the search finds it by a part of its subject
			ObjectGroup bySubject = new ObjectGroup(null, null, new StatusCode("figures", 0), null, null, null);
			NodeValue[] found = mail.searchMails(user, new long[] { in }, bySubject, 0, 10, 0, 1);
			assertEquals(1, found.length);

			mail.move(user, new long[] { saved.getNodeId() }, work);
			mail.markAsRead(user, new long[] { saved.getNodeId() });
			context.reload();
			assertEquals(0, mail.getNumMails(user, in).intValue());
			assertEquals(1, mail.getNumMails(user, work).intValue());
			// a message view carries its read mark in draft (EmailTag shows it as email_isread)
			assertTrue(mail.getMessage(user, saved.getNodeId()).draft);

			mail.delete(user, new long[] { saved.getNodeId() });
			context.reload();
			assertEquals(0, mail.getNumMails(user, work).intValue());
		}
		finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
