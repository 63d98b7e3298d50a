package com.welrelor.freedom.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valnorel.start.ServerStart;
import com.welrelor.freedom.bootstrap.ServiceRegistry;

import java.nio.file.Files;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * The newer server's account directory (CommunityManager) is the running server's UserDirectory:
 * after the start, the server context hands it out and it finds the start's admin account.
 */
public class AccountDirectoryTest {
	@Test
	public void directoryOfTheStartedServer() throws Exception {
		Tomcat tomcat = ServerStart.startOnFreePorts(Files.createTempDirectory("valnorel-dir").toFile());
		try {
			CommunityManager directory = ServiceRegistry.getContext().getCommunityManager();
			UserAccount admin = directory.getUserClassByName(UserAccount.getAdminName());
			assertNotNull(admin);
			assertEquals(admin.getId(), directory.findUserClassById(admin.getId()).getId());
			assertTrue(directory.countActiveCommunities() >= 1);
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
	}
}
