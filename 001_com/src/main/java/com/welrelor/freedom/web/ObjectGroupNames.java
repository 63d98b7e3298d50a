/*
 * Maps an object-group index (0 to 6, from ObjectGroupConstants) to that group's type name,
 * service name, folder type, parameter-name list and labels, and maps a type name back to its
 * index. Every private array here is ordered by that index, so their entries must stay aligned
 * with the constants. Labels come either from servlet names captured on first use or from
 * Messages, with a fixed label passed as the default.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.bootstrap.Messages;

public class ObjectGroupNames implements ObjectGroupConstants
{
    public static final String OBJECT_GROUP_TYPE = "objectgroup";

    /**
     * Entry i is the parameter-name array of the servlet for group i; index 6, for example, gives
     * WhiteListServlet.PARAM_NAMES.
     */
    private static String[][] groupServiceNames = { MailServlet2.defaultParams, CalendarServlet.PARAM_NAMES, MessageBoardServlet.PARAM_NAMES, ContactServlet.attributeKeys, FileServlet.requestParams, CommunityManagerServlet.listParams, WhiteListServlet.PARAM_NAMES };
    private static String[] groupNames = {
        MAIL_TYPE,
        CALENDAR_TYPE,
        MESSAGE_TYPE,
        CONTACT_TYPE,
        FILE_TYPE,
        USER_TYPE,
        WHITE_LIST_TYPE
    };

    private static String[] labelNames;
    private static String[] singularLabels = { "Mail Folder", "Calendar", "Message Board", "Contact Folder", "File Folder", "Community", "Whitelist" };
    private static String[] pluralLabels = { "Mail Folders", "Calendars", "Message Boards", "Contact Folders", "File Folders", "Communities", "Whitelists" };

    /**
     * FILE_INDEX has no case of its own: it and any unlisted index, such as 7 or -1, fall through
     * to "FileSystemService".
     */
    public static String getServiceName( int groupIndex )
    {
        switch( groupIndex )
        {
            case MESSAGE_INDEX:
                return "MessageBoardService";
            case CALENDAR_INDEX:
                return "CalendarService";
            case MAIL_INDEX:
                return "MailService";
            case CONTACT_INDEX:
                return "ContactsService";
            case USER_INDEX:
                return "CommunityManagerService";
            case WHITE_LIST_INDEX:
                return "WhiteList";
            default:
                return "FileSystemService";
        }
    }

    /**
     * There is no range check, so an index outside 0 to 6 throws ArrayIndexOutOfBoundsException,
     * as do the other array-backed lookups below.
     */
    public static String[] getGroupServiceNames( int groupIndex )
    {
        return groupServiceNames[groupIndex];
    }

    /**
     * USER_INDEX, WHITE_LIST_INDEX and any other unlisted index give null, so callers must handle
     * groups that have no folder type.
     */
    public static String getFolderType( int groupIndex )
    {
        switch( groupIndex )
        {
            case MESSAGE_INDEX:
                return "messageboard";
            case CALENDAR_INDEX:
                return "calendar";
            case MAIL_INDEX:
                return "mailfolder";
            case CONTACT_INDEX:
                return "contactsfolder";
            case FILE_INDEX:
                return "filefolder";
            default:
                return null;
        }
    }

    /**
     * Synchronized so the array is filled only once. The servlet names are copied on the first
     * call, so a servletName assigned by a later init is not picked up, and a name that is still
     * null at that point stays null.
     */
    public static synchronized String getSingularLabel( int groupIndex )
    {
        if ( labelNames == null )
        {
            labelNames = new String[7];
            labelNames[MAIL_INDEX] = MailServlet2.servletName;
            labelNames[CALENDAR_INDEX] = CalendarServlet.servletName;
            labelNames[MESSAGE_INDEX] = MessageBoardServlet.servletName;
            labelNames[CONTACT_INDEX] = ContactServlet.servletName;
            labelNames[FILE_INDEX] = FileServlet.servletName;
            labelNames[USER_INDEX] = CommunityManagerServlet.servletName;

            labelNames[WHITE_LIST_INDEX] = WhiteListServlet.servletName;
        }

        return labelNames[groupIndex];
    }

    /**
     * Looks up the label under the "objectgroup" type for the locale and passes the fixed plural
     * as the default; index 3, for example, defaults to "Contact Folders".
     */
    public static String localizedPluralLabel( int groupIndex, String localeName ) throws Exception
    {
        return Messages.lookupOrDefault( localeName, OBJECT_GROUP_TYPE, pluralLabels[groupIndex] );
    }

    public static String localizedLabel( int groupIndex, String localeName ) throws Exception
    {
        return Messages.lookupOrDefault( localeName, OBJECT_GROUP_TYPE, singularLabels[groupIndex] );
    }

    public static String getGroupName( int groupIndex ) throws Exception
    {
        return groupNames[groupIndex];
    }

    /**
     * An exact, case-sensitive scan: "whitelist" or null matches no entry and raises
     * ContactException with code 3 and the name.
     */
    public static int indexOfGroupName( String name ) throws Exception
    {
        for ( int i = 0; i < groupNames.length; i++ )
        {
            if ( groupNames[i].equals( name ) )
                return i;
        }
        throw new ContactException( 3, name );
    }
}
