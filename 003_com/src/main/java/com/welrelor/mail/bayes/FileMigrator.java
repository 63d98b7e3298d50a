package com.welrelor.mail.bayes;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * Trains a model from two directories and saves it to a file.
 */
public class FileMigrator {
   /**
    * Main method.
    *
    * @param argv Arguments.
    */
   public static void main(final String[] argv) {
      try {
         // Override the global log setting.
         AbstractLogger.getInstance().setLevel(-1);
         final String spamDirectory = argv[0];
         final String hamDirectory = argv[1];
         final String storeFile = argv[2];

         final MailTrainer trainer = new MailTrainer();
         trainer.trainDirectory(new File(spamDirectory));
         trainer.trainHamDirectory(new File(hamDirectory));
         trainer.saveToZip(new File(storeFile));
      } catch (final Exception err) {
         err.printStackTrace();
      }
   }
}
