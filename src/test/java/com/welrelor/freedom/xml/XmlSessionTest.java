package com.welrelor.freedom.xml;

import static org.junit.Assert.assertEquals;

import app.common.WaitQueue;

import java.nio.CharBuffer;

import org.junit.Test;

/**
 * A non-blocking connection hands the parser its input in arbitrary pieces: a stanza cut inside a
 * tag name, an attribute value and an entity must come out whole.
 */
public class XmlSessionTest {

	@Test
	public void stanzaSplitAcrossReadsComesOutWhole() throws Exception {
		WaitQueue queue = new WaitQueue();
		XmlSession session = new XmlSession(null, queue);
		String[] pieces = { "<stream:stream to='ex", "ample.org' xmlns='jabber:client'><mes",
				"sage to=\"b@example.org\" type='chat'><body>fish &a", "mp; chips &#x3c;3</body></message",
				">" };
		for (int i = 0; i < pieces.length; i++)
			session.parse(CharBuffer.wrap(pieces[i]));
		XmlElement open = (XmlElement) queue.take();
		assertEquals("stream:stream", open.getName());
		assertEquals("example.org", open.getAttribute("to"));
		XmlElement message = (XmlElement) queue.take();
		assertEquals("message", message.getName());
		assertEquals("b@example.org", message.getTo());
		assertEquals("chat", message.getType());
		assertEquals("fish &amp; chips &lt;3", message.getChildText("body"));
		assertEquals(0, queue.size());
	}
}
