/*
 * Delivers one spool file from the SMTP daemon's outgoing folder to the configured SMTP server and
 * handles any failure. send parses the envelope lines, opens a JavaMail transport with the
 * daemon's host, port and optional credentials, then parses the rest of the same stream as the
 * MIME message; success deletes the file. On failure send turns the exception into a cause text
 * and calls retryLater, which renames the file into spool folder getPath(1) with a growing cycle
 * prefix, or past the configured maximum hands it to moveToFailed for folder getPath(2).
 * notifyBounce mails a notice to the sender's local mailbox on the first failure and again when
 * moveToFailed gives up on the file.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TeeInputStream;
import com.welrelor.util.TextUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

class DeliveryAttempt {
    
    /**
     * Supplies the SMTP host, port, credentials and server context; SaveMailTask reaches the
     * context through it.
     */
    final SmtpDaemon daemon;
    
    private long messageId;
    
    private String sender;
    
    /**
     * The file this attempt owns: send deletes it on success, and the failure path renames or
     * deletes it.
     */
    private File spoolFile;
    
    /**
     * Envelope recipients from the RCPT TO lines, filled by send before connecting; the message's
     * own headers are not used for addressing.
     */
    Address[] recipients;

    /**
     * Gives up on the message: mails a permanent-failure notice and renames the spool file into
     * folder 2 under its current name. Returns true only when folder 2 cannot be created, which
     * tells send to delete the spool file instead; otherwise it returns false, whatever renameTo
     * returns.
     */
    private boolean moveToFailed(String errorCause){
        File failedDir = new File(SmtpDaemon.getMailContext().getPath(2));
        if(!failedDir.exists()){
            if(!failedDir.mkdirs()){
                return true;
            }
        }
        // The notice goes out before the rename, while spoolFile still names the file that
        // notifyBounce reads.
        notifyBounce(errorCause, false);
        File target = new File(SmtpDaemon.getMailContext().getPath(2)+"/"+spoolFile.getName());
        try{
            spoolFile.renameTo(target);
        }catch(Exception e){
            LeveledLogger.getInstance().log(0, "Could not move "+spoolFile.getAbsolutePath()+" to "+target.getAbsolutePath());
        }
        return false;
    }
    
    /**
     * Reschedules the message by renaming it into folder 1 as retry<N>.<name>, with N one higher
     * than the cycle already in the name. For example retry3.msg42 parses as cycle 3 with base
     * name msg42 and becomes retry4.msg42, while a first failure of msg42 becomes retry1.msg42.
     * The return value follows moveToFailed's: true asks the caller to delete the spool file.
     */
    private boolean retryLater(String errorCause){
        int cycleNr = 0;
        String fileName = spoolFile.getName();
        if(fileName.startsWith("retry")){
            int startIdx = fileName.indexOf('.');
            // A dot before index 6, or no dot at all, leaves no digits after the "retry" prefix,
            // so the file counts as never retried and keeps its full name.
            if(startIdx<6){
                cycleNr = 0;
            }else{
                cycleNr = Integer.parseInt(fileName.substring(5, startIdx));
                fileName = fileName.substring(startIdx+1);
            }
        }
        // Cycle 0 is the first failure and gets a will-retry notice; once the cycle reaches
        // getRetryMaxCycles the message is given up instead of renamed.
        if(cycleNr==0){
            notifyBounce(errorCause, true);
        }else if(cycleNr>=SmtpDaemon.getMailContext().getRetryMaxCycles()){
            return moveToFailed(errorCause);
        }
        File targetDir = new File(SmtpDaemon.getMailContext().getPath(1));
        if(!targetDir.exists()){
            if(!targetDir.mkdirs()){
                return moveToFailed(errorCause);
            }
        }
        cycleNr++;
        File target = new File(SmtpDaemon.getMailContext().getPath(1)+"/retry"+cycleNr+"."+fileName);
        try{
            // A rename failure, whether reported or thrown, gives up on the message rather than
            // leaving it in the outgoing folder, where the daemon would pick it up again at once.
            if(!spoolFile.renameTo(target)){
                LeveledLogger.getInstance().log(0, "Could not move "+spoolFile.getAbsolutePath()+" to "+target.getAbsolutePath());
                return moveToFailed(errorCause);
            }
        }catch(Exception e){
            LeveledLogger.getInstance().log(0, "Could not move "+spoolFile.getAbsolutePath()+" to "+target.getAbsolutePath());
            return moveToFailed(errorCause);
        }
        return false;
    }

    /**
     * Mails a delivery-error notice into the local mailbox of the message's sender, read from the
     * first spool lines. The notice quotes the cause and up to 20 further spool lines, and its
     * closing sentence depends on retryLater. The owner is found by the numeric user id line when
     * present, otherwise by the part of the sender before '@' as a login in the current domain.
     * Every failure, including a sender line without '@', is caught and logged; no notice is sent
     * then and the caller carries on.
     */
    private void notifyBounce(String errorCause, boolean retryLater){
        InputStreamReader reader = null;
        try{
            reader = new FileReader(spoolFile);
            BufferedReader lines = new BufferedReader(reader);
            String recipient = lines.readLine();
            long userId = 0;
            // A first line without '@' is the optional numeric user id, and the sender address
            // follows on the next line.
            if(recipient.indexOf('@')==(-1)){
                userId = Long.parseLong(recipient);
                recipient = lines.readLine();
            }
            String userName = recipient.substring(0, recipient.indexOf('@'));
            MailMessage notice = new MailMessage();
            notice.senderAddress = "Mail Daemon <postmaster>";
            notice.subject = "Mail Delivery Error";
            notice.bccAddresses = recipient;
            StringBuffer notice_txt = new StringBuffer("Hi. This is the mail delivery daemon of your Portalix server.\n\n");
            notice_txt.append("I encountered a problem trying to deliver your message.\n");
            notice_txt.append("The reason of the problem is reported below:\n");
            notice_txt.append(errorCause);
            notice_txt.append("\n\nThe first lines of your message are reported below:\n");
            // After the sender line these are the RCPT TO lines, the DATA line and the start of
            // the message.
            for(int i=0; i<20; i++){
                try{
                    String line = lines.readLine();
                    if(line==null){
                        break;
                    }
                    notice_txt.append(line);
                    notice_txt.append("\n");
                }catch(IOException e){
                    break;
                }
            }
            if(retryLater){
                notice_txt.append("\nI will keep trying to deliver the message, in case this is only a temporary problem.\nYou may want to check the spelling of the addresses.");
            }else{
                notice_txt.append("\nThis is a permanent error; I've given up trying. Sorry it didn't work out.");
            }
            notice.encoding = notice_txt.toString();
            notice.date = System.currentTimeMillis();
            // With status 0 the save runs here between handleCode(2) and shutdown(), and a failure
            // is logged and followed by initialize(); any other status hands the same lookup and
            // save to processRequest as a SaveMailTask.
            if(daemon.context.getStatus()==0){
                try{
                    daemon.context.handleCode(2);
                    UserAccount account;
                    if(userId==0){
                        PersistentObject senderDomain = UserDomain.getCurrent();
                        account = daemon.context.getSecurityManager().findUserByLogin(userName, senderDomain.getId());
                    }else{
                        account = daemon.context.getSecurityManager().findUserByKey(userId);
                    }
                    daemon.context.invokeService("MailService", "saveNewMail", account.getUserEntry(), notice, "in");
                    daemon.context.shutdown();
                }catch(Throwable t){
                    daemon.context.getLogger().log(0, t);
                    daemon.context.initialize();
                }
            }else{
                daemon.context.processRequest(2,
                            new SaveMailTask(this, userId, userName, notice), false);
            }
        }catch(Throwable e){
            LeveledLogger.getInstance().log(0, e);
        }finally{
            if(reader!=null){
                try{
                    reader.close();
                }catch(IOException ioe){
                    LeveledLogger.getInstance().log(0, ioe);
                }
            }
        }
    }
    
	/**
	 * Spool layout: an optional numeric user id line, the sender line, one "RCPT TO:" line per
	 * recipient, a "DATA" line (read by the loop below), then the raw MIME message.
	 */
	void send() {
		InputStream input = null;
		Transport transport = null;
		try {
			input = new FileInputStream(spoolFile);
			// DataInputStream reads without buffering, so after the RCPT TO loop the file stream
			// sits just past the line that ended it, and MimeMessage below parses from there.
			DataInputStream lines = new DataInputStream(input);
			String from = lines.readLine();
			// The numeric user id line is read past; only the sender address is used here.
			if (from.indexOf('@') == -1) {
				long user = Long.parseLong(from);
				from = lines.readLine();
			}
			String line = lines.readLine();
			ArrayList<InternetAddress> targets = new ArrayList<InternetAddress>(1);
			// Collects envelope recipients up to the first other line. "RCPT TO:<a@b>" yields a@b;
			// the angle brackets are stripped only when the address starts right after the colon.
			while (line.startsWith("RCPT TO:")) {
				String recipient = line.substring(8, line.length());
				if (recipient.charAt(0) == '<') {
					recipient = recipient.substring(1, recipient.length() - 1);
				}
				targets.add(new InternetAddress(recipient));
				line = lines.readLine();
			}
			recipients = targets.toArray(new Address[targets.size()]);
			Properties properties = new Properties();
			properties.put("mail.debug", "false");
			// Each read from the server is bounded by this 90000 ms socket timeout.
			properties.put("mail.smtp.timeout", "90000");
			properties.put("mail.smtp.localhost", daemon.hostName);
			properties.put("mail.smtp.from", from);
			// With credentials, SMTP AUTH is enabled and EHLO is used; without them the session
			// greets with HELO.
			if (daemon.username != null) {
				properties.put("mail.smtp.auth", "true");
				properties.put("mail.smtp.ehlo", "true");
			} else {
				properties.put("mail.smtp.ehlo", "false");
			}
			Session session;
			if (daemon.username != null) {
				session = Session.getInstance(properties, new SmtpAuthenticator(daemon));
			} else {
				session = Session.getInstance(properties, null);
			}
			if (daemon.username != null) {
				transport = session.getTransport("smtp");
				transport.connect(daemon.host, daemon.port, daemon.username, daemon.password);
			} else {
				transport = session.getTransport(new URLName("smtp://" + daemon.host + ":" + daemon.port));
				transport.connect();
			}
			input = new TeeInputStream(input, System.out);
			MimeMessage message = new MimeMessage(session, input);
			message.saveChanges();
			// Envelope addresses come from the spool, not from the To/Cc/Bcc headers, so the
			// message goes exactly to the RCPT TO list.
			transport.sendMessage(message, recipients);
			if (transport != null) {
				try {
					transport.close();
					// Clearing transport keeps the catch block from closing it a second time if a
					// later step throws.
					transport = null;
				} catch (MessagingException t) {
					daemon.context.getLogger().log(0, t);
				}
			}
			input.close();
			// The file is deleted only after sendMessage has returned, so any earlier exception
			// leaves it in place for the retry handling below.
			spoolFile.delete();
		} catch (Throwable e) {
			String errorCause;
			// An authentication failure gets a fixed cause naming host and port; any other
			// exception uses its cleaned message, or its class name when that is empty.
			if (e instanceof AuthenticationFailedException) {
				errorCause = "Authentication with SMTP server "+ daemon.host+':'+ daemon.port+" failed";
			} else {
				errorCause = TextUtil.clean(e.getMessage());
				if (errorCause.length() == 0) {
					errorCause = e.getClass().getName();
				}
			}
			daemon.context.getLogger().log(0, spoolFile.getAbsolutePath()+": error sending the message from webmail to the SMTP server :"+daemon.host+':'+daemon.port+" "
					+ errorCause, e);
			if (transport != null) {
				try {
					transport.close();
				} catch (MessagingException t) {
					daemon.context.getLogger().log(0, t);
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception ignored) {
				}
			}
			// True means the file could not be filed into the failed folder, so it is deleted.
			if (retryLater(errorCause)) {
				try {
					spoolFile.delete();
				} catch (Exception ignored) {
				}
			}
		} 
		finally {
                    if(input!=null){
                        try{
                            input.close();
                        }catch(Exception ignored){}
                    }
		}
	}
    	/**
    	 * Only stores the daemon and the spool file; nothing is read until send runs.
    	 */
    	DeliveryAttempt(SmtpDaemon daemon, File file) throws Exception {
		this.daemon = daemon;
		spoolFile = file;
	}

}
