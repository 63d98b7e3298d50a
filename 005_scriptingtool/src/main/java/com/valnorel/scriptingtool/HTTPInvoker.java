/*
 * Posts a parameter map as form fields to the admin path under a base URL. A request that throws a
 * recoverable transport error is retried, up to three attempts in all. Any reply other than 200
 * becomes an exception carrying error text taken from the page. The connection is released on
 * every exit path.
 */
package com.valnorel.scriptingtool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

class HTTPInvoker implements Invoker
{
    private String baseurl;

    HTTPInvoker( String serverurl) throws Exception
    {
        baseurl = serverurl + "/admin";
    }

    public void invoke( Map parameters) throws Exception
    {
        HttpClient client = new HttpClient();
        PostMethod method = null;

        try
        {
            method = new PostMethod( baseurl);

            ArrayList params = new ArrayList();

            Iterator iterator = parameters.entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();

                // Every key and value must be a String; any other type makes these casts throw
                // ClassCastException.
                NameValuePair nvp = new NameValuePair( (String) entry.getKey(), (String) entry.getValue());

                params.add( nvp);
            }

            method.setRequestBody( (NameValuePair[]) params.toArray( new NameValuePair[params.size()]));

            // -1 means no response yet, so the loop stops at the first status returned or after
            // the third attempt.
            int statusCode = -1;
            int attempt = 0;

            while ((statusCode == -1) && (attempt < 3))
            {
                attempt++;

                try
                {
                    statusCode = client.executeMethod( method);
                }
                catch (HttpRecoverableException e)
                {
                    System.err.println("A recoverable exception occurred, retrying." + e.getMessage());
                }
            }

            // Only recoverable exceptions are retried; any other exception leaves the loop at once
            // and propagates to the caller.
            if (statusCode == -1) { throw new Exception("Failed to recover from exception."); }

            String responseBody = method.getResponseBodyAsString();

            int status = method.getStatusCode();

            // Every status other than 200 is treated as an error, redirects included.
            if (status != HttpStatus.SC_OK)
            {
                String errorMessage;

                // The error text is taken from between the first red font tag and the next closing
                // font tag, or the end of the page. Without the red font tag, the message is "Unknown".
                int pos = responseBody.indexOf("<font color=#FF0000>");

                if (pos != -1)
                {
                    pos += "<font color=#FF0000>".length();

                    int pos2 = responseBody.indexOf("</font>", pos);

                    // For example, "<font color=#FF0000>Bad name</font>" yields "Bad name".
                    errorMessage = (pos2 == -1) ? responseBody.substring(pos) : responseBody.substring(pos, pos2);
                }
                else
                {
                    errorMessage = "Unknown";
                }

                throw new Exception("Error returned by server: " + errorMessage);
            }
        }
        finally
        {
            // method is null only when the PostMethod constructor itself threw.
            if (method != null)
            {
                method.releaseConnection();
            }
        }
    }
}
