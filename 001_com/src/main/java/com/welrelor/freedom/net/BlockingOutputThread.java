/*
 * Drains one blocking connection's outgoing queue on its own thread. Each String taken from
 * stanzaWriter is written and flushed to the connection's writer and logged at level 16, and any
 * other object ends the loop. Write failures close the connection but do not stop the loop, so
 * that break is the loop's only exit.
 */
package com.welrelor.freedom.net;

import com.welrelor.util.LeveledLogger;

import java.io.IOException;
import java.io.Writer;

class BlockingOutputThread
extends
    Thread
{
    private final BlockingConnection session;

    public void run()
    {
        while (true)
        {
            try
            {
                Object object =
                    session.stanzaWriter.take();
                if (object instanceof String)
                {
                    String xml = (String) object;
                    Writer outputStream = session.getWriter();
                    outputStream.write(xml);
                    // Flushing after each stanza sends it at once instead of leaving it in the
                    // writer's buffer.
                    outputStream.flush();

                    if (session.log.isLevelEnabled(16))
                    {
                        session.log.log(
                                16,
                                new StringBuffer()
                                    .append("OUT ")
                                    .append(session.getResource())
                                    .append(": ")
                                    .append(xml).toString());
                    }
                }
                else
                {
                    // anything other than text ends the writer
                    break;
                }
            }
            catch (IOException e)
            {
                int state = session.getState();
                // Write errors in states 1 and 5 are dropped silently; in any other state the
                // error is logged and the connection closed.
                if (state != 1)
                {
                    if (state != 5)
                    {
                        LeveledLogger.getInstance().log(
                                16, e);
                        try
                        {
                            session.close2();
                        }
                        catch (Exception e2)
                        {
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                LeveledLogger.getInstance().log(
                    0,
                    e);
                try
                {
                    session.close2();
                }
                catch (Exception e2)
                {
                }
            }
        }


        LeveledLogger.getInstance().log(
            16,
            getName() + " terminated");
    }

    BlockingOutputThread(BlockingConnection aSession, String aName)
    {
        // The caller chooses the name, and it appears in the termination log line.
        super(aName);
        session = aSession;
    }

}
