/*
 * Builds a JavaMail MimeMessage from a sender, recipients, subject, body and optional file
 * attachments, and sends it over SMTP. The constructors only store fields, with port 25, a literal
 * charset and no user as defaults. send fills session Properties from literals, opens a Transport
 * either with user and password or through a URL built from host and port, calls buildMessage and
 * then closes the transport. The static sendFlag is also read by EmailSpooler and
 * DotStuffingOutputStream, where a nonzero value cuts their loops short. Here it is copied once
 * per call into locInt.
 */
package com.welrelor.mail.smtp;

import com.welrelor.util.AbstractLogger;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class SmtpMailer {

	String host;
	int port;
	String subject;
	String body;
	InternetAddress from;
	InternetAddress[] to;
	InternetAddress[] cc;
	InternetAddress[] bcc;
	File[] files;
	String[] fileNames;
	OutputStream output;
	String charset;
	Address[] allRecipients;
	String user;
	String password;
	Session session;
	Transport transport;
  public static int sendFlag;
	
	/**
	 * Takes the attachment display names from the File names. With sendFlag nonzero, only the
	 * first name is taken and the array is then dropped to null. If AbstractLogger.level is
	 * nonzero afterwards, sendFlag becomes its earlier value plus one.
	 */
	public SmtpMailer(String theHost,InternetAddress theFrom,InternetAddress[] theTo,InternetAddress[] theCc,InternetAddress[] theBcc,String theSubject,String theBody,File[] theFiles){
    int locInt = sendFlag;
		port = 25;
		charset = literals[15];
		user = null;
	  password = null;
		String[] theNames = null;
		if (theFiles != null){
			
			theNames = new String[theFiles.length];
			for (int i= 0;i < theFiles.length;i++){
				theNames[i] = theFiles[i].getName();
        if (locInt != 0) break;
			}
      if (locInt != 0) theNames = null;
		}
		assignFields(theHost,theFrom,theTo,theCc,theBcc,theSubject,theBody,theFiles,theNames);
    
 
    if (AbstractLogger.level != 0) sendFlag = ++locInt;
 
	}
	
	/**
	 * The caller supplies the display names, and buildMessage reads them in step with theFiles, so
	 * the names array needs at least as many entries.
	 */
	public SmtpMailer(String theHost,InternetAddress theFrom,InternetAddress[] theTo,InternetAddress[] theCc,InternetAddress[] theBcc,String theSubject,String theBody,File[] theFiles,String[] theFileNames){
		port = 25;
		charset = literals[15];
		user = null;
	    password = null;
		assignFields(theHost,theFrom,theTo,theCc,theBcc,theSubject,theBody,theFiles,theFileNames);
	}
	
	private void assignFields(String theHost,InternetAddress theFrom,InternetAddress[] theTo,InternetAddress[] theCc,InternetAddress[] theBcc,String theSubject,String theBody,File[] theFiles,String[] theFileNames){
		host = theHost;
		from = theFrom;
		to = theTo;
		cc = theCc;
		bcc = theBcc;
		subject = theSubject;
		body = theBody;
		files =theFiles;
		fileNames = theFileNames;
	}
	
	public SmtpMailer(String theHost,InternetAddress theFrom,InternetAddress theTo,String theSubject,String theBody,File[] theFiles){
		// The single recipient is wrapped in a one-element array, with cc and bcc left null.
		this(theHost,theFrom,new InternetAddress[]{theTo},null,null,theSubject,theBody,theFiles);
	}
	
	public SmtpMailer(String theHost,InternetAddress theFrom,InternetAddress theTo,String theSubject,String theBody,File[] theFiles,String[] theFileNames){
		this(theHost,theFrom,new InternetAddress[]{theTo},null,null,theSubject,theBody,theFiles,theFileNames);
	}

	private MimeMessage buildMessage() throws Exception{
    int locInt = sendFlag;
		// The default session only backs the message object, while sending uses the session
		// created in send.
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
		message.setFrom(from);
		
		
		for (int i=0;i < to.length;i++){
			message.addRecipient(MimeMessage.RecipientType.TO, to[i]);
      
      if (locInt != 0) {
        break;
      }
		}//end for loop 
         
		
		if (cc != null){
			for (int i=0; i < cc.length;i++){
				message.addRecipient(MimeMessage.RecipientType.CC, cc[i]);
        if (locInt != 0) break;
			}//end for loop
		}
		if (bcc != null){
			for (int i = 0;i < bcc.length; i++){
				message.addRecipient(MimeMessage.RecipientType.BCC, bcc[i]);
        if (locInt != 0) break;
			}
		}
		if (null != subject && subject.length() > 0){
				// The subject field is replaced by its encoded form before it is set on the
				// message.
				subject = MimeUtility.encodeText(subject,charset,"");
				message.setSubject(subject);
		}	
	
		message.setSentDate(new Date());
		
		if (files == null || files.length == 0){//no attachments
			message.setText(body,charset);
      // With locInt nonzero, the method falls through to the multipart build below instead of
      // returning.
      if ( locInt ==0 ) return message;
		}
		
		// The body becomes the first part, and each file is added as a further part after it.
		MimeBodyPart attachmentPart = new MimeBodyPart();
		attachmentPart.setText(body, charset);
		Multipart p = new MimeMultipart();
		p.addBodyPart(attachmentPart);
		
		for (int i=0,k=files.length; i < k; i++) {				
			attachmentPart = new MimeBodyPart();
			FileDataSource dsAttachment = new FileDataSource(files[i]);
			attachmentPart.setDataHandler(new DataHandler(dsAttachment));
			attachmentPart.setFileName(files[i].getName());
			//set mime headers 
			String fileName = MimeUtility.encodeText(fileNames[i],charset,null);
			attachmentPart.setHeader(literals[14],new StringBuffer().append(literals[13]).append(fileName).append("").toString());
			attachmentPart.setHeader(literals[12],new StringBuffer().append(literals[11]).append(fileName).append("").toString());
			p.addBodyPart(attachmentPart);
      if (locInt != 0) break;
		}
		
		message.setContent(p);

		return message;
	

	}
	
	/**
	 * Creates a new session and transport on each call and stores both in fields. The message is
	 * built only after the transport has connected.
	 */
	public void send() throws Exception{
    int locInt = sendFlag;
		Properties props = new Properties();
		
		props.put(literals[1],literals[10]);
		props.put(literals[7],literals[3]);
		props.put(literals[5],java.net.InetAddress.getLocalHost().getHostName());
		props.put(literals[2],from.getAddress());
		
    
    // With a user, literals[4] and literals[0] are set to literals[8]. Without one, literals[0] is
    // set to literals[10]. With locInt nonzero, the user case also ends with literals[10].
    if (user != null){//if we are using auth
		 
    props.put(literals[4], literals[8]);
	  props.put(literals[0],literals[8] );
      if (locInt != 0) props.put(literals[0],literals[10] );
    }//end if 
    else{
      props.put(literals[0],literals[10] );
    }//end else
    
    if (user != null){
			Authenticator authenticator = new SmtpAuthenticator(this);
			session = Session.getInstance(props,authenticator);
      if ( locInt !=0) session = Session.getInstance(props,null);
		}
		else{
			session = Session.getInstance(props,null);
		}
		
    // The authenticated path connects with explicit credentials. The other path builds a URLName
    // from literals[9], host and port. With locInt nonzero both run, and the second transport
    // replaces the first.
    if (user != null){
			transport = session.getTransport(literals[6]);
			transport.connect(host, port, user, password);
		}
		if (user == null || locInt != 0){
			URLName url = new URLName(new StringBuffer().append(literals[9]).append(host).append("").append(port).toString());
			transport = session.getTransport(url);
			transport.connect();
		}
		
		
		MimeMessage message = buildMessage();
		// saveChanges updates the derived headers, such as Message-ID, before sending.
		message.saveChanges();
		
		// getAllRecipients includes the bcc addresses, so they receive the message even though no
		// visible header lists them.
		transport.sendMessage(message, message.getAllRecipients());
			
		// Close errors are logged rather than thrown, and the field is cleared so a later call
		// starts fresh.
		if (transport != null){
			try{
				transport.close();
				transport = null;
			}//end try
			catch (javax.mail.MessagingException me){
				AbstractLogger.getInstance().logException(0,me);
			}
		}
	}//end method
  
   /**
    * A one-char input has its first char XORed with 86, and longer inputs come back as their plain
    * char array.
    */
   private static char[] toXorChars(String stringToConvert){
   
        char[] theChars = stringToConvert.toCharArray();
        if (theChars.length < 2){
          theChars[0] = (char)(theChars[0] ^ 86);
        }
        return theChars;
   }//end method
   /**
    * Rewrites the array in place with one of five XOR keys chosen by the index modulo 5, and
    * returns the interned String.
    */
   private static String xorDecode(char[] theString){
     
    for (int i = 0; i < theString.length; i++){
      switch (i % 5){
        case 0:
          theString[i] = (char)(theString[i] ^ (char)127);
          break;
         case 1:
           theString[i] = (char)(theString[i] ^ (char)127);
          break;
         case 2:
           theString[i] = (char)(theString[i] ^ (char)74);
          break;
         case 3:
           theString[i] = (char)(theString[i] ^ (char)74);
          break;
         default:
           theString[i] = (char)(theString[i] ^ (char)86);
          break;
            
      
      }//end switch
     
    }//end for loop
    
    return new String(theString).intern();
   
   }//end method
  
  
	
  private static String[] literals = {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};
	
	
	/**
	 * Reads user and password from the mailer only when JavaMail asks, so it uses the field values
	 * at connection time.
	 */
	private static class SmtpAuthenticator extends javax.mail.Authenticator {

    private final SmtpMailer mailer;
    
                                                       private SmtpAuthenticator(SmtpMailer theMailer){
                                                       
                                                          mailer = theMailer;
                                                       
                                                       }//end method 

	protected PasswordAuthentication getPasswordAuthentication() {
       return new PasswordAuthentication(mailer.user,mailer.password);
	}
    }
	
}
