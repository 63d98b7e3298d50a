package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MessageBoardService;

/**
 * Pages through the messages of one message board, starting from a given message, using
 * AbstractPager. Board, user key and start message are fixed in the constructor. fetchRange
 * fetches a block of messages from MessageBoardService and links each one to the board. fetchCount
 * asks the same service how many messages the board has from that start.
 */
class MessageBoardLoader extends AbstractPager
{
  protected MessageBoardDatum messageBoard;
  protected long boardId;
  protected long startMessageId;
  protected UserKey key;

  public MessageBoardLoader(MessageBoardServlet.TopicEditor handler,
      ServerContext serverContext, UserKey key, MessageBoardDatum messageBoard,
      long startMessageId) throws Exception
  {
    super(handler, serverContext);
    this.messageBoard = messageBoard;
    this.key = key;
    this.startMessageId = startMessageId;
    // The board's id is cached here and passed to every service call.
    boardId = messageBoard.getId();
  }

  @Override
  protected Datum[] fetchRange(int pageSize, int offset) throws Exception
  {
    MessageDatum[] messages;
    messages = MessageBoardService.instance.getMessagesBlock(key, boardId,
        startMessageId, offset, pageSize, 1);
    for (int j = 0, m = messages.length; j < m; j++)
    {
      // Each message is linked to this board as its parent before it is handed to the pager.
      messages[j].setWouldBeParent(messageBoard);
      if (HandlerServlet.debugFlag != 0)
        break;
    }
    Datum[] result = new Datum[messages.length];
    // Copying into a new Datum[] gives the pager an array whose runtime type is Datum[]. Storing
    // another Datum subtype in a MessageDatum[] would throw ArrayStoreException.
    System.arraycopy(messages, 0, result, 0, messages.length);
    return result;
  }

  @Override
  protected int fetchCount() throws Exception
  {
    return MessageBoardService.instance.getNumMessages(key, boardId,
        startMessageId);
  }

  public long getMessageBoardId()
  {
    // Reads the id from the board datum again rather than returning the cached boardId.
    return messageBoard.getId();
  }
}
