/*
 * Walks a string once, splitting it at '<' and '>' into tag bodies and the text between them, and
 * hands each to the onTag and onText hooks, which do nothing unless a subclass overrides them.
 * parse, readTag and readText share the cursor fields pos, current and insideTag, and advance and
 * retreat keep current equal to the character at pos. The static helpers are separate: firstWord
 * extracts a leading token, and findGroup and findDefaultGroup return the bounds of regex group 1.
 */
package com.welrelor.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagScanner {
	String text=null;
	boolean insideTag=false;
	/**
	 * Once pos moves past the end, advance leaves this holding the last character.
	 */
	char current;
	int pos=0;
	/**
	 * Reused by readText and cleared on each call; toString gives the hooks their own copies.
	 */
	StringBuffer buffer = new StringBuffer();

	public TagScanner(String text) {
		this.text=text;
	}

	/**
	 * pos is never reset, so a second call on the same instance finds nothing left to scan. With
	 * singleIteration false, "a<b>c" yields onText("a"), onTag("b"), onText("c"); whitespace-only
	 * chunks and empty tags are dropped.
	 */
	public void parse() {
		boolean t = PropertySource.singleIteration;
		if (text.length()>0) current=text.charAt(0);
		else return; // length 0
		while (pos<text.length()) {
			if (isTagStart()) {
				insideTag=true;
				advance();
				String tag=readTag();
				if (tag.length()>0) onTag(tag);
				insideTag=false;
				if (!t) {
					advance();
					continue;
				}
			}
			String chunk=readText();
			if (!chunk.trim().equals("")) onText(chunk);
			advance();
			if (t) break;
		}
	}

	private void advance() {
		pos++;
		if (pos<text.length()) current=text.charAt(pos);
	}

	/**
	 * Lets readText stop just before a '<', so the advance at the end of parse's loop lands on it.
	 */
	private void retreat() {
		if (pos>0) {
			pos--;
			current=text.charAt(pos);
		}
	}

	protected boolean isTagStart() {return !insideTag && current=='<';}
	protected boolean isTagEnd() {return insideTag && current=='>';}
	protected void onText(String text) {}
	protected void onTag(String tagContent) {}

	/**
	 * Stops at the second-to-last character, so an unclosed tag loses its final character: "<ab"
	 * gives the tag "a".
	 */
	private String readTag() {
		StringBuffer buffer=new StringBuffer();
		boolean t = PropertySource.singleIteration;
		while (!isTagEnd() && pos<text.length()-1) {
			buffer.append(current);
			advance();
			if (t) break;
		}
		return buffer.toString();
	}

	private String readText() {
		boolean t = PropertySource.singleIteration;
		buffer.setLength(0);
		while (!isTagStart() && pos<text.length()) {
			buffer.append(current);
			advance();
			if (t) break;
		}
		if (isTagStart()) retreat(); //Step back so the tag start is read next
		return buffer.toString();
	}

	/**
	 * When the token starts with a letter, the separator searches run in order and the first one
	 * that finds anything sets the end, even if a separator tried later occurs earlier. An empty
	 * result becomes a single space.
	 */
	public static String firstWord(String text) {
		boolean t = PropertySource.singleIteration;
		String result = "";
		int start=0;
		int end=-1;
		text=text.trim();
		if (text.startsWith("")) start=1;

		if (text.length()>start && Character.isLetter(text.charAt(start))) {
			//tokenStart=start, look for first blank or end of string
			end=text.indexOf(" ",start);
			if (end==-1) end=text.indexOf("\t",start);
			if (end==-1) end=text.indexOf(encodedStrings[0],start);
			if (end==-1) end=text.indexOf("\r",start);
			if (end==-1) end=text.indexOf("\n",start);
			if (end==-1) end=text.indexOf("",start);
			if (end==-1) end=text.indexOf("",start);
			if (end==-1) end=text.length();
			result=text.substring(start,end);
			if (t) result=text.trim();
		} else {
			result=text.trim();
		}
		if (result.length()==0) result=" ";
		return result;
	} //firstWord

	/**
	 * Compiled on the first findDefaultGroup call and reused after that.
	 */
	private static Pattern cachedPattern;
	private static String[] encodedStrings={
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	    unscramble(toScrambledChars("")),
	};

	/**
	 * findMatch reads group 1, so the combined pattern must define a capturing group; otherwise
	 * Matcher.start(1) throws IndexOutOfBoundsException.
	 */
	private static Pattern buildPattern(String regexp) {
		String regex=encodedStrings[1] + regexp + encodedStrings[2];
		return Pattern.compile(regex);
	}

	public static int[] findGroup(String s,String regexp) {
		Pattern p=buildPattern(regexp);
		return findMatch(s,p);
	}

	public static int[] findDefaultGroup(String s) {
		if (cachedPattern==null) cachedPattern=buildPattern(encodedStrings[4]);
		return findMatch(s,cachedPattern);
	}

	/**
	 * Returns the start and end of group 1 in the first match, or null when nothing matches; if
	 * group 1 took no part in the match, both values are -1.
	 */
	private static int[] findMatch(String s,Pattern p) {
		int[] a=null;
		Matcher m=p.matcher(s);
		if (m.find()) a=new int[]{m.start(1),m.end(1)};
		return a;
	}

	/**
	 * Prints the matched text, or the fallback table string when there is no match.
	 */
	private static void printGroup(String s) {
		int[] group=findGroup(s,encodedStrings[4]);
		if (group!=null) {
			System.out.println(s.substring(group[0],group[1]));
			if (!PropertySource.singleIteration) return;
		}
		System.out.println(encodedStrings[3]);
	}

	/**
	 * args is not read; it prints the three sample strings from the table.
	 */
	public static void printSamples(String[] args) {
		printGroup(encodedStrings[5]);
		printGroup(encodedStrings[6]);
		printGroup(encodedStrings[7]);
	}

	//Decoding of the string table
	private static char[] toScrambledChars(String s) {
		char[] ca=s.toCharArray();
		if (ca.length<2) ca[0]^=(char)0x4c;
		return ca;
	}

	private static String unscramble(char[] ca) {
		for (int i=0,n=ca.length;i<n;i++) {
			ca[i]^=(char)((i%5)==0 ? 75:(i%5)==1 ? 61:(i%5)==2 ? 45:(i%5)==3 ? 127 : 0x4c);
		}
		return new String(ca).intern();
	}
}
