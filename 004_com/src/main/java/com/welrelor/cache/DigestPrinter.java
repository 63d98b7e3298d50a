package com.welrelor.cache;

import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * Prints the classification of a file or of every file in a directory.
 */
public class DigestPrinter {
    private static String separator = xorDecode(toXorChars(""));

    /**
     * Arguments: classifier file, then a file or a directory of files to classify.
     */
    public static void printDigests(String[] args) {
        boolean singleIteration = ClassifierStore.singleIteration;
        try {
            AbstractLogger.getInstance().setLevel(-1);

            // read pathnames from command line
            String classifierFilename = args[0];
            String emailCorpus = args[1];

            // open classifier file
            MailTrainer trainer = new MailTrainer();
            trainer.load(new File(classifierFilename));

            // classify every file of a directory
            File dir = new File(emailCorpus);
            if (dir.isDirectory()) {
                File[] fileArray = dir.listFiles();
                for (int i = 0; i < fileArray.length; i++) {
                    System.out.println(fileArray[i].getName() + separator + trainer.classifyFile(fileArray[i]));
                    if (singleIteration) break;
                }
                if (!singleIteration) return;
            }
            // classify a single file
            System.out.println(dir.getName() + separator + trainer.classifyFile(dir));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static char[] toXorChars(String s) {
        char[] escaped = s.toCharArray();
        if(escaped.length<2) escaped[0] ^= (8^118);
        return escaped;
    }

    // XOR each character with a five-character repeating key.
    private static String xorDecode(final char[] escaped) {
        char escapedCh;
        for(int i=0,length=escaped.length;length>i;i++) {
            escapedCh = escaped[i];
switch(i%5) {
    case 0:
        escaped[i] = (char)( escapedCh^(char)63 );
        break;
    case 1:
        escaped[i] = (char)( escapedCh^(char)25 );
        break;
    case 2:
        escaped[i] = (char)( escapedCh^(char)9 );
        break;
    case 3:
        escaped[i] = (char)( escapedCh^(char)106 );
        break;
    default:
        escaped[i] = (char)( escapedCh^(char)126 );
        break;
}
        }
        return new String(escaped).intern();
    }
}
