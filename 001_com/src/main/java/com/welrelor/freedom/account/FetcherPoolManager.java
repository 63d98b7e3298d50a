/*
 * Worker pool that creates one Pop3FetchTask per worker, each given the same ServerContext held in
 * the public ctx field.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

public class FetcherPoolManager extends WorkerPool{

    public ServerContext ctx;

    public FetcherPoolManager(int threads,ServerContext ctx)throws Exception{
         super(threads,"POP3FetcherPoolManager");
         this.ctx=ctx;
    }
    public Worker createWorker(){
        return new Pop3FetchTask(this,ctx);
    }

}
