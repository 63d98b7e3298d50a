/*
 * When run, looks a datum up by id through DatumFactory and detaches it from its parent; a datum
 * that no longer loads is skipped. ShareableDatum queues this task when a link breaks.
 */
package com.welrelor.freedom.datum;

import com.welrelor.util.ThrowingRunnable;

 class LinkCleanupTask implements ThrowingRunnable{

        private final long datumId;
        LinkCleanupTask(long datumId){
            super();
            this.datumId=datumId;
        }

        public void run()throws Exception{
            ShareableDatum datum=(ShareableDatum)DatumFactory.getInstance().loadById(datumId);
            if(datum!=null)datum.getParent().removeChild(datum);
        }

    }
