/*
 * Holds a mailing list's settings: permissions, size, reply-to address, footer, a
 * self-subscription flag, and the subjects and texts of the subscription and unsubscription
 * confirmations. toPropertiesString gathers the text settings and the flag into a map through
 * getProperties and encodes that map with TaggedListCodec. parsePropertiesString decodes such a
 * string and writes the values back through parseProperties. Permissions and size are not part of
 * that string, so they must be set separately. Both directions take their keys from
 * decodedStrings, using the same index for each field, and that shared index is what lets a
 * written string be read back.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.TaggedListCodec;

import java.util.HashMap;
import java.util.Map;

public class MailingListDatum extends Datum
{

    private MailingListACLDatum permissions;
    private int size;
    private String replyTo;

    private String footer;
    private boolean allowSelfSubscriptions;
    private String subscriptionConfirmationSubject;
    private String subscriptionConfirmationText;
    private String unsubscriptionConfirmationSubject;
    private String unsubscriptionConfirmationText;

    /**
     * The name is lower-cased before it reaches Datum, so "Sales" and "sales" produce the same
     * datum name.
     */
    public MailingListDatum(String name)
    {
        super(name.toLowerCase());
    }

    public MailingListACLDatum getPermissions()
    {
        return permissions;   
    }
    
    public void setPermissions(MailingListACLDatum _permissions)
    {
        permissions = _permissions;
    }
    
    public int getSize()
    {
        return size;
    }
    
    public void setSize(int aSize)
    {
        size = aSize;
    }

    public String getReplyTo()
    {
        return replyTo;
    }

    public void setReplyTo(String replyTo)
    {
        this.replyTo = replyTo;
    }

    /**
     * Builds the map that toPropertiesString encodes. A null text field is left out instead of
     * being stored as null. The self-subscription flag is always written, as decodedStrings[7]
     * when true and decodedStrings[6] when false.
     */
    private Map getProperties()
    {
        Map map = new HashMap();
        if (getReplyTo() != null)
            map.put(decodedStrings[8], getReplyTo());
        if (getFooter() != null)
            map.put(decodedStrings[1], getFooter());
        if (getSubscriptionConfirmationSubject() != null)
            map.put(decodedStrings[0], getSubscriptionConfirmationSubject());
        if (getSubscriptionConfirmationText() != null)
            map.put(decodedStrings[5], getSubscriptionConfirmationText());
        if (getUnsubscriptionConfirmationSubject() != null)
            map.put(decodedStrings[4], getUnsubscriptionConfirmationSubject());
        if (getUnsubscriptionConfirmationText() != null)
            map.put(decodedStrings[3], getUnsubscriptionConfirmationText());
        map.put(decodedStrings[2], allowSelfSubscriptions ? decodedStrings[7] : decodedStrings[6]);
        return map;
    }

    /**
     * Reverses getProperties. A key missing from the map sets its field to null, so parsing
     * replaces every text field rather than merging into the current values.
     */
    private void parseProperties(Map aMap)
    {
        setReplyTo((String)aMap.get(decodedStrings[8]));
        setFooter((String)aMap.get(decodedStrings[1]));
        setSubscriptionConfirmationSubject((String)aMap.get(decodedStrings[0]));
        setSubscriptionConfirmationText((String)aMap.get(decodedStrings[5]));
        setUnsubscriptionConfirmationSubject((String)aMap.get(decodedStrings[4]));
        setUnsubscriptionConfirmationText((String)aMap.get(decodedStrings[3]));
        String allowSelf = (String) aMap.get(decodedStrings[2]);
        // The flag is true only when the stored value equals decodedStrings[7], ignoring case; a
        // missing value or any other value gives false.
        setAllowSelfSubscriptions(allowSelf != null && allowSelf.equalsIgnoreCase(decodedStrings[7]));
    }

    /**
     * Produces one string holding every non-null text setting plus the flag; any exception from
     * the codec goes to the caller.
     */
    public String toPropertiesString() throws Exception
    {
        return TaggedListCodec.putAll(null, getProperties());
    }

    /**
     * Overwrites the text fields and the flag from a string made by toPropertiesString;
     * permissions and size keep their current values.
     */
    public void parsePropertiesString(String aString) throws Exception
    {
        parseProperties(TaggedListCodec.toMap(aString));
    }

    public String getFooter()
    {
        return footer;
    }

    public void setFooter(String footer)
    {
        this.footer = footer;
    }

    public boolean getAllowSelfSubscriptions()
    {
        return allowSelfSubscriptions;
    }

    public void setAllowSelfSubscriptions(boolean allowSelfSubscriptions)
    {
        this.allowSelfSubscriptions = allowSelfSubscriptions;
    }

    public String getSubscriptionConfirmationSubject()
    {
        return subscriptionConfirmationSubject;
    }

    public void setSubscriptionConfirmationSubject(
            String subscriptionConfirmationSubject)
    {
        this.subscriptionConfirmationSubject = subscriptionConfirmationSubject;
    }

    public String getSubscriptionConfirmationText()
    {
        return subscriptionConfirmationText;
    }

    public void setSubscriptionConfirmationText(String subscriptionConfirmationText)
    {
        this.subscriptionConfirmationText = subscriptionConfirmationText;
    }

    public String getUnsubscriptionConfirmationSubject()
    {
        return unsubscriptionConfirmationSubject;
    }

    public void setUnsubscriptionConfirmationSubject(
            String unsubscriptionConfirmationSubject)
    {
        this.unsubscriptionConfirmationSubject = unsubscriptionConfirmationSubject;
    }

    public String getUnsubscriptionConfirmationText()
    {
        return unsubscriptionConfirmationText;
    }

    public void setUnsubscriptionConfirmationText(
            String unsubscriptionConfirmationText)
    {
        this.unsubscriptionConfirmationText = unsubscriptionConfirmationText;
    }
    
    /**
     * Map keys and flag values used by getProperties and parseProperties. Each index must stay
     * paired with the same field in both methods (index 8 with reply-to, for example), or a string
     * written earlier is read back into the wrong field.
     */
    private static String[] decodedStrings = {
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")),
    };

    /**
     * Only an array shorter than two characters is changed before unscrambling; a longer string
     * passes to unscrambleString as it is.
     */
    private static char[] toScrambledChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 3);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleString(char[] c) {
        // The key index is i % 5, so positions 0, 5 and 10 share one key. The array is changed in
        // place, and the interned result lets equal strings share one instance.
        for (int i=0, n=c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 80; break;
                case 1: key = 95; break;
                case 2: key = 103; break;
                case 3: key = 30; break;
                default: key = 3; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }

}
