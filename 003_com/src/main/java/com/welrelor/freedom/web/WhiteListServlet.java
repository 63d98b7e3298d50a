/*
 * Manages a white list of addresses through WhiteListService: a filtered, sorted and paged
 * listing, adding one address, deleting selected ones, a blank entry form, and CSV import and
 * export. WhiteListAction.execute handles listing, import and export directly; for the other
 * commands it first restores a WhiteListPager saved with storeObject on an earlier request, or
 * builds a new one through showAddresses. Literals come from XOR routines run when the class
 * loads, and initServlet records the servlet name in a static field.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.service.WhiteListService;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StreamUtils;

import java.io.BufferedWriter;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class WhiteListServlet extends BaseServlet
{
    /**
     * Static, so every instance shares it and the servlet initialised last sets its value.
     */
    public static String servletName;
    
    public static final String title = decryptString(decodeString(""));
    
    static final String basePath = decryptString(decodeString(""));
    
    public static final String menuName = decryptString(decodeString(""));
    
    public static final String[] menuItems = new String[] {
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
    };
    
    private static final String helpPage = decryptString(decodeString(""));
    
    @Override
    protected RequestHandler createHandler()
    {
        return new WhiteListAction();
    }
    
    @Override
    public void initServlet(ServletConfig config) throws ServletException {
		super.initServlet(config);
        
        servletName = config.getServletName();
    }

    /**
     * Only a one-character input gets this extra XOR of 86 on its first character, on top of the
     * position key.
     */
    private static char[] decodeString(String s) {
        char[] chars = s.toCharArray();

        // A one-character string carries an extra XOR, so it needs to be restored
        if (chars.length < 2) {
            chars[0] ^= 86;
        }

        return chars;
    }

    /**
     * The key repeats every five characters (52, 9, 114, 29, 86), so index 6 uses 9; the array is
     * changed in place and the result is interned.
     */
    private static String decryptString(char[] chars) {
        // Decrypt chars with a repeating five-value XOR key
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= ( i % 5 == 0 ) ? 52 : ( i % 5 == 1 ) ? 9 : ( i % 5 == 2 ) ? 114 : ( i % 5 == 3 ) ? 29 : 86;
        }

        return new String(chars).intern();
    }
    
    class WhiteListAction extends RequestHandler
    {
        /**
         * Set at the start of each execute call and passed to every service call.
         */
        private UserKey userKey;
        
        /**
         * Holds the pager built by startJob or restored in execute; showList reads its page from
         * here, so one of those must run first.
         */
        private WhiteListPager importer;
        
        WhiteListAction() {}
        
        /**
         * With no sort value in the request, two session attributes are reset to defaults first;
         * the sort value is still passed on to the pager as read, even when it is null.
         */
        private void showAddresses() throws Exception {
            String sort = getLocalizedString( strings[3], false );
            
            if (sort == null) {
                session.setAttribute( strings[7], strings[1] );
                session.setAttribute( strings[6], strings[5] );
            }
            
            startJob(
                getLocalizedString( strings[2], false ),
                sort,
                getPageSize(),
                getParameter(strings[4], false)
            );
        }
        
        /**
         * Each call replaces the pager, fetches with the given filter, sort, page size and page,
         * and stores it under the same two-part key that execute later passes to loadObject.
         */
        private void startJob(String filter, String sort, int pageSize, int page) throws Exception {
            importer = new WhiteListPager(this, appContext, userKey);
            
            importer.fetchWhiteList( filter, sort, pageSize, page );

            storeObject( strings[11], strings[12], importer );
        }
        
        /**
         * Rebuilds the pager from the current request before rendering, so a listing always
         * reflects changes just made.
         */
        private void listAddresses() throws Exception {
            showAddresses();
            showList();
        }
                
        private void showList() throws Exception {
            Datum[] data = importer.fetchPage();
            
            session.setAttribute( strings[20], data );
            
            session.setAttribute( strings[19], strings[16] );
            
            forward( strings[18] );
        }
        
        /**
         * Writes the CSV to a path the file store provides for this account; the BufferedWriter
         * must be closed before the message is queued, because only close flushes the buffered
         * text to the store.
         */
        private void exportAddresses() throws Exception {
            String path = appContext.getFileStore().getSession( getUserMgr() );
            
            Writer out = appContext.getFileStore().openWriter( getUserMgr(), path );
            
            out = new BufferedWriter( out );
            
            WhiteListService.instance.exportCSV( userKey, out );
            
            out.close();
            
            addMessage( strings[28], path, strings[27] );
        }
        
        /**
         * The folder name ends in the current time in milliseconds, so each import gets a folder
         * of its own; an empty folder throws LocalizedException with code 2.
         */
        private void importAddresses() throws Exception {
            String path = strings[22] + System.currentTimeMillis();
            FileSystemService.instance.mkdirs( userKey, path );
            
            String[] names = listEntries( path );
            if (names.length == 0) {
                throw new LocalizedException(2, strings[24]);
            }
            
            UserAccount account = getUserMgr();
            
            Reader in = null;
            // Only the first listed entry is read; on success the reader is closed and the folder
            // cleared before the count is reported, services restarted and the list rebuilt.
            try {
                in = appContext.getFileStore().openReader( account, path + '/' + names[0] );
                
                int count = WhiteListService.instance.importCSV( userKey, in );
                
                in.close();
                
                appContext.getFileStore().clearFolder( account, path, true );
                
                addMessage( strings[23], count );
                appContext.startServices();
                listAddresses();
            } catch (Exception e) {
                // Cleanup errors are only logged, so they cannot replace the import failure; the
                // application state is set to 2 before the folder is removed.
                try {
                    StreamUtils.closeQuietly( in );
                    
                    appContext.setState( 2 );
                    
                    appContext.getFileStore().clearFolder( account, path, true );
                } catch (Exception e2) {
                    logger.logErrorAt(0, e2);
                }
                
                // The original exception is rethrown after cleanup, so the caller sees the import
                // error itself.
                throw e;
            }
        }
        
        private void addAddress() throws Exception {
            // The submitted address is trimmed before the datum is built, and true is passed
            // through to addAddress.
            WhiteListDatum datum = new WhiteListDatum( getLocalizedString( strings[1] ).trim() );
            
            WhiteListService.instance.addAddress( userKey, datum, true );
            
            appContext.startServices();
            
            addMessage( strings[0], datum.getAddress() );
            
            listAddresses();
        }
        
        /**
         * The message carries ids.length, the number of ids submitted for deletion.
         */
        private void deleteAddresses() throws Exception {
            long[] ids = getSelectedIds();
            
            WhiteListService.instance.deleteAddresses( userKey, ids );
            
            appContext.startServices();
            
            addMessage( strings[21], ids.length );
            
            listAddresses();
        }
        
        /**
         * A blank datum feeds the entry form so it renders with an empty address.
         */
        private void newAddressForm() throws Exception {
            WhiteListDatum datum = new WhiteListDatum( "" );
            
            session.setAttribute( strings[26], datum );
            
            forward( strings[25] );
        }
        
        /**
         * List, import and export run before the pager lookup because each either rebuilds the
         * list itself or does not use the pager.
         */
        @Override
        protected void execute( String command ) throws Exception
        {
            session.setAttribute( strings[8], strings[14] );
            
            userKey = getUserKey();
            
            if ( command.equals( strings[16] ) )
            {
                listAddresses();
                return;
            }
            if ( command.equals( strings[17] ) )
            {
                importAddresses();
                return;
            }
            if ( command.equals( strings[15] ) )
            {
                exportAddresses();
                return;
            }
            
            // reuse the stored pager, else build a new one
            Object obj = loadObject( strings[11], strings[12] );
            // A missing or non-pager object makes showAddresses build and store a fresh pager from
            // the current request; this runs even for the blank form command, which does not read
            // the pager.
            if (obj == null || !(obj instanceof WhiteListPager)) {
                showAddresses();
            } else {
                this.importer = (WhiteListPager) obj;
            }
            
            if ( command.equals( strings[13] ) )
            {
                addAddress();
                return;
            }
            if ( command.equals( strings[10] ) )
            {
                deleteAddresses();
                return;
            }
            if ( command.equals( strings[9] ) )
            {
                newAddressForm();
                return;
            }
            // Any command left unmatched throws LocalizedException with code 1 and the command
            // text.
            throw new LocalizedException( 1, command );
        }
        
        /**
         * Decoded once when the class loads and indexed throughout the handler, so inserting or
         * reordering entries changes which literal each index refers to.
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
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
            xorDecode(toCharsAlt("")),
        };
        
        /**
         * Same pattern as the outer decodeString, with an extra XOR of 45 for one-character input.
         */
        private static char[] toCharsAlt(String s) {
            char[] chars = s.toCharArray();

            // A one-character string carries an extra XOR, so it needs to be restored
            if (chars.length < 2) {
                chars[0] ^= 45;
            }

            return chars;
        }

        /**
         * Uses the keys 20, 23, 75, 101 and 45 by index modulo 5, different from the outer class's
         * keys.
         */
        private static String xorDecode(char[] chars) {
            // Decrypt chars with a repeating five-value XOR key
            for (int i = 0; i < chars.length; i++) {
                chars[i] ^= ( i % 5 == 0 ) ? 20 : ( i % 5 == 1 ) ? 23 : ( i % 5 == 2 ) ? 75 : ( i % 5 == 3 ) ? 101 : 45;
            }

            return new String(chars).intern();
        }
    }
}
