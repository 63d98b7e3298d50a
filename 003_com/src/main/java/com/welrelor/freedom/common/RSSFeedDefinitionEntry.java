/*
 * Base class for one kind of feed content. It keeps free-form string properties, serializes them
 * as a tagged list, and fills them from request parameters. RSSFeedDefinition sets syndEntries and
 * feedDefinition before calling createEntries, and subclasses publish items through addEntry.
 */
package com.welrelor.freedom.common;

import com.sun.syndication.feed.synd.SyndEntry;
import com.welrelor.util.ParamReader;
import com.welrelor.util.SettingsReader;
import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class RSSFeedDefinitionEntry implements StringSerializable
{

    protected Map properties = new HashMap();
    
    /**
     * Package-private and null until produceSyndEntries assigns it, so addEntry works only after
     * that assignment.
     */
    List syndEntries;
    RSSFeedDefinition feedDefinition;
    
    public void readFromString(String stringToRead) throws Exception
    {
        // Replaces the whole map rather than merging into it.
        properties = TaggedListCodec.toMap(stringToRead);
    }
    
    public String writeToString() throws Exception
    {
        return TaggedListCodec.putAll(null, getProperties());
    }

    public Map getProperties()
    {
        return properties;
    }

    protected void addEntry(SyndEntry entry)
    {
        syndEntries.add(entry);
    }
    
    public abstract void createEntries(UserKey aViewer) throws Exception;

    /**
     * Adds or overwrites each setting by its key; properties that are not among the request keys
     * keep their old values.
     */
    public void readFromRequest(SettingsReader settings) throws Exception
    {
        for (Iterator i = settings.keys(); i.hasNext();) {
            String key = (String) i.next();
            String value = settings.getString(key);
            properties.put(key, value);
        }
    }

    /**
     * The same from the parameters of a request of the newer server (its ParamReader).
     */
    public void readFromRequest(ParamReader params) throws Exception
    {
        for (Iterator i = params.getNames(); i.hasNext();) {
            String key = (String) i.next();
            // Like the SettingsReader version, this only adds or overwrites keys and never removes
            // existing properties.
            properties.put(key, params.getString(key));
        }
    }
    
}
