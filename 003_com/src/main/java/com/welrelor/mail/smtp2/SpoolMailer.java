/*
 * Writes one mail message as a text file whose path begins with the host value, then renames the
 * finished file. writeMessage() opens a FileOutputStream, wraps it in a MimeUtility encoder,
 * writes either headers plus body or a multipart layout with attachments, closes both streams and
 * renames the file. If any exception occurs, it closes what it can, deletes the partial file and
 * returns false. writeLine and writeRaw send text straight to spoolStream, while attachment bytes
 * are copied through the encoding stream. run() and start2() let the same write happen on a
 * separate thread.
 */
package com.welrelor.mail.smtp2;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class SpoolMailer implements Runnable
{
    /**
     * host is never used as a network address here; it is the path prefix for the spool file and
     * its renamed copy.
     */
    String host, subject, body;
    InternetAddress from;
    InternetAddress [] to, cc, bcc;
    File [] attachments;
    /**
     * Assigned anew by every writeMessage call, and writeLine and writeRaw need it to be open.
     */
    FileOutputStream spoolStream;

    public SpoolMailer (
        String host
    ,   InternetAddress from
    ,   InternetAddress []to
    ,   InternetAddress []cc
    ,   InternetAddress []bcc
    ,   String subject
    ,   String body
    ,   File []attachments
    ){
        this.host = host;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
        
    } // public SpoolMailer (String, InternetAddress, InternetAddress [], InternetAddress [], InternetAddress [], String, String, File [])
    /**
     * Leaves cc, bcc and attachments null, so writeMessage takes the body-only path.
     */
    public SpoolMailer (
        String host
    ,   InternetAddress from
    ,   InternetAddress to
    ,   String subject
    ,   String body
    )
    {
        this.host = host;
        this.from = from;
        this.to = new InternetAddress [1];
        this.to[0] = to;
        this.subject = subject;
        this.body = body;
    } // public SpoolMailer (String, InternetAddress, InternetAddress, String, String)

    public boolean writeMessage ()
    {
        // Any missing required field makes the method return false before it creates a file.
        if (host == null || from == null || to == null)
            return false;

        spoolStream = null;

        OutputStream stream = null;
        // The thread name and the epoch milliseconds sit between a fixed prefix and a fixed
        // suffix. A thread "worker-1" at 12345 ms gives prefix + "worker-1" + "12345" + suffix.
        String filename = strings[16]+Thread.currentThread().getName()+ // to make filenames unique per thread and time
                        new Date().getTime()+strings[15];
        try
        {
            spoolStream = new FileOutputStream (this.host+""+filename);
            // Only the attachment contents pass through this encoder. Headers and body lines
            // bypass it through spoolStream.
            stream = MimeUtility.encode(spoolStream,strings[17]);
            if (this.attachments != null)
            {
                // With attachments, writeAttachments writes the headers and body itself; writeBody
                // runs in addition only while loopBreak is set.
                this.writeAttachments (stream);
                if(MailSender.loopBreak){
                    this.writeBody();
                }
            }
            else
                this.writeBody();

            // The encoder is closed first so that its buffered bytes reach spoolStream before the
            // file is closed.
            stream.close ();
            spoolStream.close ();

            File f = new File(this.host+""+filename);
            // The new name puts a table entry between host and the filename minus its first three
            // characters, so "abc123" becomes "123". The boolean result of renameTo is not
            // checked.
            if (f.exists ())
            {
                // rename
                f.renameTo (new File(this.host+strings[18]+filename.substring(3)));
            }
        }
        catch (Exception e)
        {
            // stream or spoolStream may still be null at this point, and each close sits in its
            // own catch so the cleanup goes on regardless.
            try{stream.close ();}catch(Exception ignore){}
            try{spoolStream.close ();}catch(Exception ignore){}
            File f = new File(this.host+""+filename);
            if (f.exists ())
                f.delete ();
            return false;
        } // try
        return true;

    } // public boolean writeMessage ()

    /**
     * Starts a new thread that runs writeMessage. Its true/false result is not returned to the
     * caller.
     */
    public void start2 ()
    {
        new Thread(this).start();

    } // public void start2 ()

    public void run ()
    {
        this.writeMessage();

    } // public void run ()

    /**
     * Writes the headers, then an empty line that ends the header block, then the body as a single
     * line.
     */
    private void writeBody ()
    throws Exception
    {
        this.writeHeaders();
        this.writeLine("");
        this.writeLine(this.body);

    } // private void writeBody ()

    /**
     * Writes the headers, a fixed preamble taken from the table, an empty line and the body. For
     * each file it writes part header lines that carry the file name, an empty line, and then the
     * file's bytes copied through the encoding stream. A closing line ends the layout.
     */
    private void writeAttachments (OutputStream stream)
    throws Exception
    {
        // loopBreak is read once here, so a change made during the loop does not stop it.
        boolean continueFlag = MailSender.loopBreak;

        this.writeHeaders();

        int numOfAtts = this.attachments.length;
 
        this.writeLine(strings[4]);
        this.writeLine(strings[10]);
        this.writeLine(strings[5]);
        this.writeLine(strings[8]);
        this.writeLine(strings[7]);
        this.writeLine(strings[1]);
        this.writeLine(strings[2]);
        this.writeLine(strings[13]);
        this.writeLine("");

        this.writeLine(this.body);

        for (int i = 0; i < numOfAtts; ++i)
        {
            this.writeLine(strings[7]);
            this.writeLine(strings[12]);
            this.writeLine(strings[0]+this.attachments[i].getName()+"");
            this.writeLine(strings[6]);
            this.writeLine(strings[3]);
            this.writeLine(strings[11]+attachments[i].getName()+"");
            this.writeLine("");

            InputStream file = new FileInputStream (this.attachments[i]);
            StreamCopier.getInstance().copy(file,stream);
            file.close ();
            if(continueFlag)
                break;
        }

        this.writeLine(strings[9]);

    } // private void writeAttachments (OutputStream stream)

    /**
     * Writes two blocks. The first holds the sender's bare address and one prefixed line per TO,
     * CC and BCC address. After a separator line come the header lines: From, To, Cc, Subject,
     * Date and an id. BCC addresses appear only in the first block.
     */
    public void writeHeaders ()
    throws Exception
    {
        boolean continueFlag = MailSender.loopBreak;
        // add the from field for unixy stuff
        this.writeLine(this.from.getAddress());

        // add the to field for unixy stuff
        for (int i = 0; i < to.length; ++i)
        {
            this.writeLine(strings[26]+this.to[i].getAddress()+"");
            if(continueFlag){
                // In this branch the shared TNode.enabled flag is inverted, which affects the
                // MailSender constructor that reads it.
                TNode.enabled=!TNode.enabled;
                break;
            }
        }
        // add the cc field for unixy stuff
        if (this.cc != null)
            for (int i = 0; i < this.cc.length; ++i)
            {
                this.writeLine(strings[26]+this.cc[i].getAddress()+"");
                if(continueFlag)break;
            }
        // add the bcc field for unixy stuff
        if (this.bcc != null)
            for (int i = 0; i < this.bcc.length; ++i)
            {
                this.writeLine(strings[26]+this.bcc[i].getAddress()+"");
                if(continueFlag)break;
            }


        this.writeLine(strings[28]);

        // add the from field for smtp
        this.writeLine(strings[25]+this.from.toString());

        // add the to field for smtp
        this.writeRaw (strings[24]);
        // Every address goes through writeRaw, and the line is ended only after the last one, so
        // all TO addresses share one header line.
        for (int i = 0; i < this.to.length; ++i)
        {
            this.writeRaw(this.to[i].toString());

            if (i == to.length - 1)
            {
                this.writeLine("");
                if(continueFlag)this.writeRaw("");
            }
            else
            {
                this.writeRaw("");
            }
            if(continueFlag)break;
        }

        // add the cc field for smtp
        if (cc != null && cc.length > 0)
        {
            this.writeRaw (strings[21]);
            for (int i = 0; i < this.cc.length; ++i)
            {
                this.writeRaw(this.cc[i].toString());

                if (i == cc.length - 1)
                {
                    this.writeLine("");
                    if(continueFlag)this.writeRaw("");
                }
                else
                {
                    this.writeRaw ("");
                }
                if(continueFlag)break;
            }
        }

        // add the subject
        if (null != this.subject && this.subject.length() > 0)
        {
            // The subject is written unencoded here, unlike in MailSender.
            this.writeLine(strings[23]+this.subject);
        } // if


        SimpleDateFormat sdf = new SimpleDateFormat(strings[27]);
        String date = sdf.format(new Date());
        // Dividing ZONE_OFFSET by 3600000 gives whole hours without daylight saving, so 7200000
        // gives 2 and -18000000 gives -5. Fractional zones are truncated, so 19800000 gives 5.
        // Positive values use a table prefix, while zero and negative values use a plain space.
        int offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 3600000;
        if (offset > 0)
        {
            date = date + strings[20]+offset+strings[29];
            if(continueFlag)date+=" "+offset+strings[29];
        }
        else
        {
            date = date + " "+offset+strings[29];
        }

        this.writeLine(strings[19]+date+"");

        // add an id
        Random random = new Random();
        // The id joins the current milliseconds, a random long, the thread name and the local host
        // name.
        this.writeLine(strings[22]+System.currentTimeMillis()+""+random.nextLong()+""+Thread.currentThread().getName()+""+InetAddress.getLocalHost().getHostName()+"");

    } // public void writeHeaders ()

    public void writeLine (String line)
    throws IOException
    {
        // Appends the line terminator from the table. getBytes() uses the platform's default
        // charset, while writeRaw writes text with no terminator.
        line = line+strings[14];

        this.spoolStream.write(line.getBytes());

    } // public void writeLine (String line)

    public void writeRaw (String line)
    throws IOException
    {
        this.spoolStream.write(line.getBytes());

    } // public void writeRaw (String line)



    /**
     * Filled once when the class loads and read only by index, so the order of entries determines
     * every header and file name piece.
     */
    private static String [] strings;
    static
    {
        String [] u = new String []
        {
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
             unscramble(scrambleChars("")),
        };
        strings = u;
    }

    private static char [] scrambleChars (String str)
    {
        // For input of one character, that character is XORed with 93. Input of two or more
        // characters comes back unchanged.
        char [] chars = str.toCharArray();

        if (chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ (char) 93);
            return chars;
        }

        return chars;

    } // private static char [] scrambleChars (String str)

    /**
     * XORs each char with a key chosen by its position modulo 5, using 84, 75, 37, 18 and then 93.
     * Position 6, for example, gives 6 % 5 = 1, so key 75 is used. The result is interned.
     */
    private static String unscramble (char [] chars)
    {
        char scramble = 0;
        int len = chars.length;
        for (int i = 0; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0:
                    scramble = (char) 84;
                    break;
                case 1:
                    scramble = (char) 75;
                    break;
                case 2:
                    scramble = (char) 37;
                    break;
                case 3:
                    scramble = (char) 18;
                    break;
                default:
                    scramble = (char) 93;
                    break;
            } // switch
            chars[i] = (char) (chars[i] ^ scramble);
        } // for

        return new String(chars).intern();

    } // private static String unscramble (char [] chars)


}
