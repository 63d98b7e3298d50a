package com.welrelor.mail.delivery;

import com.welrelor.cluster.DirectoryConfig;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.mail.mime.SmtpClient2;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

/**
 * Routes a single queued message to its receivers.
 * Given a queued file, reopens the message and distributes it by
 * copying it to the local folders or to the outbound queue. If processing
 * fails, the file is moved aside for later inspection.
 */
class MessageDispatcher2 {
	
	
	private static class BccRecipient extends MailAddress {
		
		private final MessageDispatcher2 owner;
		
		BccRecipient(MessageDispatcher2 owner, String addr) throws ParseException {
			super(addr);
			this.owner = owner;
		}
	}
	
	/**
	 * Each batch is an available set of recipients for the message.
	 */
	private class RecipientBatch {
		/** Local recipients (key=lower-case address)*/
		HashMap directRecipients;
		/** Remote/external recipients (key=lower-case address)*/
		HashMap bulkRecipients;
		/** Common mailer headers to apply to message. */
		MessageHeaders rules;
		/**ctor*/
		RecipientBatch() {
			rules=new MessageHeaders();
		}
		
	}
	
	/** The queued message. */
	private StoredMessage messageStore;
	
	private MessageHeader messageInfo;
	
	private MailContext context;
	
	/** Sender's domain; selects the footer and marks internal recipients. */ 
	private String senderDomain;
	
	/** Domains whose BCC setting has been looked up. */
	private HashSet checkedBccDomains;
	
	private HashSet bccRecipients;
	
	private MailFooter mailFooter;
	
	/**
	 * Batch for recipients that get the footer; created on first use.
	 */
	private RecipientBatch footerBatch;
	
	/**
	 * Batch for all other recipients; no headers are changed.
	 */
	private RecipientBatch defaultBatch;
	
	/**
	 * Array of RecipientBatch refs for this message.
	 */
	private List batches;
	
	private MailFooter getFooter() {
		if(mailFooter == null && senderDomain != null) {
			mailFooter = context.mailHost.getMailFooter(senderDomain);
		}
		return mailFooter;
	}
	/**
	 * Reads the queued message, optionally passes it to the scan service,
	 * then sorts the recipients into batches. Each batch gets its own copy:
	 * local recipients are stored directly, the rest are stored for the
	 * outbound queue. The queued file is deleted at the end.
	 * @param config supplies the queued message file.
	 * @throws Exception if init fails
	 */
	MessageDispatcher2(Config config) throws Exception {

		boolean debugMode=MailContext.debugFlag;
		checkedBccDomains=new HashSet();
		boolean requeue;
		mailFooter=null;
		batches=new ArrayList(1);
		InputStream fileIn=null;
		File file=config.getFile();
		context=MailContext.getInstance();
		try {
			//read the queued message and its header
			CacheStorage cache=context.fileStore;
			messageStore=cache.readEntry(file);
			messageInfo=messageStore.getHeader();
			requeue=true;
			MailAddress sender=messageInfo.getSender();
			if(sender!=null 
			&& sender.toString().length()>0 
			&& context.scanQueue.enabled) {
				String scanResult=scanMessage();
				if(scanResult!=null) {
					//scan failed; stop delivery
					if(scanResult.equals(encodedStrings[4])) {//do not requeue
						requeue=false;
						if(debugMode) {
							ErrorMailer.sendReport(
								messageStore, 
								scanResult,
								messageInfo.getRecipients());
						}
					} else {//send error and do not requeue
						ErrorMailer.sendReport(
							messageStore, 
							scanResult,
							messageInfo.getRecipients());
						requeue=false;
					}
				}
			}
			if(requeue) {
				if(sender!=null) {
					senderDomain=messageInfo.getSender().getDomain();
					if(senderDomain!=null) {
						addBccFor(senderDomain.toLowerCase());
					}
				}
				String subject=messageInfo.getSubject();
				Collection addresses=messageInfo.getRecipients();
				collectRecipients(addresses, true);
				
				if(bccRecipients!=null) {
					collectRecipients(bccRecipients, false);
				}
				int i=0;//copy counter
				for(Iterator it2=batches.iterator(); it2.hasNext(); i++) {
					RecipientBatch nextBatch=(RecipientBatch)it2.next();
					//apply headers here before saving copy
					File tmpfile=null;//create a temp copy to distribute for subsequent recipients
					boolean isTmpNew=false;
					try {
						if(nextBatch.rules.hasAnyHeader()) {
							MimeMessage msg=messageStore.openMessage(ErrorMailer.createSession());
							try {
								if(nextBatch.rules.applyTo(msg)) {
									
									tmpfile=File.createTempFile(
										encodedStrings[8], 
										encodedStrings[7]);
									messageStore.writeTo(tmpfile);
									isTmpNew=true;
								}
							} finally {
								if(!isTmpNew) {
									messageStore.release();
								}
							}
						}
						if(i>0) {
							messageInfo.setSubject(
								new StringBuffer().append(subject).append('-').append(i).toString());
						}
						if(nextBatch.directRecipients!=null) {//local recipients
							int count=0;
							Iterator it3=nextBatch.directRecipients.values().iterator();
							while(it3.hasNext()){
								fileIn=null;
								try {
									if(isTmpNew) {
										fileIn=new FileInputStream(tmpfile);
									} else {
										fileIn=messageStore.openRawStream();
									}
									String tkn=new StringBuffer().append(messageInfo.getSubject())
										.append('-').append(count).toString();
									MailAddress recipient=(MailAddress)it3.next();
									cache.storeDirect(recipient.getLocalPart(), 
										recipient.getDomain(), fileIn, tkn);
									count++;
									AbstractLogger.getInstance().logMessage(
										MailContext.CODE_MESSAGE_SAVED, 
										new StringBuffer(encodedStrings[5]).append(messageInfo.getSubject())
											.append(encodedStrings[9]).append(recipient.toString()).toString());
								} finally {
									IOUtils.closeQuietly(fileIn);
								}
								if(debugMode) {
									break;
								}
							}
						}
						if(nextBatch.bulkRecipients!=null) {
							fileIn=null;
							try {
								if(isTmpNew) {
									fileIn=new FileInputStream(tmpfile);
								} else {
									fileIn=messageStore.openRawStream();
								}
								messageInfo.setRecipients(nextBatch.bulkRecipients.values());
								cache.storeStream(0, messageInfo, fileIn);
								AbstractLogger.getInstance().logMessage(
									MailContext.CODE_FOLDER_SAVED, 
									new StringBuffer(encodedStrings[5]).append(messageInfo.getSubject())
										.append(encodedStrings[6]).toString());
								context.mailGate.stop();
							} finally {
								IOUtils.closeQuietly(fileIn);
							}
						}
					} finally {
						if(tmpfile!=null) {
							if(!FileUtils.deleteWithRetry(tmpfile)) {
								LogFacade.log(
									0, 
									new StringBuffer(encodedStrings[10]).append(tmpfile.getAbsolutePath()).toString());
							}
						}
					}
					if(debugMode) {
						break;
					}
				}
			}
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
			try {
				CacheStorage cache=context.fileStore;
				File fi=cache.moveFile(file, 10);
				AbstractLogger.getInstance().logMessage(
					0, 
					new StringBuffer(encodedStrings[3]).append(fi.getAbsolutePath()).toString());
			} catch(Throwable te) {
				AbstractLogger.getInstance().logException(0, te);
			}
		} finally {
			MailContext.getInstance().mailHost.releaseResources();
			if(file!=null && file.exists()) {
				if(!FileUtils.deleteWithRetry(file)) {
					AbstractLogger.getInstance().logMessage(
						0, 
						new StringBuffer(encodedStrings[10]).append(file.getAbsolutePath()).toString());
				}
			}
		}
	}
	
	/**
	 * Sorts the recipients into batches: mailing list members, recipients that
	 * get the footer, and all others. Optionally looks up the BCC setting of
	 * each recipient's domain.
	 */
	private void collectRecipients(Collection recipientCollection, boolean allowBccs) {
		boolean debugMode=context.debugFlag;
		for(Iterator it1=recipientCollection.iterator(); it1.hasNext(); ) {
			MailAddress recipient=(MailAddress)it1.next();
			String domain=recipient.getDomain().toLowerCase();
			if(allowBccs) {
				addBccFor(domain);
			}
			//a mailing list gets one batch for all its members
			Iterator badAddrs=context.mailHost.getMailingListAddresses(recipient.getLocalPart(), domain);
			if(badAddrs!=null) {
				RecipientBatch batch=new RecipientBatch();
				MailingListSettings curSettings=context.mailHost.
					getMailingListSettings(recipient.getLocalPart(), domain);
				if(curSettings!=null) {
					//set reply-to
					batch.rules.setReplyTo(curSettings.replyTo);
					//set footer
					if(curSettings.footer!=null) {
						batch.rules.setForwardTo(curSettings.footer.footerText);
					}
				}
				//iterate
				if(badAddrs.hasNext()) {
					while(true) {
						String tmpAddr=(String)badAddrs.next();
						if(tmpAddr.indexOf('@')== -1) {
							tmpAddr=new StringBuffer(tmpAddr).append('@').append(recipient.getDomain()).toString();
						}
						MailAddress baddr=null;
						try {
							baddr=new MailAddress(tmpAddr);
						} catch(ParseException pe) {
							//a member address that does not parse is logged and skipped
							AbstractLogger.getInstance().logMessage(
								MailContext.CODE_ADDRESS_ERROR, 
								new StringBuffer(encodedStrings[2])
									.append(recipient.toString())
									.append(encodedStrings[1]).append(tmpAddr)
									.toString());
						}
						if(baddr!=null) {
							addRecipient(baddr, batch);
						}
						if(!(badAddrs.hasNext()) || debugMode) {
							break;
						}
					}
				}
				batches.add(batch);
				if(!debugMode) {
					continue;
				}
			}
			MailFooter footer=getFooter();
			boolean isInternal=senderDomain!=null && senderDomain.equalsIgnoreCase(TextUtils.nullToEmpty(recipient.getDomain()));
			if(footer!=null && ((isInternal && footer.internalFooter) || (!isInternal && footer.externalFooter))){
				if(footerBatch==null) {
					footerBatch=new RecipientBatch();
					footerBatch.rules.setForwardTo(footer.footerText);
					batches.add(footerBatch);
				}
				addRecipient(recipient, footerBatch);
				if(!debugMode) {
					continue;
				}
			}
			if(defaultBatch==null) {
				defaultBatch=new RecipientBatch();
				batches.add(defaultBatch);
			}
			addRecipient(recipient, defaultBatch);
			if(debugMode) {
				break;
			}
		}
	}
	
	/**
	 * Adds the recipient to the batch's direct (local) or bulk map, unless
	 * another batch already holds it. Local addresses that cannot take
	 * delivery here are reported instead.
	 */
	private void addRecipient(MailAddress recipient, RecipientBatch dataCollection) {
		boolean debugMode=context.debugFlag;
		boolean tryExternal;
		decide: {
			if(DirectoryConfig.getInstance().isAuthEnabled()) {
				tryExternal=true;
				if(!debugMode) {
					break decide;
				}
			}
			if(context.isLocalAddress(recipient.getLocalPart(), 
				recipient.getDomain(), true)) {
				if(context.isNotifyEnabled()) {
					tryExternal=true;
					if(!debugMode) {
						break decide;
					}
				}
				if(dataCollection.directRecipients==null) {
					dataCollection.directRecipients=new HashMap();
				}
				String lcAddr=recipient.toString().toLowerCase();
				boolean addrExists=false;
				for(Iterator col=batches.iterator(); (!addrExists) && col.hasNext();) {
					RecipientBatch rb=(RecipientBatch)col.next();
					if(rb.directRecipients!=null && rb.directRecipients.containsKey(lcAddr)) {
						addrExists=true;
					}
					if(debugMode) {
						break;
					}
				}
				//now add if not dup
				if(!addrExists) {
					dataCollection.directRecipients.put(lcAddr, recipient);
				}
				tryExternal=false;
				if(!debugMode) {
					break decide;
				}
			}
			tryExternal=true;
			if(!context.isAuthRequired() 
			&& context.isLocalAddress(recipient.getLocalPart(), recipient.getDomain(), false)) {
				//local address that cannot take delivery here: send a report
				ArrayList tmp=new ArrayList(1);
				tmp.add(recipient);
				ErrorMailer.sendReport(messageStore,
					new StringBuffer(encodedStrings[19]).append(recipient.getLocalPart()).append('@')
						.append(recipient.getDomain()).append(encodedStrings[20]).toString(), 
					tmp);
				tryExternal=false;
			}
		}
		if(tryExternal) {
			//Add this external recipient to message if not already defined
			if(dataCollection.bulkRecipients==null) {
				dataCollection.bulkRecipients=new HashMap();
			}
			String lcAddr=recipient.toString().toLowerCase();
			boolean addrExists=false;
			for(Iterator col=batches.iterator(); !addrExists && col.hasNext();) {
				RecipientBatch rb=(RecipientBatch)col.next();
				if(rb.bulkRecipients!=null && rb.bulkRecipients.containsKey(lcAddr)) {
					addrExists=true;
				}
				if(debugMode) {
					break;
				}
			}
			if(!addrExists) {
				dataCollection.bulkRecipients.put(lcAddr, recipient);
			}
		}
		
	}
	
	/**
	 * Looks up the BCC address configured for the domain, once per domain,
	 * and keeps it for a later pass over the BCC recipients.
	 */
	private void addBccFor(String domain) {
		if(!checkedBccDomains.contains(domain)) {
			String bcc=context.mailHost.getAllBcc(domain);
			if(bcc!=null) {
				if(bccRecipients==null) {
					bccRecipients=new HashSet();
				}
				try {
					BccRecipient ma=new BccRecipient(this, bcc);
					bccRecipients.add(ma);
				} catch(ParseException pe) {
					AbstractLogger.getInstance().logMessageException(2, 
						new StringBuffer(encodedStrings[0]).append(bcc).toString(), pe);
				}
			}
			checkedBccDomains.add(domain);
		}
	}
	
	/**
	 * Sends a copy of the message to the scan service.
	 * Returns null when the message passed or was not scanned, else a report text.
	 */
	private String scanMessage() throws Exception {
		boolean debugMode=context.debugFlag;
		
		String error=null;
		InputStream in=null;
		try {
			boolean okay=true;
			//skip the scan for source addresses matched by the scan queue's transport
			if(!messageInfo.isDefault()) {
				String ip=messageInfo.getCategory();
				if(ip!=null 
				&& context.scanQueue.transport.matches(InetAddress.getByName(ip))) {
					okay=false;
				}
			}
			if(okay) {
				in=messageStore.openRawStream();
				Collection rcpts=new ArrayList();
				Collection coll=messageInfo.getRecipients();
				for(Iterator it2=coll.iterator(); it2.hasNext(); ) {
					rcpts.add(((MailAddress)it2.next()).toString());
					if(debugMode) {
						break;
					}
				}
				MailAddress ma=messageInfo.getSender();
				String fromAddr=new StringBuffer(""+ma.toString()).append("").toString();
				SmtpClient2 mailer=new SmtpClient2(fromAddr, rcpts, in, context.hostName);
				LogFacade.log(MailContext.CODE_FOLDER_SAVED, 
					new StringBuffer(encodedStrings[16]).append(messageInfo.getSubject()).
					append(encodedStrings[18]).toString());
				error=mailer.send(context.scanQueue.remoteHost, context.scanQueue.port);
				if(error==null) {
					LogFacade.log(MailContext.CODE_ADDRESS_ERROR, 
						new StringBuffer(encodedStrings[17]).append(messageInfo.getSubject())
						.append(encodedStrings[11]).toString());
					error=encodedStrings[4];
				} else {
					LogFacade.log(MailContext.CODE_ADDRESS_ERROR, 
						new StringBuffer(encodedStrings[12]).append(error).toString());
					error=new StringBuffer(encodedStrings[15]).append(error).toString();
				}
			}
		} catch (Throwable err) {
			LogFacade.logAt(0, MailContext.CODE_FILE_ERROR, 
				new StringBuffer(encodedStrings[13]).append(context.scanQueue.remoteHost)
				.append(':').append(context.scanQueue.port).toString(), err);
			error=encodedStrings[14];
		} finally {
			IOUtils.closeQuietly(in);
		}
		return error;
	}

//obfuscation code			

	private static char[] toXorChars(String s) {
		char[] chars=s.toCharArray();
		if(chars.length<2) {//single characters get an extra mask
			chars[0]^=0x4A;
		}
		return chars;
	}
	private static String xorDecode(char[] chars) {
		int charsLength=chars.length;
		for(int index=0; index<charsLength; index++) {
			int mask;
			switch(index % 5) {
				case 0: mask=0x54;
					break;
				case 1: mask=0x2C;
					break;
				case 2: mask=0x49;
					break;
				case 3: mask=0x4B;
					break;
				default: mask=0x4A;
			}
			chars[index]=(char)(chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	private static String[] encodedStrings={
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
		};
	
	
}
