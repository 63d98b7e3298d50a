package com.welrelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welrelor.freedom.startupcheck.DatabaseFileCheck;

/** Reads a Main.cfg with an included file the way the server's start does. */
public class FileConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test
    public void readsMainCfgWithInclude() throws Exception {
        write("Messenger.cfg", "PlainConnector.port 5333\n");
        File main = write("Main.cfg", "# settings\nLog.FileANDConsole true\nDB.Url \"jdbc:hsqldb:" + tmp.getRoot()
                + "/none\"\nDB.JdbcDriver org.hsqldb.jdbcDriver\n%INCLUDE%Messenger Messenger.cfg\n");
        ConfigProperties props = new FileConfig(main.getPath());
        props.setRequireValues(true);
        assertTrue(props.getBoolean("Log.FileANDConsole"));
        assertEquals(5333, props.subset("Messenger").getInt("PlainConnector.port"));
        assertNull(props.getRawString("ServerTimeZone", false));
        try {
            props.getString("Missing.Key");
            fail("a required setting that is missing must fail");
        } catch (IllegalArgumentException expected) {
        }
        // the HSQLDB file named by DB.Url does not exist
        assertTrue(new DatabaseFileCheck().serializeConfig(props).indexOf("/none") > 0);
    }

    @Test
    public void removingASettingKeepsTheSettingsWhoseNamesItBegins() throws Exception {
        write("Mail.cfg", "EmbeddedServer.use TRUE\nEmbeddedServer.usePOP3 TRUE\n");
        File main = write("Main.cfg", "%INCLUDE%Mail Mail.cfg\n");
        new ConfigFileEditor(main).removeEntry("Mail.EmbeddedServer.use");
        ConfigProperties props = new FileConfig(main.getPath());
        assertNull(props.getRawString("Mail.EmbeddedServer.use", false));
        assertTrue(props.getBoolean("Mail.EmbeddedServer.usePOP3"));
    }

    @Test(expected = WrappedRuntimeException.class)
    public void rejectsSecondValueForKey() throws Exception {
        new FileConfig(write("Dup.cfg", "A 1\nA 2\n").getPath());
    }

    @Test
    public void subsetKeepsFullKeyForMessages() throws Exception {
        ConfigProperties props = new FileConfig(write("S.cfg", "DB.ConnectionPoolTimeout x\n").getPath());
        try {
            props.subset("DB.").getLong("ConnectionPoolTimeout", false);
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().indexOf("DB.ConnectionPoolTimeout") >= 0);
        }
        assertFalse(props.getBooleanDefault("Messenger.use", false));
    }
}
