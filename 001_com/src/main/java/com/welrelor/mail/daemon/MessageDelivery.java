/*
 * Processes one message taken from the outgoing queue. The constructor reads the queued file
 * through MailSpool and, if virus scanning is on, scans each MIME part. It then rewrites the
 * message into queue 1, as one file for all recipients when a forward host is set, or else one
 * file per recipient. An infected message triggers a bounce to its sender and is moved to queue
 * 11; any failure moves the file to queue 10. The finally block deletes the source file if it
 * still exists and wakes the delivery runner.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.MailParser;
import com.welrelor.mail.MailInputStream;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.freedom.account.MessageFileReader;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.util.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

@SuppressWarnings("unchecked")
class MessageDelivery {
	/**
	 * Set by the constructor before scanAttachments or sendBounce runs; both helpers read these
	 * two fields.
	 */
	private MailInfo message;
	private StoredMessage storedMail;
	
	/**
	 * Builds a text notice that lists the recipients and up to 2048 characters of the original
	 * body. The notice goes in a MimeMessage from postmaster at the default domain to the original
	 * sender, which is queued in queue 3. A null sender means no bounce and an early return.
	 * Otherwise any failure is logged and swallowed, and the housekeeper is woken whether or not
	 * queueing worked.
	 */
	private void sendBounce(String reason) {
		Recipient sender=message.getFrom();
		MailServer server=MailServer.getInstance();
		if(sender==null)
			return;
		StringWriter w=new StringWriter();
		PrintWriter out=new PrintWriter(w, true);
		out.println("Hi. This is the Quillpost mail server at "+ server.hostName+ ".");
		out.println(reason);
		out.println("These recipients did not receive the message:");
		Iterator<Recipient> it=message.getRecipients().iterator();
		while(it.hasNext())
			out.println(it.next());
		out.println();
		out.println("The first lines of the original message are copied below.");
		InputStream in=null;
		try {
			char[] buffer=new char[2048];
			in=storedMail.openBody();
			Reader r=new InputStreamReader(in);
			int read=r.read(buffer);
			r.close();
			in.close();
			out.write(buffer, 0, read);
			//Build the bounce message with JavaMail
			MimeMessage mm = new MimeMessage(createSession());
			mm.setFrom(new InternetAddress("postmaster@"+ server.getDefaultDomain()));
			mm.addRecipient(Message.RecipientType.TO, 
					message.getFrom().toAddress());
			mm.setSentDate(new Date());
			// An empty Return-Path is the standard null sender used for delivery notices.
			mm.addHeaderLine("Return-Path: <>");
			mm.setText(w.getBuffer().toString());
			mm.setSubject("Mail delivery error");
			//Finally, write the message to a new file!
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			// The message is serialized to bytes so writeMessage can read it back as a stream.
			mm.writeTo(baos);
			byte[] written=baos.toByteArray();
			ByteArrayInputStream bais=new ByteArrayInputStream(written);
			ArrayList<Recipient> rcpts=new ArrayList<Recipient>(1);
			rcpts.add(message.getFrom());
			MailInfo fail;
			
			// The bounce gets a fresh id from settings and the original sender as its only
			// recipient.
			fail=new MailInfo(server.settings.getId(), null, 
					rcpts, "localhost", "127.0.0.1");
			server.queueStore.writeMessage(3, fail, bais);
			LeveledLogger.getInstance().log(MailServer.CODE_151, "Generated failure message "+
					fail.getEnvelopeSender()+" for "+
					message.getEnvelopeSender()); //code: 151
		} catch(Throwable ioe) {
			LeveledLogger.getInstance().logToLevels(MailServer.CODE_151, 
					0, "encountered unexpected exception while bouncing message:");
			LeveledLogger.getInstance().logToLevels(MailServer.CODE_151, 
					0, ioe);
		}
		// Covers an exception thrown after openBody but before the earlier close; on the normal
		// path the stream is already closed.
		if(in!=null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in=null;
		}
		server.housekeeper.wakeUp();
	}
	
	/**
	 * Keeps only the text after the last slash or backslash, so dir\sub/a.exe gives a.exe; with no
	 * separator lastIndexOf yields -1, cut+1 is 0 and the whole name is returned.
	 */
	private static String lastNameSegment(String name) {
		int cut=Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(cut+1);
	}
	
	/**
	 * Uses the JVM-wide default JavaMail session built from system properties, with debug output
	 * off.
	 */
	private Session createSession() {
		Session session =
			Session.getDefaultInstance(System.getProperties(), null);
		session.setDebug(false);
		return session;
	}
	
	 /**
	  * Returns the name of the first part the scanner flags, or null when every part passes or
	  * scanning fails. The body is copied to a temp file in queue directory 9, named after the
	  * envelope sender with _scan, and parsed as a MimeMessage. MailParser.collectParts then
	  * splits it into parts, and each part is written to its own temp file, scanned and deleted
	  * before the next.
	  */
	 private String scanAttachments() {
		InputStream in=null;
		OutputStream out=null;
		MessageFileReader mfs=null;
		OutputStream fos=null;
		File spoolBack=null;
		File att=null;
		try {
			in=new MailInputStream(storedMail.openBody());
			//Copying the mail out of the writeblock into a temp file
			spoolBack=new File(MailServer.getInstance().queueStore.getDirectory(
					9), storedMail.getInfo().getEnvelopeSender()+"_scan");
			out=new FileOutputStream(spoolBack);
			StreamCopier.getInstance().copy(in, out);
			in.close(); in=null;
			out.close(); out=null;
			//Now message file is written to disk, close the streams to it
			mfs=new MessageFileReader(spoolBack.getAbsolutePath());
			Session session = createSession();
			MimeMessage m=new MimeMessage(session, mfs);
			Vector<Part> parts=new Vector<Part>();
			Vector<String> types=new Vector<String>();
			MailParser.collectParts(m, new StringBuffer(), parts, types);
			Iterator<Part> pit=parts.iterator();
			Part p;
			String result;
			while(pit.hasNext()) {
				p=pit.next();
				result=MailParser.getPartName(p);
				// A part without a name becomes message.html if it is HTML; any other unnamed part
				// gets the current time in hex plus 8 random characters.
				if(result==null) {
					if(p.isMimeType("text/html")) {
						result="message.html";
					} else {
						result="";
					}
				}
				if(result.length()==0)
					result=Long.toHexString(System.currentTimeMillis())+
						RandomStrings.randomString(8);
				// When decoding the part fails, the undecoded raw stream is scanned instead; a
				// part that is neither MimeBodyPart nor MimeMessage aborts the scan.
				try {
					in=p.getInputStream();
				} catch (Exception e) {
					//Try this via a RAW stream!
					if(p instanceof MimeBodyPart)
						in=((MimeBodyPart)p).getRawInputStream();
					else
						if(p instanceof MimeMessage)
							in=((MimeMessage)p).getRawInputStream();
						else 
							throw new Exception("Impossible to decode body part: "+
									p.getClass());
				}
				// The random 8-character prefix keeps parts with equal names apart, and
				// lastNameSegment keeps a name containing path separators inside directory 9.
				att=new File(MailServer.getInstance().queueStore.getDirectory(
						9), RandomStrings.randomString(8)+"_"+lastNameSegment(result));
				fos=new FileOutputStream(att);
				StreamCopier.getInstance().copy(in, fos);
				fos.close(); fos=null;
				in.close(); in=null;
				String error=MailServer.getInstance().scanMessage(att.getAbsolutePath());
				// Returning here still runs the finally block, which removes both the flagged temp
				// copy and the spooled message copy.
				if(error!=null) {
					return result;
				}
				//Clean attachment: remove its temp copy before the next one
				if(att.exists() && !att.delete())
					LeveledLogger.getInstance().log(0,
							"Could not delete "+att.getAbsolutePath());
			}
		} catch(Throwable e) {
			// Scan errors are swallowed and null is returned, so the caller delivers the message
			// as clean.
			LeveledLogger.getInstance().log(0, 
					"Exception while scanning message "+
					storedMail.getInfo().getEnvelopeSender()+
						": the message will be ACCEPTED");
		} finally {
			if(in!=null) {
				try { in.close(); } catch(IOException ioe) { }
				in=null;
			}
			if(out!=null) {
				try { out.close(); } catch(IOException ioe) { }
				out=null;
			}
			if(mfs!=null) {
				try { mfs.dispose(); } catch(IOException ioe) { }
				mfs=null;
			}
			if(fos!=null) {
				try { fos.close(); } catch(IOException ioe) { }
				fos=null;
			}
			if(spoolBack!=null && spoolBack.exists() &&
					!spoolBack.delete())
				LeveledLogger.getInstance().log(0,
						"Could not delete "+spoolBack.getAbsolutePath()); //code: 0
			if(att!=null && att.exists() &&
					!att.delete())
				LeveledLogger.getInstance().log(0,
						"Could not delete "+att.getAbsolutePath()); //code: 0
		}
		return null;
	}
	
	MessageDelivery(OutgoingFileItem souce) throws Exception {
		File f=souce.getFile();
		MailServer server=MailServer.getInstance();
		MailSpool spool=server.queueStore;
		try {
			//Read the queued message
			storedMail=spool.readMessage(f);
			message=storedMail.getInfo();
			//Check if this block contains a virus
			if(server.settings.useVirusScan()) {
				String name=scanAttachments();
				if(name!=null) {
					sendBounce("The message you sent contained a virus, which "+
	 					"was detected by our antivirus. For security reasons, the message "+
						"has been removed. I recommend you to take immediate action "+
						"to remove viruses from your system. " +
						"The infected attachment was: "+
						name);
					File moved=server.queueStore.moveFileTo(f, 11);
					LeveledLogger.getInstance().log(3, //code: 3
							"Message "+
							storedMail.getInfo().getEnvelopeSender()+
							" (sender IP: "+
							storedMail.getInfo().getIpAddress()+
							" mail from: "+
							storedMail.getInfo().getFrom()+
					") contained a virus! The infected attachment was: "+
					name+ " . The message has been quarantined to "+
					moved.getAbsolutePath());
					return;
				}
			}
			LeveledLogger.getInstance().log(MailServer.CODE_152, 
					"Remotely delivering mail "+ //code: 152
					message.getEnvelopeSender());
			//Split the queue block by recipient
			Collection recipients=message.getRecipients();
			ArrayList outrecipients=new ArrayList();
			//Create one list entry with all recipients if necessary
			if(MailServer.getInstance().deliveryRunner.forwardHost!=null) {
				outrecipients.add(recipients);
			} else {
				Iterator it=recipients.iterator();
				while(it.hasNext()) {
					Recipient r=(Recipient)it.next();
					Collection oneRecipient=new ArrayList(1);
					oneRecipient.add(r);
					outrecipients.add(oneRecipient);
				}
			}
			//Create outgoing queue files for each recipient list
			String base=message.getEnvelopeSender();
			// Each copy gets the original envelope sender plus a counter, so abc becomes abc-1,
			// abc-2 and so on. The shared MailInfo is changed in place before each write.
			int namesuffix=1;
			Iterator it=outrecipients.iterator();
			while(it.hasNext()) {
				recipients=(Collection)it.next();
				LeveledLogger.getInstance().log(MailServer.CODE_152, 
						"sending mail to "+recipients);
				message.setRecipients(recipients);
				message.setEnvelopeSender(base+"-"+namesuffix++);
				InputStream in=null;
				try {
					// The body is reopened for every copy so that each write reads it from the
					// start.
					in=storedMail.openBody();
		    		spool.writeMessage(
		    			1, message, in);
				} finally {
					if(in!=null)
						try { in.close(); } catch(IOException ioe) { }
				}
			} //while
			return;
		} catch(Throwable e) {
			// Any failure outside the scan logs the error and moves the original to queue 10; a
			// failed move is only logged, and the finally block then deletes the file if it is
			// still present.
			LeveledLogger.getInstance().log(0, e); //code: 0
			try {
				File mf=spool.moveFileTo(f, 
						10);
				LeveledLogger.getInstance().log(0, //code: 0
				"Message moved to "+mf.getAbsolutePath());
			} catch(Throwable s) {
				LeveledLogger.getInstance().log(0, s);//code: 0
			}
		} finally {
			//Delete the queue file
			if(f!=null && f.exists() &&
				   !f.delete())
				   LeveledLogger.getInstance().log(0,
						   "Could not delete "+f.getAbsolutePath()); //code: 0
			// The delivery runner is woken after every outcome, success or failure.
			MailServer.getInstance().
						deliveryRunner.wakeUp();
		}
	}
}
