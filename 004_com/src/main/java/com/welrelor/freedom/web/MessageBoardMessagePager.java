/*
 * Pages through the messages of one message board, starting from a given message id, through
 * remote calls on connection. fetchCount asks for the total for the board and start id, and
 * fetchPage asks for one window of messages. Both calls pass lookupNames[0] first and differ only
 * in the method name, lookupNames[2] or lookupNames[1]. Each returned message gets the board set
 * as its parent before it is handed back.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web2.BaseServlet;

/**
 * Pages through the messages of a message board.
 */
class MessageBoardMessagePager extends PagedDatumList {
	public MessageBoardMessagePager(BaseServlet.BaseHandler handler,
									ServerContext connection, UserKey userKey,
									MessageBoardDatum startMessage, long i)
			throws Exception {
		super(handler, connection);
		// The parameter startMessage is kept as the board, and the long i becomes startId.
		this.messageBoard = startMessage;
		this.userKey = userKey;
		this.startId = new Long(i);
		// The ids are boxed once here and reused unchanged in every count and page call.
		this.boardId = new Long(messageBoard.getId());

	}

	/**
	 * @see com.welrelor.freedom.web.PagedDatumList#fetchPage(int, int)
	 */
	protected Datum[] fetchPage(int max, int offset) throws Exception {
		// The arguments are, in order, the user key, board id, start id, offset, window size and a
		// fixed 1.
		Object args[] = new Object[6];
		args[0] = userKey;
		args[1] = boardId;
		args[2] = startId;
		args[3] = new Integer(offset);
		args[4] = new Integer(max);
		args[5] = new Integer(1);
		MessageDatum[] datums = (MessageDatum[]) connection.invoke(lookupNames[0], lookupNames[1],
															  args);

		for (int i = 0; i < datums.length; ++i) {
			datums[i].setWouldBeParent(messageBoard);
		}
		
		// Copies into a plain Datum[], so callers can store any Datum in the returned array
		// without an ArrayStoreException from the MessageDatum[] type.
		Datum[] result = new Datum[datums.length];
		System.arraycopy(datums, 0, result, 0, datums.length);
		return result;
	}

	/**
	 * @see com.welrelor.freedom.web.PagedDatumList#fetchCount()
	 */
	protected int fetchCount() throws Exception {
		Integer count = (Integer) connection.invoke(lookupNames[0], lookupNames[2],
											   userKey, boardId, startId);
		return count.intValue();
	}

	public long getBoardId() {
		return messageBoard.getId();
	}

	protected MessageBoardDatum messageBoard;

	protected UserKey userKey;

	protected Long startId;
	
	protected Long boardId;
	
	private static String lookupNames[];

	static {
		lookupNames = new String[3];
		lookupNames[0] = xorDecode(toXorChars(""));
		lookupNames[1] = xorDecode(toXorChars(""));
		lookupNames[2] = xorDecode(toXorChars(""));
	}

	private static final char[] toXorChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 'y';
		}
		return cs;
	}

	private static final String xorDecode(char[] cs) {
		for (int i = 0, ch = cs.length; i < ch; i++) {
			int x;
			switch (i % 5) {
			case 0:
				x = '\031';
				break;
			case 1:
				x = '\026';
				break;
			case 2:
				x = '\025';
				break;
			case 3:
				x = '\013';
				break;
			default:
				x = 'y';
				break;
			}
			cs[i] ^= x;
		}
		return new String(cs).intern();
	}
}
