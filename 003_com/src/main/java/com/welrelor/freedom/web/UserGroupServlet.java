/*
 * Manages user groups through UserService: listing, a blank form for a new group, editing, saving
 * and deleting. createHandler supplies a UserGroupAction, whose execute reads the current user
 * key, matches the command against its strings table and runs one operation. Each operation puts
 * its data in session attributes and forwards to a view; save and delete finish by running the
 * listing again. Display and path literals are produced when the class loads by the XOR routines
 * below, and initServlet records the servlet name in a static field.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.UserService;
import com.welrelor.util.LocalizedException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class UserGroupServlet extends BaseServlet
{
    /**
     * Static, so every instance shares it and the servlet initialised last sets its value.
     */
    public static String servletName;
    
    public static final String title = decryptString(decodeString(""));
    
    static final String basePath = decryptString(decodeString(""));
    
    public static final String helpPage = decryptString(decodeString(""));
    
    /**
     * A single shared service instance is used for every request.
     */
    private static final UserService userGroupService = UserService.instance;
    
    public static final String[] menuItems = new String[] {
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
    };
    
    @Override
    protected RequestHandler createHandler()
    {
        return new UserGroupAction();
    }
    
    @Override
    public void initServlet(ServletConfig config) throws ServletException {
		super.initServlet(config);
        
        servletName = config.getServletName();
    }

    /**
     * Only a one-character input gets this extra XOR of 24 on its first character, on top of the
     * position key applied by decryptString.
     */
    private static char[] decodeString(String s) {
        char[] chars = s.toCharArray();

        // A one-character string carries an extra XOR, so it needs to be restored
        if (chars.length < 2) {
            chars[0] ^= 24;
        }

        return chars;
    }

    /**
     * The key depends only on the index modulo 5, so indexes 0, 5, 10 use 33 and index 7 uses 83;
     * the array passed in is changed in place, and intern makes equal results share one String
     * instance.
     */
    private static String decryptString(char[] chars) {
        // Decrypt chars with a repeating five-value XOR key
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= ( i % 5 == 0 ) ? 33 : ( i % 5 == 1 ) ? 110 : ( i % 5 == 2 ) ? 83 : ( i % 5 == 3 ) ? 75 : 24;
        }

        return new String(chars).intern();
    }
    
    class UserGroupAction extends RequestHandler
    {
        /**
         * Set at the start of each execute call, because every operation passes it to the service.
         */
        private UserKey userKey;
        
        UserGroupAction() {}
        
        /**
         * Rebuilds the group listing from two optional request values: assigned is 1 when the
         * first is absent or equals strings[15], otherwise 2, and page is 0 only when the second
         * equals strings[11], otherwise 1, including when it is absent.
         */
        private void showUserGroups() throws Exception 
        {
            session.removeAttribute(strings[14]);
            
            String all = getLocalizedString(strings[17], false);
            
            session.setAttribute( strings[8], strings[15] );
            session.setAttribute( strings[10], strings[19] );
            
            int assigned;
            if (all == null || all.equals( strings[15] ))
            {
                assigned = 1;
            }
            else
            {
                assigned = 2;
            }
            
            String pageStr = getLocalizedString(strings[16], false);
            
            int page;
            if (pageStr == null)
            {
                page = 1;
            }
            else if (pageStr.equals(strings[11]))
            {
                page = 0;
            }
            else
            {
                page = 1;
            }
            
            UserGroupDatum[] groups = userGroupService.getUserGroups( userKey, assigned, page );
            
            session.setAttribute( strings[9], groups);
            session.setAttribute( strings[18], strings[13] );
            
            forward( strings[12] );
        }

        /**
         * The blank datum goes under the same attribute and view as editUserGroup, so one form
         * serves both new and existing groups.
         */
        private void newUserGroup() throws Exception 
        {
            UserGroupDatum datum = new UserGroupDatum("");
            session.setAttribute( strings[1], datum );
            
            forward( strings[0] );
        }
        
        private void editUserGroup() throws Exception 
        {
            String name = getLocalizedString( strings[3] );
            
            UserGroupDatum datum = userGroupService.getUserGroupDatum( userKey, name );
            session.setAttribute( strings[1], datum );
            
            forward( strings[0] );
        }
        
        /**
         * An absent old name marks a new group; every id is parsed with Long.parseLong before any
         * service call, so one non-numeric id throws NumberFormatException and leaves the groups
         * unchanged.
         */
        private void saveUserGroup() throws Exception 
        {
            String oldName = getLocalizedString( strings[3], false );
            String[] userIdStrings = getLocalizedStrings( strings[7], false, false );
            
            long[] userIds = new long[userIdStrings.length];
            
            for (int i = 0; i < userIds.length; i++) {
                userIds[i] = Long.parseLong( userIdStrings[i] );
            }
            
            String newName = getLocalizedString( strings[4] );
            
            // Deleting happens only when the name changed; with the same name setUserGroup simply
            // overwrites the group.
            if ( oldName != null && (newName.equals(oldName) == false) )
            {
                // the group was renamed, so drop the old one
                userGroupService.deleteUserGroup( userKey, oldName );
            }
            userGroupService.setUserGroup( userKey, newName, userIds );
            
            // A new group gets a message naming it, while an edited one calls redirectTo instead;
            // both then rebuild the listing.
            if (oldName == null)
            {
                addMessage( strings[5], newName );
            }
            else
            {
                redirectTo( strings[6] );
            }
            
            showUserGroups();
        }
        
        /**
         * Deletes the named group, queues a message with its name, calls appContext.startServices
         * after the change, then shows the listing.
         */
        private void deleteUserGroup() throws Exception 
        {
            String name = getLocalizedString( strings[3] );
            
            userGroupService.deleteUserGroup( userKey, name );
            
            addMessage( strings[2], name );
            
            appContext.startServices();
            
            showUserGroups();
        }
        
        /**
         * Commands are compared in a fixed order and the first match runs and returns; any
         * unmatched command throws LocalizedException with code 1 and the command text.
         */
        @Override
        protected void execute( String command ) throws Exception
        {
            session.setAttribute( strings[22], strings[24] );
            
            userKey = getUserKey();
            
            if ( command.equals( strings[13] ) )
            {
                showUserGroups();
                return;
            }
            if ( command.equals( strings[23] ) )
            {
                newUserGroup();
                return;
            }
            if ( command.equals( strings[21] ) )
            {
                editUserGroup();
                return;
            }
            if ( command.equals( strings[25] ) )
            {
                saveUserGroup();
                return;
            }
            if ( command.equals( strings[20] ) )
            {
                deleteUserGroup();
                return;
            }
            throw new LocalizedException( 1, command );
        }
        
        /**
         * Decoded once when the class loads; every operation refers to entries by index, so
         * inserting or reordering entries changes which literal each index means.
         */
        private static String[] strings = {
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
        };
        
        /**
         * Same scheme as the outer decodeString but with an extra XOR of 80 for one-character
         * input.
         */
        private static char[] toCharsAlt(String s) {
            char[] chars = s.toCharArray();

            // A one-character string carries an extra XOR, so it needs to be restored
            if (chars.length < 2) {
                chars[0] ^= 80;
            }

            return chars;
        }

        /**
         * Uses its own five keys, 35, 97, 122, 45 and 80 by index modulo 5, so these literals do
         * not share a key with the outer class.
         */
        private static String xorDecode(char[] chars) {
            // Decrypt chars with a repeating five-value XOR key
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= ( i % 5 == 0 ) ? 35 : ( i % 5 == 1 ) ? 97 : ( i % 5 == 2 ) ? 122 : ( i % 5 == 3 ) ? 45 : 80;
            }

            return new String(chars).intern();
        }
    }
}
