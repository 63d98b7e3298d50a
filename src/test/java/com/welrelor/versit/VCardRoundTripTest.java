package com.welrelor.versit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A contact card as the vCard attachment reads it, writes it and reads it back. */
public class VCardRoundTripTest {

	@Test
	public void cardSurvivesWriteAndReread() throws Exception {
		String text = "BEGIN:VCARD\r\nN:Doe;Jane;;;\r\nTEL;WORK;VOICE:555-1\r\nTEL;HOME;VOICE:555-2\r\nEND:VCARD\r\n";
		VCard card = (VCard) new VersitReader(new ByteArrayInputStream(text.getBytes("US-ASCII"))).parse();
		assertEquals("555-2", card.findProperty("TEL", "HOME", "VOICE").getStringValue());
		assertNull(card.findProperty("TEL", "WORK", "FAX"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VersitWriter writer = new VersitWriter(out);
		writer.writeVersitObject(card);
		writer.close();
		VCard again = (VCard) new VersitReader(new ByteArrayInputStream(out.toByteArray())).parse();
		Property name = again.getProperty("N");
		assertEquals("Jane", name.getValue(1));
		assertEquals("555-1", again.findProperty("TEL", "WORK", "VOICE").getStringValue());
	}

	@Test
	public void foldedLineMayStartWithSeparator() throws Exception {
		String text = "BEGIN:VCARD\r\nN:Doe\r\n ;Jane;;;\r\nEND:VCARD\r\n";
		VCard card = (VCard) new VersitReader(new ByteArrayInputStream(text.getBytes("US-ASCII"))).parse();
		Property name = card.getProperty("N");
		assertEquals("Doe", name.getValue(0));
		assertEquals("Jane", name.getValue(1));
	}
}
