/*
 * Routes incoming stanzas on a worker thread. run takes each XmlElement from the queue, derives a
 * routing key and calls the PacketListener registered for that key with addHandler. Handler
 * failures become a reply to the sender through sendReply, and anything else thrown is logged so
 * the loop continues. Only an interrupt during take ends the loop.
 */
package com.welrelor.freedom.net;

import app.common.WaitQueue;
import com.welrelor.freedom.handlers.ServiceUnavailableReplier;
import com.welrelor.freedom.xml.PacketListener;
import com.welrelor.freedom.xml.XmlElement;
import com.welrelor.util.LeveledLogger;

import java.util.HashMap;

public class PacketProcessor
implements
    Runnable
{
    /**
     * Fallback for unregistered keys that start with "jabber:iq:".
     */
    PacketListener defaultHandler = new ServiceUnavailableReplier();
    HashMap handlers = new HashMap();
    WaitQueue queue;
    
    /**
     * A retryable error goes back as a new message whose body is the exception text, such as
     * "Service Unavailable: reason". Any other error is returned by turning the original stanza
     * into type "error" with an error child that carries the numeric code. The reply comes from
     * the connection's domain and is addressed to the connection's JID only in state 4.
     */
    private void sendReply(XmlElement anElement, StreamException e)
    {
        String senderDomain = anElement.getConnection().getDomain();
        if (e.isRetryable())
        {
            XmlElement retry = new XmlElement("message");
            retry.setFrom(senderDomain);
            retry.setConnection(anElement.getConnection());
            if (anElement.getConnection().getState() == 4)
            {
                retry.setTo(anElement.getConnection().getJid().toString());
            }
            retry.getChildren().add(new XmlElement("body", e.getMessage()));
            retry.send();
        }
        else
        {
            anElement.setFrom(senderDomain);
            if (anElement.getConnection().getState() == 4)
            {
                anElement.setTo(anElement.getConnection().getJid().toString());
            }

            anElement.setType("error");

            XmlElement error = new XmlElement("error", e.getMessage());
            error.setAttribute("code", Integer.toString(e.getCode()));

            error.setParent(anElement);
            anElement.send();
        }
    }

    public void run()
    {
        while (true)
        {
            try
            {
                XmlElement element;
                
                try
                {
                    element = (XmlElement) queue.take();
                }
                catch (InterruptedException e)
                {
                    LeveledLogger.getInstance().log(
                        2,
                        "XMPP processing thread interrupted - exiting");
                    break;
                }
                if (LeveledLogger.getInstance().isLevelEnabled(16))
                {
                    LeveledLogger.getInstance().log(
                            16,
                            new StringBuffer()
                                .append("IN ")
                                .append(element.getConnection().getResource())
                                .append(": ")
                                .append(element.toXml(null)).toString());
                }

                String key;
                // Worked case: an iq with a query child in namespace "jabber:iq:roster" is keyed
                // by that namespace, an iq without a query by "iq", and a message by "message".
                if (element.getName().equals("iq"))
                {
                    XmlElement query = element.getChild("query");
                    if (query == null)
                    {
                        key = "iq";
                    }
                    else
                    {
                        key = query.getNamespace();
                    }
                }
                else
                {
                    key = element.getName();
                }
                
                PacketListener handler = (PacketListener) handlers.get(key);
                // An unregistered key outside the jabber:iq: family leaves handler null, so the
                // stanza is dropped without a reply.
                if (handler == null)
                {
                    // unhandled jabber:iq: namespaces go to the default handler
                    if (key.startsWith("jabber:iq:"))
                    {
                        handler = defaultHandler;
                    }
                }
                
                if (handler != null)
                {
                    try
                    {
                        handler.handle(element);
                    }
                    catch (StreamException e)
                    {
                        // Every StreamException gets a reply, but only codes other than 503 are
                        // also logged.
                        if (e.getCode() != StreamException.SERVICE_UNAVAILABLE)
                        {
                            LeveledLogger.getInstance().log(16, e);
                        }
                        sendReply(element, e);
                    }
                    catch (Exception e)
                    {
                        LeveledLogger.getInstance().log(16, e);
                        // Any other exception is reported as a 500 with empty problem text, so the
                        // reply text reads "Internal Server Error: ".
                        sendReply(element, new StreamException(StreamException.INTERNAL_ERROR));
                    }
                    
                }
            }
            catch (Throwable e)
            {
                LeveledLogger.getInstance().log(
                    0,
                    e);
            }
        }
    }

    /**
     * A later call with the same name replaces the earlier handler.
     */
    public void addHandler(String aName, PacketListener aListener)
    {
        handlers.put(aName, aListener);
    }
    
    public PacketProcessor(WaitQueue aQueue)
    {
        queue = aQueue;
    }

}
