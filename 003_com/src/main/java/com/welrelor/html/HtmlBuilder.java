package com.welrelor.html;

import java.io.IOException;
import java.io.Writer;

/**
 *  Implementation of a buffer for constructing HTML, with support for an open
 * tag and close tag always being printed together. The buffered text can be
 * flushed to a writer.
 */
public class HtmlBuilder {

    protected StringBuffer buffer = new StringBuffer();

    protected Writer writer = null;


    public HtmlBuilder() {
    }


    public HtmlBuilder(Writer writer) {
        this.writer = writer;
    }


    @Override
    public String toString() {
        return buffer.toString();
    }


    public void appendTagWithText(String nodeName, String styleClass, String id, String text) {
        appendTagPart(nodeName, styleClass, id, HtmlBuilder.ENTRY_OPEN);
        buffer.append(text);
        appendTagPart(nodeName, styleClass, id, HtmlBuilder.ENTRY_CLOSE);
    }


    /**
     *  Appends a tag with info
     *
     * @param  nodeName  Expect for main tag name
     * @param  id        Expect to see this go in tag id
     * @param  text      Text associated w/ body.
     */
    public void appendTag(String nodeName, String id, String text) {
        appendTagMarker(nodeName, id, HtmlBuilder.ENTRY_OPEN);
        buffer.append(text);
        appendTagMarker(nodeName, id, HtmlBuilder.ENTRY_CLOSE);
    }


    public void appendOpen(String name, String id) {
        appendTagMarker(name, id, HtmlBuilder.ENTRY_SELF);
    }


    public void appendTagMarker(String name, String id, int entryType) {
        appendTagPart(name, null, id, entryType);
    }


    /**
     *  Writes the part of a tag selected by the entry type. When debug is set,
     * the parts that follow the selected one are written as well.
     *
     * @param  name        tag name, may be null or empty
     * @param  styleClass  optional value, may be null
     * @param  id          text written after the tag name
     * @param  entryType   ENTRY_OPEN, ENTRY_CLOSE or ENTRY_SELF
     */
    public void appendTagPart(String name, String styleClass, String id, int entryType) {
        boolean debug = HtmlBuilder.debug;
        if (name != null && name.length() > 0) {
            namedCloseTag:
            {
                switch (entryType) {
                    case ENTRY_OPEN:
                        if (styleClass != null) {
                            buffer.append("" + name + "" + id + strings[4] + name + strings[6] + styleClass + strings[1]);
                            if (!debug) {
                                return;
                            }
                        }
                        buffer.append("" + name + "" + id + "");
                        if (debug) {
                            break;
                        }
                        return;

                    case ENTRY_CLOSE:
                        break;

                    default:
                        break namedCloseTag;
                }
                buffer.append(strings[3] + name + "" + id + strings[0]);
                if (!debug) {
                    return;
                }
            }
            if (styleClass != null) {
                buffer.append("" + name + "" + id + strings[4] + name + strings[6] + styleClass + strings[2]);
                if (!debug) {
                    return;
                }
            }
            buffer.append("" + name + "" + id + strings[5]);
            if (!debug) {
                return;
            }
        }
        closeTag:
        {
            switch (entryType) {
                case ENTRY_OPEN:
                    buffer.append("" + id + "");
                    if (debug) {
                        break;
                    }
                    return;

                case ENTRY_CLOSE:
                    break;

                default:
                    break closeTag;
            }
            buffer.append(strings[3] + id + strings[0]);
            if (!debug) {
                return;
            }
        }
        buffer.append("" + id + strings[5]);
    }


    public void appendText(String text) {
        buffer.append(text);
    }


    /**
     *  Appends the given content wrapped in the surrounding markup.
     *
     * @param  content  the content to wrap
     */
    public void appendWrapped(String content) {
        buffer.append(strings[7] + content + strings[8]);
    }


    public void appendEnd() {
        buffer.append(strings[9]);
    }


    /**
     *  Writes the buffered text to the writer, if there is one, and clears the
     * buffer.
     *
     * @exception  IOException  if writing fails
     */
    public void flush() throws IOException {
        if (writer != null) {
            writer.write(buffer.toString());
            buffer = new StringBuffer();
        }
    }


    static {
        strings = new String[]{
                /*    0 */unscramble(toScrambled("")),
                        /*    1 */unscramble(toScrambled("")),
                        /*    2 */unscramble(toScrambled("")),
                        /*    3 */unscramble(toScrambled("")),
                        /*    4 */unscramble(toScrambled("")),
                        /*    5 */unscramble(toScrambled("")),
                        /*    6 */unscramble(toScrambled("")),
                        /*    7 */unscramble(toScrambled("")),
                        /*    8 */unscramble(toScrambled("")),
                        /*    9 */unscramble(toScrambled(""))};
    }


    private static String unscramble(char[] array) {
        int mask;
        for (int i = 0, max = array.length; i < max; i++) {
            switch (i % 5) {
                case 0:
                    mask = 121;
                    break;
                case 1:
                    mask = 61;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 48;
                    break;
                default:
                    mask = 3;
                    break;
            }
            array[i] = (char) (array[i] ^ mask);
        }
        return (new String(array)).intern();
    }


    private static char[] toScrambled(String input) {
        char[] array = input.toCharArray();
        if (array.length < 2) {
            array[0] = (char) (array[0] ^ 3);
        }
        return array;
    }


    public static final int ENTRY_OPEN = 0;

    public static final int ENTRY_CLOSE = 1;

    public static final int ENTRY_SELF = 2;

    public static boolean debug = false;

    private static String[] strings;
}
