/*
 * Trains and queries the inherited Bayesian model from mail files on disk. parseMessage copies a
 * file through EncodingStream into a temporary file beside it, parses that as a MimeMessage, and
 * extracts the decoded subject and a body text. The pair is passed to the synchronized trainSpam,
 * trainHam or classify inherited from ModelStore. The directory methods run the single-file method
 * on each entry that listFiles returns. copyFile and copyDirectory copy spooled messages out as
 * plain files.
 */
package com.welrelor.mail.bayes;

import com.welrelor.mail.EncodingStream;
import com.welrelor.mail.MailFile;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.SmimeMailParser;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MailTrainer extends ModelStore
{
    /**
     * A one-character input has its single char XORed with an extra constant before xorDecode
     * runs.
     */
    private static char[] toXorChars(String raw)
    {
        char[] chars = raw.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x5d;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key picked by its position modulo 5, then interns the result.
     */
    private static String xorDecode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static String[] strings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    public MailTrainer()
    {
    }

    /**
     * Opens the source through SpoolMessage and writes its stream bytes to dest. Both streams are
     * closed in finally even when the copy throws.
     */
    public void copyFile(File source, File dest) throws Exception
    {
        InputStream inStream = null;
        OutputStream outStream = null;
        try
        {
            inStream = SpoolMessage.open(source).openStream();
            outStream = new FileOutputStream(dest);
            StreamCopier.getInstance().copyBuffered(inStream, outStream);
        }
        finally
        {
            if (inStream != null)
            {
                inStream.close();
            }
            if (outStream != null)
            {
                outStream.close();
            }
        }
    }

    /**
     * Copies each entry of srcDir under the same name into destDir.
     */
    public void copyDirectory(File srcDir, File destDir) throws Exception
    {
        boolean test = ModelStore.testMode;
        File[] files = srcDir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            File dest = new File(destDir, files[i].getName());
            this.copyFile(files[i], dest);
            if (test) break;
        }
    }

    /**
     * The result depends on scores prepared by recompute or loadFromZip.
     */
    public double classifyFile(File file) throws Exception
    {
        Reader reader = null;
        try
        {
            String[] parts = parseMessage(file);
            return classify(parts[0], parts[1]);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Every file in the directory is trained as spam.
     */
    public void trainDirectory(File dir) throws Exception
    {
        boolean test = ModelStore.testMode;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            this.trainSpamFile(files[i]);
            if (test) break;
        }
    }

    public void trainSpamFile(File file) throws Exception
    {
        // Logs the file's path at level 2 before training on it.
        AbstractLogger.getInstance().logMessageAt(2, strings[6] + file.getAbsolutePath());
        Reader reader = null;
        try
        {
            String[] parts = parseMessage(file);
            trainSpam(parts[0], parts[1]);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Every file in the directory is trained as ham.
     */
    public void trainHamDirectory(File dir) throws Exception
    {
        boolean test = ModelStore.testMode;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            this.trainHamFile(files[i]);
            if (test) break;
        }
    }

    public void trainHamFile(File file) throws Exception
    {
        AbstractLogger.getInstance().logMessageAt(2, strings[0] + file.getAbsolutePath());
        StringReader reader = null;
        try
        {
            String[] parts = parseMessage(file);
            trainHam(parts[0], parts[1]);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    // Returns the subject and body text of a stored message, or null if it cannot be parsed.
    private String[] parseMessage(File file) throws Exception
    {
        boolean test = ModelStore.testMode;
        InputStream inStream = null;
        OutputStream outStream = null;
        MailFile mailFile = null;

        // Slot 0 holds the subject, replaced by "" when absent or when decoding yields null. Slot
        // 1 holds the body text.
        String[] result = new String[2];
        OutputStream dos = null;
        File tempFile = null;
        File decodedFile = null;

        try
        {
            inStream = new EncodingStream(new FileInputStream(file));

            // The temporary copy is written next to the source, so the source's directory must be
            // writable.
            tempFile = new File(file.getParent(), file.getName() + strings[4]);
            outStream = new FileOutputStream(tempFile);
            StreamCopier.getInstance().copyBuffered(inStream, outStream);

            // Both streams are closed and nulled as soon as the copy ends, so MailFile reads a
            // complete file and the finally block does not close them a second time.
            inStream.close();
            inStream = null;
            outStream.close();
            outStream = null;

            mailFile = new MailFile(tempFile.getAbsolutePath());
            MimeMessage message = new MimeMessage(this.mailSession(), mailFile);

            String subject = null;
            if (message.getSubject() != null)
            {
                subject = MailUtil.decodeHeader(message.getSubject());
            }
            if (subject == null) subject = "";
            result[0] = subject;

            SmimeMailParser parser = new SmimeMailParser();
            parser.parse((Part) message);

            for (Iterator it = parser.getPartInfos().iterator(); it.hasNext(); )
            {
                SmimeMailParser.PartInfo partInfo = (SmimeMailParser.PartInfo) it.next();
                String partName = partInfo.getFileName();
                // A part without a file name gets a name built from the current time and 8 random
                // chars before the name comparison below.
                if (partName.length() == 0)
                {
                    partName = Long.toHexString(System.currentTimeMillis()) +
                            RandomUtil.randomString(8);
                }

                // A part whose name matches strings[5], ignoring case, supplies the body. It is
                // read with the platform default charset, its comments are stripped, its spaces
                // are normalised, and it is returned at once.
                if (partName.equalsIgnoreCase(strings[5]))
                {
                    InputStreamReader reader = new InputStreamReader(partInfo.openStream());
                    StringWriter body = new StringWriter();
                    StreamCopier.getInstance().copyBuffered(reader, body);
                    String content = body.toString();
                    result[1] = StringUtils.normalizeSpaces(
                            ConditionalStripper.stripComments(content, true));
                    return result;
                }

                if (test) break;
            }

            // When no part matches, the parser's own body text is used.
            result[1] = parser.getBodyText();
            return result;
        }
        catch (Throwable error)
        {
            AbstractLogger.getInstance().logErrorMessageAt(0,
                    strings[2] + file.getName() + strings[1], error);
            return null;
        }
        finally
        {
            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException e)
                {
                }
                inStream = null;
            }

            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException e)
                {
                }
                outStream = null;
            }

            if (mailFile != null)
            {
                try
                {
                    mailFile.release();
                }
                catch (IOException e)
                {
                }
                mailFile = null;
            }

            if (dos != null)
            {
                try
                {
                    dos.close();
                }
                catch (IOException e)
                {
                }
                dos = null;
            }

            // The temporary copy is deleted whatever the outcome. A failed delete is only logged.
            if (tempFile != null && tempFile.exists() && !tempFile.delete())
            {
                AbstractLogger.getInstance().logMessageAt(0, strings[3] + tempFile.getAbsolutePath());
            }

            if (decodedFile != null && decodedFile.exists() && !decodedFile.delete())
            {
                AbstractLogger.getInstance().logMessageAt(0, strings[3] + decodedFile.getAbsolutePath());
            }
        }
    }

    private Session mailSession()
    {
        // Session.getDefaultInstance returns one session shared across the JVM, built from the
        // system properties.
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        session.setDebug(false);
        return session;
    }
}
