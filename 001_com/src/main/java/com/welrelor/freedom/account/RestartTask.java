/*
 * ThrowingRunnable that, when run, calls moveToRetryQueue on the MailProcessor it was given.
 */
package com.welrelor.freedom.account;

import com.welrelor.util.ThrowingRunnable;

class RestartTask implements ThrowingRunnable{

        private final MailProcessor task;
        RestartTask(MailProcessor task){
            super();
            this.task=task;
        }

        public void run()throws Exception{
                task.moveToRetryQueue();
        }
    }
