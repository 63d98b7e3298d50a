/*
 * Routes one spooled message, with all the work done in the constructor. It loads the message,
 * then splits the envelope recipients by whether the server treats their domain as local. Each
 * local recipient gets their own copy of the body, delivered after alias resolution. The foreign
 * recipients share a single new outgoing spool message, and the outgoing runner is woken to send
 * it. Any failure moves the spool file to the error directory. In every case the spool file is
 * then deleted if it still exists, and the delivery runner is woken.
 */
package com.welrelor.mail.daemon;

import com.welrelor.mail.MailInputStream;
import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.mail.encoding.StoredMessage;
import com.welrelor.util.LeveledLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MailRouter
{

  /**
   * Set from the spool file at the start of routing; its envelope is read through getInfo.
   */
  private StoredMessage message;

  /**
   * Shared with the outgoing write: its recipient list is replaced by the foreign recipients
   * before that write.
   */
  private MailInfo envelope;

  MailRouter(SpoolFile spoolFile) throws Exception
  {
    File toRoute = spoolFile.getFile();
    MailServer mailServer = MailServer.getInstance();
    try
    {
      Map localRecipients = null;
      Map foreignRecipients = null;
      MailSpool spool = mailServer.queueStore;
      this.message = spool.readMessage(toRoute);
      this.envelope = this.message.getInfo();
      LeveledLogger.getInstance().log(152,
          "Routing mail " + this.envelope.getEnvelopeSender());
      Collection recipients = this.envelope.getRecipients();
      Recipient aRecipient;
      for (Iterator it = recipients.iterator(); it.hasNext();)
      {
        aRecipient = (Recipient) it.next();
        if (mailServer.isLocal(aRecipient.getDomain()))
        {
          if (localRecipients == null)
          {
            localRecipients = new HashMap();
          }
          // Keys are lowercased addresses, so recipients that differ only in case are delivered
          // once; a later duplicate replaces the earlier entry.
          localRecipients.put(aRecipient.toString().toLowerCase(),
              aRecipient);
        }
        else
        {
          if (foreignRecipients == null)
          {
            foreignRecipients = new HashMap();
          }
          foreignRecipients.put(aRecipient.toString().toLowerCase(),
              aRecipient);
        }
      }
      if (localRecipients != null)
      {
        Recipient local;
        String deAliased;
        // Gives each local copy a distinct file name: for envelope sender s the names run s-0,
        // s-1, and so on. The counter rises only when openBody and deliverLocally both return
        // without throwing.
        int counter = 0;
        for (Iterator e = localRecipients.entrySet().iterator(); e.hasNext();)
        {
          Map.Entry entry = (Map.Entry) e.next();
          local = (Recipient) entry.getValue();
          InputStream in = null;
          deAliased =
              mailServer.settings.deAlias(local.getUser(), local.getDomain());
          String localName =
              this.envelope.getEnvelopeSender() + '-' + counter;
          try
          {
            in = this.message.openBody();
            // deliverLocally logs its own errors and does not throw, so a failed write still
            // reaches the "routed" log line below.
            spool.deliverLocally(deAliased, local.getDomain(), in, localName, this.envelope.getFrom());
            counter++;
          }
          finally
          {
            if (in != null)
            {
              try
              {
                in.close();
              }
              catch (IOException e1)
              {
                e1.printStackTrace();
              }
            }
          }
          LeveledLogger.getInstance().log(152,"Mail " + this.envelope.getEnvelopeSender() + " routed to local folder for user " + local.toString());
        }
      }
      if (foreignRecipients != null)
      {
        Collection recips = new ArrayList();
        Recipient foreign;
        for (Iterator e = foreignRecipients.entrySet().iterator(); e.hasNext();)
        {
          Map.Entry entry = (Map.Entry) e.next();
          foreign = (Recipient) entry.getValue();
          recips.add(foreign);
        }
        // Must come before writeMessage, so that the outgoing copy addresses only foreign
        // recipients; local recipients were already served above.
        this.envelope.setRecipients(recips);
        InputStream in = null;
        try
        {
          in = this.message.openBody();
          MailInputStream mailIn = new MailInputStream(in);
          // The temp file for this write is named after the envelope sender, as writeMessage does.
          spool.writeMessage(MailSpool.OUTGOING_INDEX, this.envelope, mailIn);
        }
        finally
        {
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (IOException e1)
            {
            }
          }
        }
        LeveledLogger.getInstance().log(152,"Mail " + this.envelope.getEnvelopeSender() + " routed to outgoing folder");
        mailServer.outgoingRunner.wakeUp();
      }

    }
    catch (Throwable t)
    {
      LeveledLogger.getInstance().log(0, t);
      File errorFile;
      try
      {
        // Any failure, even one partway through the local deliveries, moves the whole spool file
        // to error; copies already delivered stay where they are.
        errorFile =
            mailServer.queueStore.moveFileTo(toRoute, MailSpool.ERROR_INDEX);
        LeveledLogger.getInstance().log(0,
            "Message moved to " + errorFile.getAbsolutePath());
      }
      catch (Throwable t1)
      {
        LeveledLogger.getInstance().log(0, t1);
      }

    }
    finally
    {
      // After successful routing the file is still at its spool path and is removed here. After a
      // move to error it no longer exists there, so nothing is deleted.
      if (toRoute != null && toRoute.exists())
      {
        if (!toRoute.delete())
        {
          LeveledLogger.getInstance().log(0
              , "Could not delete " + toRoute.getAbsolutePath());
        }
      }
      // Runs on success and on failure alike.
      MailServer.getInstance().deliveryRunner.wakeUp();
    }
  }
}
