package com.welrelor.freedom.xml;

import org.xml.sax.Parser;

/**
 * Interface to a SAX parser that reports to a WriterDocumentHandler.
 */
public
interface StreamParser extends Parser {
    /**
     * The handler set here receives every parse event, including openElement for writer hand-off.
     */
    public void setHandler (WriterDocumentHandler handler);
}
