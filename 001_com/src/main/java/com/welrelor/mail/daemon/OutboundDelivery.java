/*
 * Delivers one spooled message file, doing all of its work inside the OutboundDelivery
 * constructor: it loads the spool entry, builds a JavaMail session and calls deliver. deliver
 * sends the body to an external fax command when the first recipient's domain ends with the
 * configured fax domain. Otherwise it tries each mail exchanger, or the single forwarding host,
 * over SMTP until one accepts the message. Failures are classified through permanentFailure:
 * temporary ones move the file to the retry queue, with a warning bounce at retry count 0, while
 * permanent ones or exhausted retries produce a bounce written back into the spool. Afterwards the
 * original file is deleted if it is still in place, and the delivery runner is woken.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.encoding.EncodingException;
import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamPump;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

/**
 * Class used to deliver a spooled message to one or more remote recipient.<BR>
 * It encapsulates the specific logic required to resolve host names, handle
 * retrying etc.
 */
class OutboundDelivery {

  /**
   * Holds the one-element forwarding-host list built by resolveHosts; because it is static, it is
   * built on first use and then shared by all instances.
   */
  private static ArrayList cachedHosts = null;

  private Session mailSession;
  private MailSpool messageStore;
  private File messageFile;
  private MailInfo queuedMessage;
  private StoredMessage messageSpool;
  private boolean useAuth;
  private LeveledLogger log;
  private int smtpPort;
  /**
   * Set when a failure must not be retried: an EncodingException, a SendFailedException, or a
   * MessagingException whose text is empty or starts with '5'. The constructor reads it to choose
   * between retry and bounce.
   */
  private boolean permanentFailure;
  private boolean bounceOnly;
  private ServerSettings settings;
  private MailServer server;

	static MailServer getServer(OutboundDelivery delivery) {
		return delivery.server;
	}

  /**
   * Compared with the count from messageStore.parseRetryCount; with maxRetries 3, a file at count
   * 2 is queued again and one at count 3 is bounced.
   */
  static int maxRetries;
  /**
   * Must be non-null before any instance is built, because Properties.put rejects a null value
   * with NullPointerException; the outer catch would then move the file aside without attempting
   * delivery.
   */
  static String smtpTimeout;
  
  OutboundDelivery (SpoolFile2 file) throws Exception {
    messageFile = file.getFile();
    server = MailServer.getInstance();
    messageStore = server.queueStore;
    settings = server.settings;

    try {
      // If reading the spool entry fails, delivery is skipped entirely and control lands in the
      // outer catch, which moves the file with moveFileTo.
      messageSpool = messageStore.readMessage(messageFile);
      queuedMessage = messageSpool.getInfo();

      Properties props = new Properties();

      props.put("mail.debug", "false");
  		props.put("mail.smtp.timeout", smtpTimeout);

      String hostName = MailServer.getInstance().getProperties().getRawString(
          "ServerName", false);

      // We want to tell the other side what our host name is.
      if (hostName == null) {
        try {
          hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (final Throwable t) {
          LeveledLogger.getInstance().log(152, "Unable to retrieve host name. Using localhost.");
          hostName = "localhost";
        }
      }
      // Sets the name JavaMail announces in HELO or EHLO.
      props.put("mail.smtp.localhost", hostName);

      // With a forwarding host configured, every message goes there on forwardPort. Authentication
      // and EHLO are switched on only when a username is also set; otherwise JavaMail's default
      // EHLO behaviour applies.
      if (server.deliveryRunner.forwardHost != null) {
        smtpPort = server.deliveryRunner.forwardPort;

        if (server.deliveryRunner.forwardUsername != null) {
          props.put("mail.smtp.auth", "true");
          // Use EHLO with the forwarding server.
          props.put("mail.smtp.ehlo", "true");

          useAuth = true;
        }
      }
      else {
        // Direct delivery uses the standard SMTP port 25 and HELO instead of EHLO.
        props.put("mail.smtp.ehlo", "false");
        smtpPort = 25;
      }

      if (useAuth) {
        mailSession = Session.getInstance(props, new ServerAuthenticator(this, null));
      }
      else {
        mailSession = Session.getInstance(props, null);
      }

      log = LeveledLogger.getInstance();

      Throwable deliverException = null;

      try {
        deliver();
      }
      catch (MessagingException e) {
        // EncodingException is a MessagingException subclass, so it has to be tested inside this
        // catch; it is always treated as permanent.
        if (e instanceof EncodingException) {
          // Log just the message rather than a stack trace.
          log.logToLevels(151,0,e.getMessage());
          permanentFailure = true;
        }
        else {
          log.log(151, "Error while attempting to deliver "
              + queuedMessage.getEnvelopeSender());
          log.log(151, e);
        }

        deliverException = e;
      }
      catch (Throwable t) {
          log.logToLevels(151,0,"Error while attempting to deliver "
          + queuedMessage.getEnvelopeSender());
          log.logToLevels(151,0,t);
          // A throwable that is not a MessagingException, such as the WrappedRuntimeException from
          // a bad fax command, leaves permanentFailure false, so it is retried until maxRetries is
          // reached.
          deliverException = t;
      }

      if (deliverException != null) {
        boolean moveToBounces = true;
        // Retry is chosen only for non-permanent failures below the limit. If storing the file in
        // the retry queue throws, moveToBounces stays true and the sender is bounced instead.
        int numRetries = messageStore.parseRetryCount(messageFile);
        if (!permanentFailure && (numRetries < maxRetries)) {
          try {
            log.log(151, "Storing message "
                + queuedMessage.getEnvelopeSender()
                + " into the retry queue (after " + numRetries + " retries)");
            queueForRetry(deliverException);
            moveToBounces = false;
          }
          catch (Throwable t) {
              log.logToLevels(151,0,"Error while attempting to put "
                  + messageFile.getAbsolutePath() + " in the retry queue:");
              log.logToLevels(151,0,t);
          }
        }

        if (moveToBounces) {
          try {
            bouncePermanently(deliverException);
          }
          catch (Throwable t) {
            log.logToLevels(151,0,"Error while attempting to bounce "
                + messageFile.getAbsolutePath() + " in the retry queue:");
            log.logToLevels(151,0,t);
          }
        }
      }
    }
    catch (Throwable t) {
      // Reached when reading or setting up the message fails, because delivery errors are already
      // handled above; the file is set aside with moveFileTo rather than deleted.
      LeveledLogger.getInstance().log(0, t);

      try {
        File movedFile = messageStore.moveFileTo(messageFile, 10);
        LeveledLogger.getInstance().log(0, "Message moved to " + movedFile.getAbsolutePath());
      }
      catch (Throwable t2) {
          LeveledLogger.getInstance().log(0,t2);
      }
    }
    finally {
      // Runs in every case; the exists() check skips a file that has already been moved away,
      // while a file that was delivered or bounced is removed here.
      if ((messageFile != null) && messageFile.exists()) {
        if (!messageFile.delete()) {
          LeveledLogger.getInstance().log(0, 
            "Could not delete " + messageFile.getAbsolutePath());
        }
      }

      // Signals the delivery runner after each attempt, whatever the outcome.
      MailServer.getInstance().deliveryRunner.wakeUp();
    }
  }

  /**
   * Returns the hosts to try, in order: the single forwarding host when one is set, otherwise the
   * database's mail exchangers for the domain. An empty result makes deliver throw a "There are no
   * DNS entries" MessagingException, which starts with 'T' and is therefore retried.
   */
  private Collection resolveHosts (String domain) {
    if (server.deliveryRunner.forwardHost != null) {
      if (cachedHosts == null) {
        ArrayList hosts = new ArrayList(1);
        hosts.add (server.deliveryRunner.forwardHost);
        cachedHosts = hosts;
      }

      return cachedHosts;
    }
    else {
      return MailServer.getInstance().database.getMailExchangers(domain);
    }
  }

  /**
   * Builds a plain-text report containing the introduction, the explanation, the failed
   * recipients, the reason and up to 2048 characters of the original body. It sends the report
   * from postmaster at the default domain to the envelope sender by writing it into spool store 3.
   * It does nothing when EnableBounceMessages is false (the default is true) or the sender is
   * null. Errors while building or storing the report are logged and not rethrown.
   */
  private void sendBounce (String introduction,
      String explanation,
      Throwable error) {
        
    String configStr = server.getProperties().getBooleanDefault("EnableBounceMessages", true) ? "true" : "false";  
 
   if (configStr.equals("true")) {

    // Nobody to send the bounce to.
    if (queuedMessage.getFrom() == null) {
      return;
    }

    StringWriter sw = new StringWriter();
    PrintWriter mailOut = new PrintWriter(sw, true);

    mailOut.println("Hi. This is the Harborline mail server at "
        + server.hostName + ".");
    mailOut.println(introduction);
    mailOut.println(explanation);
    mailOut.println("These recipients did not receive the message:");

    // Lists the recipients still in queuedMessage; after a partial SendFailedException, deliver
    // has already tried to remove the addresses that were accepted.
    Iterator iter = queuedMessage.getRecipients().iterator();
    while (iter.hasNext()) {
      mailOut.println(iter.next());
    }

    mailOut.println();
    mailOut.println("This is why I was unable to deliver your message:");
    if (error instanceof MessagingException) {
      MessagingException me = (MessagingException) error;

      // The last exception in a JavaMail chain has no embedded exception of
      // its own; otherwise the outer message describes the actual cause.
      if (me.getNextException() == null) {
        mailOut.println(describeError(me));
      }
      else {
        // For example, a connection refusal wrapped around a ConnectException prints only the
        // outer message, with no prefix.
        Exception subException = me.getNextException();
        String message = me.getMessage();

        if (subException instanceof SendFailedException) {
          mailOut.println("Remote mail server replied: " + message);
        }
        else if (subException instanceof UnknownHostException) {
          mailOut.println("Unknown host: " + message);
          mailOut.println("This could be a typing error (check the email address), a DNS server error, or a problem with the recipient's mail server.");
        }
        else if (subException instanceof ConnectException) {
          mailOut.println(message);
        }
        else if (subException instanceof SocketException) {
          mailOut.println("Socket exception: " + message);
        }
        else {
          mailOut.println(message);
        }
      }
    }
    else {
      mailOut.println("Internal server error");
    }

    mailOut.println();
    mailOut.println("The first lines of the original message are copied below.");

    InputStream in = null;

    try {
      // A single read returns at most 2048 characters and may return fewer, or -1 for an empty
      // body, which the check below skips; InputStreamReader decodes with the platform default
      // charset.
      char[] bodyText = new char[2048];
      in = messageSpool.openBody();
      Reader r = new InputStreamReader(in);
      int numBytesRead = r.read(bodyText);
      r.close();
      in.close();
      if (numBytesRead > 0) {
        mailOut.write(bodyText, 0, numBytesRead);
      }

      MimeMessage bounceMsg = new MimeMessage(mailSession);
      bounceMsg.setFrom(new InternetAddress("postmaster@" + server.getDefaultDomain()));
      bounceMsg.addRecipient(Message.RecipientType.TO, 
          queuedMessage.getFrom().getAddress());
      bounceMsg.setSentDate(new Date());
      // An empty Return-Path is the standard null sender for delivery reports, so a failing bounce
      // is not itself bounced back.
      bounceMsg.addHeaderLine("Return-Path: <>");
      bounceMsg.setText(sw.getBuffer().toString());
      bounceMsg.setSubject("Mail delivery error");
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The bounce is serialized to bytes and read back because writeMessage takes an InputStream.
      bounceMsg.writeTo(baos);
      byte[] bounceBytes = baos.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(bounceBytes);
      ArrayList v = new ArrayList(1);
      v.add(queuedMessage.getFrom());
      // The new spool entry is addressed only to the original sender and is recorded as coming
      // from localhost.
      MailInfo fakeInfo = new MailInfo(settings.getId(), null, v,
          "localhost", "127.0.0.1");
      messageStore.writeMessage(3, fakeInfo, bais);
      log.log(151, "Generated failure message "
          + fakeInfo.getEnvelopeSender() + " for "
          + queuedMessage.getEnvelopeSender());
    }
    catch (Throwable t6) {
      log.logToLevels(151,0,"encountered unexpected exception while bouncing message:");
      log.logToLevels(151,0,t6);
    }

    if (in != null) {
      try {
        in.close();
      }
      catch (IOException iox) {
        iox.printStackTrace();
      }

      in = null;
    }

    server.housekeeper.wakeUp();
   }
   else {
   
       log.log(152, "Bounce message for "
          + queuedMessage.getFrom() 
          + " NOT generated because disabled in configuration");
   }

  }

  /**
   * Returns a possibly-cryptic message that describes the outer edge of this
   * exception.
   */
  private String describeError (Throwable t) {
    // Example: a MessagingException("Connection refused") gives "javax.mail.MessagingException:
    // Connection refused"; a null message gives only the class name; an EncodingException gives
    // its message alone.
    String s = t.getMessage();

    if (s == null) {
      s = t.getClass().getName();
    }
    else {
      if (!(t instanceof EncodingException)) {
        s = t.getClass().getName() + ": " + s;
      }
    }

    return s;
  }

  private void bouncePermanently (Throwable lastError) {
    sendBounce(
        "I'm afraid I wasn't able to deliver your message to the following addresses.",
        "This is a permanent error; I've given up trying. Sorry it didn't work out.", lastError);
  }

  /**
   * On the first failure (retry count 0), it sends a warning bounce and then moves the file to the
   * retry queue. With bounceOnly set, it instead writes a copy of the info and body to store 2,
   * without a warning. Any exception here propagates to the constructor, which then bounces
   * permanently.
   */
  private void queueForRetry (Throwable lastError) throws Exception {
    if (bounceOnly) {
      messageStore.writeMessage(2,
          messageSpool.getInfo(), messageSpool.openBody());
    }
    else {
      if (messageStore.parseRetryCount(messageFile) == 0) {
        sendBounce(
            "I encountered a problem trying to deliver your message to the following addresses.",
            "I will keep trying to deliver the message, in case this is only a temporary problem.", lastError);
      }

      // Move the file into the retry queue.
      messageStore.moveToRetry (messageFile, 2);
    }
  }

  private void deliverFax(Recipient recipient) throws Exception {
    if(server.deliveryRunner.faxOnlyLocal) {
      if (!queuedMessage.getIpAddress().equals("127.0.0.1")) {
        log.log(3, "IP " + queuedMessage.getIpAddress() +
            " tried to send a fax (from: " + queuedMessage.getFrom() +
            "). Rejected since this server is configured to relay faxes only from localhost");
        throw new SendFailedException("Sending of faxes from your IP is disbled");
      }
    }
    String faxCommand = server.deliveryRunner.faxCommand;

    String faxArgCmd = null;
    String[] faxCmdArray = null;

		try { 
      // Turning the placeholder into {0} lets MessageFormat substitute it; MessageFormat also
      // applies its own quoting rules, so apostrophes and braces in the configured command are
      // interpreted.
      faxArgCmd = TextUtil.replace(faxCommand,"%FAXNUMBER%","{0}");
      MessageFormat format = new MessageFormat(faxArgCmd);
      // Example: domain "5551234fax.local" with faxDomain "fax.local" (9 characters) leaves 16 - 9
      // = 7 characters, "5551234".
      String faxNumber = recipient.getDomain();
      int domainLength = server.deliveryRunner.faxDomain.length();
      faxNumber = faxNumber.substring(0, faxNumber.length() - domainLength);
      String[] arguments = new String[1];
      arguments[0] = faxNumber;
      // This fully substituted string is used only in the log line below; the process is started
      // from faxCmdArray.
      faxCommand = format.format(arguments, new StringBuffer(), null).toString();

      // Split the configured command into arguments before inserting the
      // number, so that the number always stays within its own argument.
      arguments[0] = "%FAXNUMBER%";
      StringTokenizer cmdTokens = new StringTokenizer(
          format.format(arguments, new StringBuffer(), null).toString());
      // Example: "sendfax -d %FAXNUMBER%" splits into "sendfax", "-d" and "%FAXNUMBER%", and the
      // last token becomes "5551234", so the number is never split across arguments.
      faxCmdArray = new String[cmdTokens.countTokens()];
      for (int t = 0; cmdTokens.hasMoreTokens(); t++) {
        faxCmdArray[t] = TextUtil.replace(cmdTokens.nextToken(), "%FAXNUMBER%", faxNumber);
      }

      server.logMessage(151, "FAX: Sending fax to " +
          faxNumber + " for " + queuedMessage.getFrom() + " - cmd: " +
          faxCommand);
		} catch(Throwable t) {
     		server.logInfo(151,
          "Illegal format for the scan command: " + server.deliveryRunner.faxCommand);
			// A bad template surfaces as WrappedRuntimeException, which deliver does not catch, so
			// the constructor treats it as non-permanent and retries.
			throw new WrappedRuntimeException(t);
		}
   
    Process faxProcess = null;
    InputStream fis = null;
    try {
      faxProcess = Runtime.getRuntime().exec(faxCmdArray);

      new StreamPump(faxProcess.getInputStream()).start();

      OutputStream o = faxProcess.getOutputStream();
      fis = messageSpool.openBody();

      StreamCopier.getInstance().copy(fis, o);
      // Closing stdin signals end of input before waitFor; a command that reads to end of input
      // would otherwise never exit, and waitFor would block.
      o.close();

      int exitVal = faxProcess.waitFor();
      server.logMessage(151, "FAX: Sending fax completed");

      if (exitVal != 0) {
        throw new SendFailedException("Error invoking fax delivery command: " +
            "result status is not 0: " + exitVal);
      }
    }
    catch (Throwable t) {
      log.log(0,
          "Error invoking fax delivery command", t);
      // A nonzero exit status, or any other failure, ends as this SendFailedException, which
      // deliver's outer catch marks as permanent, so fax failures are bounced rather than retried.
      throw new SendFailedException("Error invoking fax delivery command");
    }
    finally {
      if (fis != null) {
        try {
          fis.close();
        }
        catch (IOException iox) {
            LeveledLogger.getInstance().log(0,iox);
        }
      }
    }
  }

  /**
   * Sends the message to every queued recipient; it returns normally on success and otherwise
   * throws, after setting permanentFailure for the constructor.
   */
  void deliver() throws Exception {
    // The outer catch blocks decide whether a failure is permanent.

    boolean messageDelivered = false;

    try {
      log.log(152, "attempting to deliver "
          + queuedMessage.getEnvelopeSender());

      Collection msgRecips = queuedMessage.getRecipients();
      InternetAddress[] recipients = new InternetAddress[msgRecips.size()];
      Iterator miter = msgRecips.iterator();
      int i = 0;
      while (miter.hasNext()) {
        recipients[i++] = ((Recipient) miter.next()).getAddress();
      }

      Address from = null;
	      // Only the first recipient's domain chooses the route, so all recipients go through that
	      // domain's hosts, or to the fax command.
	      Recipient first = (Recipient) msgRecips.iterator().next();
	      String host = first.getDomain();

      if (server.deliveryRunner.faxDomain != null &&
          host.toLowerCase().endsWith(server.deliveryRunner.faxDomain)) {
        // allowFaxDelivery returns an error text or null; an error text becomes an
        // EncodingException, which is permanent.
        String errStr = server.settings.allowFaxDelivery();
        if (errStr != null) {
          throw new EncodingException(errStr);
        }
        deliverFax(first);
        return;
      }

	      Collection hosts = resolveHosts(host);

	      if (hosts.size() == 0) {
	        // If we are here, we already have a valid domain name, so this is
	        // probably a DNS error.  Still something we need to bounce.
	        throw new MessagingException("There are no DNS entries for the hostname "
	            + host + ".  I cannot determine where to send this message.");
	      }

	      // Keeps the most recent per-host failure and is cleared on success, so a non-null value
	      // after the loop means no host accepted the message.
	      MessagingException lastException = null;
	      if (recipients.length > 0) {
	        Iterator hostIter = hosts.iterator();
	        while (hostIter.hasNext() && !messageDelivered) {
	          try {
	            host = hostIter.next().toString();
	
	            // Strip the trailing dot of a fully qualified host name,
	            // which getByName does not accept.
	            if (host.charAt(host.length()-1) == '.')
	            	host = host.substring (0, host.length()-1);
	
	            InetAddress hostAddr = null;
	            try {
	              hostAddr = InetAddress.getByName(host);
	            }
	            catch (UnknownHostException uhx) {
	              log.log(151, uhx);
	              lastException = new MessagingException("Could not resolve the name "
	                  + host);
	              // An unresolvable host is skipped; if it was the last one, its "Could not
	              // resolve" exception is thrown after the loop, and because it does not start
	              // with '5' it is retried.
	              continue; // while (hostIter.hasNext())
	            }
	
	
	            String ip = hostAddr.getHostAddress();
	            // Refuse to deliver to our own SMTP listener.
	            if (server.smtpPlainServer != null) {
	              // The loop guard applies only when the outgoing port equals the local listener
	              // port. The exception it throws has no nested cause, so the catch below rethrows
	              // it; its text starts with 'T', so the message is retried.
	              if (server.smtpPlainServer.port == smtpPort) {
	                for (int i3 = 0; i3 < DeliveryService.bindAddresses.length; i3++) {
	                if (ip.equals(
	                    DeliveryService.bindAddresses[i3])) {
	                  throw new MessagingException(
	                      "The hostname " + host + " resolves to " + ip
	                      + ", which is the local address. The ougoing port is the one I use to listen for SMTP connections (" + smtpPort + "). I cannot send to myself, as it would cause an infinite loop!");
	                }
	              }
	            }
	          }
	
	            StringBuffer sb = new StringBuffer(256);
	            sb.append("Attempting delivery of ").append(
	            queuedMessage.getEnvelopeSender());
	            sb.append(" to host ").append(host);
	            sb.append(" to addresses ").append(Arrays.asList(recipients));
	            log.log(152,sb.toString());
	
	            // Setting mail.smtp.from on the session properties before each connection fixes
	            // the SMTP MAIL FROM envelope address, independently of the From header.
	            Properties props = mailSession.getProperties();
	            Recipient actualFrom = queuedMessage.getFrom();
	            if (actualFrom == null) {
	              // mail like <>
	              props.put("mail.smtp.from", "<>");
	            }
	            else {
	              props.put("mail.smtp.from", actualFrom.toString());
	            }
	
	            Transport smtp = null;
	            InputStream bodyIn = null;
	            
	            try {
	              try {
	                if (useAuth) {
	                  // User wants authentication on outgoing server
	                  smtp = mailSession.getTransport("smtp");
	                  smtp.connect(ip, smtpPort,
	                    server.deliveryRunner.forwardUsername,
	                    server.deliveryRunner.forwardPassword);
	                }
	                else {
	                  // no authentication needed for the outgoing server
	                  URLName url = new URLName("smtp", ip, smtpPort, null, null, null);
	                  smtp = mailSession.getTransport(url);
	                  smtp.connect();
	                }
	              }
	              catch (MessagingException x) {
	                log.log(151, x);
	                lastException = x;
	                // A connection failure moves on to the next host; the finally block below
	                // still runs first and closes a transport that was obtained but not connected.
	                continue; // while (hostIter.hasNext())
	              }
	
	              bodyIn = messageSpool.openBody();
	
	              // Parses the spooled body as the complete MIME message; saveChanges then updates
	              // headers such as Message-ID before sending.
	              MimeMessage message = new MimeMessage(mailSession, bodyIn);
	
	              message.saveChanges();
	              // Delivers to the envelope recipients array, not to the message's own To or Cc
	              // headers.
	              smtp.sendMessage(message, recipients);
	            }
	            finally {
	              if (bodyIn != null) {
	                try {
	                  bodyIn.close();
	                  bodyIn = null;
	                }
	                catch (IOException iox) {
	                  iox.printStackTrace();
	                }
	              }
	
	              if (smtp != null) {
	                smtp.close();
	                smtp = null;
	              }
	            }

	            log.log(151,
	                "Mail " + queuedMessage.getEnvelopeSender() +
	                " sent successfully to " + host + " for " + Arrays.asList(recipients).toString() +
	                " apparently from " + queuedMessage.getFrom());
	            messageDelivered = true;
	            lastException = null;
	        }
	        catch (MessagingException x1) {
	          // A send failure with a nested IOException is treated as a possible outage at this
	          // host, and the loop continues with the next host. A failure with any other nested
	          // cause, or with none, is rethrown to the outer catches.
	          StringBuffer sb = new StringBuffer (256);
	          sb.append ("Exception delivering message (").append (queuedMessage.getEnvelopeSender())
	            .append (") - ").append (x1.getMessage());
	          log.log (151,sb.toString());
	          log.log (151,x1);
	          messageDelivered = true;
	          if (x1.getNextException() != null) {
	            if (x1.getNextException() instanceof IOException) {
	              // An embedded IOException may indicate a temporary outage
	              // of the other server. Queue it.
	              lastException = x1;
	              messageDelivered = false;
	            }
	            else {
	              // We have an embedded Exception that is something other than
	              // IOException.  Assume it is not a temporary outage
	              // (for example, this could indicate a bad login).
	              throw x1;
	            }
	          }
	          else {
	            throw x1;
	          }
	        }
	      }
	
	      if (lastException != null) {
	        // There was a MessagingException, possibly indicating a transient
	        // failure.  We need to re-throw. Bounce is handled by the caller.
	        throw lastException;
	      }
	    }
	    else {
	      log.log(151,"No recipients specified... not sure how this could have happened.");
	    }
    }
    catch (SendFailedException sfe) {
      // Accepted addresses are removed from the collection returned by getRecipients, one
      // Recipient at a time; an address that fails to parse is left in place.
      if (sfe.getValidSentAddresses() != null) {
        // Now we know which addresses were valid. Change the recipient list
        // of the queued file to reflect only those addresses to which we could
        // not send the message.

        Address[] validSent = sfe.getValidSentAddresses();
        Collection fileRecips = queuedMessage.getRecipients();
        for (int i1 = 0; i1 < validSent.length; i1++) {
          try {
            Recipient tmpRecip = new Recipient(validSent[i1].toString());
            fileRecips.remove(tmpRecip);
          }
          catch (ParseException x) {
            x.printStackTrace();
          }
        }
      }

      // Success may be partial, so this is treated as a permanent failure.
      permanentFailure = true;
      throw sfe;
    }
    catch (MessagingException e) {
      if ((e.getMessage() != null) && (e.getMessage().length() > 0)) {
        // Example: "550 User unknown" starts with '5' and is bounced at once; "421 Try later" or
        // "Could not resolve the name mx.example" is retried while under maxRetries.
        permanentFailure = ('5' == e.getMessage().charAt(0));
      }
      else {
        permanentFailure = true;
      }

      throw e;
    }
  }
}
