/*
 * Turns HTML into plain text by keeping the tokenizer's text chunks that lie inside a body element
 * and outside script elements. br tags, and closing or self-closed p tags, add newlines.
 */
package com.welrelor.util;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringWriter;

/**
 * An HTML-stripping tokenizer.
 *
 */
public class HtmlToText extends HtmlTokenizer {
    StringBuffer text = new StringBuffer();
    boolean inBody;
    boolean inScript;

    /**
     * Collect text from the start without waiting for a body tag.
     */
    public void enableBodyOnly() {
        inBody = true;
    }

    public static void printTextFile(String[] args) {
        // Reads the file named by args[0] one character at a time using the default charset, then
        // prints its text. Errors are only printed as stack traces.
        try (InputStreamReader reader = new FileReader(args[0])) {
            StringWriter writer = new StringWriter();
            int curr = reader.read();

            while (curr != -1) {
                writer.write(curr);
                curr = reader.read();
            }

            String result = htmlToText(writer.toString());
            System.out.println(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String htmlToText(String html) {
        // Input with no "<body" anywhere, in any case, is collected from the start. html must be
        // non-empty, as parse reads its first character.
        return htmlToText(html, html.toLowerCase().indexOf("<body") == -1);
    }

    public static String htmlToText(String html, boolean bodyOnly) {
        HtmlToText tokenizer = new HtmlToText(html);

        if (bodyOnly) {
            tokenizer.enableBodyOnly();
        }

        tokenizer.parse();

        return tokenizer.text.toString();
    }

    public void onText(String textBit) {
        // Text before the body start tag, after its end tag, or inside a script is dropped.
        if (inBody && !inScript) {
            text.append(textBit);
        }
    }

    public void onTag(String tagText) {
        String name = readTagName(tagText);
        name = name.toLowerCase();

        if (name.equals("br")) {
            // The line break is added even outside the body.
            text.append('\n');
        } else {
            // A leading slash marks a closing tag and a trailing slash a self-closed tag. Both
            // count as end tags, so <body/> turns collection off.
            boolean isEndTag = (tagText.charAt(0) == '/') ||
                (tagText.charAt(tagText.length() - 1) == '/');
            boolean isStartTag = !isEndTag;

            if (isEndTag && name.equals("p")) {
                text.append('\n');
            } else {
                boolean isBody = false;
                boolean isScript = false;
                isBody = name.equals("body");

                if (!isBody) {
                    isScript = name.equals("script");
                }

                if (isBody || isScript) {
                    if (isBody && isStartTag) {
                        inBody = true;
                    } else if (isBody && isEndTag) {
                        inBody = false;
                    }

                    if (isScript && isStartTag) {
                        inScript = true;
                    } else if (isScript && isEndTag) {
                        inScript = false;
                    }
                }
            }
        }
    }

    HtmlToText(String input) {
        super(input);
    }
}
