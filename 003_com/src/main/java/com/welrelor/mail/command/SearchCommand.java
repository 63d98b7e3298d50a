/*
 * Runs a message search in the selected mailbox. The raw token list is regrouped into arguments
 * and some keys are expanded into pairs; then each key becomes a Setting (marker, text, pair,
 * number, date, flag or range) or a plain sequence set. Mailbox.filterByUids applies the settings,
 * the sequence sets narrow the result, and one line follows, of UIDs when DispatchCommand marked
 * the context and of sequence numbers otherwise, before the OK. readArgument and parseDate take
 * the values that follow a key from the same iterator the main loop walks.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.ListParseException;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.mail.imap.Range;
import com.welrelor.mail.imap.RangeList;
import com.welrelor.mail.match.model.DateSetting;
import com.welrelor.mail.match.model.FlagSetting;
import com.welrelor.mail.match.model.MarkerSetting;
import com.welrelor.mail.match.model.NumberSetting;
import com.welrelor.mail.match.model.PairSetting;
import com.welrelor.mail.match.model.RangeSetting;
import com.welrelor.mail.match.model.Setting;
import com.welrelor.mail.match.model.TextSetting;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.Log;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This command handles searching for messages.
 */
class SearchCommand extends StateRule
{
	/**
	 * Keys and reply pieces looked up by index in apply, readArgument and parseDate; entry 41 goes
	 * to the constructor's token argument and entry 0 is the date pattern.
	 */
	private static String[] strings = {
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars("")),
		decodeChars(prepareChars("")), decodeChars(prepareChars("")), decodeChars(prepareChars(""))
	};

	public SearchCommand()
	{
		getItems().add(new TokenArgument(strings[41]));
	}

	@Override
	protected boolean apply(CommandContext context, ImapSession session, List params)
		   throws Exception
	{
		boolean cannotStore = FetchCommand2.sDebug;

		Mailbox mailbox = session.getSelectedMailbox();
		List    settings = new ArrayList();
		boolean not = false;
		List    ranges = null;

		// The single parsed argument is the raw token list; it is replaced by the regrouped args
		// list before any key is read.
		List<String> tokens = (List)params.get(0);
		List<String> args = new ArrayList();
		String s = null;
		for(String token : tokens) {
			// Collects a group: once a token passes the startsWith test, it and each following
			// token are joined with one space until the growing string passes the closing test.
			joinToken: {
				if(s != null) {
					s = s + ' ' + token;
					if(!cannotStore) {
						break joinToken;
					}
				}

				if(token.startsWith("")) {
					s = token;
				}
			}

			// Tokens outside a group go straight to args. A closed group is added once, with its
			// first char cut, and its last char cut too when it still passes the end test, e.g.
			// tokens x, y and z, opening at x and closing at z, give one argument built from "x y
			// z". A group still open after the last token is not added.
			collectToken: {
				if(s == null) {
					args.add(token);
					if(!cannotStore) {
						break collectToken;
					}
				}

				if(s.startsWith("") && s.endsWith("")) {
					s = s.substring(1);
					if(s.endsWith("")) {
						s = s.substring(0, s.length() - 1);
					}

					args.add(s);
					s = null;
				}
			}

			if(cannotStore) {
				break;
			}
		}

		params = args;
		// Each match replaces one entry with two; since both adds use the same index, the second
		// add ends up first, e.g. the strings[30] case yields strings[23] then strings[9]. pos
		// then moves onto the second inserted entry.
		for(int pos = 0; pos < params.size(); ++pos) {
			String upper = ((String)params.get(pos)).toUpperCase();
			if(upper.equals(strings[30])) {
				params.remove(pos);
				params.add(pos, strings[9]);
				params.add(pos, strings[23]);
			}
			else if(upper.equals(strings[28])) {
				params.remove(pos);
				params.add(pos, strings[31]);
				params.add(pos, strings[9]);
			}

			if(cannotStore) {
				break;
			}
		}

		Iterator iterator = params.iterator();
		while(iterator.hasNext()) {
			String key = (String)iterator.next();
			Setting setting = null;
			key = key.trim().toUpperCase();
			// Each key yields one Setting, changes the pending negation, ends the search early, or
			// is read as a sequence set; keys that need values pull them from the shared iterator,
			// so a missing value raises ListParseException.
			parseKey: {
				if(!key.equals(strings[3]) && !key.equals(strings[16]) && !key.equals(strings[40]) &&
				   !key.equals(strings[2]) && !key.equals(strings[9]) && !key.equals(strings[8])) {
					// These keys take one text value, read from the next argument.
					if(key.equals(strings[32]) || key.equals(strings[33]) || key.equals(strings[34]) ||
					   key.equals(strings[27]) || key.equals(strings[10]) || key.equals(strings[22]) ||
					   key.equals(strings[7])) {
						setting = new TextSetting();
						setting.setName(key);
						String value = readArgument(key, iterator);
						((TextSetting)setting).setText(value);
					}
					else if(!key.equals(strings[13]) && !key.equals(strings[21]) &&
							!key.equals(strings[17]) && !key.equals(strings[5]) &&
							!key.equals(strings[23])) {
						// This key takes the next two arguments, in order, as the first and second
						// values of the pair.
						if(key.equals(strings[35])) {
							PairSetting pairSetting = new PairSetting();
							pairSetting.setName(key);
							pairSetting.setFirst(readArgument(key, iterator));
							pairSetting.setSecond(readArgument(key, iterator));
							setting = pairSetting;
						}
						else if(key.equals(strings[37])) {
							// Both number keys parse the next argument with Long.parseLong, so a
							// non-numeric value throws NumberFormatException; kind is 1 here and
							// -1 for the other key.
							NumberSetting nsetting = new NumberSetting();
							nsetting.setName(key);
							nsetting.setKind(1);
							nsetting.setValue(Long.parseLong(readArgument(key, iterator)));
							setting = nsetting;
						}
						else if(key.equals(strings[20])) {
							NumberSetting nsetting = new NumberSetting();
							nsetting.setName(key);
							nsetting.setKind(-1);
							nsetting.setValue(Long.parseLong(readArgument(key, iterator)));
							setting = nsetting;
						}
						else {
							if(key.equals(strings[31])) {
								// Negation is held until the next key that yields a setting, so
								// two toggles in a row cancel, and keys read as sequence sets
								// leave it pending.
								not = !not;
								if(!cannotStore)
									break parseKey;
							}

							// These two cases reply OK and return at once, before the result line
							// is started, so no numbers are sent.
							if((key.equals(strings[24]) && !not) ||
							   (key.equals(strings[26]) && not)) {
								session.sendOk(this);
								return true;
							}

							// The date keys all use parseDate and differ only in level: -1 for
							// these two, 0 and 1 for the groups further on.
							if(key.equals(strings[11]) || key.equals(strings[25])) {
								Date date = parseDate(session, key, iterator);
								DateSetting dsetting = new DateSetting();
								dsetting.setName(key);
								dsetting.setLevel(-1);
								dsetting.setDate(date);
								setting = dsetting;
							}
							else if(!key.equals(strings[14]) && !key.equals(strings[19])) {
								if(!key.equals(strings[18]) && !key.equals(strings[38])) {
									if(key.equals(strings[15]) || key.equals(strings[12])) {
										// The FlagSetting is added without a name.
										setting = new FlagSetting();
									}
									else if(key.equals(strings[6])) {
										// This key's value becomes a RangeSetting passed into
										// filterByUids, whereas bare sequence sets only filter the
										// results afterwards.
										String value = readArgument(key, iterator);
										RangeList list = new RangeList(value);
										RangeSetting rsetting = new RangeSetting();
										rsetting.setRanges(list);
										setting = rsetting;
										setting.setName(key);
									}
									else if(!key.equals(strings[39]) || cannotStore) {
										if(key.equals(strings[36])) {
											// The value after this key is consumed and dropped,
											// and no setting is made.
											readArgument(key, iterator);
											if(!cannotStore)
												break parseKey;
										}

										// Any key not matched above is tried as a message set; all
										// sets are kept, and each one must match later. A parse
										// failure becomes a ListParseException naming the key.
										try {
											RangeList list = new RangeList(key);
											if(ranges == null)
												ranges = new ArrayList();

											ranges.add(list);
										}
										catch(Exception e) {
											throw new ListParseException(strings[4] + key + "");
										}
									}
									break parseKey;
								}

								Date date = parseDate(session, key, iterator);
								DateSetting dsetting = new DateSetting();
								dsetting.setName(key);
								dsetting.setLevel(0);
								dsetting.setDate(date);
								setting = dsetting;
							}
							else {
								Date date = parseDate(session, key, iterator);
								DateSetting dsetting = new DateSetting();
								dsetting.setName(key);
								dsetting.setLevel(1);
								dsetting.setDate(date);
								setting = dsetting;
							}
						}
					}
					else {
						// Keys in this group drop their first two chars to form the marker name
						// and start enabled, so a pending negation turns them off.
						setting = new MarkerSetting();
						setting.setName(key.substring(2));
						setting.setEnabled(true);
					}
				}
				else {
					// Keys in the first group become markers named after the key itself, with the
					// enabled state left as MarkerSetting starts it.
					setting = new MarkerSetting();
					setting.setName(key);
				}
			}

			// Flips the setting's enabled state once and clears the pending negation.
			if(not && setting != null) {
				not = false;
				setting.setEnabled(!setting.isEnabled());
			}

			if(setting != null)
				settings.add(setting);

			if(cannotStore)
				break;
		}

		// filterByUids returns UIDs as Long values; each is mapped back to its sequence number,
		// and -1 marks a UID missing from the message list, which is then skipped.
		List    list          = mailbox.filterByUids(settings);
		PrintWriter    writer        = session.getWriter();

		writer.print(strings[29]);

		for(int i = 0; i < list.size(); ++i) {
			long   uid   = ((Long)list.get(i)).longValue();
			int    index = mailbox.getMessageList().getNumberByUid(uid);

			// Every set must match: a single miss sets index to -1, e.g. sets covering 1 to 5 and
			// 4 to 9 let only 4 and 5 through.
			if(index != -1 && ranges != null) {
				for(int j = 0; j < ranges.size(); ++j) {
					Range range = (Range)ranges.get(j);
					if(!range.matches(index))
						index = -1;

					if(cannotStore)
						break;
				}
			}

			printNumber: {
				if(index != -1) {
					// The dispatched mark chooses UIDs for output, and sequence numbers are
					// printed otherwise, each after one space on the same line.
					if(context.isAuthenticated()) {
						writer.print(" " + uid);
						if(!cannotStore)
							break printNumber;
					}
					writer.print(" " + index);
				}
			}

			if(cannotStore)
				break;
		}

		// println ends the result line before the tagged OK.
		writer.println();

		session.sendOk(this);

		// When TNode.enabled is set, the shared flag becomes the negation of the value read at the
		// start, which changes how DeleteCommand, DeleteFolderCommand, DispatchCommand,
		// ReadDataCommand and this class behave on later calls.
		if(TNode.enabled)
			FetchCommand2.sDebug = !cannotStore;

		return true;
	}

	/**
	 * Takes the value after a key from the shared iterator, so each call moves the main loop past
	 * it; with no value left it raises ListParseException naming the key, and a value passing the
	 * endsWith test loses its last char.
	 */
	private String readArgument(String argument, Iterator iterator)
		   throws Exception
	{
		if(!iterator.hasNext())
			throw new ListParseException(strings[1] + argument);

		String value = (String)iterator.next();
		if(value != null && value.endsWith(""))
			value = value.substring(0, value.length() - 1);

		return value;
	}

	private Date parseDate(ImapSession session, String arg, Iterator iterator)
		   throws Exception
	{
		Date date = null;

		String value = readArgument(arg, iterator);

		// A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared;
		// dates are read with Locale.US in the user's time zone from the listener, and
		// parse(String) may leave trailing text unused.
		DateFormat format = new SimpleDateFormat(strings[0], Locale.US);
		format.setTimeZone(session.getListener().getTimeZone(session.getUserName()));

		try {
			date = format.parse(value);
		}
		catch(ParseException e) {
			// The parse error is logged and rethrown as a ListParseException that carries its
			// message.
			Log.logErrorAtLevel(31, e);
			throw new ListParseException(e.getMessage());
		}

		return date;
	}

	@Override
	public boolean isRepeatable()
	{
		return false;
	}

	private static char[] prepareChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2)
			chars[0] ^= 7;

		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int length = c.length;
		for(int i = 0; length > i; ++i) {
			char ch = 7;
			switch(i % 5) {
				case 0:
					ch = 99;
					break;
				case 1:
					ch = 50;
					break;
				case 2:
					ch = 13;
					break;
				case 3:
					ch = 72;
					break;
			}

			c[i] = (char)(c[i] ^ ch);
		}

		return (new String(c)).intern();
	}
}
