package com.welrelor.freedom.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnorel.start.ServerStart;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.NodeValue;
import com.welrelor.freedom.model.ObjectGroup;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.model.StatusCode;
import com.welrelor.freedom.model.UserEntry;

import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail services of a started server (the services are initialized before the licence check
 * that then stops the start, see ServerStartTest): an account's mail folders and messages, its
 * mail filters, and a message board.
 */
public class MailServiceTest {
	private static Tomcat tomcat;

	@BeforeClass
	public static void start() throws Exception {
		tomcat = ServerStart.startOnFreePorts(Files.createTempDirectory("valnorel-mail").toFile());
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	@Test
	public void foldersAndMessages() throws Exception {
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

	@Test
	public void filterWithConditionAndAction() throws Exception {
		ServerContext context = ServiceRegistry.getContext();
		MailService mail = MailService.getInstance();
		UserEntry user = context.getSecurityManager().newUser().getEntry();

		MailFilterGroup filter = new MailFilterGroup("Reports");
		filter.setPriority(1);
		filter.setEnabled(true);
		filter = mail.saveMailFilter(user, filter);
		mail.saveMailFilterMatch(user, filter.getNodeId(), new RuleMatcher("figures", RuleMatcher.MATCH_SUBJECT));
		FolderDescriptor moveTo = new FolderDescriptor("move", 1);
		moveTo.setTitle("Work");
		mail.saveMailFilterAction(user, filter.getNodeId(), moveTo);
		context.reload();

		MailFilterFolder filters = mail.getMailFiltersAndMatches(user);
		MailFilterGroup stored = (MailFilterGroup) filters.getChildByName("Reports");
		assertEquals(1, stored.getPriority());
		assertTrue(stored.isStop());
		// the condition and the action come back as the filter's children
		assertEquals(2, stored.childCount());
	}

	@Test
	public void messageBoardPost() throws Exception {
		ServerContext context = ServiceRegistry.getContext();
		MailRoots boards = (MailRoots) context.getOption("MessageBoardService");
		UserEntry user = context.getSecurityManager().newUser().getEntry();

		long board = boards.createMessageBoard(user, new MessageBoardCollection("News")).getNodeId();
		context.reload();
		// a board message's subject stands in sender (MessageTag shows it as message_subject)
		MessageBoard post = new MessageBoard();
		post.sender = "Opening hours";
		post.body = "Closed on Monday.";
		long id = boards.postMessage(user, board, post).getNodeId();
		context.reload();

		assertEquals(1, boards.getNumMessages(user, board).intValue());
		MessageBoard read = boards.getMessage(user, board, id);
		assertEquals("Opening hours", read.sender);
		assertEquals("Closed on Monday.", read.body);
	}
}
