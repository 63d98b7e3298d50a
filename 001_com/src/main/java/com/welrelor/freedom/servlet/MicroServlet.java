/*
 * HTTP endpoint for remote service calls encoded in the 'pm' POST parameter. doPost reads a
 * protocol version, a service name and a method name from the text-encoded value. It then hands
 * the remaining arguments to invokeService, which decodes them with ArgumentReader and dispatches
 * through the registry's ServerContext. The result is serialized back as an octet-stream body.
 * Failures become a RemoteError through errorResponse and are sent the same way with status 200,
 * so clients must inspect the payload rather than the status. The three protected methods can be
 * overridden by a subclass.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.remote.ObjectSerializer;
import com.welrelor.freedom.remote.RemoteError;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.text.TextValueReader;
import com.welrelor.util.text.TextValueWriter;
import com.welrelor.util.text.ValueReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MicroServlet extends HttpServlet {


    //-------------------------------------------------------------------------
    // can be overwritten in a derived class

    protected Object invokeService(String serviceName, String method, ValueReader reader, HttpServletRequest req)
            throws Exception {
        ServerContext context = ServiceRegistry.getContext();
        return context.invokeServiceWithArray(serviceName, method, new ArgumentReader(this, req).readValues(reader));
    }

    protected void checkVersion(ValueReader reader) throws Exception {
        int version = reader.readInt();
        // Only version 1 is accepted, and since this is a LocalizedException its message is
        // returned to the client.
        if (version != 1)
            throw new LocalizedException("Wrong version");
    }

    protected RemoteError errorResponse(Throwable e) {
        RemoteError error = null;

        // LocalizedException messages are passed on to the client; any other error is logged and
        // replaced by a generic text.
        if (e instanceof LocalizedException) {
            error = new RemoteError(e.getMessage());
        } else {
            logger.log(0, e);
            error = new RemoteError("Server error");
        }
        return error;
    }

    //-------------------------------------------------------------------------

    public void doPost(HttpServletRequest req, HttpServletResponse response)
            throws ServletException, IOException {


        Object result = null;
        ValueReader reader = null;
        TextValueWriter writer = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            String pm = req.getParameter("pm");

            // A missing or empty pm is reported to the client as an outdated client.
            if (pm == null || pm.length() == 0)
                throw new LocalizedException("This client is now old. Please upgrade.");

            reader = new TextValueReader(pm);

            // Reads in stream order: version, service, method, then the argument list consumed by
            // invokeService.
            checkVersion(reader);
            String serviceName = reader.readString();
            String methodName = reader.readString();

            result = this.invokeService(serviceName, methodName, reader, req);

            EmbeddedDatabase.rollbackStore();
        } catch (Throwable e) {
            result = this.errorResponse(e);
            try {
                EmbeddedDatabase.startStore();
            } catch (Exception e2) {
                logger.log(0, e2);
            }
        }

        try {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/octet-stream");

            // Serialized into memory first so the exact Content-Length is known before any bytes
            // are sent.
            byteArrayOutputStream = new ByteArrayOutputStream();
            writer = new TextValueWriter(byteArrayOutputStream);
            ObjectSerializer.writeObject(result, writer);
            writer.finish();
            byte[] data = byteArrayOutputStream.toByteArray();

            response.setContentLength(data.length);

            // Prevent client caching
            response.setHeader("Cache-Control", "no-cache, no-store");
            response.setHeader("Pragma", "no-cache");
            response.setHeader("Expires", "0");

            response.setContentLength(data.length);
            OutputStream outputStream = response.getOutputStream();

            outputStream.write(data);
            outputStream.close();
        } catch (Exception x) {
            // Failures while writing the response are only printed, not rethrown.
            x.printStackTrace();
        }
    }

    private LeveledLogger logger;


    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // If the server servlet is not yet initialized, logger stays unset.
        if (ServerServlet.isInitialized()) {
            logger = ServiceRegistry.getLogger();
            logger.log(1, "Micro Servlet successfully initialized");
        }
    }

}
