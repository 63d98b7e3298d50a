/*
 * ThrowingRunnable that deletes one file when run; the boolean result of File.delete is ignored,
 * so a failed delete raises nothing.
 */
package com.welrelor.freedom.account;

import com.welrelor.util.ThrowingRunnable;

import java.io.File;

class FileDeleteTask implements ThrowingRunnable{

        private final File file;
        FileDeleteTask(File msg){
            super();
            file=msg;
        }

        public void run()throws Exception{
            file.delete();
        }

    }
