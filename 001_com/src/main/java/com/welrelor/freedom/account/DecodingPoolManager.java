/*
 * Supplies a worker pool whose workers each decode spooled mail files, and hands every worker it
 * creates the spool paths given at construction.
 */
package com.welrelor.freedom.account;

import com.welrelor.mail.Worker;
import com.welrelor.mail.WorkerPool;

public class DecodingPoolManager extends WorkerPool {
    private SpoolPaths spoolPaths;

    public Worker createWorker() {
        return new DecodingWorker(this, spoolPaths);
    }

    public DecodingPoolManager(int initialSize, SpoolPaths spoolPaths) {
        super(initialSize, "QMailDecodingPoolManager");
        this.spoolPaths = spoolPaths;
    }
}
