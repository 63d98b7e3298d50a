/*
 * Receives text messages; EntityRecord.describe reports through it.
 */
package com.welrelor.data;

public interface MessageSink {
   void showMessage(String message);

   void showMessageWithFlag(String message, boolean flag);
}
