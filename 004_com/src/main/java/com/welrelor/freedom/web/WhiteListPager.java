package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.web2.BaseServlet;

class WhiteListPager extends PagedDatumList
{
   // query names
   private static String[] queryNames =
   {
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
   };
   
   protected UserKey userKey;
   // query type of the cached page: 0 when the filter matches, 1 otherwise
   protected int pageStart = -1;
   // second query value of the cached page, always 0 here
   protected int pageSize2 = -1;

   // Initialise internal white list pager
   public WhiteListPager(BaseServlet.BaseHandler action, ServerContext serverContext, UserKey key)
      throws Exception
   {
      super(action,serverContext);
      userKey = key;
   }
   
   // Query for a list of datums using the supplied query filter
   public Datum[] listEntries(String filter, String order, int startEntry, int numberOfEntries)
      throws Exception
   {
      // query type
      int simple = (filter == null || !filter.equals(queryNames[2])) ? 1 : 0;
      int size = 0;
      
      // pager is flushed if the query has changed
      boolean flush = (simple != pageStart || size != pageSize2);
      pageStart = simple;
      pageSize2 = size;
      
      // refresh page if necessary
      super.fetchWindow(startEntry,numberOfEntries,flush);
      
      // return entries in the current page
      return getItems();
   }
   
   // Called to cache a new page when datums are not in the local window
   protected Datum[] fetchPage(int firstEntry, int numberOfEntries)
      throws Exception
   {
      // list entries in page
      Object params[] = {userKey,new Integer(numberOfEntries),new Integer(firstEntry),
         new Integer(pageSize2),new Integer(pageStart)};
      WhiteListDatum datums[] = (WhiteListDatum[])connection.invoke2(queryNames[1],queryNames[3],params);
      
      // return the current page
      Datum page[] = new Datum[datums.length];
      System.arraycopy(datums,0,page,0,datums.length);
      return page;
   }
   
   // Count items in user's whitelist
   protected int fetchCount() throws Exception
   {
      int count = ((Integer)connection.invoke8(queryNames[1],queryNames[0],userKey)).intValue();
      return count;
   }

   // Prepare chars for decoding
   private static char[] toXorChars(String string)
   {
      char[] contents = string.toCharArray();
      if (contents.length < 2)
         contents[0] ^= 0x34;
      return contents;
   }

   // Decode obfuscated chars
   private static String xorDecode(char[] contents)
   {
      final int[] xorDecode = {0x21,0x4C,0x51,0xD,0x34};
      for (int i=0, cLen = contents.length; i < cLen; i++)
      {
         contents[i] ^= xorDecode[i%5];
      }
      return new String(contents).intern();
   }
}
