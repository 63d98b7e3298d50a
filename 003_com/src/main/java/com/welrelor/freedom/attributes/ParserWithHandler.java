/*
 * SAX Parser that also accepts a FlagHolder to receive its events.
 */
package com.welrelor.freedom.attributes;

import org.xml.sax.Parser;

public interface ParserWithHandler extends Parser {
    void setXmlHandler(FlagHolder handler);
}
