/*
 * Builds a MIME message from a sender, TO/CC/BCC lists, a subject, a plain-text body and optional
 * file attachments, and sends it over SMTP through JavaMail. The constructors only store fields
 * through setFields. send() then builds the Session properties, opens a transport either with user
 * and password or from a URLName built from host and port, calls buildMessage(), and sends to the
 * recipients the message reports. Header names, property keys and protocol names are read by index
 * from the static strings table. The static loopBreak flag is shared with DotStuffingOutputStream
 * and SpoolMailer, and it changes several branches and loop exits here.
 */
package com.welrelor.mail.smtp2;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSender
{
    /**
     * Used as the connect target in send(), either directly or inside the URLName together with
     * port.
     */
    String host;
    int port;
    String subject, body;
    InternetAddress sender;
    InternetAddress [] to, cc, bcc;
    File [] attachments;
    String [] attachmentFilenames;
    OutputStream output;
    /**
     * Filled from the strings table when the instance is created, and used to encode the subject,
     * the body text and the attachment display names.
     */
    String charset=strings[0];
    Address [] recipients;
    /**
     * When user is non-null, send() takes the authenticated path; SmtpAuthenticator reads user and
     * password at the moment the session asks for them.
     */
    String user=null;
    String password=null;
    /**
     * Both are assigned by send(); transport is set back to null only after close() succeeds.
     */
    Session session;
    Transport transport;

    /**
     * Static, so a change made by one instance or thread affects every MailSender, SpoolMailer and
     * DotStuffingOutputStream that reads it.
     */
    public static boolean loopBreak;
    
    /**
     * Derives each attachment's display name from its File name, so {new File("/tmp/a.pdf")} gives
     * {"a.pdf"}. If loopBreak is set inside the loop, the whole names array is dropped to null.
     * After the fields are stored, loopBreak is flipped whenever TNode.enabled is true, so every
     * such construction changes the shared flag.
     */
    public MailSender (
        String host
    ,   InternetAddress sender
    ,   InternetAddress []to
    ,   InternetAddress []cc
    ,   InternetAddress []bcc
    ,   String subject
    ,   String body
    ,   File []attachments
    ){
        // 25 is the standard SMTP port, and no setter is shown that changes it.
        port=25;

        String [] theStrings=null;
        // A null attachments array leaves the names array null as well, and buildMessage then
        // sends a plain text body.
        if (attachments != null) {
            theStrings=new String [attachments.length];
            for (int i = 0; i < attachments.length; i++) {
                theStrings[i] = attachments[i].getName();
                if(loopBreak) break;
            }
            if(loopBreak) {
                theStrings=null;
            }
        };
        setFields(host,sender,to,cc,bcc,subject,body,attachments,theStrings);
        if(TNode.enabled)
            loopBreak = !loopBreak;
    } // public MailSender (String, InternetAddress, InternetAddress [], InternetAddress [], InternetAddress [], String, String, File [])

    /**
     * attachmentFilenames is indexed in parallel with attachments in buildMessage, so it needs at
     * least as many entries as there are files.
     */
    public MailSender (
        String host
    ,   InternetAddress sender
    ,   InternetAddress []to
    ,   InternetAddress []cc
    ,   InternetAddress []bcc
    ,   String subject
    ,   String body
    ,   File []attachments
    ,   String []attachmentFilenames
    ){
        port=25;

        setFields(host,sender,to,cc,bcc,subject,body,attachments,attachmentFilenames);
    } // public MailSender (String, InternetAddress, InternetAddress [], InternetAddress [], InternetAddress [], String, String, File [], String [])

    /**
     * Stores the caller's array references as they are, so later changes to those arrays are
     * visible when the message is built.
     */
    private void setFields(
            String host
        ,   InternetAddress sender
        ,   InternetAddress []to
        ,   InternetAddress []cc
        ,   InternetAddress []bcc
        ,   String subject
        ,   String body
        ,   File []attachments
        ,   String []attachmentFilenames
        ){
        this.host = host;
        this.sender = sender;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
        this.attachments = attachments;
        this.attachmentFilenames = attachmentFilenames;
    } // private void setFields

    /**
     * Wraps the single recipient in a one-element TO array and leaves cc and bcc null, which
     * buildMessage skips.
     */
    public MailSender (String host, InternetAddress from, InternetAddress to, String subject, String body,
        File [] attachments)
    {
        this(host,from,new InternetAddress[]{to},null,null,subject,body,attachments);
    } // public MailSender (String, InternetAddress, InternetAddress, String, String, File [])

    public MailSender (String host, InternetAddress from, InternetAddress to, String subject, String body,
        File [] attachments,String []attachmentFilenames)
    {
        this(host,from,new InternetAddress[]{to},null,null,subject,body,attachments,attachmentFilenames);
    } // public MailSender (String, InternetAddress, InternetAddress, String, String, File [], String [])

    /**
     * The default Session is used only to create the message object; the session that actually
     * sends is built separately in send(). to must be non-null, while cc and bcc may be null. The
     * subject field is reassigned to its encoded form, so every later call starts from that value.
     */
    private MimeMessage buildMessage()
    throws Exception
    {
        MimeMessage msg =new MimeMessage(Session.getDefaultInstance(System.getProperties(),null));
        msg.setFrom (this.sender);
        for(int i=0;i<to.length;i++) {
            msg.addRecipient(MimeMessage.RecipientType.TO,to[i]);
            if(loopBreak)
                break;
        }
        if ( cc != null ) {
            for(int i=0;i<cc.length;i++) {
                msg.addRecipient(MimeMessage.RecipientType.CC,cc[i]);
                if(loopBreak)
                    break;
            }
        }
        if ( bcc != null ) {
            for(int i=0;i<bcc.length;i++) {
                msg.addRecipient(MimeMessage.RecipientType.BCC,bcc[i]);
                if(loopBreak)
                    break;
            }
        }

        if (null != subject && subject.length() > 0)
        {
            subject = MimeUtility.encodeText(subject,charset,"");
            msg.setSubject (subject);
        }

        msg.setSentDate(new Date());

        // With no attachments, the message is a single text part. Otherwise it becomes a multipart
        // message that has the body as its first part and then one part per file, in array order.
        if (attachments == null || attachments.length == 0) {
            msg.setText(body, charset);
            if(loopBreak)
                ;
            else
                return msg;
        }

        MimeBodyPart mbp;

        mbp = new MimeBodyPart ();
        mbp.setText(body, charset);
        MimeMultipart mp = new MimeMultipart ();
        mp.addBodyPart (mbp);

        int num = attachments.length;
        for (int i = 0; i < num; ++i)
        {
            mbp = new MimeBodyPart ();

            FileDataSource fds = new FileDataSource (attachments[i]);
            mbp.setDataHandler (new DataHandler(fds));
            mbp.setFileName(attachments[i].getName());

            // The display name goes through MimeUtility.encodeText before it is written into the
            // two part headers that are taken from the strings table.
            String encodedFileName = MimeUtility.encodeText(attachmentFilenames[i],charset,null);
            mbp.setHeader(strings[15],strings[14]+encodedFileName+"");
            mbp.setHeader(strings[12],strings[13]+encodedFileName + "");

            mp.addBodyPart (mbp);
            if(loopBreak)
                break;
        }

        msg.setContent (mp);

        return msg;

    }

    /**
     * Builds a fresh Properties object on every call, with the local host name from
     * InetAddress.getLocalHost and the sender's bare address as values.
     */
    public void send() throws Exception {
        Properties p=new Properties();
        p.put(strings[10],strings[7]);
        p.put(strings[8],strings[3]);
        p.put(strings[5],InetAddress.getLocalHost().getHostName());
        p.put(strings[1],sender.getAddress());
        // authentication
        if(user!=null){
            p.put(strings[9],strings[4]);
            p.put(strings[6],strings[4]);
            if(loopBreak)
                p.put(strings[6],strings[7]);
        } else {
            p.put(strings[6],strings[7]);
        }

        if(user!=null) {
            session=Session.getInstance(p,new SmtpAuthenticator());         
            if(loopBreak)
                session=Session.getInstance(p,null);
        } else {
            session=Session.getInstance(p,null);         
        }
        if(user!=null) {
            transport=session.getTransport(strings[2]);
            transport.connect(host,port,user,password);
        }
        // Without a user, the transport is opened from a URLName of the form prefix + host + port
        // and connected with no credentials.
        if(user==null || loopBreak) {
            URLName urlName=new URLName (strings[11]+host+""+port);
            transport=session.getTransport (urlName);
            transport.connect ();
        }
        // The message is built only after the connection is open. saveChanges() updates the
        // headers before sending, and getAllRecipients() returns the TO, CC and BCC addresses
        // together.
        MimeMessage msg=buildMessage();
        msg.saveChanges();
        transport.sendMessage(msg,msg.getAllRecipients());
        // A failure while closing is logged instead of thrown, so send() still returns normally
        // once the message has gone out.
        if (transport != null)
            try
            {
                transport.close ();
                transport = null;
            }
            catch (MessagingException e) {
                AbstractLogger.getInstance().logErrorAt(0,e);
            }
    } // public void send () throws Exception
    /**
     * The session calls this inner class when the server asks for credentials, and it reads the
     * outer instance's current user and password.
     */
    private class SmtpAuthenticator extends Authenticator {
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(user,password);
        }
    };


    /** Helper method for the strings that are in the class binary.
      * Masks the first character of strings shorter than two characters.
      * @param str - string
      */
    private static char[] scrambleChars(String str) {
        // For input of one character, that character is XORed with 117. Input of two or more
        // characters comes back unchanged.
        char[] m=str.toCharArray();

        if (m.length < 2) {
            m[0]=(char)(m[0]^(char)117);
            return m;
        }

        return m;

    } // private static char [] scrambleChars (String str)

    /**
     * XORs each char with a key chosen by its position modulo 5, using 81, 41, 21, 103 and then
     * 117. Position 7, for example, gives 7 % 5 = 2, so key 21 is used. The result is interned.
     */
    private static String unscramble (char [] chars) {
        char test=0;
        for (int i = 0, len = chars.length; i < len; ++i) {
            switch (i % 5) {
              case 0:test=(char)81;
                break;
              case 1:test=(char)41;
                break;
              case 2:test=(char)21;
                break;
              case 3:test=(char)103;
                break;
              default:test=(char)117;
            } // switch
            chars[i]=(char)(chars[i]^test);
        } // for
        return new String(chars).intern();
    } // private static String unscramble (char [] chars)

    // constants
    static private String [] strings;
    static {
        // Built once when the class loads. The code refers to entries only by index, so reordering
        // them changes which header, property or protocol each use picks up.
        String [] u=new String []{
             unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
            ,unscramble(scrambleChars(""))
        };
        strings = u;
    }

}
