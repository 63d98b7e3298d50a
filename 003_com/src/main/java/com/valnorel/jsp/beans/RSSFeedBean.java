/*
 * Page bean for one RSS feed definition. setPageContext builds a SessionUrlEncoder aimed at
 * FeedServlet and stores three general action URLs in the DynamicBean property map, and
 * setSourceBean then adds feed-specific URLs and type flags. setSourceBean reuses the same
 * encoder, so it must run after setPageContext, and parameters set earlier stay in later URLs
 * unless overwritten. getPropertyDecoratedObject hands back the feed passed in.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.RSSFeedDefinition;
import com.welrelor.freedom.common.RSSFeedDefinitionEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionEventEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionMailEntry;
import com.welrelor.freedom.common.RSSFeedDefinitionTaskEntry;
import com.welrelor.freedom.web.FeedServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.PageContext;

public class RSSFeedBean
  extends DynamicBean
  implements PropertyDecorated
{
  /**
   * Shared URL builder; each setParam changes state that every later toUrl call includes.
   */
  SessionUrlEncoder reqparams;
  RSSFeedDefinition feed;
  private static String[] strings = {
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars("")), 
    decodeString(toScrambledChars(""))
  };
  
  @Override
  public void setPageContext(PageContext pageContext)
    throws Exception
  {
    super.setPageContext(pageContext);
    this.reqparams = new SessionUrlEncoder(this.pageContext);
    this.reqparams.selectParam(FeedServlet.emptyList);
    this.reqparams.setBaseUrl(FeedServlet.servletName);
    this.reqparams.setParam(strings[4], strings[21]);
    put(strings[19], this.reqparams.toUrl());
    this.reqparams.setParam(strings[4], strings[9]);
    put(strings[20], this.reqparams.toUrl());
    this.reqparams.setParam(strings[4], strings[22]);
    put(strings[23], this.reqparams.toUrl());
  }
  
  public void setSourceBean(RSSFeedDefinition feed)
    throws Exception
  {
    // DynamicBean.flag drives the loop exits below: when it is zero every entry and key is
    // visited, otherwise each key loop stops after its first key and the entry loop stops after
    // its first entry.
    int flag = DynamicBean.flag;
    this.feed = feed;
    // The uid set here carries into all three URLs below, which differ in action value; the third
    // also gets the feed name.
    this.reqparams.setParam(strings[11], this.feed.getUid());
    this.reqparams.setParam(strings[4], strings[9]);
    put(strings[7], this.reqparams.toUrl());
    this.reqparams.setParam(strings[4], strings[12]);
    put(strings[14], this.reqparams.toUrl());
    this.reqparams.setParam(strings[4], strings[3]);
    this.reqparams.setParam(strings[15], feed.getName());
    put(strings[8], this.reqparams.toUrl());
    
    boolean mail = false;
    boolean eventfeed = false;
    boolean taskfeed = false;
    boolean genericfeed = false;
    int eventDataDays = 0;
    
    Iterator iterator = this.feed.getDefinitionEntries();
    while (iterator.hasNext())
    {
      RSSFeedDefinitionEntry entry = (RSSFeedDefinitionEntry)iterator.next();
      // When flag is zero, the labelled break ends the checks after a mail or task match, so such
      // an entry is not tested against the later types.
      entryCheck:
      {
        if ((entry instanceof RSSFeedDefinitionMailEntry))
        {
          // Each property key starting with the prefix in strings[10] is published under a
          // type-specific prefix plus that key, set to TRUE, so the page can test it.
          for (String key : (Set<String>)entry.getProperties().keySet())
          {
            if (key.startsWith(strings[10])) {
              put(strings[17] + key, Boolean.TRUE);
            }
            if (flag != 0) {
              break;
            }
          }
          mail = true;
          if (flag == 0) {
            break entryCheck;
          }
        }
        if ((entry instanceof RSSFeedDefinitionTaskEntry))
        {
          for (String key : (Set<String>)entry.getProperties().keySet())
          {
            if (key.startsWith(strings[10])) {
              put(strings[6] + key, Boolean.TRUE);
            }
            if (flag != 0) {
              break;
            }
          }
          taskfeed = true;
          if (flag == 0) {
            break entryCheck;
          }
        }
        if ((entry instanceof RSSFeedDefinitionEventEntry))
        {
          for (String key : (Set<String>)entry.getProperties().keySet())
          {
            if (key.startsWith(strings[10])) {
              put(strings[5] + key, Boolean.TRUE);
            }
            if (flag != 0) {
              break;
            }
          }
          // A missing or non-numeric day value makes parseInt throw, which ends setSourceBean with
          // that exception; when several event entries are visited, the last one's value is kept.
          eventDataDays = Integer.parseInt((String)entry.getProperties().get(strings[1]));
          eventfeed = true;
        }
      }
      if (flag != 0) {
        break;
      }
    }
    // Stored after the loop so each flag reflects every entry visited; eventDataDays stays 0 when
    // no event entry is seen.
    put(strings[13], new Integer(eventDataDays));
    put(strings[2], mail);
    put(strings[16], eventfeed);
    put(strings[0], taskfeed);
    put(strings[18], genericfeed);
  }
  
  public Object getPropertyDecoratedObject()
  {
    return this.feed;
  }
  
  private static char[] toScrambledChars(String str)
  {
    char[] c = str.toCharArray();
    // A single-char input gets an extra XOR with 'P' before decodeString.
    if (c.length < 2) {
      c[0] = ((char)(c[0] ^ 'P'));
    }
    return c;
  }
  
  // XORs each char with a rotating five-value key
  private static String decodeString(char[] str)
  {
    char[] s = str;
    // Keys by i % 5 are 64, 23, 8, 85, 80; for example index 8 gives 8 % 5 = 3, so key 85.
    for (int i = 0; i < s.length; i++)
    {
      int key;
      switch (i % 5)
      {
      case 0:
        key = 64;
        break;
      case 1:
        key = 23;
        break;
      case 2:
        key = 8;
        break;
      case 3:
        key = 85;
        break;
      default:
        key = 80;
        break;
      }
      s[i] = ((char)(s[i] ^ key));
    }
    return new String(s).intern();
  }
}
