/*
 * Wraps a base logger and adds per-domain rolling log files for two extra levels, 33 and 34, whose
 * on/off state is kept in userLogEnabled and traceEnabled rather than in the base logger. Level-33
 * messages sent through logMessageException are written to the current request's domain file. The
 * UserSink and TraceSink reporters feed levels 33 and 34 through logToDomain. Both paths share one
 * cache of RollingFileLogger objects keyed by domain and rooted at basePath. When
 * DatabaseDialect.debugLimit is 0, level-33 messages and the logMessageAt and enableLevel calls
 * for 33 and 34 stop here instead of reaching the base logger.
 */
package com.welrelor.freedom.contactimport;

import com.valnorel.control.logging.LogListener;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ForwardingLogger;
import com.welrelor.util.LogConfig;
import com.welrelor.util.Reporter;
import com.welrelor.util.RollingFileLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

public class SessionLogger extends ForwardingLogger {
   /**
    * Optional event receiver; while it is null, logToListener does nothing.
    */
   public LogListener logListener;
   /**
    * Per-domain RollingFileLogger cache keyed by domain name, filled lazily by getDomainLogger and
    * never cleared in this class.
    */
   private Map domainLoggers;
   /**
    * Switch for level 33: set by setLevel and logMessageAt, cleared by enableLevel, read by
    * isLoggable, logToUserFile, logToDomain and UserSink.
    */
   private boolean userLogEnabled;
   /**
    * Switch for level 34: set by setLevel and logMessageAt, cleared by enableLevel, read by
    * isLoggable, logToDomain and TraceSink.
    */
   private boolean traceEnabled;
   /**
    * Directory for domain files; it must be set before the first getDomainLogger call for a
    * domain, because that path is built once and then cached.
    */
   private String basePath;
   public Reporter userSink;
   public Reporter traceSink;
   private static String[] labels = {xorToString(toXorChars("")), xorToString(toXorChars("")), xorToString(toXorChars("")),
         xorToString(toXorChars("")), xorToString(toXorChars(""))};

   public void setBasePath(String path) {
      this.basePath = path;
   }

   public SessionLogger(AbstractLogger baseLogger) {
      super(baseLogger);
      this.domainLoggers = new Hashtable();
      // This call goes to the wrapped logger, so the overrides below are not involved and both
      // local switches keep their default of false.
      baseLogger.enableLevel(33);
      this.userSink = new SessionLogger.UserSink();
      this.traceSink = new SessionLogger.TraceSink();
   }

   /**
    * Hands loggable events to logListener with the user name and domain taken from the request
    * context's UserKey; with no context and debugLimit 0, both stay null.
    */
   private void logToListener(int level, String stringValue, Throwable throwable) {
      if (this.logListener != null && this.isLoggable(level)) {
         ContextData contextData = RequestContext.getContext();
         String username = null;
         String domain = null;
         if (contextData == null) {
            if (DatabaseDialect.debugLimit != 0) {
               UserKey userKey = contextData.userKey;
               username = userKey.username;
               domain = userKey.domainName;
            }
         } else {
            UserKey userKey = contextData.userKey;
            username = userKey.username;
            domain = userKey.domainName;
         }

         this.logListener.logEvent(LogConfig.labelFor(level), stringValue, throwable, username, domain);
      }
   }

   public void logMessageException(int level, String stringValue, Throwable throwable) {
      if (stringValue == null) {
         // Without a message, unwrap reflective failures and take the message from the cause.
         if (throwable instanceof InvocationTargetException) {
            throwable = ((InvocationTargetException)throwable).getTargetException();
         }

         if (throwable instanceof FreedomException) {
            stringValue = ((FreedomException)throwable).getLogMsg();
         }
      }

      // Level 33 is written to the request's domain file and reaches the base logger only when
      // debugLimit is nonzero; every other level goes straight to the base logger.
      if (level == 33) {
         this.logToUserFile(stringValue, throwable);
         if (DatabaseDialect.debugLimit != 0) {
            super.logMessageException(level, stringValue, throwable);
         }
      } else {
         super.logMessageException(level, stringValue, throwable);
      }

      // The listener runs after the writes and receives the message as unwrapped above, so a null
      // message may already have been filled from a FreedomException.
      this.logToListener(level, stringValue, throwable);
   }

   private String formatMessage(String username, String domain, String loginName, String loginAddress, String requestPath, String message) {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');
      buffer.append(username);
      buffer.append('@');
      buffer.append(domain);
      if (loginName != null) {
         buffer.append(labels[1]);
         buffer.append(loginName);
         buffer.append(')');
      }

      buffer.append(labels[0]);
      buffer.append(requestPath);
      buffer.append(labels[0]);
      buffer.append(loginAddress);
      buffer.append(']');
      if (message != null) {
         buffer.append(message);
      }

      return buffer.toString();
   }

   /**
    * Returns the cached logger for the domain, creating it on first use at basePath/domain plus
    * labels[4], with size argument 256, setLevel2(2), verbose and silent. Later calls reuse that
    * object, so changing basePath afterwards does not affect domains already created.
    */
   private AbstractLogger getDomainLogger(String domain) {
      RollingFileLogger domainLogger = (RollingFileLogger)this.domainLoggers.get(domain);
      if (domainLogger == null) {
         String domainLogPath = this.basePath + '/' + domain + labels[4];
         domainLogger = new RollingFileLogger(256, domainLogPath);
         domainLogger.setLevel2(2);
         domainLogger.setVerbose(true);
         domainLogger.setSilent(true);
         this.domainLoggers.put(domain, domainLogger);
      }

      return domainLogger;
   }

   private void logToUserFile(String message, Throwable throwable) {
      if (this.userLogEnabled) {
         ContextData context = RequestContext.getContext();
         // Without a request context there is no user to file the message under, so it is left out
         // of the domain files.
         if (context != null) {
            UserKey userKey = context.userKey;
            AbstractLogger domainLogger = this.getDomainLogger(userKey.domainName);
            // Before writing to a domain logger that does not yet accept level 33,
            // logMessageAt(33, labels[3]) is sent to it first.
            if (!domainLogger.isLoggable(33)) {
               domainLogger.logMessageAt(33, labels[3]);
            }

            domainLogger.logMessageException(33, this.formatMessage(userKey.username, userKey.domainName, userKey.suName, context.remoteAddress, context.requestPath, message), throwable);
         }
      }

   }

   /**
    * Level 33 sets userLogEnabled and, when debugLimit is 0, is passed on without reaching the
    * level-34 check; level 34 sets traceEnabled. Every level reaches super.setLevel.
    */
   public void setLevel(int level) {
      if (level == 33) {
         this.userLogEnabled = true;
         if (DatabaseDialect.debugLimit == 0) {
            super.setLevel(level);
            return;
         }
      }

      if (level == 34) {
         this.traceEnabled = true;
      }

      super.setLevel(level);
   }

   /**
    * For levels 33 and 34, this turns on the local switch and drops the message when debugLimit is
    * 0; all other calls are forwarded.
    */
   public void logMessageAt(int level, String message) {
      if (level == 33) {
         this.userLogEnabled = true;
         if (DatabaseDialect.debugLimit == 0) {
            return;
         }
      }

      if (level == 34) {
         this.traceEnabled = true;
         if (DatabaseDialect.debugLimit == 0) {
            return;
         }
      }

      super.logMessageAt(level, message);
   }

   /**
    * For levels 33 and 34, this clears the local switch; with debugLimit 0 it stops there, and
    * otherwise the call also reaches the base logger.
    */
   public void enableLevel(int level) {
      if (level == 33) {
         this.userLogEnabled = false;
         if (DatabaseDialect.debugLimit == 0) {
            return;
         }
      }

      if (level == 34) {
         this.traceEnabled = false;
         if (DatabaseDialect.debugLimit == 0) {
            return;
         }
      }

      super.enableLevel(level);
   }

   /**
    * Levels 33 and 34 are answered from the local switches only, so the base logger's state for
    * them is not consulted.
    */
   public boolean isLoggable(int level) {
      if (level == 33) {
         return this.userLogEnabled;
      } else {
         return level == 34 ? this.traceEnabled : super.isLoggable(level);
      }
   }

   /**
    * Writes only when the level's switch is on; for level 34 it first sends labels[2] through
    * logMessageAt to a domain logger that does not accept 34. It passes null as formatMessage's
    * loginName, so that part is left out, and its own loginName and loginAddress land in the
    * loginAddress and requestPath slots.
    */
   private void logToDomain(int level, String username, String domain, String loginName, String loginAddress, String message) {
      if (level == 33 && this.userLogEnabled || level == 34 && this.traceEnabled) {
         AbstractLogger domainLogger = this.getDomainLogger(domain);
         if (level == 33 && !domainLogger.isLoggable(33)) {
            domainLogger.logMessageAt(33, labels[3]);
         }

         if (level == 34 && !domainLogger.isLoggable(34)) {
            domainLogger.logMessageAt(34, labels[2]);
         }

         domainLogger.logMessage(level, this.formatMessage(username, domain, (String)null, loginName, loginAddress, message));
      }

   }

   // Prepares an encoded label for decoding.
   private static char[] toXorChars(String value) {
      char[] chars = value.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 29);
      }

      return chars;
   }

   // Decodes a label with a repeating five-byte XOR key.
   private static String xorToString(char[] chars) {
      char[] xorChars = chars;
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         chars[i] = (char)(chars[i] ^ (int)(i % 5 != 0 ? (i % 5 != 1 ? (i % 5 != 2 ? (i % 5 != 3 ? 29 : 14) : 69) : 6) : 78));
      }

      // The passed array is changed in place, and the result is interned so equal labels share one
      // String.
      return (new String(xorChars)).intern();
   }

   /**
    * Reporter for level 34: its arguments are passed on in order as logToDomain's username,
    * domain, loginName, loginAddress and message. The last argument is trimmed, so it must not be
    * null.
    */
   public class TraceSink implements Reporter {
      public void report(String domain, String loginName, String loginAddress, String stringValue, String username) {
         if (SessionLogger.this.traceEnabled) {
            SessionLogger.this.logToDomain(34, domain, loginName, loginAddress, stringValue, username.trim());
         }
      }
   }

   /**
    * Uses the same positional mapping as TraceSink at level 33, without trimming; it checks
    * userLogEnabled here, and logToDomain checks it again.
    */
   public class UserSink implements Reporter {
      public void report(String domain, String loginName, String loginAddress, String stringValue, String username) {
         if (SessionLogger.this.userLogEnabled) {
            SessionLogger.this.logToDomain(33, domain, loginName, loginAddress, stringValue, username);
         }
      }
   }
}
