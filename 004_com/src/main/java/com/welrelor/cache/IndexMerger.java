package com.welrelor.cache;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * Trains a new classifier from a spam directory and a ham directory and saves it.
 */
public class IndexMerger
{
	/**
	 * Arguments: spam directory, ham directory, output classifier file.
	 */
	public static void mergeIndexes(String[] args)
	{
		try
		{
			AbstractLogger.getInstance().setLevel(-1);
			// read filenames from command line
			String spamCorpusDirectory = args[0];
			String hamCorpusDirectory = args[1];
			String outputClassifierFile = args[2];

			MailTrainer trainer = new MailTrainer();

			// train on the spam directory
			trainer.trainSpamDirectory(new File(spamCorpusDirectory));

			// train on the ham directory
			trainer.trainHamDirectory(new File(hamCorpusDirectory));

			trainer.save(new File(outputClassifierFile));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
