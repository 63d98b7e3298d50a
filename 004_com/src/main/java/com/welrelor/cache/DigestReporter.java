package com.welrelor.cache;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * Loads a classifier store and prints its description.
 */
public class DigestReporter
{
	/**
	 * Arguments: path of the store to load.
	 */
	public static void printDigest(String[] args)
	{
		try
		{
			AbstractLogger.getInstance().setLevel(-1);
			String pathToDBOrSerializedCache = args[0];

			ClassifierStore classifierStore = new ClassifierStore();

			// load the store
			classifierStore.load(new File(pathToDBOrSerializedCache));

			// describe what we've learned
			System.out.println(classifierStore.getDescription());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
