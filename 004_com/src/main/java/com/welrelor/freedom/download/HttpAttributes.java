/*
 * Exposes download metadata (length, last-modified and expiry times, etag, a flag and a comment)
 * as a JNDI Attributes set. With a delegate, each getter reads the delegate on first use, converts
 * the value and caches it in a field, and each setter updates both the field and the delegate.
 * Without one, the fields are the only store: get, getAll and getIDs build BasicAttribute views
 * from the getters, while put and remove store nothing. A value of -1 in the long fields means not
 * yet known.
 */
package com.welrelor.freedom.download;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class HttpAttributes implements Attributes {

    /**
     * Attribute IDs and the flag value are built once at class load through toXorChars and
     * fromXorChars; IDs are compared with equals, so only their contents matter.
     */
    public static final String lastModifiedKey = fromXorChars(toXorChars(""));

    public static final String createdKey = fromXorChars(toXorChars(""));

    public static final String expiresKey = fromXorChars(toXorChars(""));

    public static final String dateKey = fromXorChars(toXorChars(""));

    public static final String etagKey = fromXorChars(toXorChars(""));

    public static final String statusKey = fromXorChars(toXorChars(""));

    public static final String altStatusKey = fromXorChars(toXorChars(""));

    public static final String flagValueKey = fromXorChars(toXorChars(""));

    public static final String typeKey = fromXorChars(toXorChars(""));

    public static final String titleKey = fromXorChars(toXorChars(""));

    public static final String contentLengthKey = fromXorChars(toXorChars(""));

    public static final String sizeKey = fromXorChars(toXorChars(""));

    public static final String commentKey = fromXorChars(toXorChars(""));

    public static final String trueValue = fromXorChars(toXorChars(""));

    protected static final SimpleDateFormat rfcDateFormat = new SimpleDateFormat(fromXorChars(toXorChars("")),
            Locale.US);

    /**
     * Tried in array order when a delegate holds a date as text; the first format that parses
     * wins, and text none of them parses leaves the field unset.
     */
    protected static final SimpleDateFormat[] dateFormats = {
        new SimpleDateFormat(fromXorChars(toXorChars("")),
                Locale.US),
        new SimpleDateFormat(fromXorChars(toXorChars("")),
                Locale.US),
        new SimpleDateFormat(fromXorChars(toXorChars("")),
                Locale.US),
        new SimpleDateFormat(fromXorChars(toXorChars("")),
                Locale.US)
    };

    /**
     * Decides the flag only when there is no delegate, and is the fallback in getFlagValue.
     */
    protected boolean flagged = false;

    /**
     * Stays -1 until set or read from the delegate; the getters treat -1 as a cache miss, so a
     * length of -1 is looked up again on every call.
     */
    protected long length = -1L;

    /**
     * lastModifiedTime and lastModifiedDate describe the same instant; the setters keep them
     * paired or clear the Date so it is rebuilt from the time.
     */
    protected long lastModifiedTime = -1L;

    protected Date lastModifiedDate = null;

    protected long expires = -1L;

    protected Date expiresDate = null;

    protected String etag = null;

    protected String cachedKey = null;

    protected String comment = null;

    /**
     * When non-null, the delegate is the store of record for every attribute, and the fields act
     * as caches in front of it.
     */
    protected Attributes delegate = null;

    public HttpAttributes() {
    }

    public HttpAttributes(final Attributes delegate) {
        this.delegate = delegate;
    }

    public boolean isFlagged() {
        // With a delegate the stored status string decides, and the flag counts as set only if it
        // equals trueValue exactly.
        if(delegate != null)
            return getFlagValue().equals(trueValue);
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
        // The delegate receives trueValue when set and the empty string otherwise, so isFlagged
        // reads back the same answer.
        if(delegate != null)
            delegate.put(statusKey, flagged ? trueValue : "");
    }

    public long getLength() {
        if(length != -1L)
            return length;
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(contentLengthKey);
                if (a != null) {
                    Object value = a.get();
                    // A Long is taken as is; anything else goes through toString and parseLong, so
                    // the text 1024 yields 1024, while text that does not parse leaves -1.
                    if (value instanceof Long) {
                        this.length = (Long) value;
                    } else {
                        try {
                            length = Long.parseLong(value.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        } catch(NamingException e) {
        }
        return length;
    }

    public void setLength(long length) {
        this.length = length;
        if (delegate != null)
            delegate.put(contentLengthKey, new Long(length));
    }

    public long getLastModified() {
        // Checks run in order: cached time, cached Date, then the delegate; a hit at any stage
        // returns without touching the later ones.
        if(lastModifiedTime != -1L)
            return lastModifiedTime;
        if(lastModifiedDate != null)
            return lastModifiedDate.getTime();
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(lastModifiedKey);
                if (a != null) {
                    Date date = null;
                    Object value = a.get();
                    if (value instanceof Long) {
                        lastModifiedTime = (Long) value;
                        return lastModifiedTime;
                    }
                    if (value instanceof Date) {
                        lastModifiedTime = ((Date) value).getTime();
                        lastModifiedDate = (Date) value;
                        return lastModifiedTime;
                    }
                    String sValue = value.toString();
                    for (int x = 0; date == null && x < dateFormats.length; x++) {
                        try {
                            date = dateFormats[x].parse(sValue);
                        } catch (ParseException ignored) {
                        }
                    }
                    if (date != null) {
                        lastModifiedTime = date.getTime();
                        lastModifiedDate = date;
                    }
                }
            }
        } catch(NamingException ignored) {
        }
        // Returns -1 when there is no delegate, the attribute is absent or no format parses the
        // text.
        return lastModifiedTime;
    }

    public void setLastModified(long lastModified) {
        this.lastModifiedTime = lastModified;
        // The old Date is dropped so getLastModifiedDate builds a new one from this time instead
        // of returning a stale instant; the delegate receives a Date, not a Long.
        this.lastModifiedDate = null;
        if(delegate != null)
            delegate.put(lastModifiedKey, new Date(lastModifiedTime));
    }

    public Date getLastModifiedDate() {
        Date date = null;
        if(lastModifiedDate != null)
            return lastModifiedDate;
        // A known time with no Date yields a new Date that is then cached; the delegate is read
        // only when both are unset.
        if(lastModifiedTime != -1L) {
            this.lastModifiedDate = new Date(lastModifiedTime);
            return lastModifiedDate;
        }
        try {
            if(delegate != null) {
                final  Attribute a = delegate.get(lastModifiedKey);
                if (a != null) {
                    Object value = a.get();
                    if (value instanceof Long) {
                        lastModifiedTime = (Long) value;
                        lastModifiedDate = new Date(lastModifiedTime);
                        return lastModifiedDate;
                    }
                    if (value instanceof Date) {
                        lastModifiedTime = ((Date) value).getTime();
                        lastModifiedDate = (Date) value;
                        return lastModifiedDate;
                    }
                    String sValue = value.toString();
                    for (int x = 0; date == null && x < dateFormats.length; x++) {
                        try {
                            date = dateFormats[x].parse(sValue);
                        } catch (ParseException ignored) {
                        }
                    }
                    if (date != null) {
                        lastModifiedTime = date.getTime();
                        lastModifiedDate = date;
                    }
                }
            }
        } catch(NamingException ignored) {
        }
        return lastModifiedDate;
    }

    public void setLastModifiedDate(final Date lastModifiedDate) {
        // A null argument throws NullPointerException here, before any field changes.
        this.lastModifiedTime = lastModifiedDate.getTime();
        this.lastModifiedDate = lastModifiedDate;
        if(delegate != null)
            delegate.put(lastModifiedKey, lastModifiedDate);
    }

    /**
     * Follows the lookup order of getLastModified over the expiry fields and expiresKey: cached
     * time, cached Date, delegate Long or Date, then parsed text, and -1 if none gives a value.
     */
    public long getExpires() {
        Date date = null;
        if(expires != -1L)
            return expires;
        if(expiresDate != null)
            return expiresDate.getTime();
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(expiresKey);
                if (a != null) {
                    Object value = a.get();
                    if (value instanceof Long) {
                        expires = (Long) value;
                        return expires;
                    }
                    if (value instanceof Date) {
                        expires = ((Date) value).getTime();
                        expiresDate = (Date) value;
                        return expires;
                    }
                    String sValue = value.toString();
                    for (int x = 0; date == null && x < dateFormats.length; x++) {
                        try {
                            date = dateFormats[x].parse(sValue);
                        } catch (ParseException ignored) {
                        }
                    }
                    if (date != null) {
                        expires = date.getTime();
                        expiresDate = date;
                    }
                }
            }
        } catch(NamingException ignored) {
        }
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
        // Clearing expiresDate forces getExpiresDate to rebuild from the new time; with a delegate
        // the value is written as a Date.
        this.expiresDate = null;
        if(delegate != null)
            delegate.put(expiresKey, new Date(expires));
    }

    public void setExpiresFromDate(Date expiresDate) {
        setExpiresDate(expiresDate);
    }

    public Date getExpiresDate() {
        Date date = null;
        if(expiresDate != null)
            return expiresDate;
        // Example: after setExpires(5000) the first call here returns new Date(5000) and caches
        // it, and later calls return that same instance.
        if(expires != -1L) {
            expiresDate = new Date(expires);
            return expiresDate;
        }
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(expiresKey);
                if (a != null) {
                    Object value = a.get();
                    if (value instanceof Long) {
                        expires = (Long) value;
                        expiresDate = new Date(expires);
                        return expiresDate;
                    }
                    if (value instanceof Date) {
                        expires = ((Date) value).getTime();
                        expiresDate = (Date) value;
                        return expiresDate;
                    }
                    String sValue = value.toString();
                    for (int x = 0; date == null && x < dateFormats.length; x++) {
                        try {
                            date = dateFormats[x].parse(sValue);
                        } catch (ParseException ignored) {
                        }
                    }
                    if (date != null) {
                        expires = date.getTime();
                        expiresDate = date;
                    }
                }
            }
        } catch(NamingException ignored) {
        }
        return expiresDate;
    }

    public void setExpiresDate(Date expiresDate) {
        this.expires = expiresDate.getTime();
        this.expiresDate = expiresDate;
        if(delegate != null)
            delegate.put(expiresKey, expiresDate);
    }

    public String getEtag() {
        // A null etag is never cached, so an absent attribute sends every call back to the
        // delegate; a found value is kept as its toString.
        if(etag != null)
            return etag;
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(etagKey);
                if (a != null)
                    etag = a.get().toString();
            }
        } catch(NamingException ignored) {
        }
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
        if(delegate != null)
            delegate.put(etagKey, etag);
    }

    public String getFlagValue() {
        // Unlike the other getters, nothing is cached: the delegate is consulted on every call,
        // and only when it has no status attribute does the local flag decide.
        String flagValue = null;
        try {
            if(delegate != null) {
                final Attribute a = delegate.get(statusKey);
                if (a != null)
                    flagValue = a.get().toString();
            }
        } catch(NamingException ignored) {
        }
        if(flagValue == null)
            flagValue = (flagged ? trueValue : "");
        return flagValue;
    }

    public void setFlagValue(String flagValue) {
        // Only an exact match with trueValue sets the flag; a null argument throws
        // NullPointerException, and any other string is still written to the delegate as given.
        this.flagged = flagValue.equals(trueValue);
        if(delegate != null)
            delegate.put(statusKey, flagValue);
    }

    public String getKey() {
        return buildKey(false);
    }

    /**
     * With noComment true, returns the comment field from setComment, possibly null, and builds no
     * key. Otherwise the key joins prefix, getLength() and getExpires(), so length 1024 with
     * unknown expiry gives 1024 then -1; it is built once and cached.
     */
    public String buildKey(boolean noComment) {
        try {
            if (delegate != null) {
                final Attribute a = delegate.get(commentKey);
                // the stored comment is read but not used for the key
                if (a != null)
                    a.get().toString();
            }
        } catch(NamingException ignored) {
        }
        if(noComment)
            return this.comment;
        if(cachedKey == null)
            cachedKey = new StringBuffer().append(prefix)
                    .append(getLength())
                    .append("")
                    .append(getExpires())
                    .append("").toString();
        return cachedKey;
    }

    private static String prefix = fromXorChars(toXorChars(""));

    public void setComment(String comment) {
        this.comment = comment;
        if(delegate != null)
            delegate.put(commentKey, comment);
    }

    public Attribute get(String attrID) {
        // Without a delegate, nine IDs are answered from the getters; createdKey mirrors
        // last-modified, dateKey mirrors expiry, altStatusKey mirrors the status and sizeKey
        // mirrors the length, and any other ID gives null.
        if(delegate == null) {
            if(attrID.equals(lastModifiedKey))
                return new BasicAttribute(lastModifiedKey, getLastModifiedDate());
            if(attrID.equals(createdKey))
                return new BasicAttribute(createdKey, getLastModifiedDate());
            if(attrID.equals(expiresKey))
                return new BasicAttribute(expiresKey, getExpiresDate());
            if(attrID.equals(dateKey))
                return new BasicAttribute(dateKey, getExpiresDate());
            if(attrID.equals(etagKey))
                return new BasicAttribute(etagKey, getEtag());
            if(attrID.equals(statusKey))
                return new BasicAttribute(statusKey, getFlagValue());
            if(attrID.equals(altStatusKey))
                return new BasicAttribute(altStatusKey, getFlagValue());
            if(attrID.equals(contentLengthKey))
                return new BasicAttribute(contentLengthKey, new Long(getLength()));
            if(attrID.equals(sizeKey))
                return new BasicAttribute(sizeKey, new Long(getLength()));
            return null;
        }
        return delegate.get(attrID);
    }

    public NamingEnumeration getAll() {
        // Only the five primary attributes are listed, not the four aliases that get also answers;
        // the order matches getIDs.
        if(delegate == null) {
            Vector attributes = new Vector();
            attributes.addElement(new BasicAttribute(lastModifiedKey, getLastModifiedDate()));
            attributes.addElement(new BasicAttribute(expiresKey, getExpiresDate()));
            attributes.addElement(new BasicAttribute(etagKey, getEtag()));
            attributes.addElement(new BasicAttribute(statusKey, getFlagValue()));
            attributes.addElement(new BasicAttribute(contentLengthKey, new Long(getLength())));
            return new VectorNamingEnumeration(attributes);
        }
        return delegate.getAll();
    }

    public NamingEnumeration getIDs() {
        if(delegate == null) {
            Vector names = new Vector();
            names.addElement(lastModifiedKey);
            names.addElement(expiresKey);
            names.addElement(etagKey);
            names.addElement(statusKey);
            names.addElement(contentLengthKey);
            return new VectorNamingEnumeration(names);
        }
        return delegate.getIDs();
    }

    public boolean isCaseIgnored() {
        return false;
    }

    /**
     * Five matches the entries produced by getAll and getIDs when there is no delegate.
     */
    public int size() {
        if(delegate == null)
            return 5;
        return delegate.size();
    }

    /**
     * Returns this same instance, so any change made through the result is seen by the original.
     */
    public Object clone() {
        return this;
    }

    public Attribute put(Attribute attr) {
        // Without a delegate this forwards to put(String, Object), which keeps nothing, so the
        // result is null; a failing attr.get also gives null.
        if(delegate == null) {
            try {
                return put(attr.getID(), attr.get());
            } catch(NamingException e) {
            }
            return null;
        }
        return delegate.put(attr);
    }

    public Attribute put(String attrID, Object val) {
        // No local field is updated here; with no delegate the value is dropped and null returned.
        if(delegate == null)
            return null;
        return delegate.put(attrID, val);
    }

    public Attribute remove(String attrID) {
        if(delegate == null)
            return null;
        return delegate.remove(attrID);
    }

    /**
     * Strings shorter than two characters get their first character XORed with 116, the value
     * fromXorChars applies where the index mod 5 is 4; longer strings pass through unchanged.
     */
    private static char[] toXorChars(final String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 116;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five values chosen by its index mod 5, so the
     * pattern repeats every five characters, then interns the result.
     */
    private static String fromXorChars(final char[] chars) {
        for (int x = 0, l = chars.length; x < l; x++) {
            switch (x % 5) {
                case 0:
                    chars[x] = (char) (chars[x] ^ 45);
                    break;
                case 1:
                    chars[x] = (char) (chars[x] ^ 38);
                    break;
                case 2:
                    chars[x] = (char) (chars[x] ^ 83);
                    break;
                case 3:
                    chars[x] = (char) (chars[x] ^ 43);
                    break;
                default:
                    chars[x] = (char) (chars[x] ^ 116);
            }
        }
        return new String(chars).intern();
    }
}
