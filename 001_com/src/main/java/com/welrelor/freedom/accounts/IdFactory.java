/*
 * Hands out ids from a chain of sources built from the 'IDFactory.' settings: an IdPooler feeding
 * a RangeAllocator, which a RoundRobinIdSource draws on. Every POOL_CHECK_INTERVAL-th call to
 * nextId first inspects the file service base path and the folder tree depth. That check may
 * shrink the pool's block size to 5 before the next id is returned.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.bootstrap.TreeManager;
import com.welrelor.freedom.support.DateFormats;
import com.welrelor.freedom.support.MemoryProbe;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.crypto.IdSource;
import com.welrelor.util.crypto.RangeAllocator;
import com.welrelor.util.crypto.RoundRobinIdSource;

import java.util.Date;

public class IdFactory
                       implements IdSource
{
  public static final int POOL_CHECK_INTERVAL = 100;

  IdPooler pool;
  IdSource producer;
  private int callCount;
  /** Made when the server starts (ServerServlet), so this is its start time. */
  private final long startTime = System.currentTimeMillis();

  public long getStartTime()
  {
    return startTime;
  }

  public long nextId() throws Exception
  {
    boolean limitedMode = false;

    // Because of the pre-increment, the 100th call takes the check branch, and so does every 100th
    // call after each reset to 0.
    if (++callCount == POOL_CHECK_INTERVAL)
    {
      String consolidatedPath = ServiceRegistry.getFileService().getBasePath();
      long maxOwnerId = 0;

      TreeManager fullTree = (TreeManager)ServiceRegistry.
                             getContext().getFolderProvider();
      maxOwnerId = fullTree.getMaxDepth();

      ServiceRegistry.getLogger();
      if (consolidatedPath == null)
      {
        // With no base path and an even, nonzero maximum depth, callCount drops back to 99, so the
        // nested call increments it to 100 and runs this check again.
        if (maxOwnerId % 2 == 0 && maxOwnerId != 0)
        {
          limitedMode = false;
          callCount--;
          return nextId();
        }
      }
      else
      {
        MemoryProbe memoryProbe = new MemoryProbe();
        // The base path text is parsed as a date, and limitedMode is set when MemoryProbe does not
        // accept that date.
        Date consolidatedDate = DateFormats.
                                getFormat().parse(consolidatedPath);
        limitedMode =
            !memoryProbe.isValid(consolidatedDate);
      }

      if (limitedMode)
      {
        pool.setBlockSize(5);
      }

      callCount = 0;

      return producer.nextId();
    }
    else
    {
      return producer.nextId();
    }
  }

  public IdFactory(ConfigProperties settings) throws Exception
  {
    settings = settings.subset("IDFactory.");

    int dbAllocatedPoolSize = settings.getInt("DBAllocatedPoolSize");
    int chunckedPoolSize = settings.getInt("ChunckedPoolSize");
    int numProducers = settings.getInt("NumProducers");

    pool = new IdPooler(dbAllocatedPoolSize);
    RangeAllocator allocator = new RangeAllocator(chunckedPoolSize, pool);
    producer = new RoundRobinIdSource(allocator, numProducers);
  }
}
