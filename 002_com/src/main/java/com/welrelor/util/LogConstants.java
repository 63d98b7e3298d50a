package com.welrelor.util;

/**
 * Various constants for use with the <code>Logger</code> class.
 *
 */
public interface LogConstants {
    /** Log all flags */
    public static final int LOG_ALL = -1;
    // Internal error log: Do not change this value
    public static final int LOG_INTERNAL_ERROR = 0;
    /** Initialisation logging level */
    public static final int LOG_INIT = 1;
    /** Debug logging level */
    public static final int LOG_DEBUG = 2;
    /** Security logging level */
    public static final int LOG_SECURITY = 3;
    /** Database logging level (and high-level setup) */
    public static final int LOG_DATABASE = 4;
    /** Turn off Logger */
    public static final int LOG_NONE = 5;
    /** I18N logging level. Shows what i18N keys are being accessed. */
    public static final int LOG_I18N = 6;

    /** Transaction log for incoming user mail (POP)*/
    public static final int LOG_EXTERNAL_POP3 = Logger.LOG_USER_BASE + 1;
    /**
     * Offsets from LOG_USER_BASE are not in declaration order (+1, then +9, then +3). Check every
     * existing value before adding one: two constants with the same value would share a single
     * on/off switch.
     */
    public static final int LOG_EXTERNAL_POP3_DEBUG = Logger.LOG_USER_BASE + 9;
    /** Transaction log for web based document downloads */
    public static final int LOG_DOWNLOAD = Logger.LOG_USER_BASE + 3;
    /** Transaction log for web based document uploads */
    public static final int LOG_UPLOAD = Logger.LOG_USER_BASE + 4;
    /** Transaction log for use with the admin UI */
    public static final int LOG_ADMIN = Logger.LOG_USER_BASE + 5;
    /** Transaction log for general logins */
    public static final int LOG_LOGIN = Logger.LOG_USER_BASE + 6;
    /** Reflection info */
    public static final int LOG_REFLECTION = Logger.LOG_USER_BASE + 7;

    public static final int LOG_WOMBAT_LAUNCH = Logger.LOG_USER_BASE + 8;

    public static final int LOG_MAIL_INGESTION = Logger.LOG_USER_BASE + 12;

    public static final int LOG_MAIL_INGESTION_DEBUG = Logger.LOG_USER_BASE + 13;

    public static final int LOG_POP3 = Logger.LOG_USER_BASE + 14;


    /** Transaction log for incoming instant messages
     *  @see LOG_AUDIT_INSTANT_MESSAGING
     */
    public static final int LOG_XMPP = 15;
    /** XMPP (instant MessageInfo) debugging logging, and some traffic logging (use with care) */
    public static final int LOG_XMPP_DEBUG = 16;
    /** XMPP (instant MessageInfo) debugging logging, including I/O details */
    public static final int LOG_XMPP_NIODEBUG = 17;
    /** XMPP HTTP communicate logging */
    public static final int LOG_XMPP_HTTPDEBUG = 18;

    /**
     * This block continues the offsets from +20 upward.
     */
    public static final int LOG_POP3_DEBUG = Logger.LOG_USER_BASE + 20;
    public static final int LOG_SMTP_IN = Logger.LOG_USER_BASE + 21;
    public static final int LOG_SMTP_IN_DEBUG = Logger.LOG_USER_BASE + 22;
    public static final int LOG_SMTP_OUT = Logger.LOG_USER_BASE + 23;
    public static final int LOG_SMTP_OUT_DEBUG = Logger.LOG_USER_BASE + 24;

    public static final int LOG_SYNCML = Logger.LOG_USER_BASE + 25;
    public static final int LOG_SYNCML_DEBUG = Logger.LOG_USER_BASE + 26;
    public static final int LOG_SYNCML_PROTOCOL = Logger.LOG_USER_BASE + 27;
    /**
     * The highest value is LOG_USER_BASE + 28, that is 156, which fits the 256 flags of a default
     * LoggerImpl. A LoggerImpl built with fewer flags throws ArrayIndexOutOfBoundsException on
     * these.
     */
    public static final int LOG_SMTP_OUT_PROTOCOL = Logger.LOG_USER_BASE + 28;

    /**
     * These values are absolute, not offsets from LOG_USER_BASE, like the XMPP flags above. They
     * share the low range with the fixed levels 0 to 6 and must not collide with them.
     */
    public static final int LOG_IMAP = 30;
    public static final int LOG_IMAP_DEBUG = 31;
    public static final int LOG_IMAP_PROTOCOL = 32;

    /** Audit of logins and logouts */
    public static final int LOG_AUDIT = 33;

    /** Transaction log for incoming instant messages
     *  @see LOG_XMPP
     */
    public static final int LOG_AUDIT_INSTANT_MESSAGING = 34;
}
