/*
 * Runs the request loop: run takes each Message2 from the shared queue, derives a handler name
 * from it, calls that handler, and turns handler failures into error replies through sendError,
 * which attaches the reply to the request's context. Names with no registered handler fall back to
 * defaultHandler only when they start with encodedStrings[8]; otherwise the request is dropped
 * without a reply. The thread ends only when take is interrupted.
 */
package com.welrelor.freedom.server;

import com.welrelor.util.AbstractLogger;

import java.util.HashMap;

public class RequestDispatcher2 implements Runnable {
	com.welrelor.oldutil.SyncQueue queue;
	/**
	 * Handler name to Handler; filled by registerHandler and read by run for each request.
	 */
	HashMap handlers = new HashMap();
	com.welrelor.freedom.attributes.Handler defaultHandler = new com.welrelor.freedom.command.NotifyHandler();
	private static String[] encodedStrings = { fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")), fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")), fromXorChars(toXorChars("")) };

	public RequestDispatcher2(com.welrelor.oldutil.SyncQueue queue) {
		this.queue = queue;
	}

	public void registerHandler(String name, com.welrelor.freedom.attributes.Handler handler) {
		handlers.put(name, handler);
	}

	public void run() {
		com.welrelor.freedom.attributes.Message2 request;
		String name;
		com.welrelor.freedom.attributes.Handler handler;

		// The outer loop's Throwable catch keeps the thread alive after any unexpected error; only
		// an interrupt during take returns.
		while (true) {
			try {
				while (true) {
					try {
						request = (com.welrelor.freedom.attributes.Message2) queue.take();
					} catch (InterruptedException e) {
						AbstractLogger.getInstance().logMessageAt(2, encodedStrings[9]);
						return;
					}

					if (AbstractLogger.getInstance().isLoggable(16)) {
						AbstractLogger
								.getInstance()
								.logMessageAt(16,
										encodedStrings[4]
												+ request.getContext().getDomain() + encodedStrings[5]
												+ request.render(null));
					}

					// For tag encodedStrings[7], routing uses the key of its child named
					// encodedStrings[6], and falls back to the tag itself when that child is
					// absent.
					if (request.getTagName().equals(encodedStrings[7])) {
						com.welrelor.freedom.attributes.Message2 child = request.findChild(encodedStrings[6]);
						name = (child == null) ? encodedStrings[7] : child.getKey();
					} else {
						name = request.getTagName();
					}

					handler = (com.welrelor.freedom.attributes.Handler) handlers.get(name);

					if (handler == null && name.startsWith(encodedStrings[8])) {
						handler = defaultHandler;
					}

					if (handler != null) {
						try {
							handler.handle(request);
						} catch (StatusException e) {
							// A 503 status is replied to without logging; every other status is
							// logged first, and any non-status exception becomes a 500 reply.
							if (e.getCode() != 503) AbstractLogger.getInstance().logErrorAt(16, e);
							sendError(request, e);
						} catch (Exception e) {
							AbstractLogger.getInstance().logErrorAt(16, e);
							sendError(request, new StatusException(500));
						}
					}
				}
			} catch (Throwable e) {
				AbstractLogger.getInstance().logErrorAt(0, e);
			}
		}
	}

	/**
	 * Retryable errors get a new reply message carrying the error text as a child; others reuse
	 * the request itself, setting secondary to encodedStrings[3] and linking an error child whose
	 * attribute encodedStrings[2] holds the code, e.g. "500". In both paths the context resource
	 * becomes the extra value and, in context state 4, the target becomes the primary value.
	 */
	private void sendError(com.welrelor.freedom.attributes.Message2 request, StatusException e) {
		String rid = request.getContext().getResource();

		if (e.isRetryable()) {
			com.welrelor.freedom.attributes.Message2 reply = new com.welrelor.freedom.attributes.Message2(
					encodedStrings[0]);

			reply.setExtra(rid);
			reply.setContext(request.getContext());

			if (request.getContext().getState() == 4) reply.setPrimary(request.getContext().getTarget()
					.toString());

			reply.getChildren().add(new com.welrelor.freedom.attributes.Message2(encodedStrings[1], e.getMessage()));
			reply.attachToContext();
			return;
		}

		request.setExtra(rid);

		if (request.getContext().getState() == 4) request.setPrimary(request.getContext().getTarget()
				.toString());
		request.setSecondary(encodedStrings[3]);

		com.welrelor.freedom.attributes.Message2 error = new com.welrelor.freedom.attributes.Message2(encodedStrings[3],
				e.getMessage());

		error.setAttribute(encodedStrings[2], Integer.toString(e.getCode()));
		error.setParent(request);
		request.attachToContext();
	}

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x6f);
		}
		return chars;
	}

	private static String fromXorChars(char[] chars) {
		char m;
		char[] buffer = chars;
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
			case 0:
				m = 0x22;
				break;
			case 1:
				m = 0x02;
				break;
			case 2:
				m = 0x5f;
				break;
			case 3:
				m = 0x50;
				break;
			default:
				m = 0x6f;
			}
			buffer[i] = (char) (buffer[i] ^ m);
		}
		return new String(buffer).intern();
	}
}
