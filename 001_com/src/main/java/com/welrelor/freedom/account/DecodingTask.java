/*
 * Pool worker that takes a queued TimedFile and runs its spooled message file through
 * FileMessageSource. It then logs how long the file waited since it was queued.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.ConnectionSource;
import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;
import com.welrelor.util.LeveledLogger;

public class DecodingTask extends Worker {

    SpoolPaths paths;

    public int logCategory(){return 141;}


    public DecodingTask(WorkerPool owner, SpoolPaths paths){
        super(owner);
        this.paths =paths;
    }
    public void process(ConnectionSource connection) throws Throwable{
        // Only TimedFile items may be queued to this pool; any other ConnectionSource fails this
        // cast.
        TimedFile file2=(TimedFile)connection;
        try{
            new FileMessageSource(file2.getFile(),paths).processFile();
	    }finally{
	        Exception x=null;
	        if(LeveledLogger.getInstance().isLevelEnabled(141)){
	            // Whole seconds, truncated, so a wait of 2500 ms reports 2 s; this runs in the
	            // finally block, so failed processing is timed too.
	            long time=(System.currentTimeMillis()-file2.getEnqueuedAt())/1000;
	            LeveledLogger.getInstance().log(141,"Processing of message "+file2.getFile().getName()+" completed "+time+" s. after it was placed in the queue");
	        }
	    }
    }
}
