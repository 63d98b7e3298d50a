/*
 * Loads a trained model from the file named by the first argument, then classifies the second
 * argument. For a directory it prints one line per listed file: the file name, the separator, then
 * the result. In test mode the loop stops after the first file and control falls through to also
 * classify the directory path itself. Any exception, including missing arguments, is printed as a
 * stack trace.
 */
package com.welrelor.mail.bayes;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * <code>FileReporter</code> prints the classification of each given input file,
 * using a model loaded from a file.
 */
public class FileReporter {
   private static String separator = xorDecode(stringToChars(""));

   /**
    * Main method.
    *
    * @param argv Args.
    */
   public static void main(final String[] argv) {
      // Read once, so the loop and the return below agree on the mode.
      boolean inTestMode = ModelStore.testMode;
      try {
         // Override the global log settings...
         AbstractLogger.getInstance().setLevel(-1);
         final String modelpathTxt = argv[0];
         final String targetpathTxt = argv[1];
         final MailTrainer trainer = new MailTrainer();
         // The model must be loaded before any classifyFile call.
         trainer.loadFromZip(new File(modelpathTxt));

         final File targetpath = new File(targetpathTxt);
         if (targetpath.isDirectory()) {
            final File[] files = targetpath.listFiles();
            for (int i = 0, maxloop = files.length; i < maxloop; i++) {
               System.out.println(files[i].getName() + separator + trainer.classifyFile(files[i]));
               if (inTestMode) {
                  break;
               }
            }

            // Outside test mode, returning here keeps the directory path itself from being
            // classified.
            if (!inTestMode) {
               return;
            }
         }

         System.out.println(targetpath.getName() + separator + trainer.classifyFile(targetpath));
      } catch (final Exception err) {
         err.printStackTrace();
      }
   }

   private static char[] stringToChars(String in) {
      char[] ch = in.toCharArray();
      if (ch.length < 2) {
         ch[0] ^= 19;
      }

      return ch;
   }

   /**
    * Same XOR scheme as above, with keys 100, 88, 39, 20 and 19 by index mod 5.
    */
   private static String xorDecode(final char[] ch) {
      for (int i = 0, maxloop2 = ch.length; i < maxloop2; i++) {
         ch[i] =
            (char) (ch[i] ^
               (i % 5 == 0 ? 100 : i % 5 == 1 ? 88 : i % 5 == 2 ? 39 : i % 5 == 3 ? 20 : 19));
      }

      return new String(ch).intern();
   }
}
