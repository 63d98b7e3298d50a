package com.welrelor.util;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The property reload task of 004 finds what a reloaded configuration changed through
 * MapDifference: values to set (new or changed keys) and keys to remove.
 */
public class MapDifferenceTest {

	@Test
	public void splitsReloadedPropertiesIntoNewChangedAndRemovedKeys() {
		Map stored = new HashMap();
		stored.put("smtp.port", "25");
		stored.put("pop3.port", "110");
		stored.put("imap.port", "143");
		Map reloaded = new HashMap();
		reloaded.put("smtp.port", "25");
		reloaded.put("pop3.port", "1110");
		reloaded.put("xmpp.port", "5222");

		MapDifference difference = new MapDifference(stored, reloaded);

		assertEquals("{xmpp.port=5222}", difference.getRightOnly().toString());
		assertEquals("{pop3.port=1110}", difference.getDiffering().toString());
		assertEquals("{imap.port=143}", difference.getLeftOnly().toString());
	}
}
