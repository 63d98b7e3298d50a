/*
 * Tree node for a user class, holding its granted permission keys in a map used as a set. A static
 * table pairs each key with an English label and seeds DEFAULT, which grants every key. Instances
 * can be written out with toPermissionString and rebuilt from that text by the two-argument
 * constructor.
 */
package com.welrelor.freedom.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import com.welrelor.freedom.bootstrap.Messages;

/**
 * A user class with a set of granted permission keys.
 */
public class UserPermissions extends TreeNode
{
	/** The default class with everything enabled. */
	public static final UserPermissions DEFAULT;
	public static final String NORMAL_NAME = "Normal";
	/**
	 * Passed as the node id of DEFAULT.
	 */
	public static final long VERSION = 89L;
	
	/**
	 * Each row is a key and its English label; the static block below derives PERMISSION_KEYS and
	 * the label map from it, so a new row is granted by DEFAULT automatically.
	 */
	public static final String[][] PERMISSION_TABLE = {
		{ "use_messenger", "Use messenger" },
		{ "use_email", "Use email" },
		{ "use_files", "Use files" },
		{ "use_messageboards", "Use messageboards" },
		{ "use_calendars", "Use calendars" },
		{ "use_contacts", "Use contacts" },
		{ "share_object", "Share objects" },
		{ "create_mail_folder", "Create mail folder" },
		{ "edit_mail_filter", "Edit filters" },
		{ "use_external_pop3", "Access external POP3 accounts" },
		{ "send_emailoutside", "Send emails outside (does not limit SMTP)" },
		{ "create_file_root", "Create base file folder" },
		{ "create_message_board", "Create message board" },
		{ "my_calendar", "Personal calendar" },
		{ "create_calendar", "Create calendar" },
		{ "create_contact_folder", "Create contact folder" },
		{ "edit_preferences", "Edit preferences" },
		{ "change_password", "Change password" },
		{ "learn_antispam", "Learn spam" }
	};
	public static final String[] PERMISSION_KEYS;
	/**
	 * Must stay declared above the static block: static initializers run in text order, and the
	 * block fills this map.
	 */
	private static HashMap LABELS = new HashMap();
	static {
		PERMISSION_KEYS = new String[PERMISSION_TABLE.length];
		for (int i = 0; i < PERMISSION_TABLE.length; i++)
		{
			LABELS.put(PERMISSION_TABLE[i][0], PERMISSION_TABLE[i][1]);
			PERMISSION_KEYS[i] = PERMISSION_TABLE[i][0];
		}
		// Built last, after PERMISSION_KEYS is filled, so DEFAULT grants all 19 keys.
		DEFAULT = new UserPermissions(VERSION, NORMAL_NAME, PERMISSION_KEYS);
	}
	public static final String USER_PERMISSION_KEY = "userpermission";
	public static final String USER_CLASS_KEY = "userclass";
	
	public static String labelFor(String key)
	{
		// Returns null for a key not in the table.
		return (String)LABELS.get(key);
	}
	
	/** Set of flags. */
	private HashMap granted = new HashMap();
	
	/**
	 * These constants repeat the table keys one for one, so callers can test them with has.
	 */
	public final static String SEND_EMAIL_OUTSIDE = "send_emailoutside";
	public final static String LEARN_ANTISPAM = "learn_antispam";
	public final static String USE_MESSAGEBOARDS = "use_messageboards";
	public final static String USE_CONTACTS = "use_contacts";
	public final static String USE_FILES = "use_files";
	public final static String USE_MESSENGER = "use_messenger";
	public final static String USE_CALENDARS = "use_calendars";
	public final static String EDIT_PREFERENCES = "edit_preferences";
	public final static String EDIT_MAIL_FILTER = "edit_mail_filter";
	public final static String CREATE_MAIL_FOLDER = "create_mail_folder";
	public final static String CHANGE_PASSWORD = "change_password";
	public final static String CREATE_MESSAGE_BOARD = "create_message_board";
	public final static String CREATE_CONTACT_FOLDER = "create_contact_folder";
	public final static String CREATE_FILE_ROOT = "create_file_root";
	public final static String USE_EXTERNAL_POP3 = "use_external_pop3";
	public final static String SHARE_OBJECT = "share_object";
	public final static String CREATE_CALENDAR = "create_calendar";
	public final static String MY_CALENDAR = "my_calendar";
	public final static String USE_EMAIL = "use_email";
	
	/** Summarizes the node id and the granted keys in a comma separated string. */
	public String toPermissionString()
	{
		StringBuffer sb = new StringBuffer();
		// Example: content 89 with use_email and use_files granted gives "89,use_email,use_files",
		// with keys in HashMap order; no grants gives "89".
		sb.append(Long.toString(getContent()));
		for (Iterator it = granted.keySet().iterator(); it.hasNext();)
		{
			sb.append(',');
			sb.append((String)it.next());
		}
		return sb.toString();
	}
	
	public void revoke(String key)
	{
		granted.remove(key);
	}
	
	public void grant(String key)
	{
		// The key maps to itself; granting it twice leaves one entry.
		granted.put(key, key);
	}
	
	public boolean has(String key)
	{
		return granted.containsKey(key);
	}
	
	public String resolveName(String language)
	{
		// The language goes first, USER_CLASS_KEY second, and the node name is passed as the
		// default.
		return Messages.lookupOrDefault(language, USER_CLASS_KEY, getName2());
	}
	
	/**
	 * Creates a user class with the given node id, name
	 * and granted keys.
	 */
	public UserPermissions(long u, String name, String[] keys)
	{
		super(name);
		// Duplicate keys collapse into one entry; the node id is set after the grants.
		int l = keys.length;
		for (int i = 0; i < l; i++)
			granted.put(keys[i], keys[i]);
		setNodeId(u);
	}
	
	/**
	 * Parses a string as made by toPermissionString():
	 * the node id followed by the granted keys.
	 */
	public UserPermissions(String name, String permissions)
	{
		super(name);
		// The tokenizer drops empty fields, so "89,,use_email" yields two tokens; an empty string
		// leaves the node id unset and grants nothing.
		StringTokenizer stk = new StringTokenizer(permissions, ",", false);
		boolean first = true;
		while (stk.hasMoreTokens())
		{
			String token = stk.nextToken();
			if (first)
			{
				// The first token must be a decimal long; otherwise Long.parseLong throws
				// NumberFormatException.
				setNodeId(Long.parseLong(token));
				first = false;
				continue;
			}
			granted.put(token, token);
		}
	}
}
