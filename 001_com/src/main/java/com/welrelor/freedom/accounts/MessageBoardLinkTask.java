/*
 * Creates, for one user, a message board entry that links to another user's named board, by
 * calling MessageBoardService.createMessageBoard through the Registrar's services. As a
 * ThrowingRunnable, it can be queued through EmbeddedDatabase.runTask.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.ThrowingRunnable;

class MessageBoardLinkTask
                          implements
                          ThrowingRunnable
{
  public void run() throws Exception
  {
    try
    {
      MessageBoardCollection mb = new
                                  MessageBoardCollection(linkName);
      TitledValue openWindow = new TitledValue();
      // The link's key names the board owner and its value names the board, so the new entry
      // points at boardName of userName.
      mb.getSharing().link = openWindow;
      openWindow.key = userName;
      openWindow.value = boardName;

      owner.services.invokeService(
          "MessageBoardService", "createMessageBoard", userLink, mb);
    }
    catch (Exception e)
    {
      // Failures are logged twice at levels 133 and 2 and then replaced by a bare
      // LocalizedException, so the cause survives only in the log.
      owner.log.logToLevels(133,
          2,
          "Impossible to automatically create a link to message board '" +
          boardName +
          "' of user '" + userName + "'.\nUser '" + userLink.username +
          "' will not have that link.");
      owner.log.logToLevels(133,
                            2, e);
      throw new LocalizedException();
    }
  }

  MessageBoardLinkTask(Registrar cts, UserEntry userLink, String linkCode,
                       String linkName, String userName, String boardName)
  {
    this.owner = cts;
    this.userLink = userLink;
    this.linkCode = linkCode;
    this.linkName = linkName;
    this.userName = userName;
    this.boardName = boardName;
  }

  private final Registrar owner;

  private String boardName;
  private String userName;
  private String linkName;
  private String linkCode;
  private UserEntry userLink;
}
