/*
 * Holds a secure flag, an enabled flag and a label, each set once by the constructor.
 */
package com.welrelor.mail.delivery;

class Pop3Flags {
   boolean enabled;
   boolean secure;
   String label;

   Pop3Flags(boolean isSecure, boolean isEnabled, String description) {
      this.secure = isSecure;
      this.enabled = isEnabled;
      this.label = description;
   }
}
