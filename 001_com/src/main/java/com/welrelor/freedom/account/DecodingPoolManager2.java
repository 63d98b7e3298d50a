/*
 * Worker pool whose workers are DecodingTask instances that all share one SpoolPaths; the thread
 * count and the pool name go to WorkerPool.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

public class DecodingPoolManager2 extends WorkerPool{
    SpoolPaths paths;
    public DecodingPoolManager2(int threads, SpoolPaths paths){
        super(threads,"POP3DaemonDecodingPoolManager");
        this.paths=paths;
    }

    public Worker createWorker(){
        return new DecodingTask(this,paths);
    }
}
