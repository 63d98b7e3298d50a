/*
 * Delivers a user alert over XMPP, system mail or both, depending on the alert's priority and the
 * user's preferences. init stores the server context and its account manager, then registers the
 * service under the option name "Alert". alert picks the channels and calls the "UserPref", "XMPP"
 * and "MailService" services through the context, so init must run before any alert is sent.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.Notification;
import com.welrelor.freedom.model.UserEntry;

import java.util.Enumeration;

public class AlertService implements ModuleLifecycle {
  public void destroy() {
  }

  public void init(final ServerContext ctx) throws Exception {
    context = ctx;
    accounts = context.getSecurityManager();
    ctx.setOption("Alert", this);
  }

  /**
   * Priority 1 turns mail off and allows XMPP, then lets the user's "alertnewmail" preference
   * group veto channels. Priority 2 sends mail only and does not read preferences. Any other
   * priority throws before anything is sent. For example, a priority-1 alert for a user whose
   * group holds xmpp=false leaves both flags false, so nothing goes out.
   */
  public void alert(final UserAccount u, final Notification alert) throws Exception {
    final UserEntry ui = u.getUserEntry();
    String toDisable = null;
    boolean doMail = true, doXmpp = true;
    switch (alert.getPriority()) {
    case 1:
      doMail = false;
      toDisable = ALERT_NEW_MAIL;
      break;
    case 2:
      doXmpp = false;
      break;
    default:
      throw new Exception("Unknown alert type: ".concat(String.valueOf(alert.getPriority())));
    }
    // Preference nodes can only turn a channel off. A value compared case-insensitively to "false"
    // clears the flag, and any other value leaves it as the priority set it.
    if (toDisable != null) {
      final ShortcutItem alerts = (ShortcutItem) context.invokeService("UserPref",
          "getGroup", ui, toDisable);
      for (final Enumeration alertNodes = alerts.children(); alertNodes.hasMoreElements();) {
        final ConfigNode alertNode = (ConfigNode) alertNodes.nextElement();
        if (alertNode.getName().equals(AlertService.CHANNEL_XMPP) && alertNode.getValue().equalsIgnoreCase("false"))
          doXmpp = false;
        if (alertNode.getName().equals(AlertService.CHANNEL_EMAIL) && alertNode.getValue().equalsIgnoreCase("false"))
          doMail = false;
      }
    }
    // The message is sent from the entry of the account returned by newUser to the recipient's
    // username in the domain found by its timestamp key. A false result is logged at level 2 and
    // not thrown, so the mail branch still runs.
    if (doXmpp) {
      final boolean xmppSuccess = ((Boolean) context.invokeService("XMPP", "sendSystemMessage",
          accounts.newUser().getUserEntry(),
          ui.username,
          accounts.findUserDomainByKey(ui.timestamp).getName(),
          alert.toString(),
          Integer.toString(alert.getPriority()))).booleanValue();
      if (!xmppSuccess)
        context.getLogger().log(2,
            "Could not deliver alert via xmpp to ".concat(String.valueOf(u.getName())));
    }
    if (doMail) {
      accounts.newUser();
      context.invokeService("MailService", "sendSystemMail", u.getMailAddress(), alert.getMessage(), alert.toString());
    }
  }

  /**
   * Sends the alert to the account returned by accounts.newUser(), following the same priority
   * rules as alert.
   */
  public void systemAlert(final Notification alert) throws Exception {
    alert(accounts.newUser(), alert);
  }

  public static final String CHANNEL_EMAIL = "email",
      CHANNEL_XMPP = "xmpp",
      ALERT_NEW_MAIL = "alertnewmail";

  private ServerContext context;
  private DomainDao accounts;
}
