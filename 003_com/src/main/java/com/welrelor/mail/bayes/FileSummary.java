package com.welrelor.mail.bayes;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * <code>FileSummary</code> prints out statistics from a given input file.
 */
public class FileSummary {
   /**
    * Main method.
    *
    * @param argv Args.
    */
   public static void main(final String[] argv) {
      try {
         // Override the global log setting.
         AbstractLogger.getInstance().setLevel(-1);

         final String storepathTxt = argv[0];
         final ModelStore store = new ModelStore();
         store.loadFromZip(new File(storepathTxt));
         System.out.println(store.describe());
      } catch (final Exception err) {
         err.printStackTrace();
      }
   }
}
