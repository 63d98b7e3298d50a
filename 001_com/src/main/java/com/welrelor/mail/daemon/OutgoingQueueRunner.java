package com.welrelor.mail.daemon;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ConfigProperties;

import java.io.File;

class OutgoingQueueRunner extends ServiceThread {


	public String threadName() {
		return "MailServer-Outgoing";
	}

	public void run() {
		try {
			spool.queueStore.moveOlderFiles(6, 0, -1L);
		} catch (Exception e1) {
			LeveledLogger.getInstance().log(0, e1);
		}
		//Pick up new queue files about every minute
		//but the sending of mail may stall this
		while (true) {
			try {
				File[] files=spool.queueStore.listFilesOlderThan(0, -1L);
				for(int i=0; i<files.length; i++) {
					File moved=spool.queueStore.moveFileTo(files[i], 6);
					//This class is just a message block for lightly connecting
					//the file-scanning thread with the delivery pool.
					OutgoingFileItem newBlock=
						new OutgoingFileItem(moved);
					spool.routingPool.submit(newBlock);
				}
			} catch(Throwable dse) {
				LeveledLogger.getInstance().log(0, dse);
			}
			try {
				//Sleep for one minute
				Thread.sleep(60000);
			} catch(InterruptedException ie) {
				//That's ok... just recheck
			}
		} //while
	}

	OutgoingQueueRunner(MailServer spool, ConfigProperties config) 
			throws Exception {
		super(spool, config);
	}
}
