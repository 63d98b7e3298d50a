/*
 * Stand-in for kXML 1 (org.kxml.kdom.Document), which no registry serves: the root of a parsed
 * XML document, with only the members the configuration wizard calls.
 */
package org.kxml.kdom;

import java.io.IOException;

import org.kxml.parser.XmlParser;

public class Document extends Node {

    /** Reads the whole input of the parser and adds its top-level nodes to this document. */
    public void parse(XmlParser parser) throws IOException {
        parser.parseInto(this);
    }
}
