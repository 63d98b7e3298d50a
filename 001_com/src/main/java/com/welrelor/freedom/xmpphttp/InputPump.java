package com.welrelor.freedom.xmpphttp;

import com.welrelor.freedom.net.XmppEngine;
import com.welrelor.freedom.xml.XmppStreamParser;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

// Referenced classes of package com.welrelor.freedom.xmpphttp:
//			XmppSession

class InputPump
	implements Runnable
{

	public void run()
	{
		try
		{
			XmppStreamParser parser = new XmppStreamParser(session, XmppEngine.getInstance().stanzaQueue);
			parser.parse(XmppSession.getInputReader(session));
		}
		catch(Throwable e)
		{
			try
			{
				// a failure at the end of the input is the normal end of the stream
				if(XmppSession.getInputReader(session) == null || XmppSession.getInputReader(session).read() != -1)
					LeveledLogger.getInstance().log(0, e);
			}
			catch(IOException readError)
			{
			}
		}
		finally
		{
			try
			{
				session.close2();
			}
			catch(IOException e)
			{
			}
		}
	}

	private InputPump(XmppSession session)
	{
		this.session = session;
	}

	InputPump(XmppSession session, HandlerMarker x1)
	{
		this(session);
	}

	private final XmppSession session;
}
