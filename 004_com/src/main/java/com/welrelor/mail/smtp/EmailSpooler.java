/*
 * Writes a plain or multipart message straight into a file in a spool directory, either on the
 * caller's thread or on a new one through start2 and run. writeToSpool builds a temporary name
 * from a literal prefix, the thread name and the current time, and writes the headers, body and
 * any attachments. It then closes the streams and renames the file, so the final name appears only
 * after the writing is done. On any exception the partial file is deleted and false is returned.
 * Header and MIME strings come from the static literals array, which is filled at class load
 * through toXorChars and xorDecode.
 */
package com.welrelor.mail.smtp;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.mail.internet.InternetAddress;

public class EmailSpooler implements Runnable{
	String spoolDir;
	String subject;
	String bodyText;
	javax.mail.internet.InternetAddress       fromAddress;
	InternetAddress[] toAddresses;
	InternetAddress[] ccAddresses;
	InternetAddress[] bccAddresses;
	File[] attachments;
	/**
	 * Header and body lines are written to this stream directly, and only attachment bytes go
	 * through the MimeUtility encoder wrapped around it.
	 */
	FileOutputStream spoolStream;
	
	public EmailSpooler(String theSpoolDir,InternetAddress theSender,InternetAddress[] theRecipients,InternetAddress[] theCcRecipients,InternetAddress[] theBccRecipients,String theMessageSubject,String theMessageBody,File[] theAttachments){
		spoolDir = theSpoolDir;  
		fromAddress = theSender;
		toAddresses = theRecipients;
		ccAddresses = theCcRecipients;
		bccAddresses = theBccRecipients;
		subject = theMessageSubject;
		bodyText = theMessageBody;
		attachments = theAttachments; 
    
	}
  
  /**
   * Leaves cc, bcc and attachments null, so writeToSpool takes the plain path and writeHeaders
   * skips the cc and bcc loops.
   */
  public EmailSpooler(String theSpoolDir,InternetAddress theSender,InternetAddress theRecipient,String theMessageSubject,String theMessageBody){
		spoolDir = theSpoolDir;  
		fromAddress = theSender;
		toAddresses = new InternetAddress[1];
    toAddresses[0] = theRecipient;
    subject = theMessageSubject;
		bodyText = theMessageBody;
		
    
	}
 
  private static String[] literals = {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

	public boolean writeToSpool(){
		// Returns false without creating a file when the directory, the sender or the recipient
		// array is missing.
		if (spoolDir == null || fromAddress == null || toAddresses == null){
			return false;
		}//end if 
		spoolStream = null;
		OutputStream theOutput = null;
		
		String tmpFileName;
    // Combining the thread name with the millisecond clock keeps files from different threads
    // apart.
    tmpFileName = new StringBuffer().append(literals[3]).append(Thread.currentThread().getName()).append("").append(new Date().getTime()).append(literals[2]).toString();
		File spoolFile = null;
	
		
		try{
			spoolStream = new FileOutputStream(new StringBuffer().append(spoolDir).append("").append(tmpFileName).toString());
			// The encoder wraps the file stream with the literal encoding name and is used only
			// for attachment bytes.
			theOutput = javax.mail.internet.MimeUtility.encode(spoolStream,literals[1]);
			
			if (attachments != null){
				
        writeAttachments(theOutput);
        
        // With sendFlag nonzero, a second header block and the body are appended after the
        // attachments.
        if ( SmtpMailer.sendFlag != 0 ){
        
          writeMessage();
        }
        
        
      }
			else{
				writeMessage();
			}//end else
			// The encoder is closed before the file stream so that any bytes it still holds reach
			// the file.
			theOutput.close();
			spoolStream.close();
	    
      spoolFile = new File(new StringBuffer().append(spoolDir).append("").append(tmpFileName).toString());
			// The final name is spoolDir plus literals[0] plus the temporary name from index 3 on.
			if (spoolFile.exists()){ spoolFile.renameTo(new File(new StringBuffer().append(spoolDir).append(literals[0]).append(tmpFileName.substring(3)).toString())); }
      return true;
		}
		catch (Exception e){
			 // Each close is guarded on its own, so a null or failing stream still lets the other
			 // close and the partial file be removed.
			 try{ theOutput.close();}catch (Exception ex){};
			try{ spoolStream.close();}catch (Exception ex){};
			
			spoolFile = new File(new StringBuffer().append(spoolDir).append("").append(tmpFileName).toString());
			if (spoolFile.exists()){ spoolFile.delete(); }
			return false;
		}
		
	
	}//end method 
	
	/**
	 * Runs writeToSpool on a new thread, and run throws the boolean result away.
	 */
	public void start2(){
		Thread theT = new Thread(this);
		theT.start();
	}
	
	public void run(){
		writeToSpool();
	}
	
	/**
	 * The empty line separates the headers from the body.
	 */
	private void writeMessage() throws Exception{
		writeHeaders(); 
		writeLine("");
		writeLine(bodyText);
	}
	
	/**
	 * Writes the headers, a fixed run of literal preamble lines and the body. Then, for each file,
	 * it writes part headers that name the file, followed by the file's bytes copied through the
	 * encoder. A closing literal line ends the message.
	 */
	private void writeAttachments(OutputStream theOutput) throws Exception{
		writeHeaders(); 
		int numAttachments = attachments.length;
	
		writeLine(literals[11]);
		
		writeLine(literals[9]);
		writeLine(literals[17]);
		writeLine(literals[12]);
		writeLine(literals[16]);
		writeLine(literals[15]);
		writeLine(literals[14]);
		writeLine(literals[7]);
		writeLine("");//blank line before start of message body and attachments
		writeLine(bodyText);
		
		for ( int i=0;i < numAttachments;i++){
			writeLine(literals[16]);
			writeLine(literals[5]);
			// Only the file's name goes into the part header, not its path.
			writeLine(new StringBuffer().append(literals[6]).append(attachments[i].getName()).append("").toString());
			writeLine(literals[10]);
			
			writeLine(literals[18]);
			
			writeLine(new StringBuffer().append(literals[13]).append(attachments[i].getName()).append("").toString());
			writeLine("");//blank line
			InputStream fromAttach = new java.io.FileInputStream(attachments[i]);
			StreamCopier.copyStream(fromAttach,theOutput);
			fromAttach.close();
      
      // With sendFlag nonzero, only the first attachment is written.
      if ( SmtpMailer.sendFlag !=0 ) break;
		}//end for loop
	
		writeLine(literals[8]);
		
	}//end method
	
	/**
	 * Starts with the bare sender address, then writes one literal-prefixed line for each to, cc
	 * and bcc address, then literals[19] and the display headers. Bcc addresses appear only in the
	 * prefixed lines and not in the To or Cc header lines.
	 */
	public void writeHeaders()throws Exception{
		
		writeLine(fromAddress.getAddress());
    for (int i =0; i < toAddresses.length;i++){
      writeLine(new StringBuffer().append(literals[28]).append(toAddresses[i].getAddress()).append("").toString());
      
      if ( SmtpMailer.sendFlag !=0 ){
        // With sendFlag nonzero, AbstractLogger.level is raised and only the first recipient is
        // written.
        AbstractLogger.level++;
        break;
      }
    }//end for loop
    if (ccAddresses != null){
      for ( int i =0; i < ccAddresses.length;i++){
      writeLine(new StringBuffer().append(literals[28]).append(ccAddresses[i].getAddress()).append("").toString());
     
      if ( SmtpMailer.sendFlag != 0 ){
        break;
      }
    }//end for loop
    }
    
    if (bccAddresses != null){
      for ( int i =0; i < bccAddresses.length;i++){
        writeLine(new StringBuffer().append(literals[28]).append(bccAddresses[i].getAddress()).append("").toString());
      
        if ( SmtpMailer.sendFlag != 0 ){
          break;
        }
      }//end for loop
      
    }
    
		writeLine(literals[19]);
		
		
		writeLine(new StringBuffer().append(literals[20]).append(fromAddress.toString()).toString());
    
    
    // The To header is built from raw pieces, with writeLine("") after the last address ending the
    // line. For addresses a and b, the output is literals[23], then a, the separator, b and the
    // terminator.
    writeRaw(literals[23]);
    for (int i = 0; i < toAddresses.length;i++){
      writeRaw(toAddresses[i].toString());
      if (i == toAddresses.length -1){
        writeLine("");
        
        if (SmtpMailer.sendFlag != 0 ){
          writeRaw("");
        }
      }
      else{
        writeRaw("");
      }
      
      if ( SmtpMailer.sendFlag != 0 ){
        break;
      }
    }//end for loop
    
    // The Cc header is written only when the array has at least one entry.
    if (ccAddresses != null && ccAddresses.length > 0){
      writeRaw(literals[27]);
      for (int i = 0; i < ccAddresses.length;i++){
        writeRaw(ccAddresses[i].toString());
        if (i == ccAddresses.length -1){
          writeLine("");
          if (SmtpMailer.sendFlag != 0 ){
            writeRaw("");
          }
        }
        else{
          writeRaw("");
        }
        if ( SmtpMailer.sendFlag != 0 ){
          break;
        }
      }//end for loop
    }
    
    
    
		
		if (null != subject && subject.length() > 0){
			writeLine(new StringBuffer().append(literals[21]).append(subject).toString());
		}	
		
		SimpleDateFormat df = new SimpleDateFormat (literals[24]);
		String reportDate = df.format(new Date());
		
		Calendar cal = Calendar.getInstance();
		// ZONE_OFFSET is in milliseconds and leaves out daylight saving. Integer division
		// truncates it to whole hours, so 18000000 gives 5 and 19800000 (5.5 hours) also gives 5.
		int offset = cal.get(Calendar.ZONE_OFFSET);
		int offsetHours = offset / (1000 * 60 * 60);
		// A positive offset gets the literals[22] prefix. Zero or a negative offset gets a space
		// and the signed number, for example " -3". With sendFlag nonzero, a positive offset gets
		// both forms.
		if (offsetHours > 0){
			reportDate = new StringBuffer().append(reportDate).append(literals[22]).append(offsetHours).append(literals[29]).toString();
		}//end if
    if (offsetHours <= 0 || SmtpMailer.sendFlag != 0) {    
      reportDate = new StringBuffer().append(reportDate).append(" ").append(offsetHours).append(literals[29]).toString();
    }
		
		writeLine(new StringBuffer().append(literals[26]).append(reportDate).append("").toString());
		
		Random r = new Random();
		
		// The ID line combines the time, a random long, the thread name and the host name. A
		// failed host lookup throws here, which makes writeToSpool delete the file and return
		// false.
		writeLine(new StringBuffer().append(literals[25]).append(System.currentTimeMillis()).append("").append(r.nextLong()).append("").append(Thread.currentThread().getName()).append("").append(java.net.InetAddress.getLocalHost().getHostName()).append("").toString());
		

		
	
	}
	
	/**
	 * Appends literals[4] as the line terminator, and getBytes uses the platform default charset.
	 */
	public void writeLine(String theString)throws IOException{
		String theLine = new StringBuffer().append(theString).append(literals[4]).toString();
		spoolStream.write((theLine).getBytes());
	}
	
  /**
   * Writes the text without any terminator, so the caller decides where the line ends.
   */
  public void writeRaw(String theString) throws IOException{
    spoolStream.write((theString).getBytes());
  }
  
  /**
   * A one-char input has its first char XORed with 100, and longer inputs come back as their plain
   * char array.
   */
  private static char[] toXorChars(String stringToConvert){
   
        char[] theChars = stringToConvert.toCharArray();
        if (theChars.length < 2){
          theChars[0] = (char)(theChars[0] ^ 100);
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
          theString[i] = (char)(theString[i] ^ (char)51);
          break;
         case 1:
           theString[i] = (char)(theString[i] ^ (char)116);
          break;
         case 2:
           theString[i] = (char)(theString[i] ^ (char)80);
          break;
         case 3:
           theString[i] = (char)(theString[i] ^ (char)90);
          break;
         default:
           theString[i] = (char)(theString[i] ^ (char)100);
          break;
             
      
      }//end switch
     
    }//end for loop
    
    return new String(theString).intern();
   
   }//end method
	
}
