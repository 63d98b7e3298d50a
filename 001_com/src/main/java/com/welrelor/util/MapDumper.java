/*
 * Renders nested maps as indented text. dump starts at depth 0, and appendValue recurses into map
 * values one level deeper.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.Map;

public class MapDumper {
    private static String lineSeparator = System.getProperty("line.separator");

    public static String dump(Map map) {
        StringBuffer sb = new StringBuffer();
        appendValue(sb, map, 0);
        return sb.toString();
    }

    /**
     * A map value begins a new line and lists its keys one indent deeper. Any other value ends its
     * key's line as "= value", or "= <null>". For example, {a={b=1}} gives a line separator, then
     * "a", then "    b= 1".
     */
    public static void appendValue(StringBuffer buff_, Object o_, int level_) {
        if (o_ instanceof Map) {
            buff_.append(lineSeparator);
            for (Iterator iter = ((Map) o_).entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                appendIndent(buff_, level_);
                buff_.append(entry.getKey());
                appendValue(buff_, entry.getValue(), level_ + 1);
            }
        }
        else {
            buff_.append("= ");
            if (o_ == null) {
                buff_.append("<null>");
            }
            else {
                buff_.append(o_.toString());
            }
            buff_.append(lineSeparator);
        }
    }

    public static void appendIndent(StringBuffer buff_, int level_) {
        for (int i = 0; i < level_; i++) {
            buff_.append("    ");
        }
    }
}
