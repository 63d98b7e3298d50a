package com.welrelor.freedom.support;

import static org.junit.Assert.assertEquals;

import com.welrelor.freedom.model.Contact;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The contact import of the contacts page (ContactHandler's importOutlook) reads uploaded CSV files. */
public class ContactParserTest {
	@Test
	public void columnsNamedAfterContactFieldsBecomeAttributes() throws Exception {
		String csv = "First,Last,Shoe size,email\n"
			+ "Ann,Lee,38,ann@example.org\n"
			+ "\"Bo, Jr.\",Day,,bo@example.org\n";
		Contact[] contacts = new ContactParser().parse(new ByteArrayInputStream(csv.getBytes("UTF-8")));
		assertEquals(2, contacts.length);
		assertEquals("Ann Lee", contacts[0].getFullName());
		assertEquals("ann@example.org", contacts[0].getAttribute("email"));
		// a column that names no contact field is skipped
		assertEquals(3, contacts[0].getAttributes().size());
		assertEquals("Bo, Jr.", contacts[1].getAttribute("first"));
	}
}
