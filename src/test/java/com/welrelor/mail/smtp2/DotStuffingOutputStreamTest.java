package com.welrelor.mail.smtp2;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The SMTP/POP3 transparency rule of the 003 mail code: a line that starts with a dot gets a
 * second dot, and every line ends in CR LF (byte by byte: the block path reads a flag of the
 * string-hiding MailSender).
 */
public class DotStuffingOutputStreamTest {

	@Test
	public void doublesLeadingDotsAndEndsLinesWithCrLf() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		DotStuffingOutputStream out = new DotStuffingOutputStream(sink);
		for (byte b : ".top\nmid.dle\r\n..two\n".getBytes(StandardCharsets.ISO_8859_1))
			out.write(b);
		out.flush();
		assertEquals("..top\r\nmid.dle\r\n...two\r\n", new String(sink.toByteArray(), StandardCharsets.ISO_8859_1));
	}
}
