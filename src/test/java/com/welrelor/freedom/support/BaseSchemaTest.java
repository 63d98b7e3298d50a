package com.welrelor.freedom.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** The default configuration's new embedded database gets the base schema, once, and is then recognised. */
public class BaseSchemaTest {
	@Test
	public void newDatabaseGetsSchemaOnceAndIsRecognised() throws Exception {
		File dir = Files.createTempDirectory("valnorel-db").toFile();
		File conf = new File(dir, "db.conf");
		Files.copy(Paths.get("src/main/data/db/db.conf"), conf.toPath());
		String url = "jdbc:mckoi:local://" + conf.getAbsolutePath() + "?create_or_boot=true";
		Class.forName("com.mckoi.JDBCDriver");
		Connection con = DriverManager.getConnection(url, "valnorel", "valnorel");
		try {
			con.setAutoCommit(false);
			assertTrue(BaseSchema.createIfMissing(con, url));
			assertFalse(BaseSchema.createIfMissing(con, url));
			DatabaseType.detectDatabaseType(con);
			// the code of MCKOI_101 in DatabaseType's name array, which the patches' switches follow
			assertEquals(3, DatabaseType.getDatabaseTypeCode());
		}
		finally {
			con.createStatement().execute("SHUTDOWN");
		}
	}
}
