package com.welrelor.mail.daemon;

import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;

import java.io.File;

/**
 * Periodically moves spooled mail files into another spool directory and
 * hands them to the routing pool
 */
class MailQueueRunner
extends ServiceThread
{
    public void run()
    {
		try
		{
			// Runs once before polling starts. A failure here is logged and the loop still starts.
			spool.queueStore.moveOlderFiles(8, 3, -1L);
		}
		catch(Exception e1)
		{
			LeveledLogger.getInstance().log(0, e1);
		}

        //Main executing thread. Loops the filer thread continuously.
        while(true) {
	        try
	        {
				File[] files = spool.queueStore.listFilesOlderThan(3, -1L);

				for (int i=0;i<files.length;i++)
				{
					// Each file is moved before it is queued. If one fails, files earlier in the
					// batch stay queued and later ones wait for the next pass.
					File newVirtmdir = spool.queueStore.moveFileTo(files[i], 8);
					SpoolFile nspoolentry =  new SpoolFile(newVirtmdir);
					spool.routingPool.submit(nspoolentry);
				}
			}
	        catch (Throwable t)
	        {
	        	LeveledLogger.getInstance().log(0, t);
		    }

	        try
			{
	            Thread.sleep(60000);
			} catch (InterruptedException e){}
        }
        
    }

    /**
     * Returns the name of the thread
     * @return The name of the thread.
     */
    public String threadName()
    {
        return "MailServer-SMTP";
    }

    MailQueueRunner(MailServer spool, ConfigProperties settings) throws Exception
    {
        super(spool, settings);
    }
}
