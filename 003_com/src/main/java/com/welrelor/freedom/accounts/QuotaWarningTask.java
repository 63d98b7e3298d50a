/*
 * Builds and sends a localized quota warning mail for one account. execute looks up the account's
 * locale, formats the subject and the body from mailTemplates with UserAccount.quotaWarnPercent
 * and the quota number, and hands both to MailService. UserAccount.notifyQuotaWarning creates it
 * with the quota already divided down to megabytes and schedules it, so the mail goes out from a
 * task rather than inside the usage update.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.service.MailService;
import com.welrelor.util.Task;

import java.text.DecimalFormat;

/**
 * Sends a quota warning mail to the user.
 */
class QuotaWarningTask implements Task {
  final long accountId;
  final long fileQuota;
  final String address;
  final UserAccount owner;

  /**
   * Creates a new quota warning task
   * @param owner owner of this task
   * @param userId ID of the user
   * @param fileQuota user quota in megabytes
   * @param address mail address of the user
   */
  QuotaWarningTask(UserAccount owner, long userId, long fileQuota, String address) throws Exception {
    super();
    this.owner = owner;
    this.accountId = userId;
    this.fileQuota = fileQuota;
    this.address = address;
  }

  public void execute() throws Exception {
    String locale = MessageCatalog.getUserLocaleName(accountId);
    // mailTemplates[2] is the number pattern; index 1 is the subject template and index 0 the body
    // template.
    DecimalFormat df = new DecimalFormat(mailTemplates[2]);
    String subjectText = MessageCatalog.formatMessage(locale, mailTemplates[1],
        new Object[] {Integer.toString(UserAccount.quotaWarnPercent)});
    String messageText = MessageCatalog.formatMessage(locale, mailTemplates[0],
        new Object[] {Integer.toString(UserAccount.quotaWarnPercent),df.format(fileQuota)});
    MailService.instance.sendSystemMail(address, subjectText, messageText);
  }

  /**
   * Filled once when the class loads, in the order body, subject, number pattern that execute
   * indexes.
   */
  private static String[] mailTemplates = new String[] {
  decode(
      toChars("")
  ),
  decode(
  toChars("")
  ),
  decode(
      toChars("")
  )
  };

  private static char[] toChars(String plainText) {
    char[] result = plainText.toCharArray();
    if (result.length < 2) {
      result[0] ^= 'B';
    }
    return result;
  }

  /**
   * XORs each character in place with one of five key values chosen by its index modulo 5, then
   * returns the interned result.
   */
  private static String decode(char[] cloak) {
    int len = cloak.length;
    for (int scan = 0; len > scan; scan++) {
      int trap;
      switch (scan%5) {
      case 0:
        trap = 'h';
        break;
      case 1:
        trap = 'W';
        break;
      case 2:
        trap = 'I';
        break;
      case 3:
        trap = 'g';
        break;
      default:
        trap = 'B';
        break;
      }
      cloak[scan] = (char) (cloak[scan] ^ trap);
    }
    return (new String(cloak)).intern();
  }
}
