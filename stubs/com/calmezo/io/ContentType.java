package com.calmezo.io;

/*
 * Stand-in for com.calmezo.io.ContentType of the SyncML server engine (com.calmezo), which no package registry serves.
 * A MIME content type with an optional version parameter ("text/x-vcalendar; version=1.0").
 */
public class ContentType {

    private final String name;

    private final String version;

    public ContentType(String type) {
        String n = type;
        String v = null;
        int semi = type.indexOf(';');
        if (semi >= 0) {
            n = type.substring(0, semi);
            String rest = type.substring(semi + 1).trim();
            int eq = rest.indexOf('=');
            if (eq >= 0 && rest.substring(0, eq).trim().equalsIgnoreCase("version"))
                v = rest.substring(eq + 1).trim();
        }
        this.name = n.trim().toLowerCase();
        this.version = v;
    }

    /** The type without parameters. */
    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    /** The version that <code>type</code> names, or else the one its kind of content has by default. */
    public static String guessVersion(ContentType type) {
        if (type.version != null)
            return type.version;
        if (type.name.equals("text/x-vcalendar") || type.name.equals("text/x-vcard"))
            return type.name.endsWith("vcard") ? "2.1" : "1.0";
        if (type.name.equals("text/calendar") || type.name.equals("text/vcard"))
            return type.name.endsWith("vcard") ? "3.0" : "2.0";
        return "1.0";
    }

    /** True when both name the same type, whatever their versions. */
    public boolean equalsIgnoreVersion(ContentType other) {
        return other != null && name.equals(other.name);
    }

    public String toString() {
        return version == null ? name : name + "; version=" + version;
    }
}
