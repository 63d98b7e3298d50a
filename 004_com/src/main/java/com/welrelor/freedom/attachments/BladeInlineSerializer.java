package com.welrelor.freedom.attachments;

/**
 * Flag that AttachmentList, AttachmentQuery and FilteredIterator test before leaving a loop or branch; it stays false.
 */
public class BladeInlineSerializer {
    public static boolean DEBUG;
}
