/*
 * Resolves DNS records with dnsjava, through an ExtendedResolver over the configured name servers,
 * or else the system's servers. Each lookup checks a Cache owned by this instance before sending a
 * query. On a cache miss, one query is sent, NOERROR and NXDOMAIN responses are added to the
 * cache, and the answer is read back from the cache with noCache set, which stops further
 * recursion. getMailExchangers turns a domain's MX records into a host list ordered by priority.
 * If the domain has none but resolves as a host, the domain itself is used.
 */
package com.welrelor.mail.daemon;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;

public class MxLookup
{

  private Collection servers = new ArrayList();

  private Resolver resolver;

  private Cache cache;

  private byte queryFlags;

  private LeveledLogger logger;

  /**
   * Returns null when the name or type does not exist, when sending fails, when the response code
   * is neither NOERROR nor NXDOMAIN, or when the cache still misses after a query.
   */
  private Record[] queryRecords(String targetName, boolean noCache, int type)
  {
    // Makes the name absolute, so "example.com" becomes "example.com.".
    Name name = Name.fromConstantString(targetName.endsWith(".") ? targetName : targetName + ".");
    SetResponse cachedResult =
        this.cache.lookupRecords(name, type, this.queryFlags);

    if (cachedResult.isSuccessful())
    {
      RRset[] records = cachedResult.answers();
      // Counts the records in every set first, so the result array can be sized before the second
      // pass copies them.
      int cachedResultCount = 0;
      for (int i = 0; i < records.length; i++)
      {
        cachedResultCount += records[i].size();
      }
      Record[] cachedResults = new Record[cachedResultCount];
      int index = 0;
      for (int i = 0; i < records.length; i++)
      {
        RRset rrset = records[i];
        for (Iterator it = rrset.rrs(); it.hasNext();)
        {
          Record rec = (Record) it.next();
          cachedResults[index++] = rec;
        }
      }
      return cachedResults;
    }

    if (cachedResult.isNXDOMAIN() || cachedResult.isNXRRSET())
    {
      // the name doesn't exist
      return null;
    }

    if (noCache)
    {
      // cache lookup failed second time -- give up
      return null;
    }

    // not found in cache, ask DNS server
    Message query = Message.newQuery(Record.newRecord(name, type, DClass.IN));
    Message response;
    try
    {
      response = this.resolver.send(query);
    }
    catch (Exception e)
    {
      return null;
    }
    int rcode = response.getHeader().getRcode();
    // NXDOMAIN is cached so that later lookups of the same name end at the isNXDOMAIN check
    // without a query; the null return follows just below.
    if (rcode == Rcode.NOERROR || rcode == Rcode.NXDOMAIN)
    {
      // cache the NOERROR and NXDOMAIN response
      this.cache.addMessage(response);
    }
    if (rcode != Rcode.NOERROR)
    {
      return null;
    }
    // A NOERROR response was just cached; the second pass reads it back and returns null if it
    // still misses.
    return queryRecords(targetName, true, type);
  }

  public Record[] lookupRecords(String name, int type)
  {
    return queryRecords(name, false, type);
  }

  /**
   * Records are cast to MXRecord and sorted by ascending priority, so priority 10 comes before 20.
   * The fallback to the domain itself runs in finally, even if the cast throws, and the exception
   * still propagates.
   */
  public Collection getMailExchangers(String domain)
  {
    Record[] records = lookupRecords(domain, Type.MX);
    Collection result = new Vector();
    try
    {
      if (records != null)
      {
        MXRecord[] mTemp = new MXRecord[records.length];
        for (int i = 0; i < records.length; i++)
        {
          mTemp[i] = (MXRecord) records[i];
        }
        Arrays.sort(mTemp, new MxPriorityComparator());
        for (int i = 0; i < mTemp.length; i++)
        {
          result.add(mTemp[i].getTarget().toString());
        }
      }
    }
    finally
    {
      // no MX records: use the domain itself if it resolves
      if (result.size() == 0)
      {
        try
        {
          InetAddress.getByName(domain);
          result.add(domain);
        }
        catch (UnknownHostException e)
        {
          //ignore
        }
      }
    }
    // The cast holds because result is always created as a Vector.
    return (Vector) result;
  }

  MxLookup(ConfigProperties settings) throws Exception
  {
    this.logger = LeveledLogger.getInstance();
    Enumeration keys = settings.keysWithPrefix("DNSServer");
    String key;
    String value;
    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement();
      // Each key from the enumeration is appended to "DNSServer" to read its value, so a key "1"
      // reads DNSServer1. Values are lowercased.
      value = settings.getProperty("DNSServer" + key).toLowerCase();
      this.servers.add(value);
    }
    if (servers.isEmpty())
    {
      String[] tempServers = ResolverConfig.getCurrentConfig().servers();
      if (tempServers == null || tempServers.length == 0)
      {
        tempServers = new String[]
            {"127.0.0.1"};
      }
      for (int i = 0; i < tempServers.length; i++)
      {
        servers.add(tempServers[i]);
      }
    }
    // minimum credibility of cached answers
    this.queryFlags = settings.getBooleanDefault("authoritative", false) ?
        (byte) 4 : (byte) 3;
    for (Iterator it = this.servers.iterator(); it.hasNext();)
    {
      this.logger.log(1,"Using DNS Server: " + it.next());
    }
    this.resolver =
        new ExtendedResolver((String[]) this.servers
            .toArray(new String[this.servers.size()]));
    // A single cache, shared by every lookup made through this instance.
    this.cache = new Cache(DClass.IN);
  }

}
