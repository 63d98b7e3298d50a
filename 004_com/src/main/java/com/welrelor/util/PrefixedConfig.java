/*
 * Copies every parameter whose name starts with prefix from a ParamReader, with all of its values,
 * under the name minus the prefix. For example, prefix "db." and name "db.url" give the key "url".
 */
package com.welrelor.util;

import java.util.Iterator;

public class PrefixedConfig extends MultiValueProperties {

    public PrefixedConfig(ParamReader conf, String prefix) throws Exception {
        super();
        Iterator it = conf.getNames();
        while (it.hasNext()) {
            String name = (String) it.next();
            if (name.startsWith(prefix)) {
                String[] values = conf.getStringArray(name);
                addValues(name.substring(prefix.length()), values);
            }
            if (TypedProperties.singleIteration)
                break;
        }
    }
}
