package com.welrelor.freedom.services;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import org.junit.Test;

import com.valnorel.start.BehindLicenceCheck;

/**
 * The automatic backup, as the administrator sets it on the admin page (home.do UpdateConfiguration
 * with the CFG.Backup.* settings), on the server started behind the licence check.
 */
public class BackupScheduleTest {
	@Test
	public void automaticBackupIsWrittenAtItsTime() throws Exception {
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");

		// the next minute, on this day of the week (Backup.cfg sets every day)
		Calendar at = new GregorianCalendar();
		at.add(Calendar.MINUTE, 1);
		// each backup is written in a folder named by its time
		File zip = new File(BehindLicenceCheck.data(), "backup/" + new SimpleDateFormat("yyyyMMdd_HHmm").format(at.getTime()) + "/mckoidb.zip");
		assertTrue(!zip.exists());
		String page = admin.post("/home.do", "Action", "UpdateConfiguration", "CFG.Backup.Automatic", "TRUE",
			"CFG.Backup.Hour", String.valueOf(at.get(Calendar.HOUR_OF_DAY)), "CFG.Backup.Minute", String.valueOf(at.get(Calendar.MINUTE)));
		assertTrue(page, page.contains("Configuration updated"));

		// the database backup: the database's files, written by the database's own backup call
		long end = System.currentTimeMillis() + 150000;
		while (!holdsDatabase(zip) && System.currentTimeMillis() < end) Thread.sleep(1000);
		assertTrue("no backup by " + new java.util.Date(end), holdsDatabase(zip));
	}

	private static boolean holdsDatabase(File zip) {
		return holds(zip, name -> name.endsWith(".koi"));
	}

	@Test
	public void hourOutOfRangeIsRefused() throws Exception {
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");
		String page = admin.post("/home.do", "Action", "UpdateConfiguration", "CFG.Backup.Hour", "24");
		assertTrue(page, page.contains("Invalid value for Backup.Hour: 24"));
	}

	@Test
	public void manualBackupKeepsTheMailQueuesBesideTheDatabase() throws Exception {
		BehindLicenceCheck.Browser admin = new BehindLicenceCheck.Browser();
		admin.login("admin", "password");
		File note = new File(BehindLicenceCheck.data(), "mail/kept/note.txt");
		note.getParentFile().mkdirs();
		Files.write(note.toPath(), "kept".getBytes("UTF-8"));

		// the backup form of the admin page, database and mail queues ticked
		String page = admin.post("/home.do", "Action", "ManualBackup", "CFG.Backup.BasePath", new File(BehindLicenceCheck.data(), "backup").getPath(),
			"CFG.Backup.KeepCopies", "3", "CFG.Backup.EmbeddedDatabase", "true", "CFG.Backup.MailQueue", "true");
		assertTrue(page, page.contains("Backup process started"));

		// both parts in the backup's own folder, the mail queues with their files
		long end = System.currentTimeMillis() + 60000;
		File done = null;
		while (done == null && System.currentTimeMillis() < end) {
			for (File dir : new File(BehindLicenceCheck.data(), "backup").listFiles())
				if (holdsDatabase(new File(dir, "mckoidb.zip")) && holds(new File(dir, "mail.zip"), "mail/kept/note.txt"::equals)) done = dir;
			if (done == null) Thread.sleep(1000);
		}
		assertTrue("no backup of the database and mail queues by " + new java.util.Date(end), done != null);
	}

	/** whether the zip, once written whole, has an entry of such a name */
	private static boolean holds(File zip, Predicate<String> name) {
		try (ZipFile backup = new ZipFile(zip)) {
			return backup.stream().anyMatch(e -> name.test(e.getName()));
		}
		catch (Exception notYet) {
			return false;
		}
	}
}
