package com.selsabex.rules;

import static org.junit.Assert.assertEquals;

import javax.naming.directory.BasicAttribute;

import org.junit.Test;

/**
 * The SPF rules' reading of a DNS TXT record that the server split into several strings: the
 * strings are joined as they stand, without a separator. CidrAddress, Lookup and the other rules
 * of the package hold their strings hidden, so this is the rule that runs without them.
 */
public class AttributeValuesTest {

	@Test
	public void joinsTheStringsOfOneTxtRecord() throws Exception {
		BasicAttribute txt = new BasicAttribute("TXT");
		txt.add("v=spf1 ip4:127.0.0.1/32 ");
		txt.add("include:example.org -all");
		assertEquals("v=spf1 ip4:127.0.0.1/32 include:example.org -all", new AttributeValues(txt).toString());
	}
}
