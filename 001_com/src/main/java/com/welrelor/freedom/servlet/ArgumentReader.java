/*
 * Decodes the argument list of a remote service call from a ValueReader: an int count followed by
 * that many serialized objects. Each StringPair argument is replaced by AccountCredentials built
 * from its two strings plus the id of the user domain resolved from the stored request. The
 * request therefore has to be set, which the constructor does, before any value is read.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.remote.ObjectSerializer;
import com.welrelor.freedom.remote.StringPair;
import com.welrelor.freedom.service.AccountCredentials;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.text.ValueReader;

import javax.servlet.http.HttpServletRequest;

//reads arguments for a microservice

class ArgumentReader {
    HttpServletRequest request;

    /**
     * Only StringPair values are rewritten; any other decoded object is returned as read, and each
     * pair does its own domain lookup on the request.
     */
    Object readValue(ValueReader reader) throws Exception {
        Object obj = ObjectSerializer.readObject(reader);
        if (obj instanceof StringPair) {
            StringPair pair = (StringPair) obj;
            PersistentObject object = EmbeddedDatabase.getSessionManager().parseUserDomainRequest(request);
            obj = new AccountCredentials(pair.first, pair.second, object.getId());
        }
        return obj;
    }

    Object[] readValues(ValueReader reader) throws Exception {
        int arrayCount = reader.readInt();
        // A count of zero yields an empty array, and the loop then reads nothing more.
        Object[] params = new Object[arrayCount];
        for (int i = 0; i < arrayCount; i++) {
            Object obj = readValue(reader);
            params[i] = obj;
        }
        return params;
    }

    ArgumentReader(MicroServlet microServlet, HttpServletRequest req) {
        request = req;
    }
}
