package com.valnorel.scriptingtool;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DNScriptTest
{
    @Test
    public void postsTheOtherPairsToTheAdminPage() throws Exception
    {
        List<String> seen = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody())
            {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try
        {
            DNScript.main(new String[] { "action=addUser",
                    "webapp=http://127.0.0.1:" + server.getAddress().getPort() + "/valnorel" });
        }
        finally
        {
            server.stop(0);
        }
        assertEquals(List.of("POST /valnorel/admin action=addUser"), seen);
    }
}
