/*
 * Holds one calendar attendee: address, role, status, RSVP flag, delivery mode, delegate and
 * common name, with role and status kept as the int constants declared below. Instances come from
 * a '#'-separated string (readFromString, also used by the String constructor and
 * stringSerializableFactory), from a Property read in one of two layouts chosen by a boolean, or
 * from explicit values. toVProperty and writeToString turn an attendee back into a Property or a
 * string, and compareTo orders attendees with the organizer first. Every literal token that
 * parsing and writing match or emit is taken by index from the static strings table, built when
 * the class is initialized.
 */
package com.welrelor.versit;

import com.welrelor.util.Resolver;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.StringUtil;

import java.io.Serializable;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * The representation of a VCalendar attendee. An attendee is the person attending the meeting described by the
 * contaning VCalendar component.
 */
public class VAttendee implements StringSerializable, Comparable, Serializable {

    /**
     * The full address of the attendee. Could be either an RFC822 address or a local address.
     */
    private String fullAddress;

    /**
     * The role of the attendee. One of VAttendee.ROLE_REQ_PARTICIPANT [default], VAttendee.ROLE_OPT_PARTICIPANT,
     * VAttendee.ROLE_NON_PARTICIPANT, VAttendee.ROLE_ORGANIZER
     */
    private int role;

    /**
     * The status of the attendee. One of VAttendee.STATUS_NEEDS_ACTION [default], VAttendee.STATUS_ACCEPTED,
     * VAttendee.STATUS_DECLINED, VAttendee.STATUS_TENTATIVE, VAttendee.STATUS_DELEGATED, VAttendee.STATUS_COMPLETED,
     * VAttendee.STATUS_IN_PROCESS.
     */
    private int status;

    /**
     * Whether the VAttendee wants notification. Default false. */
    private boolean rsvp;

    // Additional parameters
    private int deliveryMode = DELIVERY_MODE_ICAL;

    /**
     * Set by the Property constructor only when the status maps to STATUS_DELEGATED, or through
     * setDelegatedTo and readFromString; null means no delegate, and writeToString emits '.' in
     * that case.
     */
    private String delegatedTo;

    /**
     * Common name, filled from a Property parameter when present; neither writeToString nor
     * toVProperty outputs it, so it is lost in a string round trip.
     */
    private String cn;

    /**
     * Transient, so Java serialization does not keep it and a deserialized attendee reads false;
     * writeToString does not carry it either.
     */
    private transient boolean isResource;

    /**
     * DELIVERY_MODE_DONOTCHANGE is what the Property constructor stores; the other constructors
     * keep the field's DELIVERY_MODE_ICAL default unless readFromString supplies a value.
     */
    public static final int DELIVERY_MODE_DONOTCHANGE = -1;
    public static final int DELIVERY_MODE_ICAL = 0;
    public static final int DELIVERY_MODE_TEXT = 1;
    public static final int DELIVERY_MODE_NONE = 2;

    /**
     * Role and status codes start at 1; the switches in toVProperty send any other int, including
     * 0, to their default branch.
     */
    public static final int ROLE_REQ_PARTICIPANT = 1;
    public static final int ROLE_OPT_PARTICIPANT = 2;
    public static final int ROLE_NON_PARTICIPANT = 3;
    public static final int ROLE_ORGANIZER = 4;
    public static final int STATUS_NEEDS_ACTION = 1;
    public static final int STATUS_ACCEPTED = 2;
    public static final int STATUS_DECLINED = 3;
    public static final int STATUS_TENTATIVE = 4;
    public static final int STATUS_DELEGATED = 5;
    public static final int STATUS_COMPLETED = 6;
    public static final int STATUS_IN_PROCESS = 7;


    /**
     * Creates VAttendee objects from their string representation.
    */
    public static Resolver stringSerializableFactory = new Resolver() {
        // Hands the string to the String constructor, so malformed input surfaces here as the
        // IllegalArgumentException thrown by readFromString.
        public Object lookup(String local) {
            return new VAttendee(local);
        }
    };

    public String getFullAddress() {
        // When fullAddress is null or blank per StringUtil.isNullOrBlank, the table entry
        // strings[33] is returned instead, so writeToString never appends null here.
        return StringUtil.isNullOrBlank(fullAddress) ? strings[33] : fullAddress;
    }

    /**
     * Get the address of the attendee
     */
    public String getAddress() {
        InternetAddress ia;
        // Address is held here as either RFC822 or a local format
        try {
            // For a display name followed by an angle-bracketed address, a successful parse lets
            // getAddress below return only the bracketed part, lowercased.
            ia = new InternetAddress(fullAddress);
        }
        catch (AddressException e) {
            // Could be a local address which is not accepted by InternetAddress
            return fullAddress;
        }

        // Lowercasing makes compareTo's equality check case-insensitive for parsable addresses;
        // the fallback above returns fullAddress as stored, which setAddress has already
        // lowercased.
        return ia.getAddress().toLowerCase();
    }

    /**
     * Sets the address of the attendee
     * @param address the address of the attendee
     */
    public void setAddress(String address) {
        // The whole string, display name included, is lowercased; a null argument throws
        // NullPointerException from toLowerCase.
        fullAddress = address.toLowerCase();
    }

    /**
     * Get the role of the attendee. @see VAttendee.ROLE_REQ_PARTICIPANT etc
     */
    public int getRole() {
        return role;
    }

    /**
     * Set the role of the attendee. @see VAttendee.ROLE_REQ_PARTICIPANT etc
     */
    public void setRole(int role) {
        this.role = role;
    }

    /**
     * Get the status of the attendee. @see VAttendee.STATUS_NEEDS_ACTION etc
     */
    public int getStatus() {
        return status;
    }

    /**
     * Set the status of the attendee. @see VAttendee.STATUS_NEEDS_ACTION etc
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Get whether this VAttendee wants notification
     */
    public boolean getRsvp() {
        return rsvp;
    }

    /**
     * Set whether this VAttendee wants notification
     */
    public void setRsvp(boolean rsvp) {
        this.rsvp = rsvp;
    }

    /**
     * Creates an attendee from its String representation.
     */
    public VAttendee(String local) {
        // All fields come from the serialized form; input that readFromString rejects makes
        // construction fail with IllegalArgumentException.
        readFromString(local);
    }

    /**
     * Creates an attendee from a Property.
     */
    public VAttendee(Property p, boolean IETF) {

        // Both branches set role, RSVP and status from parameters of p but with different keys and
        // tokens; the true branch takes the organizer role from the property name, the false
        // branch from the value of the strings[26] parameter.
        if (IETF) {
            // Organiser
            if (p.getName().equalsIgnoreCase(strings[25])) {
                setRole(ROLE_ORGANIZER);
            }
            else {
                // Role
                NameValuePair nvp = p.getParam(strings[26]);
                if (nvp == null) {
                    setRole(ROLE_REQ_PARTICIPANT);
                }
                else {
                    // Uppercasing makes the match case-insensitive only as far as the table
                    // entries are upper case; any unrecognised value becomes ROLE_REQ_PARTICIPANT.
                    String rt = nvp.getValue().toUpperCase();

                    if (rt.equals(strings[22])) {
                        setRole(ROLE_OPT_PARTICIPANT);
                    }
                    else if (rt.equals(strings[8])) {
                        setRole(ROLE_NON_PARTICIPANT);
                    }
                    else {
                        setRole(ROLE_REQ_PARTICIPANT);
                    }
                }
            }

            // RSVP
            NameValuePair nvp = p.getParam(strings[3]);
            if (nvp == null) {
                setRsvp(false);
            }
            else {
                // The RSVP value is compared without uppercasing, so this match is case-sensitive;
                // any other value gives false.
                setRsvp(nvp.getValue().equals(strings[6]));
            }

            // Status
            nvp = p.getParam(strings[23]);
            if (nvp == null) {
                setStatus(STATUS_NEEDS_ACTION);
            }
            else {
                // Unknown status values, like a missing parameter, become STATUS_NEEDS_ACTION.
                String st = nvp.getValue().toUpperCase();

                if (st.equals(strings[12])) {
                    setStatus(STATUS_ACCEPTED);
                }
                else if (st.equals(strings[10])) {
                    setStatus(STATUS_DECLINED);
                }
                else if (st.equals(strings[18])) {
                    setStatus(STATUS_TENTATIVE);
                }
                else if (st.equals(strings[4])) {
                    setStatus(STATUS_DELEGATED);
                }
                else if (st.equals(strings[24])) {
                    setStatus(STATUS_COMPLETED);
                }
                else if (st.equals(strings[21])) {
                    setStatus(STATUS_IN_PROCESS);
                }
                else {
                    setStatus(STATUS_NEEDS_ACTION);
                }
            }
        }
        else {
            // Role

            // Organiser
            NameValuePair nvp = p.getParam(strings[26]);
            // In this layout only strings[25] or strings[28] give ROLE_ORGANIZER; anything else,
            // or no parameter, gives ROLE_REQ_PARTICIPANT, so optional and non-participant roles
            // are never read here.
            if (nvp == null) {
                setRole(ROLE_REQ_PARTICIPANT);
            }
            else {
                String rt = nvp.getValue().toUpperCase();

                if (rt.equals(strings[25]) || rt.equals(strings[28])) {
                    setRole(ROLE_ORGANIZER);
                }
                else {
                    setRole(ROLE_REQ_PARTICIPANT);
                }
            }

            // RSVP
            nvp = p.getParam(strings[3]);
            if (nvp == null) {
                setRsvp(false);
            }
            else {
                // Here the RSVP true token is strings[14], not strings[6] as in the other branch,
                // again matched case-sensitively.
                setRsvp(nvp.getValue().equals(strings[14]));
            }

            // Status
            nvp = p.getParam(strings[19]);
            if (nvp == null) {
                setStatus(STATUS_NEEDS_ACTION);
            }
            else {
                String st = nvp.getValue().toUpperCase();

                // This branch reads status from strings[19] rather than strings[23], and two
                // tokens, strings[29] or strings[12], both yield STATUS_ACCEPTED.
                if (st.equals(strings[27])) {
                    setStatus(STATUS_NEEDS_ACTION);
                }
                else if (st.equals(strings[10])) {
                    setStatus(STATUS_DECLINED);
                }
                else if (st.equals(strings[18])) {
                    setStatus(STATUS_TENTATIVE);
                }
                else if (st.equals(strings[4])) {
                    setStatus(STATUS_DELEGATED);
                }
                else if (st.equals(strings[24])) {
                    setStatus(STATUS_COMPLETED);
                }
                else if (st.equals(strings[21])) {
                    setStatus(STATUS_IN_PROCESS);
                }
                else if (st.equals(strings[29]) || st.equals(strings[12])) {
                    setStatus(STATUS_ACCEPTED);
                }
                else {
                    setStatus(STATUS_NEEDS_ACTION);
                }
            }
        }
        // The delegate is read only after status is settled and only for STATUS_DELEGATED; with no
        // strings[30] parameter the entry strings[32] is stored.
        if (getStatus() == STATUS_DELEGATED) {
            String delegatedTo = p.getParamValue(strings[30]);
            if (delegatedTo == null) {
                delegatedTo = strings[32];
            }
            // When the uppercased value starts with strings[5], exactly seven leading characters
            // are cut; the address below gets the same check and cut.
            if (delegatedTo.toUpperCase().startsWith(strings[5])) {
                delegatedTo = delegatedTo.substring(7);
            }
            setDelegatedTo(delegatedTo);
        }

        // The cast requires p's value to be a String, otherwise ClassCastException is thrown.
        String address = (String) p.getValue();
        if (address.toUpperCase().startsWith(strings[5])) {
            address = address.substring(7);
        }
        // setAddress lowercases the result, so a Property-built attendee stores a lowercase
        // address.
        setAddress(address);

        NameValuePair cn = p.getParam(strings[31]);
        if (cn != null) {
            setCn(cn.getValue());
        }
        // Property-built attendees get DELIVERY_MODE_DONOTCHANGE rather than the field default
        // DELIVERY_MODE_ICAL.
        setDeliveryMode(DELIVERY_MODE_DONOTCHANGE);
    }

    /**
     * Constructor.
     *
     * @param role the role to give the attendee
     * @param status the status to give the attendee
     * @param rsvp whether the attendee wants a reply notification
     * @param address the address of the attendee
     */
    public VAttendee(int role, int status, boolean rsvp, String address) {

        // No range checks: out-of-range role or status ints reach only the default branches of
        // toVProperty's switches, and a null address throws in setAddress.
        setRole(role);
        setStatus(status);
        setRsvp(rsvp);
        setAddress(address);
    }

    /**
     * Converts to a Property. The role, status, rsvp and address are set.
     */
    Property toVProperty(boolean MICROSOFT) {
        Property p;

        // With the flag true an organizer becomes a Property named strings[25] with no role
        // parameter; others get strings[15] plus a role parameter. The status key strings[23] and
        // RSVP token strings[6] written here are those the constructor reads when its own flag is
        // true.
        if (MICROSOFT) {
            if (role == ROLE_ORGANIZER) {
                p = new Property(strings[25]);
            }
            else {
                p = new Property(strings[15]);
                String s;
                switch (getRole()) {
                case ROLE_ORGANIZER:
                case ROLE_REQ_PARTICIPANT:
                    s = strings[7];
                    break;
                case ROLE_OPT_PARTICIPANT:
                    s = strings[22];
                    break;
                case ROLE_NON_PARTICIPANT:
                    s = strings[8];
                    break;
                default:
                    s = strings[7];
                }
                p.addNamedValue(strings[26], s);
            }

            String st;
            switch (getStatus()) {
            case STATUS_NEEDS_ACTION:
                st = strings[11];
                break;
            case STATUS_ACCEPTED:
                st = strings[12];
                break;
            case STATUS_DECLINED:
                st = strings[10];
                break;
            case STATUS_TENTATIVE:
                st = strings[18];
                break;
            case STATUS_DELEGATED:
                st = strings[4];
                break;
            case STATUS_COMPLETED:
                st = strings[24];
                break;
            case STATUS_IN_PROCESS:
                st = strings[21];
                break;
            default:
                st = strings[11];
            }
            p.addNamedValue(strings[23], st);
            p.addNamedValue(strings[3], rsvp ? strings[6] : strings[13]);

            // The strings[5] prefix is put before the bare address from getAddress, the
            // counterpart of the prefix the constructor strips; any display name is dropped by
            // getAddress.
            p.setValue(strings[5] + getAddress());
        }
        else {
            // In this layout the name is always strings[15]; the organizer is marked through the
            // strings[26] parameter, and each known role also gets a strings[17] parameter.
            p = new Property(strings[15]);

            String s;
            switch (getRole()) {
            case ROLE_ORGANIZER:
                s = strings[25];
                p.addNamedValue(strings[17], strings[2]);
                break;
            case ROLE_REQ_PARTICIPANT:
                s = strings[15];
                p.addNamedValue(strings[17], strings[2]);
                break;
            case ROLE_OPT_PARTICIPANT:
                s = strings[15];
                p.addNamedValue(strings[17], strings[9]);
                break;
            case ROLE_NON_PARTICIPANT:
                s = strings[15];
                p.addNamedValue(strings[17], strings[20]);
                break;
            // An unknown role int adds no strings[17] parameter and writes strings[7] under
            // strings[26].
            default:
                s = strings[7];
            }
            p.addNamedValue(strings[26], s);

            String st;
            switch (getStatus()) {
            case STATUS_NEEDS_ACTION:
                st = strings[11];
                break;
            case STATUS_ACCEPTED:
                st = strings[12];
                break;
            case STATUS_DECLINED:
                st = strings[10];
                break;
            case STATUS_TENTATIVE:
                st = strings[18];
                break;
            case STATUS_DELEGATED:
                st = strings[4];
                break;
            case STATUS_COMPLETED:
                st = strings[24];
                break;
            case STATUS_IN_PROCESS:
                st = strings[21];
                break;
            default:
                st = strings[11];
            }
            p.addNamedValue(strings[19], st);
            // The true/false tokens strings[14] and strings[16] match the token the constructor's
            // false branch tests for true.
            p.addNamedValue(strings[3], rsvp ? strings[14] : strings[16]);

            // No prefix is added in this layout; the value is the bare lowercase address when it
            // parses.
            p.setValue(getAddress());
        }
        return p;
    }

    /**
     * Convert the VAttendee to a String. Used for serialization.
     */
    public String writeToString() {
        StringBuffer sb = new StringBuffer();
        // Output is strings[0], then full address, role, status, RSVP, delivery mode and delegate
        // joined by '#'. Example: address x, role 4, status 2, rsvp true, mode 0, no delegate
        // appends x#4#2#true#0#. after strings[0].
        sb.append(strings[0]);
        sb.append(getFullAddress());
        sb.append('#');
        sb.append(getRole());
        sb.append('#');
        sb.append(getStatus());
        sb.append('#');
        sb.append(getRsvp());
        sb.append('#');
        sb.append(getDeliveryMode());
        sb.append('#');
        if (getDelegatedTo() == null) {
            sb.append('.');
        }
        else {
            sb.append(getDelegatedTo());
        }
        return sb.toString();
    }

    /**
     * Read VAttendee data from a string. Used for parsing a serialized VAttendee.
     */
    public void readFromString(String string) {
        // Only exactly seven tokens with an empty first one are accepted; how leading or adjacent
        // separators split is decided by StringUtil.tokenize.
        String s[] = StringUtil.tokenize(string, '#');
        if (s.length == 7 && s[0].equals("")) {
            setAddress(s[1]);
            // Integer.parseInt throws NumberFormatException on a non-numeric role, status or mode,
            // after setAddress has already changed this object.
            setRole(Integer.parseInt(s[2]));
            setStatus(Integer.parseInt(s[3]));
            // Boolean.valueOf yields true only for "true" in any case; anything else gives false.
            setRsvp(Boolean.valueOf(s[4]).booleanValue());
            setDeliveryMode(Integer.parseInt(s[5]));
            // An empty seventh token clears the delegate; any other token is stored as given.
            if (s[6].equals("")) {
                setDelegatedTo(null);
            }
            else {
                setDelegatedTo(s[6]);
            }
        }
        else {
            // The message is strings[1] followed by the rejected input.
            throw new IllegalArgumentException(strings[1] + string);
        }
    }

    /**
     * Attendees with the same address compare equal; otherwise the organizer comes first, then by address.
     */
    public int compareTo(Object object) {
        VAttendee va = (VAttendee) object;
        // Equality rests on getAddress alone, so two attendees with the same address compare 0
        // even when roles or statuses differ.
        if (getAddress().equals(va.getAddress())) {
            return 0;
        }
        else {
            // Example: an organizer at address b against a participant at address a returns -1, so
            // the organizer sorts first though a precedes b.
            if (getRole() == ROLE_ORGANIZER && va.getRole() != ROLE_ORGANIZER) {
                return -1;
            }
            else if (va.getRole() == ROLE_ORGANIZER && getRole() != ROLE_ORGANIZER) {
                return 1;
            }
            else {
                // Between two organizers or two non-organizers the order is case-insensitive by
                // address; a non-VAttendee argument fails the cast with ClassCastException.
                return getAddress().compareToIgnoreCase(va.getAddress());
            }
        }
    }

    /**
     * Sets the delivery mode of this VAttendee.
     * @see VAttendee.DELIVERY_MODE_ICAL VAttendee.DELIVERY_MODE_TEXT
     * VAttendee.DELIVERY_MODE_NONE
     */
    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    /**
     * Gets the delivery mode of this VAttendee
     */
    public int getDeliveryMode() {
        return deliveryMode;
    }


    /**
     * Get who a VAttendee has delegated to
     */
    public String getDelegatedTo() {
        return delegatedTo;
    }

    /**
     * Set who a VAttendee has delegated to
     */
    public void setDelegatedTo(String delegatedTo) {
        this.delegatedTo = delegatedTo;
    }


    /**
     * Get common name
     */
    public String getCn() {
        return cn;
    }

    /**
     * Set the common name
     */
    public void setCn(String cn) {
        this.cn = cn;
    }

    public boolean isResource() {
        return isResource;
    }

    public void setResource(boolean resource) {
        isResource = resource;
    }

    private final static char[] encodeChars(String str) {
        // A one-character string has its char XORed with 'z'; longer strings pass through as their
        // char arrays.
        final char chars[] = str.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (((int) 'z') ^ ((int) chars[0]));
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int rand = chars.length;
        for (int i = 0; i < rand; i++) {
            // Each char is XORed in place with one of five fixed key chars picked by its index mod
            // 5, so indexes 0 and 5 use 'E', 1 and 6 use 'w', and so on.
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 'E' : i % 5 == 1 ?
                'w' : i % 5 == 2 ? '-' : i % 5 == 3 ? 'h' : 'z'));
        }

        // Interning lets equal table entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Built once at class initialization; every method refers to entries by position, so
     * inserting, removing or reordering entries changes what each index means throughout the
     * class.
     */
    private static String[] strings = {decodeString(encodeChars(""))
                                    , decodeString(encodeChars(
        "")), decodeString(encodeChars(""))
        , decodeString(encodeChars("")), decodeString(encodeChars(""))
        , decodeString(encodeChars("")), decodeString(encodeChars(""))
        ,decodeString(encodeChars("")), decodeString(encodeChars(""))
        , decodeString(encodeChars("")),decodeString(encodeChars(""))
        , decodeString(encodeChars("")),decodeString(encodeChars(""))
        , decodeString(encodeChars("")), decodeString(encodeChars(""))
        ,decodeString(encodeChars("")), decodeString(encodeChars(""))
        ,decodeString(encodeChars("")), decodeString(encodeChars(""))
        ,decodeString(encodeChars("")), decodeString(encodeChars("")),
                                        decodeString(encodeChars(""))
                                        ,
                                        decodeString(encodeChars(""))
                                        ,
                                        decodeString(encodeChars(""))
                                        ,
                                        decodeString(encodeChars("")),
                                        decodeString(encodeChars(""))
                                        ,
                                        decodeString(encodeChars("")),
                    decodeString(encodeChars(""))
                    ,
                    decodeString(encodeChars("")),
                                        decodeString(encodeChars(""))
                                        ,
                                        decodeString(encodeChars(""))
                                        ,
                    decodeString(encodeChars(""))
                    , decodeString(encodeChars("")), decodeString(encodeChars(""))};

}
