/*
 * Stand-in for kXML 1 (org.kxml.parser.XmlParser), which no registry serves: a small
 * non-validating XML parser that builds org.kxml.kdom nodes. It reads elements, attributes and
 * text (with the five predefined entities and character references), skips the XML declaration,
 * processing instructions, comments and the DOCTYPE, and keeps CDATA as text.
 */
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import org.kxml.Attribute;
import org.kxml.kdom.Element;
import org.kxml.kdom.Node;

public class XmlParser {

    private Reader reader;
    private String xml;
    private int pos;

    public XmlParser(Reader reader) {
        this.reader = reader;
    }

    /** Parses the input to its end and adds the nodes found to root. */
    public void parseInto(Node root) throws IOException {
        StringBuffer buf = new StringBuffer();
        char[] cbuf = new char[4096];
        int n;
        while ((n = reader.read(cbuf)) != -1)
            buf.append(cbuf, 0, n);
        xml = buf.toString();
        pos = 0;
        Stack open = new Stack();
        Node current = root;
        while (pos < xml.length()) {
            if (xml.charAt(pos) != '<') {
                int end = xml.indexOf('<', pos);
                if (end == -1)
                    end = xml.length();
                String text = decode(xml.substring(pos, end));
                if (current != root)
                    current.addChild(text);
                pos = end;
            } else if (xml.startsWith("<!--", pos)) {
                pos = skipPast("-->");
            } else if (xml.startsWith("<![CDATA[", pos)) {
                int end = xml.indexOf("]]>", pos);
                if (end == -1)
                    throw error("unterminated CDATA");
                current.addChild(xml.substring(pos + 9, end));
                pos = end + 3;
            } else if (xml.startsWith("<?", pos)) {
                pos = skipPast("?>");
            } else if (xml.startsWith("<!", pos)) {
                skipDeclaration();
            } else if (xml.startsWith("</", pos)) {
                int end = xml.indexOf('>', pos);
                if (end == -1)
                    throw error("unterminated end tag");
                String name = xml.substring(pos + 2, end).trim();
                if (open.isEmpty() || !name.equals(current.getName()))
                    throw error("unexpected </" + name + ">");
                open.pop();
                current = open.isEmpty() ? root : (Node) open.peek();
                pos = end + 1;
            } else {
                Element e = readStartTag();
                current.addChild(e);
                if (xml.startsWith("/>", pos)) {
                    pos += 2;
                } else {
                    pos++;
                    open.push(e);
                    current = e;
                }
            }
        }
        if (!open.isEmpty())
            throw error("missing </" + current.getName() + ">");
    }

    // Reads "<name attr='v' ..." and leaves pos at the closing "/>" or ">".
    private Element readStartTag() throws IOException {
        pos++;
        Element e = new Element(readName());
        while (true) {
            skipSpace();
            if (pos >= xml.length())
                throw error("unterminated start tag");
            if (xml.charAt(pos) == '>' || xml.startsWith("/>", pos))
                return e;
            String name = readName();
            skipSpace();
            if (pos >= xml.length() || xml.charAt(pos) != '=')
                throw error("attribute " + name + " without value");
            pos++;
            skipSpace();
            char quote = pos < xml.length() ? xml.charAt(pos) : 0;
            if (quote != '"' && quote != '\'')
                throw error("attribute " + name + " value not quoted");
            int end = xml.indexOf(quote, pos + 1);
            if (end == -1)
                throw error("unterminated attribute " + name);
            e.addAttribute(new Attribute(name, decode(xml.substring(pos + 1, end))));
            pos = end + 1;
        }
    }

    private String readName() throws IOException {
        int start = pos;
        while (pos < xml.length()) {
            char c = xml.charAt(pos);
            if (Character.isWhitespace(c) || c == '=' || c == '>' || c == '/')
                break;
            pos++;
        }
        if (pos == start)
            throw error("name expected");
        return xml.substring(start, pos);
    }

    private void skipSpace() {
        while (pos < xml.length() && Character.isWhitespace(xml.charAt(pos)))
            pos++;
    }

    private int skipPast(String end) throws IOException {
        int i = xml.indexOf(end, pos);
        if (i == -1)
            throw error("missing " + end);
        return i + end.length();
    }

    // <!DOCTYPE ...> may hold an internal subset in brackets.
    private void skipDeclaration() throws IOException {
        int depth = 0;
        for (int i = pos + 2; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            else if (c == '>' && depth == 0) {
                pos = i + 1;
                return;
            }
        }
        throw error("unterminated declaration");
    }

    private String decode(String s) throws IOException {
        if (s.indexOf('&') == -1)
            return s;
        StringBuffer buf = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (c != '&') {
                buf.append(c);
                i++;
                continue;
            }
            if (semi == -1)
                throw error("unterminated entity");
            String ent = s.substring(i + 1, semi);
            if (ent.equals("lt")) buf.append('<');
            else if (ent.equals("gt")) buf.append('>');
            else if (ent.equals("amp")) buf.append('&');
            else if (ent.equals("quot")) buf.append('"');
            else if (ent.equals("apos")) buf.append('\'');
            else if (ent.startsWith("#x")) buf.append((char) Integer.parseInt(ent.substring(2), 16));
            else if (ent.startsWith("#")) buf.append((char) Integer.parseInt(ent.substring(1)));
            else throw error("unknown entity &" + ent + ";");
            i = semi + 1;
        }
        return buf.toString();
    }

    private IOException error(String msg) {
        int line = 1;
        for (int i = 0; i < pos && i < xml.length(); i++)
            if (xml.charAt(i) == '\n')
                line++;
        return new IOException("XML parse error at line " + line + ": " + msg);
    }
}
