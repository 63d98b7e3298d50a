/*
 * Pages through message search results limited to a fixed set of topics, and links each result to
 * the topic it came from. The constructor records the topic ids in the order given and indexes the
 * topics by id. fetchCount and fetchRange pass those ids and the search parameters to
 * MessageBoardService. fetchRange then uses the index to find each result's topic.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageTopicSearchParameters;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MessageBoardService;

import java.util.HashMap;

class MessageTopicSearchList extends MessageTopicList {
    private MessageBoardDatum[] topics;
    /**
     * Holds the ids in the same order as the topics array. It is the topic scope for every search
     * and count call.
     */
    private long[] topicIds;
    private MessageTopicSearchParameters searchParameters;
    /**
     * The keys are boxed Long ids, so lookups must also use a Long. If two topics share an id, the
     * later one replaces the earlier.
     */
    private HashMap topicsById = new HashMap();
    private static String missingParentMessage = decodeString(decodeChars(""));

    public MessageTopicSearchList(MessageBoardServlet.TopicEditor pEditor, ServerContext pServerContext, UserKey pUserKey, MessageBoardDatum pEnclosingMessageBoard, MessageBoardDatum[] pTopics, MessageTopicSearchParameters pSearchParameters) throws Exception {
        super(pEditor, pServerContext, pUserKey, pEnclosingMessageBoard);
        int debugFlag = HandlerServlet.debugFlag;
        this.topics = pTopics;
        this.searchParameters = pSearchParameters;
        this.topicIds = new long[pTopics.length];

        for(int i = 0; i < pTopics.length; ++i) {
            this.topicIds[i] = pTopics[i].getId();
            this.topicsById.put(new Long(pTopics[i].getId()), pTopics[i]);
            if(debugFlag != 0) {
                break;
            }
        }

    }

    @Override
    protected Datum[] fetchRange(int pageSize, int offset) throws Exception {
        int debugFlag = HandlerServlet.debugFlag;
        // The service takes the offset before the page size, the reverse of this method's
        // parameter order. The list's current filter and sort modes go through unchanged.
        DatumExt[] datumArr = MessageBoardService.instance.search(this.userKey, this.topicIds, this.searchParameters, offset, pageSize, this.filterMode, this.sortMode);
        Datum[] datums = new Datum[datumArr.length];
        int i = 0;

        while(i < datumArr.length) {
            Datum message = datumArr[i].getDatum();
            // The result's attribute holds the id of the topic it matched under. That id is cast
            // to Long so it can key into topicsById.
            Long wouldBeParentID = (Long)datumArr[i].getAttribute();
            Datum wouldBeParent = (Datum)this.topicsById.get(wouldBeParentID);
            // If any result points to a topic outside the given set, the whole page fails rather
            // than returning partial data.
            if(wouldBeParent == null) {
                throw new Exception(missingParentMessage);
            }

            message.setWouldBeParent(wouldBeParent);
            datums[i] = message;
            ++i;
            if(debugFlag != 0) {
                break;
            }
        }

        return datums;
    }

    @Override
    protected int fetchCount() throws Exception {
        // The count uses the same user, topic ids and parameters as fetchRange, but no filter or
        // sort mode.
        return MessageBoardService.instance.getNumSearchResults(this.userKey, this.topicIds, this.searchParameters);
    }

    // First step of unmasking an obfuscated string literal; decodeString finishes it.
    private static char[] decodeChars(String pStr) {
        char[] arr = pStr.toCharArray();
        if(arr.length < 2) arr[0] ^= '\u001A';
        return arr;
    }

    // XORs each character with a repeating five-value key.
    private static String decodeString(char[] pChars) {
        for(int i = 0, len = pChars.length; i < len; ++i) {
            int symbol;
            switch(i % 5) {
                case 0:
                    symbol = 42;
                    break;
                case 1:
                    symbol = 94;
                    break;
                case 2:
                    symbol = 61;
                    break;
                case 3:
                    symbol = 52;
                    break;
                default:
                    symbol = 26;
            }
            pChars[i] ^= symbol;
        }
        return new String(pChars).intern();
    }
}
