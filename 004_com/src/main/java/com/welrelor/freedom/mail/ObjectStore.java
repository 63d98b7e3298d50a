/*
 * Reads MailAccount records through two StatementBase statements that share the same query text
 * (MailAccount.typeName) and record type. findById runs the temp statement with the id bound to
 * parameter 1 and throws FreedomObjectNotFoundException when no row comes back. loadList runs the
 * main statement with a parent id and returns all rows as an array. The two statements differ only
 * in the writable flag, which changes what describe logs.
 */
package com.welrelor.freedom.mail;

import com.welrelor.db.DbRecord;
import com.welrelor.db.MessageSink;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.persistence.StatementBase;

public class ObjectStore
{
    private static ObjectStore instance = null;

    private Store2 mainStore = new Store2(true);

    private Store2 tempStore = new Store2(false);

    /**
     * Created on the first call and reused on every later call.
     */
    public static ObjectStore getInstance()
    {
        if(instance == null)
        {
            instance = new ObjectStore();
        }
        return instance;
    }

    private ObjectStore() {}

    public MailAccount findById(long id)
        throws Exception
    {
        QueryExecutor qe = tempStore.createQuery();

        qe.setLong(1, id);
        MailAccount o = (MailAccount)qe.newRow();

        // A null row means no match, and it is reported as FreedomObjectNotFoundException carrying
        // the requested id.
        if(o == null)
        {
            throw new FreedomObjectNotFoundException(id);
        }
        return o;
    }

    public Object[] loadList(long pId) throws Exception
    {
        QueryExecutor qe = mainStore.createQuery();

        qe.setLong(1, pId);

        // An empty result gives a zero-length array, not an exception.
        return qe.fetchAll().toArray();
    }

    /**
     * Statement whose query text and record type are fixed. The writable flag, set only by the
     * constructor, selects its log output.
     */
    private class Store2
        extends StatementBase
    {
        boolean writable = false;

        protected Store2(boolean writable)
        {
            this.writable = writable;
        }

        protected String getQuery() throws Exception
        {
            return MailAccount.typeName;
        }

        protected DbRecord createRecord()
        {
            return new MailAccount();
        }

        /**
         * A writable store logs labels[0] and stops there unless MailAccount.verbose is true, in
         * which case it also logs labels[1]. A non-writable store logs only labels[1].
         */
        protected void describe(MessageSink pSink)
        {
            if(writable)
            {
                pSink.log(labels[0]);
                if(!MailAccount.verbose)
                {
                    return;
                }
            }
            pSink.log(labels[1]);
        }

        /**
         * A one-character input has its character XORed with a fixed key, while longer input is
         * returned as is.
         */
        private char[] unmask(String s)
        {
            char[] chars = s.toCharArray();

            if(chars.length < 2)
            {
                chars[0] ^= 0x73;
            }
            return chars;
        }

        /**
         * XORs each character with one of five keys chosen by index modulo 5, then interns the
         * string.
         */
        private String decode(char[] chars)
        {
            for(int i = 0; i < chars.length; i++)
            {
                int key;

                switch(i % 5)
                {
                    case 0:
                        key = 66;
                        break;

                    case 1:
                        key = 112;
                        break;

                    case 2:
                        key = 109;
                        break;

                    case 3:
                        key = 116;
                        break;

                    default:
                        key = 115;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        /**
         * Built for each Store2 instance, because the helpers that compute it are instance
         * methods.
         */
        private String[] labels = {
            decode(unmask("")),
            decode(unmask(""))
        };
    }
}
