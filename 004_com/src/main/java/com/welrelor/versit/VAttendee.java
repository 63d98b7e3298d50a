/*
 * Models one calendar attendee: address, role, participation status, RSVP flag, delivery mode,
 * delegate and common name. An instance is built from a parsed content line in one of two dialects
 * chosen by the isVersit10 flag, from explicit values, or from the '#'-separated form that
 * writeToString produces and readFromString parses. toVProperty turns the attendee back into a
 * content line for the chosen dialect. Every property name, parameter name and parameter value is
 * taken by index from the static strings table, which is filled when the class loads.
 */
package com.welrelor.versit;

import com.welrelor.util.Resolver;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TextUtils;

import java.io.Serializable;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Comparable is used in its raw form, so compareTo takes an Object and casts it;
 * StringSerializable is served by writeToString, readFromString and stringSerializableFactory.
 */
public class VAttendee implements StringSerializable, Comparable, Serializable {
	/**
	 * Stored lowercased by setAddress and may hold more than a bare address, because getAddress
	 * parses it as an internet address.
	 */
	private String fullAddress;

	public String getFullAddress() {
		return this.fullAddress;
	}

	public String getAddress() {
		try {
			InternetAddress addy = new InternetAddress(this.fullAddress);
			return addy.getAddress().toLowerCase();
		} catch (AddressException ex) {
			return this.fullAddress;
		}
	}

	/**
	 * Lowercases the whole string, including any display name, so address must not be null.
	 */
	public void setAddress(String address) {
		this.fullAddress = address.toLowerCase();
	}

	private int role;

	/**
	 * The content-line constructor sets this mode; every other constructor presets
	 * DELIVERY_MODE_ICAL.
	 */
	public static final int DELIVERY_MODE_DONOTCHANGE = -1;

	public static final int DELIVERY_MODE_ICAL = 0;

	public static final int DELIVERY_MODE_TEXT = 1;

	public static final int DELIVERY_MODE_NONE = 2;

	/**
	 * Role codes start at 1, so the int default 0 matches none of them and falls to the default
	 * branches of toVProperty.
	 */
	public static final int ROLE_REQ_PARTICIPANT = 1;

	public static final int ROLE_OPT_PARTICIPANT = 2;

	public static final int ROLE_NON_PARTICIPANT = 3;

	public static final int ROLE_ORGANIZER = 4;

	public int getRole() {
		return this.role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	private int status;

	/**
	 * Status codes run from 1 to 7; values that are missing or not recognised on parse become
	 * STATUS_NEEDS_ACTION.
	 */
	public static final int STATUS_NEEDS_ACTION = 1;

	public static final int STATUS_ACCEPTED = 2;

	public static final int STATUS_DECLINED = 3;

	public static final int STATUS_TENTATIVE = 4;

	public static final int STATUS_DELEGATED = 5;

	public static final int STATUS_COMPLETED = 6;

	public static final int STATUS_IN_PROCESS = 7;

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	private boolean rsvp;

	public boolean getRsvp() {
		return this.rsvp;
	}

	public void setRsvp(boolean rsvp) {
		this.rsvp = rsvp;
	}

	/**
	 * DELIVERY_MODE_ICAL is set first but readFromString overwrites it from the fifth field;
	 * malformed data raises IllegalArgumentException or NumberFormatException.
	 */
	public VAttendee(String data) {
		deliveryMode = DELIVERY_MODE_ICAL;
		this.readFromString(data);
	}

	public VAttendee(ContentLine line, boolean isVersit10) {
		deliveryMode = DELIVERY_MODE_ICAL;
		if (isVersit10) {
			// In this dialect the property name alone can mark the organizer; otherwise the role
			// parameter is uppercased and matched, and a missing or unknown value means required
			// participant.
			if (line.getName().equalsIgnoreCase(strings[5])) {
				setRole(ROLE_ORGANIZER);
			} else {
				NameValuePair role = line.getParameter(strings[1]);
				if (role == null) {
					setRole(ROLE_REQ_PARTICIPANT);
				} else {
					String r = role.getValue().toUpperCase();
					if (r.equals(strings[25])) {
						setRole(ROLE_OPT_PARTICIPANT);
					} else if (r.equals(strings[3])) {
						setRole(ROLE_NON_PARTICIPANT);
					} else {
						setRole(ROLE_REQ_PARTICIPANT);
					}
				}
			}
			// RSVP is true only on an exact, case-sensitive match, unlike role and status, which
			// are uppercased before comparison.
			NameValuePair type = line.getParameter(strings[20]);
			if (type == null) {
				setRsvp(false);
			} else {
				setRsvp(type.getValue().equals(strings[13]));
			}

			NameValuePair stat = line.getParameter(strings[15]);
			if (stat == null) {
				setStatus(STATUS_NEEDS_ACTION);
			} else {
				String s = stat.getValue().toUpperCase();
				if (s.equals(strings[14])) {
					setStatus(STATUS_ACCEPTED);
				} else if (s.equals(strings[11])) {
					setStatus(STATUS_DECLINED);
				} else if (s.equals(strings[16])) {
					setStatus(STATUS_TENTATIVE);
				} else if (s.equals(strings[19])) {
					setStatus(STATUS_DELEGATED);
				} else if (s.equals(strings[6])) {
					setStatus(STATUS_COMPLETED);
				} else if (s.equals(strings[2])) {
					setStatus(STATUS_IN_PROCESS);
				} else {
					setStatus(STATUS_NEEDS_ACTION);
				}

			}

			// The delegate is read only for delegated status; a missing parameter gets a default
			// from the table, and when the value starts with strings[22] (compared
			// case-insensitively) its first seven characters are dropped.
			if (getStatus() == STATUS_DELEGATED) {
				String delegatedTo = line.getParameterValue(strings[28]);
				if (delegatedTo == null) {
					delegatedTo = strings[27];
				}

				if (delegatedTo.toUpperCase().startsWith(strings[22])) {
					delegatedTo = delegatedTo.substring(7);
				}
				setDelegatedTo(delegatedTo);
			}

			// The line value must be a String or the cast throws ClassCastException; the same
			// seven-character prefix is removed before setAddress lowercases it.
			String address = (String) line.getValue();

			if (address.toUpperCase().startsWith(strings[22])) {
				address = address.substring(7);
			}
			setAddress(address);

			NameValuePair cn = line.getParameter(strings[29]);
			if (cn != null) {
				setCn(cn.getValue());
			}
			// Parsed attendees get DONOTCHANGE instead of the ICAL default the constructor set at
			// its start.
			setDeliveryMode(DELIVERY_MODE_DONOTCHANGE);
		} else {
			// Here only two role values map to organizer and everything else becomes required
			// participant, so optional and non-participant roles are not told apart on read.
			NameValuePair role = line.getParameter(strings[1]);
			if (role == null) {
				setRole(ROLE_REQ_PARTICIPANT);
			} else {
				String r = role.getValue().toUpperCase();
				if (r.equals(strings[5]) || r.equals(strings[30])) {
					setRole(ROLE_ORGANIZER);
				} else {
					setRole(ROLE_REQ_PARTICIPANT);
				}
			}
			// This dialect compares RSVP against strings[10] rather than strings[13].
			NameValuePair type = line.getParameter(strings[20]);
			if (type == null) {
				setRsvp(false);
			} else {
				setRsvp(type.getValue().equals(strings[10]));
			}

			// Status uses a different parameter name in this dialect, and two values both map to
			// accepted.
			NameValuePair stat = line.getParameter(strings[4]);
			if (stat == null) {
				setStatus(STATUS_NEEDS_ACTION);
			} else {
				String s = stat.getValue().toUpperCase();
				if (s.equals(strings[32])) {
					setStatus(STATUS_NEEDS_ACTION);
				} else if (s.equals(strings[11])) {
					setStatus(STATUS_DECLINED);
				} else if (s.equals(strings[16])) {
					setStatus(STATUS_TENTATIVE);
				} else if (s.equals(strings[19])) {
					setStatus(STATUS_DELEGATED);
				} else if (s.equals(strings[6])) {
					setStatus(STATUS_COMPLETED);
				} else if (s.equals(strings[2])) {
					setStatus(STATUS_IN_PROCESS);
				} else if (s.equals(strings[31]) || s.equals(strings[14])) {
					setStatus(STATUS_ACCEPTED);
				} else {
					setStatus(STATUS_NEEDS_ACTION);
				}

			}

			if (getStatus() == STATUS_DELEGATED) {
				String delegatedTo = line.getParameterValue(strings[28]);
				if (delegatedTo == null) {
					delegatedTo = strings[27];
				}
				if (delegatedTo.toUpperCase().startsWith(strings[22])) {
					delegatedTo = delegatedTo.substring(7);
				}
				setDelegatedTo(delegatedTo);
			}
			String address = (String) line.getValue();
			if (address.toUpperCase().startsWith(strings[22])) {
				address = address.substring(7);
			}
			setAddress(address);

			NameValuePair cn = line.getParameter(strings[29]);
			if (cn != null) {
				setCn(cn.getValue());
			}
			
			setDeliveryMode(DELIVERY_MODE_DONOTCHANGE);
		}
	}

	/**
	 * cn and delegatedTo stay null with this constructor.
	 */
	public VAttendee(int role, int status, boolean rsvp, String address) {
		deliveryMode = DELIVERY_MODE_ICAL;
		this.setRole(role);
		this.setStatus(status);
		this.setRsvp(rsvp);
		this.setAddress(address);
	}

	/**
	 * Builds the content line for the chosen dialect; cn and delegatedTo are not written in either
	 * branch, so they do not survive a parse-and-write cycle.
	 */
	ContentLine toVProperty(boolean isVersit10) {

		ContentLine cl;
		// An organizer gets its own property name and no role parameter; any other role gets
		// property strings[24] with a role value, where unknown roles take strings[7].
		if (isVersit10) {
			if (role == ROLE_ORGANIZER) {
				cl = new ContentLine(strings[5]);
			} else {
				cl = new ContentLine(strings[24]);

				String role;
				switch (this.getRole()) {
				case ROLE_OPT_PARTICIPANT:
					role = strings[25];
					break;
				case ROLE_NON_PARTICIPANT:
					role = strings[3];
					break;
				default:
					role = strings[7];
					break;
				}
				cl.addParameter(strings[1], role);
			}

			String status;
			switch (this.getStatus()) {
			case STATUS_ACCEPTED:
				status = strings[14];
				break;
			case STATUS_DECLINED:
				status = strings[11];
				break;
			case STATUS_TENTATIVE:
				status = strings[16];
				break;
			case STATUS_DELEGATED:
				status = strings[19];
				break;
			case STATUS_COMPLETED:
				status = strings[6];
				break;
			case STATUS_IN_PROCESS:
				status = strings[2];
				break;
			default:
				status = strings[8];
				break;
			}
			cl.addParameter(strings[15], status);

			cl.addParameter(strings[20], (this.rsvp ? strings[13]
					: strings[21]));

			// The value is strings[22] followed by the bare address from getAddress.
			cl.setValue(new StringBuffer()
					.append(strings[22]).append(getAddress())
					.toString());

		} else {
			// This dialect always uses property strings[24] and adds a strings[23] parameter per
			// role; organizer and required participant share strings[17], and an unknown role adds
			// no strings[23] parameter at all.
			cl = new ContentLine(strings[24]);

			String role;
			switch (this.getRole()) {
			case ROLE_ORGANIZER:
				cl.addParameter(strings[23], strings[17]);
				role = strings[5];
				break;
			case ROLE_OPT_PARTICIPANT:
				cl.addParameter(strings[23], strings[12]);
				role = strings[24];
				break;
			case ROLE_NON_PARTICIPANT:
				cl.addParameter(strings[23], strings[18]);
				role = strings[24];
				break;
			case ROLE_REQ_PARTICIPANT:
				cl.addParameter(strings[23], strings[17]);
				role = strings[24];
				break;
			default:
				role = strings[7];
				break;
			}
			cl.addParameter(strings[1], role);

			String status;
			switch (this.getStatus()) {
			case STATUS_ACCEPTED:
				status = strings[14];
				break;
			case STATUS_DECLINED:
				status = strings[11];
				break;
			case STATUS_TENTATIVE:
				status = strings[16];
				break;
			case STATUS_DELEGATED:
				status = strings[19];
				break;
			case STATUS_COMPLETED:
				status = strings[6];
				break;
			case STATUS_IN_PROCESS:
				status = strings[2];
				break;
			default:
				status = strings[8];
				break;
			}
			cl.addParameter(strings[4], status);

			cl.addParameter(strings[20], (this.rsvp ? strings[10]
					: strings[9]));

			// Unlike the other branch, the bare address is written with no prefix.
			cl.setValue(getAddress());
		}

		return cl;
	}

	public String writeToString() {
		StringBuffer buf = new StringBuffer();
		buf.append(strings[0]);
		buf.append(this.getFullAddress());
		buf.append('#');
		buf.append(this.getRole());
		buf.append('#');
		buf.append(this.getStatus());
		buf.append('#');
		buf.append(this.getRsvp());
		buf.append('#');
		buf.append(this.getDeliveryMode());
		buf.append('#');
		if (this.getDelegatedTo() == null) {
			buf.append('.');
		} else {
			buf.append(this.getDelegatedTo());
		}
		return buf.toString();
	}

	/**
	 * Accepts exactly seven tokens whose first token is empty; any other shape throws
	 * IllegalArgumentException with the data appended. Boolean.valueOf makes any rsvp text other
	 * than "true", in any case, false, and an empty seventh token clears the delegate.
	 */
	public void readFromString(String data) {
		String[] toks = TextUtils.tokenize(data, '#');
		if (toks.length == 7 && toks[0].equals("")) {
			this.setAddress(toks[1]);
			this.setRole(Integer.parseInt(toks[2]));
			this.setStatus(Integer.parseInt(toks[3]));
			this.setRsvp(Boolean.valueOf(toks[4]).booleanValue());
			this.setDeliveryMode(Integer.parseInt(toks[5]));
			if (toks[6].equals("")) {
				this.setDelegatedTo(null);
			} else {
				this.setDelegatedTo(toks[6]);
			}
		} else {
			throw new IllegalArgumentException(strings[26] + data);
		}
	}

	public int compareTo(Object compare) {
		VAttendee att = (VAttendee) compare;
		if (this.getAddress().equals(att.getAddress())) {
			return 0;
		} else {
			if (this.getRole() == ROLE_ORGANIZER
					&& att.getRole() != ROLE_ORGANIZER) {
				return -1;
			}
			if (att.getRole() == ROLE_ORGANIZER
					&& this.getRole() != ROLE_ORGANIZER) {
				return 1;
			}
			return this.getAddress().compareToIgnoreCase(att.getAddress());
		}
	}

	/**
	 * Rebuilds an attendee from its string form through the String constructor.
	 */
	public static Resolver stringSerializableFactory = new Resolver() {
		public Object resolve(String data) {
			return new VAttendee(data);
		}
	};

	/**
	 * Holds one of the DELIVERY_MODE constants; only readFromString and setDeliveryMode change it
	 * after construction.
	 */
	private int deliveryMode;

	public int getDeliveryMode() {
		return this.deliveryMode;
	}

	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	/**
	 * Filled on parse only when status is delegated, or from the sixth field of the string form.
	 */
	private String delegatedTo;

	public String getDelegatedTo() {
		return this.delegatedTo;
	}

	public void setDelegatedTo(String delegatedTo) {
		this.delegatedTo = delegatedTo;
	}

	/**
	 * Set only from a content-line parameter; neither writeToString nor toVProperty outputs it.
	 */
	private String cn;

	public String getCn() {
		return this.cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	// XOR-obfuscated string table, decoded when the class is loaded
	private static String[] strings;
	static {
		// Entries are referenced by position throughout the class, so their order must be kept;
		// each one passes through toKeyChars and then decodeString.
		strings = new String[] {
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")), 
			decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars(""))
		};
	}

	/**
	 * Copies the string into a char array; for arrays shorter than two characters the first
	 * character is XORed with '@'.
	 */
	private static char[] toKeyChars(String s) {
		char ac[] = s.toCharArray();
		if (ac.length < 2) {
			ac[0] ^= '@';
		}
		return ac;
	}

	/**
	 * XORs each character in place with a key chosen by position modulo 5 (30, 37, 32, 85, 64), so
	 * position 6 uses 37, then interns the result so equal entries share one instance.
	 */
	private static String decodeString(char ac[]) {
		char ac1[] = ac;
		for (int i = 0, l = ac1.length; i < l; i++) {
			char ch = ac1[i];
			int nibble;
			switch (i % 5) {
			case 0:
				nibble = 30;
				break;

			case 1:
				nibble = 37;
				break;

			case 2:
				nibble = 32;
				break;

			case 3:
				nibble = 85;
				break;

			default:
				nibble = 64;
				break;
			}
			ac1[i] = (char) (ch ^ nibble);
		}

		return (new String(ac1)).intern();
	}
}
