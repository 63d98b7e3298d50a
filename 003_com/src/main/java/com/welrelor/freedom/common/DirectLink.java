package com.welrelor.freedom.common;

/**
 * A link that a message carries to a page of the server (for example the calendar event an
 * invitation or reminder is about): the text shown for it and the address it opens.
 */
public class DirectLink {
    private final String label;
    private final String url;

    public DirectLink(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
