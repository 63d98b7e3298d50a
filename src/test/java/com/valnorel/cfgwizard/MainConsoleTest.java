package com.valnorel.cfgwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welrelor.util.CfgProperties;

public class MainConsoleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    private static void write(File f, String text) throws Exception
    {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the wizard in console mode on the data folder, with answers as what the user types. */
    private static void console(File data, String answers) throws Exception
    {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        try
        {
            Main.main(new String[] { "-console", data.getAbsolutePath() });
        }
        finally
        {
            System.setIn(stdin);
        }
    }

    @Test
    public void consoleAnswersEditMainCfgAndServerXml() throws Exception
    {
        File data = tmp.getRoot();
        File cfg = tmp.newFolder("cfg");
        write(new File(cfg, "Main.cfg"), "ServerTimeZone\t\tUTC\n%INCLUDE%Mail\t\tMail.cfg\n%INCLUDE%Web\t\tWeb.cfg\n");
        write(new File(cfg, "Mail.cfg"), "Domain\t\tlocalhost.localdomain\n");
        write(new File(cfg, "Web.cfg"), "# web settings\n");
        write(new File(data, "server.xml"), "<Server><Service>"
                + "<Connector port=\"8080\" address=\"127.0.0.1\"/>"
                + "<Connector port=\"8443\" scheme=\"https\"/></Service></Server>");

        int http = freePort(), https = freePort(), xmpp = freePort(), xmpps = freePort();
        // address [All], ports, messaging yes + ports + web [yes], internal mail only, domain,
        // language [en], dictionary [EN-US], <ENTER> after the time zone
        console(data, "1\n" + http + "\n" + https + "\nyes\n" + xmpp + "\n" + xmpps + "\n\n3\nexample.com\n\n\n\n");

        CfgProperties props = new CfgProperties(new File(cfg, "Main.cfg").getAbsolutePath());
        assertEquals("example.com", props.getPropertyString("Mail.Domain"));
        assertEquals("admin@example.com", props.getPropertyString("Mail.Administrator"));
        assertEquals("FALSE", props.getPropertyString("Mail.Webmail.allowExternalDelivery"));
        assertEquals(Integer.toString(xmpp), props.getPropertyString("Messenger.PlainConnector.port"));
        assertEquals(Integer.toString(xmpps), props.getPropertyString("Messenger.SSLConnector.port"));
        assertEquals("en", props.getPropertyString("International.DefaultLanguage"));

        String xml = new String(Files.readAllBytes(new File(data, "server.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<Connector port=\"" + http + "\" "));
        assertTrue(xml, xml.contains("<Connector port=\"" + https + "\" ") && xml.contains("scheme=\"https\""));
        assertTrue(xml, !xml.contains("address=") && !xml.contains("<subst"));
        assertEquals(1, data.list((d, n) -> n.startsWith("server.xml.backup-")).length);
    }

    @Test
    public void fullMailServerRelaysGoThroughAnIndentedInclude() throws Exception
    {
        assumeTrue("mode 1 needs port 25", Main.checkPort("25"));
        File data = tmp.getRoot();
        File cfg = tmp.newFolder("cfg");
        write(new File(cfg, "Main.cfg"), "ServerTimeZone\t\tUTC\n\t%INCLUDE%Mail\t\tMail.cfg\n");
        write(new File(cfg, "Mail.cfg"), "Domain\t\tlocalhost.localdomain\n");

        // no server.xml; messaging no, complete mail server with one relay subnet, domain,
        // language [en], dictionary [EN-US], <ENTER> after the time zone
        Main.tomcatFile = null;
        console(data, "no\n1\n192.168.0\n\nexample.com\n\n\n\n");

        CfgProperties props = new CfgProperties(new File(cfg, "Main.cfg").getAbsolutePath());
        assertEquals("example.com", props.getPropertyString("Mail.Domain"));
        assertEquals("192.168.0.", props.getPropertyString("Mail.EmbeddedServer.authorizeRelay.1"));
    }
}
