/*
 * Describes an RSS feed as a list of typed entries (mail, task, event) plus a title, description,
 * wire format, uid and access list, and turns that description into a feed. writeToString and
 * readFromString keep everything in one tagged-list string, with each entry nested as its own
 * string under a key chosen by its class. To publish, writeFeed calls produceSyndEntries, which
 * has every entry add SyndEntry objects to one shared list. writeFeed then rewrites the entry
 * links under the feed link and renders the result with the Rome library in the chosen format.
 */
package com.welrelor.freedom.common;

import com.sun.syndication.feed.rss.Channel;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.WireFeedOutput;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RSSFeedDefinition implements StringSerializable
{

    /**
     * Holds entries in the order they were added. readFromString appends to this list without
     * clearing it, so reading into a definition that already has entries keeps the old ones as
     * well.
     */
    private List definitionEntries = new ArrayList();
    
    private String uid;
    private String name = "";
    private String title = "";
    private String description = "";
    /**
     * Default format passed to createWireFeed unless it is set or read from a string.
     */
    private String format = decodedStrings[9];
    public boolean isNew;
    
    private ACLDatum acl = new ACLDatum();

    /**
     * Each map key selects an entry type. A key that matches no type and is not the ACL key is
     * skipped in this loop; title, description, format and uid are read afterwards by direct
     * lookup. Because a map holds one value per key, a string can bring back at most one entry of
     * each type.
     */
    public void readFromString(String stringToRead) throws Exception
    {
        Map settings = TaggedListCodec.toMap(stringToRead);
        for (Iterator itr = settings.entrySet().iterator();
             itr.hasNext();) {
            Map.Entry keyValue = (Map.Entry) itr.next();
            String key = (String) keyValue.getKey();
            String value = (String) keyValue.getValue();
            
            RSSFeedDefinitionEntry entry = null;
            if (key.equals(decodedStrings[5])) {
                entry = new RSSFeedDefinitionMailEntry();
            } else
            if (key.equals(decodedStrings[4])) {
                entry = new RSSFeedDefinitionTaskEntry();
            } else 
            if (key.equals(decodedStrings[3])) {
                entry = new RSSFeedDefinitionEventEntry();
            }

            if (entry != null) {
                entry.readFromString(value);
                definitionEntries.add(entry);
            } else {
                if (key.equals(decodedStrings[1])) {
                    setAcl(new ACLDatum(value));
                }
            }
            
        }
        // A key absent from the string sets its field to null, replacing the defaults "" and
        // decodedStrings[9].
        setTitle((String)settings.get(decodedStrings[6]));
        setDescription((String)settings.get(decodedStrings[7]));
        setFormat((String)settings.get(decodedStrings[2]));
        uid = (String)settings.get(decodedStrings[0]);
    }
    
    /**
     * Writes the scalar settings first, then one key per entry. Because a map keeps one value per
     * key, a second entry of the same type overwrites the first. An entry of any other class
     * throws an Exception naming that class.
     */
    public String writeToString() throws Exception
    {
        Map settings = new HashMap();
        settings.put(decodedStrings[7], getDescription());
        settings.put(decodedStrings[6], getTitle());
        settings.put(decodedStrings[2], getFormat());
        settings.put(decodedStrings[1], acl.writeToString());
        settings.put(decodedStrings[0], uid);
        
        for (Iterator itr = definitionEntries.iterator();
             itr.hasNext();) {
            RSSFeedDefinitionEntry entry = (RSSFeedDefinitionEntry) itr.next();
            String entryName = null;
            if (entry instanceof RSSFeedDefinitionMailEntry) {
                entryName = decodedStrings[5];
            } else
            if (entry instanceof RSSFeedDefinitionTaskEntry) {
                entryName = decodedStrings[4];
            } else
            if (entry instanceof RSSFeedDefinitionEventEntry) {
                entryName = decodedStrings[3];
            } else {
                throw new Exception(decodedStrings[8] + entry.getClass().getName());
            }
            settings.put(entryName, entry.writeToString());
        }
        
        return TaggedListCodec.putAll(null, settings);
    }

    public void addDefinitionEntry(RSSFeedDefinitionEntry newEntry)
    {
        definitionEntries.add(newEntry);
    }
    
    public Iterator getDefinitionEntries()
    {
        return definitionEntries.iterator();
    }
    
    public boolean hasMultipleDefinitionEntries()
    {
        return definitionEntries.size() > 1;
    }

    public String getName()
    {
        return name;   
    }
    
    public void setName(String aName)
    {
        name = aName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ACLDatum getAcl()
    {
        return acl;
    }

    public void setAcl(ACLDatum acl)
    {
        this.acl = acl;
    }

    /**
     * Points every entry at the same list and at this definition before calling createEntries, so
     * all entries append to one combined list in definition order.
     */
    public List produceSyndEntries(UserKey aViewer) throws Exception
    {
        List syndEntries = new ArrayList();
        
        for (Iterator itr = getDefinitionEntries();
             itr.hasNext();) {
            RSSFeedDefinitionEntry entry = (RSSFeedDefinitionEntry) itr.next();
            entry.syndEntries = syndEntries;
            entry.feedDefinition = this;
            entry.createEntries(aViewer);
        }
        
        return syndEntries;
    }
    
    public void writeFeed(UserKey aViewer, Writer aWriter, String aWebPath) throws Exception
    {
        Date date = new Date();
        
        SyndFeed feed = new SyndFeedImpl();

        feed.setTitle(getTitle());
        feed.setDescription(getDescription());
        // The feed link is aWebPath followed by decodedStrings[11]. Each non-null entry link is
        // rewritten as that link plus decodedStrings[10] plus the entry's own link; a null link
        // stays null.
        String link = aWebPath + decodedStrings[11];
        feed.setLink(link);
        feed.setPublishedDate(date);
        
        List entries = produceSyndEntries(aViewer);
        
        for (Iterator itr = entries.iterator();
             itr.hasNext();) {
            SyndEntry entry = (SyndEntry) itr.next();
            String logalLink = entry.getLink();
            if (logalLink != null) {
                entry.setLink(link + decodedStrings[10] + logalLink);
            }
        }
        
        feed.setEntries(entries);
        WireFeedOutput output = new WireFeedOutput();

        // createWireFeed builds the wire feed for the stored format, and the result is used as an
        // RSS Channel. The build date and a TTL of 10 are set on that channel before it is written
        // to aWriter.
        Channel channel = (Channel) feed.createWireFeed(getFormat());
        channel.setLastBuildDate(date);
        channel.setTtl(10);
        output.output(channel, aWriter);
    }
    
    public String getFormat()
    {
        return format;
    }
    
    public void setFormat(String aFormat)
    {
        format = aFormat;
    }
    
    public String getUid()
    {
        return uid;
    }
    
    public void setUid(String aUid)
    {
        uid = aUid;
    }
    
    /**
     * Key table. readFromString and writeToString must use the same index for each setting and
     * entry type (index 5 for mail entries, for example).
     */
    private static String[] decodedStrings = {
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
        unscrambleXor(toXorChars("")),
    };

    /**
     * Only an array shorter than two characters is changed before unscrambling.
     */
    private static char[] toXorChars(String aString) {
        char[] c = aString.toCharArray();
        if (c.length < 2) {
            c[0] = (char) (c[0] ^ (char) 12);
        }
        return c;
    }

    // XORs each character with a key that cycles through five values
    private static String unscrambleXor(char[] c) {
        // The key repeats every five characters, and the result is interned.
        for (int i = 0, n = c.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 33; break;
                case 1: key = 92; break;
                case 2: key = 49; break;
                case 3: key = 43; break;
                default: key = 12; break;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return (new String(c)).intern();
    }

}
