package com.valnorel.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.FileConfig;

/** The shipped Main.cfg reads as the server's start reads it: includes, data folder, loopback only. */
public class DefaultDataFolderTest {
	@Test
	public void mainCfgNamesTheDataFolderAndLoopback() throws Exception {
		File data = new File("target/default-data-test");
		System.setProperty(ServerStart.DATA_PROPERTY, data.getAbsolutePath());
		ConfigProperties props = new FileConfig("src/main/data/cfg/Main.cfg");
		props.setRequireValues(true);
		assertEquals("jdbc:mckoi:local://" + data.getAbsolutePath() + "/db/db.conf?create_or_boot=true",
			props.getString("DB.Url"));
		assertEquals("127.0.0.1", props.getString("Messenger.PlainConnector.interface"));
		assertFalse(props.getBoolean("Mail.EmbeddedServer.use"));
		assertEquals(3, props.getInt("Backup.NumberOfBackups"));
	}
}
